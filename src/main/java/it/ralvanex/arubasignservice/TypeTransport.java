/*
 * XML enum typeTransport; JAXB maps its single constant BYNARYNET by name.
 */
package it.ralvanex.arubasignservice;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "typeTransport", namespace = "http://arubasignservice.ralvanex.it/")
@XmlEnum
public enum TypeTransport {

    BYNARYNET;

}
