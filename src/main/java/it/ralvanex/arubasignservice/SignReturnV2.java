/*
 * Response of the V2 signing operations. The returned bytes sit in binaryoutput, which JAXB maps
 * as base64Binary, while the status fields come from the parent class ArssReturn.
 */
package it.ralvanex.arubasignservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "signReturnV2", namespace = "http://arubasignservice.ralvanex.it/", propOrder = {
    "binaryoutput"
})
public class SignReturnV2
    extends ArssReturn
{

    protected byte[] binaryoutput;

    public byte[] getBinaryoutput() {
        return binaryoutput;
    }

    public void setBinaryoutput(byte[] value) {
        this.binaryoutput = value;
    }

}
