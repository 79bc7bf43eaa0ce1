package it.ralvanex.arubasignservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "mark", namespace = "http://arubasignservice.ralvanex.it/", propOrder = {
    "description",
    "signername",
    "status"
})
public class Mark {

    protected String description;
    protected String signername;
    protected String status;

    /**
     * Gets the value of the description property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the value of the description property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDescription(String value) {
        this.description = value;
    }

    /**
     * Gets the value of the signername property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSignername() {
        return signername;
    }

    /**
     * Sets the value of the signername property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSignername(String value) {
        this.signername = value;
    }

    /**
     * Gets the value of the status property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getStatus() {
        return status;
    }

    /**
     * Sets the value of the status property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setStatus(String value) {
        this.status = value;
    }

}
