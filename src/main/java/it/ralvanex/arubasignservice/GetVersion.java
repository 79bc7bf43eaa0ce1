/*
 * Maps to the empty getVersion XML type in the service namespace; having no fields, it carries no
 * child elements.
 */
package it.ralvanex.arubasignservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getVersion", namespace = "http://arubasignservice.ralvanex.it/")
public class GetVersion {


}
