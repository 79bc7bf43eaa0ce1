/*
 * Verifies XML digital signatures in a DOM document through the javax.xml.crypto.dsig API and
 * records the outcome in RisultatiVerifica objects. verifica validates the first Signature element
 * with an X509KeySelector and pushes a one-element result array onto the given stack.
 * LeggiRisultati builds a KeyValueKeySelector and delegates to validateSignature, which records
 * failures in the passed result instead of throwing. The provider lives in a static field, so
 * every instance shares it, and each constructor call replaces it for all of them.
 */
package dortarex;

import evvalio.PilaRisultatiVerifica;
import evvalio.RisultatiVerifica;
import evvalio.parameters;

import java.io.OutputStream;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Iterator;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Enveloping {
	
	/**
	 * Null means validateSignature falls back to the default DOM factory; verifica never reads
	 * this field.
	 */
	private static Provider provider = null;
	public Enveloping(Provider _provider){
		provider = _provider;
	}

	public void verifica(Document doc, OutputStream verified_file, PilaRisultatiVerifica pila, String pol, Date data_rif) throws Exception {

		 RisultatiVerifica[] risultati = new RisultatiVerifica[1];
		 risultati[0] = new RisultatiVerifica();
		 // azzeramento degli altri errori di formato
		 risultati[0].getVerifyChecks().setOtherFormatCheck(0);
		 risultati[0].getVerifyChecks().setOtherFormatMessageCheck("");
		 risultati[0].getVerifyChecks().setOtherFormatCodeCheck(0);
			
		 Date datacorrente = null;
		    	    
		  // The reference date is stored as the moment the verification refers to: the caller's
		  // date when given, otherwise the current time.
		  if(data_rif!=null){
		  datacorrente = data_rif;
		  }
		  else {
		  datacorrente = new Date();
		  }

		// Find Signature element.
	    NodeList nl = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
	    // With no Signature element the method throws before anything is pushed onto the stack;
	    // with several, only the first is validated.
	    if (nl.getLength() == 0) {
	        throw new Exception("Digital Signature non trovata");
	    }
	    
	    DOMValidateContext valContext = new DOMValidateContext(new X509KeySelector(), nl.item(0));

	    // Obtained without the stored provider, so this path always uses the default DOM
	    // implementation.
	    XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");

	    // Unmarshal the XMLSignature.
	    XMLSignature signature = fac.unmarshalXMLSignature(valContext);

	    // Validate the XMLSignature.
	    boolean validFlag = signature.validate(valContext);
	    
	    // 0 marks a passed integrity check; a failure stores 1 together with the shared failure
	    // code.
	    if (validFlag) {
	    	risultati[0].getVerifyChecks().setSignatureIntegrityCheck(0);
	    	risultati[0].getVerifyChecks().setSignatureIntegrityCodeCheck(0);
	    }
	    else {
	    	risultati[0].getVerifyChecks().setSignatureIntegrityCheck(1);
	    	risultati[0].getVerifyChecks().setSignatureIntegrityCodeCheck(parameters.SIGNATURE_INTEGRITY_CHECK_FAILED);
	    	
	    }
	    
	    // Id 0 because the array holds exactly one result.
	    risultati[0].setId(0);
	    risultati[0].setVerificaRispettoA(datacorrente);
	    
    	pila.pushRisultati(risultati);
	}

	/**
	 * Sets the format-error flag and message but leaves the format error code as it was.
	 */
	public void impostaAltriErroriFormato(RisultatiVerifica risultati,String message){
		  risultati.getVerifyChecks().setOtherFormatCheck(1);
		  risultati.getVerifyChecks().setOtherFormatMessageCheck(message);
	}

	/**
	 * Returns 0 when the signature validates and 1 otherwise; errors are written into risultati
	 * rather than thrown.
	 */
	public int LeggiRisultati(Node node_signature, RisultatiVerifica risultati, OutputStream os, String pol)
	{
		int ret=0;
		boolean valida = false;
		
		try{
				X509Certificate []x509 = new X509Certificate[1]; 
				risultati.getVerifyChecks().setOtherFormatCheck(0);
				risultati.getVerifyChecks().setOtherFormatMessageCheck("");
				risultati.getVerifyChecks().setOtherFormatCodeCheck(0);
			
			
				KeySelector keySelector = null;
				
				
				try {
					keySelector = new KeyValueKeySelector(risultati,null,null,true);
					if (keySelector == null){
						impostaAltriErroriFormato(risultati,"Errore di individuazione certificato");
					}
					
				
				} catch(Exception e)
				{
					// A selector that cannot be built stops here with 1 and the exception text,
					// without attempting validation.
					impostaAltriErroriFormato(risultati,"Errore di lettura certificato :"+e.getMessage());
					return 1;
				}
						
					// A RuntimeException thrown by validateSignature falls to the outer catch,
					// which also yields 1.
					valida = this.validateSignature(node_signature,keySelector);
					if (!valida) ret = 1;
				
			} catch (Exception e) {
				e.printStackTrace();
				impostaAltriErroriFormato(risultati,"Errore di verifica: "+e.getMessage());
				ret = 1;
			}	
	
		return ret;
	}
	
  /**
   * Uses the stored provider when one is set; any exception is wrapped in a RuntimeException, so
   * callers see a failure as an unchecked exception rather than as false.
   */
  boolean validateSignature(Node sig,KeySelector keySelector) {
      try {          	
          // Create a DOMValidateContext with the given KeySelector
          // and document context
          DOMValidateContext valContext = new DOMValidateContext(keySelector, sig);
    
          XMLSignatureFactory factory = null;
          
          // Usa il provider impostato, se presente
          if (provider != null) {
          	factory  = XMLSignatureFactory.getInstance("DOM", provider);
          } else {
          	factory  = XMLSignatureFactory.getInstance("DOM");
          }
          
          valContext.setURIDereferencer(factory.getURIDereferencer());
          // Asks the implementation to cache dereferenced reference data during validation, so it
          // can be inspected afterwards.
          valContext.setProperty("javax.xml.crypto.dsig.cacheReference",Boolean.TRUE);
        
          // unmarshal the XMLSignature
          XMLSignature signature = factory.unmarshalXMLSignature(valContext);

          // Validate the XMLSignature.
          boolean success = signature.validate(valContext);
          
          // If the core validation failed, report the status of each reference
          if (!success)
          {
        	  	// Diagnostics only: each reference is checked again and printed, and the result is
        	  	// still the core validation flag.
        	  	Iterator it = signature.getSignedInfo().getReferences().iterator();
        		while(it.hasNext() ) {
        			Reference ref = (Reference)it.next();
	        		boolean valid = ref.validate(valContext)  ;	 
        			System.out.println("validating ref "+ ref.getURI()+ "... " + valid);
        		}
        		return success;
          }
          
          return success;
          
      } catch (Exception e) {
          throw new RuntimeException(e);
      }

  }
  
 boolean validateSignature(Document doc, KeySelector keySelector) {
	  boolean ret = false;
      // Find Signature element.
      Node sig = findSignatureElement(doc);
      // Returns false both when there is no Signature element and when there is more than one.
      if (sig == null) {
          return false;
      }
     
      ret = validateSignature(sig, keySelector);

      return ret;
    }
 
 /**
  * True only when the document holds exactly one Signature element.
  */
 boolean hasSignature(Document doc) {
	  // Find Signature element.
	  if (findSignatureElement(doc) != null) return true;
	  return false;
  }
  protected Node findSignatureElement(Document doc) {
     NodeList nl = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
     // For example, a document with two signatures yields null here, so hasSignature returns false
     // and validateSignature(Document, ...) returns false.
     if (nl.getLength() != 1) {
         return null;
    }
    return nl.item(0);
  }

}
