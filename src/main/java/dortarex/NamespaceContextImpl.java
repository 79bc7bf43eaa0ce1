package dortarex;

import java.util.Map;

import javax.xml.crypto.dsig.XMLSignature;

// i namespace delle firme xml: ds (XML DSig) e xades (XAdES 1.3.2)
public class NamespaceContextImpl extends SimpleNamespaceContext
{
	public NamespaceContextImpl()
	{
		super(Map.of("ds", XMLSignature.XMLNS, "xades", "http://uri.etsi.org/01903/v1.3.2#"));
	}
}
