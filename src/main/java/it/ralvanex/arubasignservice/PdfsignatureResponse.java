package it.ralvanex.arubasignservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "pdfsignatureResponse", namespace = "http://arubasignservice.ralvanex.it/", propOrder = {
    "_return"
})
public class PdfsignatureResponse {

    @XmlElement(name = "return")
    protected SignReturn _return;

    /**
     * Gets the value of the return property.
     * 
     * @return
     *     possible object is
     *     {@link SignReturn }
     *     
     */
    public SignReturn getReturn() {
        return _return;
    }

    /**
     * Sets the value of the return property.
     * 
     * @param value
     *     allowed object is
     *     {@link SignReturn }
     *     
     */
    public void setReturn(SignReturn value) {
        this._return = value;
    }

}
