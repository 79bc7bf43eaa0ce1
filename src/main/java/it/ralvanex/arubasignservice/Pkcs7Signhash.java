/*
 * Request wrapper for the pkcs7signhash operation. JAXB marshals the sign request and the
 * countersignature flag straight from the fields, which have no accessors here.
 */
package it.ralvanex.arubasignservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "pkcs7signhash", namespace = "http://arubasignservice.ralvanex.it/", propOrder = {
    "signRequestV2",
    "countersignature"
})
public class Pkcs7Signhash {

    @XmlElement(name = "SignRequestV2")
    protected SignRequestV2 signRequestV2;
    protected boolean countersignature;

}
