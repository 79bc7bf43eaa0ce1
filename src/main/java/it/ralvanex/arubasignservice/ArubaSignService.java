package it.ralvanex.arubasignservice;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * It is a full interface to use Web Services of Aruba SignService
 *
 */
@WebService(targetNamespace = "http://arubasignservice.ralvanex.it/", name = "ArubaSignService")
@XmlSeeAlso({
    ObjectFactory.class
})
public interface ArubaSignService {


    /**
     * It is the m7m marking of the MarkRequest
     * 
     * @param markRequest
     * @return returns the object MarkReturn
     * @throws TypeOfTransportNotImplemented_Exception
     */
    @WebMethod(operationName = "m7m")
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "m7m", targetNamespace = "http://arubasignservice.ralvanex.it/", className = "it.ralvanex.arubasignservice.M7M")
    @ResponseWrapper(localName = "m7mResponse", targetNamespace = "http://arubasignservice.ralvanex.it/", className = "it.ralvanex.arubasignservice.M7MResponse")
    public MarkReturn m7M(
        @WebParam(name = "MarkRequest", targetNamespace = "")
        MarkRequest markRequest)
        throws TypeOfTransportNotImplemented_Exception
    ;


    /**
     * It is the pdf signature using SignRequestV2, the apparence and the
     * pdf profile
     * 
     * @param signRequest
     * @param apparence
     * @param pdfprofile
     * @return returns the object SignReturnV2
     * @throws TypeOfTransportNotImplemented_Exception
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "pdfsignatureV2", targetNamespace = "http://arubasignservice.ralvanex.it/", className = "it.ralvanex.arubasignservice.PdfsignatureV2")
    @ResponseWrapper(localName = "pdfsignatureV2Response", targetNamespace = "http://arubasignservice.ralvanex.it/", className = "it.ralvanex.arubasignservice.PdfsignatureV2Response")
    public SignReturnV2 pdfsignatureV2(
        @WebParam(name = "SignRequestV2", targetNamespace = "")
        SignRequestV2 signRequest,
        @WebParam(name = "Apparence", targetNamespace = "")
        PdfSignApparence apparence,
        @WebParam(name = "pdfprofile", targetNamespace = "")
        PdfProfile pdfprofile)
        throws TypeOfTransportNotImplemented_Exception
    ;


    /**
     * The multiple version of pdfsignatureV2, sending many
     * documents to sign
     * 
     * @param identity
     * @param signRequests
     * @param apparence
     * @param pdfprofile
     * @return returns the object SignReturnV2Multiple
     * @throws TypeOfTransportNotImplemented_Exception
     */
    @WebMethod(operationName = "pdfsignatureV2_multiple")
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "pdfsignatureV2_multiple", targetNamespace = "http://arubasignservice.ralvanex.it/", className = "it.ralvanex.arubasignservice.PdfsignatureV2Multiple")
    @ResponseWrapper(localName = "pdfsignatureV2_multipleResponse", targetNamespace = "http://arubasignservice.ralvanex.it/", className = "it.ralvanex.arubasignservice.PdfsignatureV2MultipleResponse")
    public SignReturnV2Multiple pdfsignatureV2Multiple(
        @WebParam(name = "identity", targetNamespace = "")
        Auth identity,
        @WebParam(name = "SignRequestV2", targetNamespace = "")
        List<SignRequestV2> signRequests,
        @WebParam(name = "Apparence", targetNamespace = "")
        PdfSignApparence apparence,
        @WebParam(name = "pdfprofile", targetNamespace = "")
        PdfProfile pdfprofile)
        throws TypeOfTransportNotImplemented_Exception
    ;


    /**
     * It is the xml signature of the SignRequestV2 using the given parameter
     * 
     * @param signRequest
     * @param parameter
     * @return returns the object SignReturnV2
     * @throws TypeOfTransportNotImplemented_Exception
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "xmlsignature", targetNamespace = "http://arubasignservice.ralvanex.it/", className = "it.ralvanex.arubasignservice.Xmlsignature")
    @ResponseWrapper(localName = "xmlsignatureResponse", targetNamespace = "http://arubasignservice.ralvanex.it/", className = "it.ralvanex.arubasignservice.XmlsignatureResponse")
    public SignReturnV2 xmlsignature(
        @WebParam(name = "SignRequestV2", targetNamespace = "")
        SignRequestV2 signRequest,
        @WebParam(name = "parameter", targetNamespace = "")
        XmlSignatureParameter parameter)
        throws TypeOfTransportNotImplemented_Exception
    ;


    /**
     * It is the multiple version of pkcs7Signhash, signing many digests,
     * optionally as countersignature.
     * 
     * @param identity
     * @param signRequests
     * @param countersignature
     * @return returns the object SignReturnV2Multiple
     * @throws TypeOfTransportNotImplemented_Exception
     */
    @WebMethod(operationName = "pkcs7signhash_multiple")
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "pkcs7signhash_multiple", targetNamespace = "http://arubasignservice.ralvanex.it/", className = "it.ralvanex.arubasignservice.Pkcs7SignhashMultiple")
    @ResponseWrapper(localName = "pkcs7signhash_multipleResponse", targetNamespace = "http://arubasignservice.ralvanex.it/", className = "it.ralvanex.arubasignservice.Pkcs7SignhashMultipleResponse")
    public SignReturnV2Multiple pkcs7SignhashMultiple(
        @WebParam(name = "identity", targetNamespace = "")
        Auth identity,
        @WebParam(name = "SignRequestV2", targetNamespace = "")
        List<SignRequestV2> signRequests,
        @WebParam(name = "countersignature", targetNamespace = "")
        boolean countersignature)
        throws TypeOfTransportNotImplemented_Exception
    ;


    /**
     * It is the method to send the credential, using the objects 
     * Auth identity and CredentialsType
     * 
     * @param identity
     * @param type
     * @return returns the object ArssReturn
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "sendCredential", targetNamespace = "http://arubasignservice.ralvanex.it/", className = "it.ralvanex.arubasignservice.SendCredential")
    @ResponseWrapper(localName = "sendCredentialResponse", targetNamespace = "http://arubasignservice.ralvanex.it/", className = "it.ralvanex.arubasignservice.SendCredentialResponse")
    public ArssReturn sendCredential(
        @WebParam(name = "Identity", targetNamespace = "")
        Auth identity,
        @WebParam(name = "type", targetNamespace = "")
        CredentialsType type)
    ;


    /**
     * It is the method to close the given session
     * 
     * @param identity
     * @param sessionId
     * @return returns the string answered by the service
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "closesession", targetNamespace = "http://arubasignservice.ralvanex.it/", className = "it.ralvanex.arubasignservice.Closesession")
    @ResponseWrapper(localName = "closesessionResponse", targetNamespace = "http://arubasignservice.ralvanex.it/", className = "it.ralvanex.arubasignservice.ClosesessionResponse")
    public String closesession(
        @WebParam(name = "Identity", targetNamespace = "")
        Auth identity,
        @WebParam(name = "sessionid", targetNamespace = "")
        String sessionId)
    ;


    /**
     * It is the pdf signature while we use the apparence and the SignRequest.
     * 
     * @param signRequest
     * @param apparence
     * @return returns the object SignReturn
     * @throws TypeOfTransportNotImplemented_Exception
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "pdfsignature", targetNamespace = "http://arubasignservice.ralvanex.it/", className = "it.ralvanex.arubasignservice.Pdfsignature")
    @ResponseWrapper(localName = "pdfsignatureResponse", targetNamespace = "http://arubasignservice.ralvanex.it/", className = "it.ralvanex.arubasignservice.PdfsignatureResponse")
    public SignReturn pdfsignature(
        @WebParam(name = "SignRequest", targetNamespace = "")
        SignRequest signRequest,
        @WebParam(name = "Apparence", targetNamespace = "")
        PdfSignApparence apparence)
        throws TypeOfTransportNotImplemented_Exception
    ;


    /**
     * It adds a pkcs7 signature to the file already signed
     * 
     * @param signRequest
     * @param detached
     * @return returns the object SignReturnV2
     * @throws TypeOfTransportNotImplemented_Exception
     */
    @WebMethod(operationName = "addpkcs7sign")
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "addpkcs7sign", targetNamespace = "http://arubasignservice.ralvanex.it/", className = "it.ralvanex.arubasignservice.Addpkcs7Sign")
    @ResponseWrapper(localName = "addpkcs7signResponse", targetNamespace = "http://arubasignservice.ralvanex.it/", className = "it.ralvanex.arubasignservice.Addpkcs7SignResponse")
    public SignReturnV2 addpkcs7Sign(
        @WebParam(name = "SignRequestV2", targetNamespace = "")
        SignRequestV2 signRequest,
        @WebParam(name = "detached", targetNamespace = "")
        boolean detached)
        throws TypeOfTransportNotImplemented_Exception
    ;


    /**
     * It returns the version of the service
     * 
     * @return returns an object String containing the version
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getVersion", targetNamespace = "http://arubasignservice.ralvanex.it/", className = "it.ralvanex.arubasignservice.GetVersion")
    @ResponseWrapper(localName = "getVersionResponse", targetNamespace = "http://arubasignservice.ralvanex.it/", className = "it.ralvanex.arubasignservice.GetVersionResponse")
    public String getVersion();


    /**
     * It is the multiple xml file signature, using the list of
     * objects SignRequestV2.
     * 
     * @param identity
     * @param signRequests
     * @param parameter
     * @return returns the object SignReturnV2Multiple
     * @throws TypeOfTransportNotImplemented_Exception
     */
    @WebMethod(operationName = "xmlsignature_multiple")
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "xmlsignature_multiple", targetNamespace = "http://arubasignservice.ralvanex.it/", className = "it.ralvanex.arubasignservice.XmlsignatureMultiple")
    @ResponseWrapper(localName = "xmlsignature_multipleResponse", targetNamespace = "http://arubasignservice.ralvanex.it/", className = "it.ralvanex.arubasignservice.XmlsignatureMultipleResponse")
    public SignReturnV2Multiple xmlsignatureMultiple(
        @WebParam(name = "identity", targetNamespace = "")
        Auth identity,
        @WebParam(name = "SignRequestV2", targetNamespace = "")
        List<SignRequestV2> signRequests,
        @WebParam(name = "parameter", targetNamespace = "")
        XmlSignatureParameter parameter)
        throws TypeOfTransportNotImplemented_Exception
    ;


    /**
     * It is the time stamp response for the MarkRequest
     * 
     * @param markRequest
     * @return returns an object MarkReturn
     * @throws TypeOfTransportNotImplemented_Exception
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "tsr", targetNamespace = "http://arubasignservice.ralvanex.it/", className = "it.ralvanex.arubasignservice.Tsr")
    @ResponseWrapper(localName = "tsrResponse", targetNamespace = "http://arubasignservice.ralvanex.it/", className = "it.ralvanex.arubasignservice.TsrResponse")
    public MarkReturn tsr(
        @WebParam(name = "MarkRequest", targetNamespace = "")
        MarkRequest markRequest)
        throws TypeOfTransportNotImplemented_Exception
    ;


    /**
     * It verifies the otp of the identity
     * 
     * @param identity
     * @return returns an object ArssReturn
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "verifyOtp", targetNamespace = "http://arubasignservice.ralvanex.it/", className = "it.ralvanex.arubasignservice.VerifyOtp")
    @ResponseWrapper(localName = "verifyOtpResponse", targetNamespace = "http://arubasignservice.ralvanex.it/", className = "it.ralvanex.arubasignservice.VerifyOtpResponse")
    public ArssReturn verifyOtp(
        @WebParam(name = "Identity", targetNamespace = "")
        Auth identity)
    ;


    /**
     * It is the signature of a hash
     * 
     * @param signHashRequest
     * @return returns an object SignHashReturn
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "signhash", targetNamespace = "http://arubasignservice.ralvanex.it/", className = "it.ralvanex.arubasignservice.Signhash")
    @ResponseWrapper(localName = "signhashResponse", targetNamespace = "http://arubasignservice.ralvanex.it/", className = "it.ralvanex.arubasignservice.SignhashResponse")
    public SignHashReturn signhash(
        @WebParam(name = "SignHashRequest", targetNamespace = "")
        SignHashRequest signHashRequest)
    ;


    /**
     * It lists the certificates of the identity
     * 
     * @param identity
     * @return returns an object UserCertList
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "listCert", targetNamespace = "http://arubasignservice.ralvanex.it/", className = "it.ralvanex.arubasignservice.ListCert")
    @ResponseWrapper(localName = "listCertResponse", targetNamespace = "http://arubasignservice.ralvanex.it/", className = "it.ralvanex.arubasignservice.ListCertResponse")
    public UserCertList listCert(
        @WebParam(name = "Identity", targetNamespace = "")
        Auth identity)
    ;


    /**
     * It is the multiple version of pkcs7SignV2
     * 
     * @param identity
     * @param signRequests
     * @param detached
     * @return returns the object SignReturnV2Multiple
     * @throws TypeOfTransportNotImplemented_Exception
     */
    @WebMethod(operationName = "pkcs7signV2_multiple")
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "pkcs7signV2_multiple", targetNamespace = "http://arubasignservice.ralvanex.it/", className = "it.ralvanex.arubasignservice.Pkcs7SignV2Multiple")
    @ResponseWrapper(localName = "pkcs7signV2_multipleResponse", targetNamespace = "http://arubasignservice.ralvanex.it/", className = "it.ralvanex.arubasignservice.Pkcs7SignV2MultipleResponse")
    public SignReturnV2Multiple pkcs7SignV2Multiple(
        @WebParam(name = "identity", targetNamespace = "")
        Auth identity,
        @WebParam(name = "SignRequestV2", targetNamespace = "")
        List<SignRequestV2> signRequests,
        @WebParam(name = "detached", targetNamespace = "")
        boolean detached)
        throws TypeOfTransportNotImplemented_Exception
    ;


    /**
     * It is the simple ping of the service
     * 
     * @return returns a string answered by the ping
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "ping", targetNamespace = "http://arubasignservice.ralvanex.it/", className = "it.ralvanex.arubasignservice.Ping")
    @ResponseWrapper(localName = "pingResponse", targetNamespace = "http://arubasignservice.ralvanex.it/", className = "it.ralvanex.arubasignservice.PingResponse")
    public String ping();


    /**
     * It is the pkcs7 signature using SignRequestV2, with the
     * parameter detached
     * 
     * @param signRequest
     * @param detached
     * @return returns the object SignReturnV2
     * @throws TypeOfTransportNotImplemented_Exception
     */
    @WebMethod(operationName = "pkcs7signV2")
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "pkcs7signV2", targetNamespace = "http://arubasignservice.ralvanex.it/", className = "it.ralvanex.arubasignservice.Pkcs7SignV2")
    @ResponseWrapper(localName = "pkcs7signV2Response", targetNamespace = "http://arubasignservice.ralvanex.it/", className = "it.ralvanex.arubasignservice.Pkcs7SignV2Response")
    public SignReturnV2 pkcs7SignV2(
        @WebParam(name = "SignRequestV2", targetNamespace = "")
        SignRequestV2 signRequest,
        @WebParam(name = "detached", targetNamespace = "")
        boolean detached)
        throws TypeOfTransportNotImplemented_Exception
    ;


    /**
     * It is the verify of a signature using the 
     * VerifyRequest object
     * 
     * @param request
     * @return returns the object VerifyReturn
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "verify", targetNamespace = "http://arubasignservice.ralvanex.it/", className = "it.ralvanex.arubasignservice.Verify")
    @ResponseWrapper(localName = "verifyResponse", targetNamespace = "http://arubasignservice.ralvanex.it/", className = "it.ralvanex.arubasignservice.VerifyResponse")
    public VerifyReturn verify(
        @WebParam(name = "request", targetNamespace = "")
        VerifyRequest request)
    ;


    /**
     * It is the request of time stamping of the MarkRequest
     * 
     * @param markRequest
     * @return returns the object MarkReturn
     * @throws TypeOfTransportNotImplemented_Exception
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "tsd", targetNamespace = "http://arubasignservice.ralvanex.it/", className = "it.ralvanex.arubasignservice.Tsd")
    @ResponseWrapper(localName = "tsdResponse", targetNamespace = "http://arubasignservice.ralvanex.it/", className = "it.ralvanex.arubasignservice.TsdResponse")
    public MarkReturn tsd(
        @WebParam(name = "MarkRequest", targetNamespace = "")
        MarkRequest markRequest)
        throws TypeOfTransportNotImplemented_Exception
    ;


    /**
     * The method used to open a session for the client using an object Auth
     * 
     * @param identity
     * @return returns the string answered by the service
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "opensession", targetNamespace = "http://arubasignservice.ralvanex.it/", className = "it.ralvanex.arubasignservice.Opensession")
    @ResponseWrapper(localName = "opensessionResponse", targetNamespace = "http://arubasignservice.ralvanex.it/", className = "it.ralvanex.arubasignservice.OpensessionResponse")
    public String opensession(
        @WebParam(name = "Identity", targetNamespace = "")
        Auth identity)
    ;


    /**
     * The pkcs7 signature, it contains SignRequest and 
     * it returns the object SignReturn
     * 
     * @param signRequest
     * @return returns the object SignReturn
     * @throws TypeOfTransportNotImplemented_Exception
     */
    @WebMethod(operationName = "pkcs7sign")
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "pkcs7sign", targetNamespace = "http://arubasignservice.ralvanex.it/", className = "it.ralvanex.arubasignservice.Pkcs7Sign")
    @ResponseWrapper(localName = "pkcs7signResponse", targetNamespace = "http://arubasignservice.ralvanex.it/", className = "it.ralvanex.arubasignservice.Pkcs7SignResponse")
    public SignReturn pkcs7Sign(
        @WebParam(name = "SignRequest", targetNamespace = "")
        SignRequest signRequest)
        throws TypeOfTransportNotImplemented_Exception
    ;


    /**
     * It lists the processes of the identity
     * 
     * @param identity
     * @return returns the object List<String>
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "listprocess", targetNamespace = "http://arubasignservice.ralvanex.it/", className = "it.ralvanex.arubasignservice.Listprocess")
    @ResponseWrapper(localName = "listprocessResponse", targetNamespace = "http://arubasignservice.ralvanex.it/", className = "it.ralvanex.arubasignservice.ListprocessResponse")
    public List<String> listprocess(
        @WebParam(name = "Identity", targetNamespace = "")
        Auth identity)
    ;


    /**
     * It is the pkcs7 signature of a hash, optionally as countersignature
     * 
     * @param signRequest
     * @param countersignature
     * @return returns the object SignReturnV2
     * @throws TypeOfTransportNotImplemented_Exception
     */
    @WebMethod(operationName = "pkcs7signhash")
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "pkcs7signhash", targetNamespace = "http://arubasignservice.ralvanex.it/", className = "it.ralvanex.arubasignservice.Pkcs7Signhash")
    @ResponseWrapper(localName = "pkcs7signhashResponse", targetNamespace = "http://arubasignservice.ralvanex.it/", className = "it.ralvanex.arubasignservice.Pkcs7SignhashResponse")
    public SignReturnV2 pkcs7Signhash(
        @WebParam(name = "SignRequestV2", targetNamespace = "")
        SignRequestV2 signRequest,
        @WebParam(name = "countersignature", targetNamespace = "")
        boolean countersignature)
        throws TypeOfTransportNotImplemented_Exception
    ;

}
