package it.ralvanex.arubasignservice;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Registro JAXB del package (@XmlSeeAlso di ArubaSignService): i tipi del servizio
 * sono raggiunti dalle firme dell'interfaccia
 */
@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

}
