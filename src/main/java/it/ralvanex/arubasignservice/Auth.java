/*
 * Holds the credentials sent to the remote signing service: user, password, OTP, and the HSM and
 * OTP types. JAXB maps them field by field, and propOrder fixes their element order in the XML.
 */
package it.ralvanex.arubasignservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * FIELD access makes JAXB read the protected fields directly, so typeHSM and typeOtpAuth are
 * written to the XML even though they have no getters.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "auth", namespace = "http://arubasignservice.ralvanex.it/", propOrder = {
    "otpPwd",
    "typeHSM",
    "typeOtpAuth",
    "user",
    "userPWD"
})
public class Auth {

    protected String otpPwd;
    protected String typeHSM;
    protected String typeOtpAuth;
    protected String user;
    protected String userPWD;

    public String getOtpPwd() {
        return otpPwd;
    }

    public void setOtpPwd(String value) {
        this.otpPwd = value;
    }

    public void setTypeHSM(String value) {
        this.typeHSM = value;
    }

    public void setTypeOtpAuth(String value) {
        this.typeOtpAuth = value;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String value) {
        this.user = value;
    }

    public String getUserPWD() {
        return userPWD;
    }

    public void setUserPWD(String value) {
        this.userPWD = value;
    }

}
