package it.ralvanex.arubasignservice;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * Tipo nominato solo nelle firme del servizio: i suoi valori non sono usati qui.
 */
@XmlType(name = "credentialsType", namespace = "http://arubasignservice.ralvanex.it/")
@XmlEnum
public enum CredentialsType {
}
