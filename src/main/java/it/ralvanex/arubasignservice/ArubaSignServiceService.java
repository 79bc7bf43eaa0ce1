/*
 * Extends the JAX-WS Service to locate the ArubaSignService WSDL and hand out typed ports for its
 * ArubaSignServicePort. A static initializer resolves the WSDL as a classpath resource once per
 * class load. The no-argument constructor uses that location with the fixed service QName, while
 * the other constructor takes both from the caller. Both port getters return a proxy implementing
 * ArubaSignService, one with default features and one with the features supplied.
 */
package it.ralvanex.arubasignservice;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "ArubaSignServiceService", targetNamespace = "http://arubasignservice.ralvanex.it/", wsdlLocation = "META-INF/wsdl/ArubaSignService.xml.wsdl")
public class ArubaSignServiceService
    extends Service
{

    private final static URL ARUBASIGNSERVICESERVICE_WSDL_LOCATION;
    private final static Logger logger = Logger.getLogger(ArubaSignServiceService.class.getName());

    static {
        // If the resource is missing, the thrown exception is caught right away, two warnings are
        // logged and the stored location stays null; class loading itself does not fail.
        URL url = null;
        try {
            url = ArubaSignServiceService.class.getResource("/META-INF/wsdl/ArubaSignService.xml.wsdl");
            if (url == null) {
                throw new MalformedURLException("/META-INF/wsdl/ArubaSignService.xml.wsdl does not exist in the module.");
            }
        } catch (MalformedURLException e) {
            logger.warning("Failed to create URL for the wsdl Location: 'META-INF/wsdl/ArubaSignService.xml.wsdl', retrying as a local file");
            logger.warning(e.getMessage());
        }
        ARUBASIGNSERVICESERVICE_WSDL_LOCATION = url;
    }

    public ArubaSignServiceService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    /**
     * Relies on the location resolved in the static block, so it depends on the WSDL being
     * packaged under META-INF/wsdl.
     */
    public ArubaSignServiceService() {
        super(ARUBASIGNSERVICESERVICE_WSDL_LOCATION, new QName("http://arubasignservice.ralvanex.it/", "ArubaSignServiceService"));
    }

    /**
     * 
     * @return
     *     returns ArubaSignService
     */
    @WebEndpoint(name = "ArubaSignServicePort")
    public ArubaSignService getArubaSignServicePort() {
        return super.getPort(new QName("http://arubasignservice.ralvanex.it/", "ArubaSignServicePort"), ArubaSignService.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns ArubaSignService
     */
    @WebEndpoint(name = "ArubaSignServicePort")
    public ArubaSignService getArubaSignServicePort(WebServiceFeature... features) {
        return super.getPort(new QName("http://arubasignservice.ralvanex.it/", "ArubaSignServicePort"), ArubaSignService.class, features);
    }

}
