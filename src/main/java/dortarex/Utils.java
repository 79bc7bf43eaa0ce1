/*
 * Parses XML into a namespace-aware DOM and registers every attribute named Id, ID or id as an ID
 * attribute, so that getElementById and same-document references such as "#x" can find those
 * elements. The two-argument overload reuses the one-argument parse and then validates the DOM
 * against all the given XSD streams.
 */
package dortarex;

import exceptions.SchemaValidationException;

import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Utils
{
	// legge il documento xml (con namespace) e registra come id gli attributi Id, ID e id
	public static Document getDocument(InputStream is) throws Exception
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		// With DOCTYPE declarations disallowed, a document that carries a DTD fails with a parse
		// exception instead of being read.
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document doc = dbf.newDocumentBuilder().parse(is);
		
		NodeList elementi = doc.getElementsByTagName("*");
		
		for (int i=0; i<elementi.getLength(); i++)
		{
			Element el = (Element) elementi.item(i);
			
			for (String id : new String[] {"Id", "ID", "id"})
			{
				if (el.hasAttributeNS(null, id))
				{
					// Without a DTD or a schema the parser marks no attribute as an ID, so this
					// registration is what lets these attributes be resolved as IDs.
					el.setIdAttributeNS(null, id, true);
				}
			}
		}
		
		return doc;
	}
	
	// come sopra, validando il documento con gli schemi xsd
	public static Document getDocument(InputStream is, InputStream[] xsd) throws Exception
	{
		Document doc = getDocument(is);
		Source[] schemi = new Source[xsd.length];
		
		for (int i=0; i<xsd.length; i++)
		{
			schemi[i] = new StreamSource(xsd[i]);
		}
		
		try
		{
			// All the sources are combined into one Schema. A failure here, whether from a bad
			// schema or an invalid document, is wrapped in SchemaValidationException.
			SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(schemi).newValidator().validate(new DOMSource(doc));
		}
		
		catch (Exception e)
		{
			throw new SchemaValidationException("Documento non valido rispetto agli schemi: " + e.getMessage(), e);
		}
		
		return doc;
	}
}
