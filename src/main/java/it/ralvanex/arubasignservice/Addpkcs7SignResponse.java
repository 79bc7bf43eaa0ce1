package it.ralvanex.arubasignservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "addpkcs7signResponse", namespace = "http://arubasignservice.ralvanex.it/", propOrder = {
    "_return"
})
public class Addpkcs7SignResponse {

    @XmlElement(name = "return")
    protected SignReturnV2 _return;

    /**
     * Recupera il valore della proprietà return.
     * 
     * @return
     *     possible object is
     *     {@link SignReturnV2 }
     *     
     */
    public SignReturnV2 getReturn() {
        return _return;
    }

    /**
     * Imposta il valore della proprietà return.
     * 
     * @param value
     *     allowed object is
     *     {@link SignReturnV2 }
     *     
     */
    public void setReturn(SignReturnV2 value) {
        this._return = value;
    }

}
