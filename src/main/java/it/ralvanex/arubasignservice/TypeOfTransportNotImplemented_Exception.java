package it.ralvanex.arubasignservice;

import javax.xml.ws.WebFault;

/**
 * Fault del servizio: il tipo di trasporto richiesto non e' implementato
 */
@WebFault(name = "TypeOfTransportNotImplemented", targetNamespace = "http://arubasignservice.ralvanex.it/")
public class TypeOfTransportNotImplemented_Exception extends Exception {

    /**
     * Only the message is kept. No fault bean travels with this exception.
     */
    public TypeOfTransportNotImplemented_Exception(String message) {
        super(message);
    }

}
