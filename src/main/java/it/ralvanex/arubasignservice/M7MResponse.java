package it.ralvanex.arubasignservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "m7mResponse", namespace = "http://arubasignservice.ralvanex.it/", propOrder = {
    "_return"
})
public class M7MResponse {

    @XmlElement(name = "return")
    protected MarkReturn _return;

    /**
     * Gets the value of the return property.
     * 
     * @return
     *     possible object is
     *     {@link MarkReturn }
     *     
     */
    public MarkReturn getReturn() {
        return _return;
    }

    /**
     * Sets the value of the return property.
     * 
     * @param value
     *     allowed object is
     *     {@link MarkReturn }
     *     
     */
    public void setReturn(MarkReturn value) {
        this._return = value;
    }

}
