package it.ralvanex.arubasignservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Tipo nominato solo nelle firme del servizio: i suoi campi non sono usati qui.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "pdfSignApparence", namespace = "http://arubasignservice.ralvanex.it/")
public class PdfSignApparence {
}
