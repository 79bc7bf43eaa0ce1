/*
 * Wraps the generated ArubaSignService port so callers can invoke each remote operation through
 * one object whose endpoint can be changed at runtime. The inner Descriptor gets the Service from
 * the JNDI name java:comp/env/service/ArubaSignServiceService or, failing that, builds one from
 * the packaged WSDL, then asks it for the typed port. Every public operation method passes its
 * arguments unchanged to that port. The Descriptor also builds a raw message-level Dispatch on
 * first request and keeps its endpoint address matched to the typed port's, both when it is first
 * created and on each later setEndpoint call.
 */
package it.ralvanex.arubasignservice;

import java.net.URL;
import java.util.List;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Dispatch;
import javax.xml.ws.Service;

public class ArubaSignServicePortProxy {

    /**
     * Holds the service, port and optional dispatch; either constructor assigns it, and every
     * forwarding method reads it through _getDescriptor().
     */
    protected Descriptor _descriptor;

    /**
     * As a non-static inner class, a Descriptor can only be created through an enclosing proxy
     * instance.
     */
    public class Descriptor {
        private ArubaSignServiceService _service = null;
        private ArubaSignService _proxy = null;
        /**
         * Created only on the first getDispatch call; init resets it to null so a re-initialised
         * descriptor builds a fresh one.
         */
        private Dispatch<Source> _dispatch = null;
        /**
         * When true, init does not fall back to building the Service from the packaged WSDL if the
         * JNDI lookup yields nothing.
         */
        private boolean _useJNDIOnly = false;

        public Descriptor() {
            init();
        }

        /**
         * Skips JNDI entirely and builds the Service from the given WSDL URL and service name, so
         * _useJNDIOnly has no effect on this path.
         */
        public Descriptor(URL wsdlLocation, QName serviceName) {
            _service = new ArubaSignServiceService(wsdlLocation, serviceName);
            initCommon();
        }

        /**
         * Clears all three cached objects before looking up again, so a second call discards the
         * current port and any dispatch, along with any endpoint set on them.
         */
        public void init() {
            _service = null;
            _proxy = null;
            _dispatch = null;
            try {
                InitialContext ctx = new InitialContext();
                _service = (ArubaSignServiceService) ctx.lookup("java:comp/env/service/ArubaSignServiceService");
            } catch (NamingException e) {
                // A failed lookup is not fatal; details go to standard output only when the
                // DEBUG_PROXY system property equals true, ignoring case, and otherwise the
                // exception is dropped.
                if ("true".equalsIgnoreCase(System.getProperty("DEBUG_PROXY"))) {
                    System.out.println("JNDI lookup failure: javax.naming.NamingException: " + e.getMessage());
                    e.printStackTrace(System.out);
                }
            }
            // Falls back to the no-argument generated Service, which uses the WSDL bundled under
            // META-INF, unless JNDI-only mode was requested.
            if (_service == null && !_useJNDIOnly)
                _service = new ArubaSignServiceService();
            initCommon();
        }

        private void initCommon() {
            // This typed port is what every forwarding method and getEndpoint use; it comes from
            // whichever Service the constructor or init settled on.
            _proxy = _service.getArubaSignServicePort();
        }

        public ArubaSignService getProxy() {
            return _proxy;
        }

        /**
         * Re-runs init at once, so switching the mode replaces the current port; call it before
         * setEndpoint, or the address set there is lost.
         */
        public void useJNDIOnly(boolean useJNDIOnly) {
            _useJNDIOnly = useJNDIOnly;
            init();
        }

        /**
         * Builds the dispatch once and caches it; MESSAGE mode means the Source sent through it
         * holds the whole SOAP envelope rather than just the body payload.
         */
        public Dispatch<Source> getDispatch() {
            if (_dispatch == null ) {
                // Same port name and namespace as getArubaSignServicePort uses, so the dispatch
                // targets the same WSDL port as the typed proxy.
                QName portQName = new QName("http://arubasignservice.ralvanex.it/", "ArubaSignServicePort");
                _dispatch = _service.createDispatch(portQName, Source.class, Service.Mode.MESSAGE);

                // A new dispatch starts with the address from the WSDL; copying the typed port's
                // current address here means an earlier setEndpoint call, for example to a test
                // server, also applies to raw messages.
                String proxyEndpointUrl = getEndpoint();
                BindingProvider bp = (BindingProvider) _dispatch;
                String dispatchEndpointUrl = (String) bp.getRequestContext().get(BindingProvider.ENDPOINT_ADDRESS_PROPERTY);
                if (!dispatchEndpointUrl.equals(proxyEndpointUrl))
                    bp.getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, proxyEndpointUrl);
            }
            return _dispatch;
        }

        /**
         * Reads the address straight from the typed port's request context, so it reflects the
         * WSDL default until setEndpoint changes it.
         */
        public String getEndpoint() {
            BindingProvider bp = (BindingProvider) _proxy;
            return (String) bp.getRequestContext().get(BindingProvider.ENDPOINT_ADDRESS_PROPERTY);
        }

        /**
         * Updates the typed port, and the dispatch too if it already exists; a dispatch created
         * later picks up the new address in getDispatch instead.
         */
        public void setEndpoint(String endpointUrl) {
            BindingProvider bp = (BindingProvider) _proxy;
            bp.getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, endpointUrl);

            if (_dispatch != null ) {
                bp = (BindingProvider) _dispatch;
                bp.getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, endpointUrl);
            }
        }

    }

    /**
     * Goes through JNDI first and falls back to the packaged WSDL, as in Descriptor.init.
     */
    public ArubaSignServicePortProxy() {
        _descriptor = new Descriptor();
    }

    /**
     * Uses the caller's WSDL location and service name directly, with no JNDI lookup.
     */
    public ArubaSignServicePortProxy(URL wsdlLocation, QName serviceName) {
        _descriptor = new Descriptor(wsdlLocation, serviceName);
    }

    /**
     * Gives callers the descriptor so they can change the endpoint or get the raw dispatch.
     */
    public Descriptor _getDescriptor() {
        return _descriptor;
    }

    /**
     * Each operation below looks up the descriptor's port on every call and passes arguments,
     * results and exceptions from the port through unchanged.
     */
    public MarkReturn m7M(MarkRequest markRequest) throws TypeOfTransportNotImplemented_Exception  {
        return _getDescriptor().getProxy().m7M(markRequest);
    }

    public SignReturnV2 pdfsignatureV2(SignRequestV2 signRequestV2, PdfSignApparence apparence, PdfProfile pdfprofile) throws TypeOfTransportNotImplemented_Exception  {
        return _getDescriptor().getProxy().pdfsignatureV2(signRequestV2, apparence, pdfprofile);
    }

    public SignReturnV2Multiple pdfsignatureV2Multiple(Auth identity, List<SignRequestV2> signRequestV2, PdfSignApparence apparence, PdfProfile pdfprofile) throws TypeOfTransportNotImplemented_Exception  {
        return _getDescriptor().getProxy().pdfsignatureV2Multiple(identity, signRequestV2, apparence, pdfprofile);
    }

    public SignReturn pdfsignature(SignRequest signRequest, PdfSignApparence apparence) throws TypeOfTransportNotImplemented_Exception  {
        return _getDescriptor().getProxy().pdfsignature(signRequest, apparence);
    }

    public String ping() {
        return _getDescriptor().getProxy().ping();
    }

    public SignReturnV2Multiple pkcs7SignV2Multiple(Auth identity, List<SignRequestV2> signRequestV2, boolean detached) throws TypeOfTransportNotImplemented_Exception  {
        return _getDescriptor().getProxy().pkcs7SignV2Multiple(identity, signRequestV2, detached);
    }

    public ArssReturn verifyOtp(Auth identity) {
        return _getDescriptor().getProxy().verifyOtp(identity);
    }

    public SignHashReturn signhash(SignHashRequest signHashRequest) {
        return _getDescriptor().getProxy().signhash(signHashRequest);
    }

    public SignReturnV2 addpkcs7Sign(SignRequestV2 signRequestV2, boolean detached) throws TypeOfTransportNotImplemented_Exception  {
        return _getDescriptor().getProxy().addpkcs7Sign(signRequestV2, detached);
    }

    public String getVersion() {
        return _getDescriptor().getProxy().getVersion();
    }

    public SignReturnV2Multiple xmlsignatureMultiple(Auth identity, List<SignRequestV2> signRequestV2, XmlSignatureParameter parameter) throws TypeOfTransportNotImplemented_Exception  {
        return _getDescriptor().getProxy().xmlsignatureMultiple(identity, signRequestV2, parameter);
    }

    public SignReturnV2 xmlsignature(SignRequestV2 signRequestV2, XmlSignatureParameter parameter) throws TypeOfTransportNotImplemented_Exception  {
        return _getDescriptor().getProxy().xmlsignature(signRequestV2, parameter);
    }

    public String opensession(Auth identity) {
        return _getDescriptor().getProxy().opensession(identity);
    }

    public SignReturnV2 pkcs7SignV2(SignRequestV2 signRequestV2, boolean detached) throws TypeOfTransportNotImplemented_Exception  {
        return _getDescriptor().getProxy().pkcs7SignV2(signRequestV2, detached);
    }

    public SignReturn pkcs7Sign(SignRequest signRequest) throws TypeOfTransportNotImplemented_Exception  {
        return _getDescriptor().getProxy().pkcs7Sign(signRequest);
    }

    public ArssReturn sendCredential(Auth identity, CredentialsType type) {
        return _getDescriptor().getProxy().sendCredential(identity, type);
    }

    public MarkReturn tsd(MarkRequest markRequest) throws TypeOfTransportNotImplemented_Exception  {
        return _getDescriptor().getProxy().tsd(markRequest);
    }

    public VerifyReturn verify(VerifyRequest request) {
        return _getDescriptor().getProxy().verify(request);
    }

    public String closesession(Auth identity, String sessionid) {
        return _getDescriptor().getProxy().closesession(identity, sessionid);
    }

    public SignReturnV2Multiple pkcs7SignhashMultiple(Auth identity, List<SignRequestV2> signRequestV2, boolean countersignature) throws TypeOfTransportNotImplemented_Exception  {
        return _getDescriptor().getProxy().pkcs7SignhashMultiple(identity, signRequestV2, countersignature);
    }

    public List<String> listprocess(Auth identity) {
        return _getDescriptor().getProxy().listprocess(identity);
    }

    public SignReturnV2 pkcs7Signhash(SignRequestV2 signRequestV2, boolean countersignature) throws TypeOfTransportNotImplemented_Exception  {
        return _getDescriptor().getProxy().pkcs7Signhash(signRequestV2, countersignature);
    }

    public MarkReturn tsr(MarkRequest markRequest) throws TypeOfTransportNotImplemented_Exception  {
        return _getDescriptor().getProxy().tsr(markRequest);
    }

    /**
     * Like the others, it forwards directly and caches nothing, so every call goes to the port
     * again.
     */
    public UserCertList listCert(Auth identity) {
        return _getDescriptor().getProxy().listCert(identity);
    }

}
