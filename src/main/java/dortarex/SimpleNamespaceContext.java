/*
 * Resolves XPath prefixes from a fixed prefix-to-URI map, held by reference.
 */
package dortarex;

import java.util.Iterator;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

// contesto dei namespace per XPath da una mappa prefisso -> uri
public class SimpleNamespaceContext implements NamespaceContext
{
	private final Map<String, String> prefissi;

	public SimpleNamespaceContext(Map<String, String> prefMap)
	{
		prefissi = prefMap;
	}

	public String getNamespaceURI(String prefix)
	{
		// An unknown prefix yields XMLConstants.NULL_NS_URI rather than null.
		return prefissi.getOrDefault(prefix, XMLConstants.NULL_NS_URI);
	}

	public String getPrefix(String uri)
	{
		Iterator<String> i = getPrefixes(uri);
		return i.hasNext() ? i.next() : null;
	}

	public Iterator<String> getPrefixes(String uri)
	{
		// The reverse lookup scans every entry, so map values must be non-null. getPrefix takes
		// whichever match the map iterates first.
		return prefissi.keySet().stream().filter(p -> prefissi.get(p).equals(uri)).collect(Collectors.toList()).iterator();
	}
}
