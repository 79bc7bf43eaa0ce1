package it.ralvanex.arubasignservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "listCertResponse", namespace = "http://arubasignservice.ralvanex.it/", propOrder = {
    "_return"
})
public class ListCertResponse {

    @XmlElement(name = "return")
    protected UserCertList _return;

    /**
     * Gets the value of the return property.
     * 
     * @return
     *     possible object is
     *     {@link UserCertList }
     *     
     */
    public UserCertList getReturn() {
        return _return;
    }

    /**
     * Sets the value of the return property.
     * 
     * @param value
     *     allowed object is
     *     {@link UserCertList }
     *     
     */
    public void setReturn(UserCertList value) {
        this._return = value;
    }

}
