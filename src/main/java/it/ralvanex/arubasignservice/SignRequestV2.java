/*
 * Carries one signing request for the remote service, marshalled by JAXB from its fields in
 * propOrder order. It holds the bytes to process in binaryinput, the credentials in identity, a
 * session id and other settings such as the profile and the transport.
 */
package it.ralvanex.arubasignservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "signRequestV2", namespace = "http://arubasignservice.ralvanex.it/", propOrder = {
    "binaryinput",
    "certID",
    "identity",
    "notifyId",
    "profile",
    "sessionId",
    "signingTime",
    "transport"
})
public class SignRequestV2 {

    // JAXB writes a byte[] field as base64Binary text in the XML.
    protected byte[] binaryinput;
    protected String certID;
    protected Auth identity;
    // notify_id and session_id are the XML element names. Without @XmlElement, JAXB would use the
    // Java names notifyId and sessionId instead.
    @XmlElement(name = "notify_id")
    protected String notifyId;
    protected String profile;
    @XmlElement(name = "session_id")
    protected String sessionId;
    protected String signingTime;
    // TypeTransport has a single constant, so this field holds either that value or null.
    protected TypeTransport transport;

    public byte[] getBinaryinput() {
        return binaryinput;
    }

    public void setBinaryinput(byte[] value) {
        this.binaryinput = value;
    }

    public void setCertID(String value) {
        this.certID = value;
    }

    public Auth getIdentity() {
        return identity;
    }

    public void setIdentity(Auth value) {
        this.identity = value;
    }

    public void setNotifyId(String value) {
        this.notifyId = value;
    }

    public void setProfile(String value) {
        this.profile = value;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String value) {
        this.sessionId = value;
    }

    public void setSigningTime(String value) {
        this.signingTime = value;
    }

    public void setTransport(TypeTransport value) {
        this.transport = value;
    }

}
