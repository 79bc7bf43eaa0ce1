/*
 * Detects a smart card, reads its ATR, maps the ATR to a PKCS#11 library name through a properties
 * file, and registers a SunPKCS11 provider bound to the slot that holds a token. The setup methods
 * drive the flow: they find readers, let the user pick one through a modal dialog when several are
 * present and a parent frame is given, read the ATR, then call leggiPKCS11, findToken and
 * addPKCS11Provider. findToken asks the native library directly, through getPresentTokens and
 * loadPkcs11, which slot-list index has a labelled token. The static pkcs11Provider field holds
 * the last provider registered, and the setup methods unregister it before configuring a new one.
 */
package scio;

import evvalio.utils;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.security.Provider;
import java.security.ProviderException;
import java.security.Security;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.smartcardio.Card;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

import p11gui.ChooseSlotDialog;

import sun.security.pkcs11.wrapper.CK_C_INITIALIZE_ARGS;
import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Constants;
import sun.security.pkcs11.wrapper.PKCS11Exception;

public class smartcard {
    /**
     * Set by addPKCS11Provider and read by the setup methods, which remove it from Security by
     * name before adding a new one, since Security.addProvider does not install a second provider
     * under a name already registered.
     */
    private static Provider pkcs11Provider; 
    private static KeyStore keyStore = null; 
    private static String alias = "Sign"; 
    private static int slot=0;  //numero di slot del provider
    private static boolean letto=false; //indica se il provider e' attivo
    
    
    /**
     * Restituisce il numero di slot
     */          
    public int getSlot() throws Exception{
        // The field is static, so every instance returns the same value.
        return slot;
    }
    
    /**
     * Legge dal file possibili piattaforme ATR
     */              
    public String  leggiPKCS11(String propfile, String ATR) throws Exception {
                
        Properties systemProps = System.getProperties();
        System.setProperties(systemProps);
        
        Properties props = new Properties();
        
        // Looks on the classpath first; when the resource is missing getResourceAsStream gives
        // null, load throws, and the same path is then opened as a file, whose own failure
        // propagates to the caller.
        try {
            props.load(getClass().getResourceAsStream(propfile));
        } catch (Exception e) {
            props.load(new FileInputStream(new File(propfile)));
        }
        Enumeration names = props.propertyNames();
        String propName;
        
        // Returns the value whose key equals the ATR exactly, case included, so a key written in
        // lower case never matches the upper-case string from showATR; with no match the result is
        // "", which addPKCS11Provider later rejects.
        while (names.hasMoreElements()) {
            propName = (String) names.nextElement();
            if (propName.equals(ATR)) {
                return props.getProperty(propName);
            }
        }
        return "";
    }

    
    /**
     * Chiama addPKCS11Provider
     * @param parent é la dialog sullo schermo
     * @param properties é il file properties con gli ATR
     */              
    public static Provider setup3(Frame parent, String properties) throws Exception {
		
        // Drops any provider from an earlier run so the one configured below can be registered
        // under the same name.
        if (pkcs11Provider!=null) {
            Security.removeProvider(pkcs11Provider.getName());
            pkcs11Provider = null;
            letto=false;
        }
        

        smartcard smart = new smartcard();
        SCIOReader[] reader = null;

        // A null array means no reader with a token and ends with null; a zero-length array skips
        // both branches below and also returns null.
        reader = SCIOUtils.getReaderWithToken();
		
        byte[] atr=null;

        Provider provider=null;
        int iselected = 0;	
		
        int i;
		
        if (reader == null) {
            utils.writeLog3("Smartcard non rilevata");
            return null;
		}
		
        // The chooser is shown only with several readers and a frame to centre on; with several
        // readers but no frame the single-card branch runs and takes the first terminal that
        // reports a card.
        if (reader.length > 1 && parent != null) {
            Vector<String> listSlots = new Vector<String>();
            for (i=0;i<reader.length;i++) {
                listSlots.add(reader[i].getDescription());
            }
            if (listSlots.size() > 1) {
                ChooseSlotDialog dlg = new ChooseSlotDialog(parent, listSlots);
                Dimension dlgSize = dlg.getPreferredSize();
                Dimension frmSize = parent.getSize();
                Point loc = parent.getLocation();
                // Centres the dialog on the frame, e.g. an 800-pixel-wide frame at x=100 with a
                // 300-pixel dialog gives x = (800-300)/2+100 = 350.
                dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
                dlg.setModal(true);
                dlg.pack();
                dlg.setVisible(true);
                int iret = dlg.getReturnStatus();
                // Cancelling, or ending with no selection, returns null with no provider
                // registered.
                if (iret != ChooseSlotDialog.RET_OK) return null; //selezione annullata
                iselected = dlg.getSelectedIndex();
                if (iselected == -1) return null; //impossibile selezionare
                // The ATR comes from the chosen SCIOReader, so it belongs to the reader picked in
                // the dialog rather than to the first PC/SC terminal.
                SCIOUtils.getATR(reader[iselected]);
                atr = reader[iselected].getATR();
                String atrstr=showATR(atr);
                System.out.println("ATR: " + atrstr);

                // leggo ATR.properties e vedo se la smartcard ha un mapping per l'ATR
                String lib = smart.leggiPKCS11(properties,atrstr);

                letto = false;

                // controllo quale SUN-slot contiene il TOKEN
                iselected = findToken(lib);
				
                // findToken loads the library itself and returns the slot-list index of a labelled
                // token, or -1 when none is found; that index becomes slotListIndex in the
                // provider configuration.
                provider = addPKCS11Provider(lib, iselected,true);
		
            }
            return provider;
         }
		
        if (reader.length > 0) {
            //smartcard inserita e monoslot

            TerminalFactory factory = TerminalFactory.getInstance("PC/SC", null );
            // Only terminals reporting a card are listed, and the first of them is used.
            List<CardTerminal> terminals = factory.terminals().list(CardTerminals.State.CARD_PRESENT);
            if(terminals ==null ||terminals.size() == 0 ) throw new Exception ("Non ci sono lettori o smartcard inserite");

                utils.writeLog2("Terminals: "+ terminals);
                CardTerminal terminal = terminals.get(0);

                Card card = terminal.connect("*");

                atr = card.getATR().getBytes();
                System.out.println("card: "+card);
                // Disconnects with a reset once the ATR is taken, so the card is released before
                // the PKCS#11 library opens the reader.
                card.disconnect(true);

                String atrstr=showATR(atr);
                System.out.println("ATR: " + atrstr);
				
                // leggo ATR.properties e vedo se la smartcard ha un mapping per l'ATR
                String lib = smart.leggiPKCS11(properties,atrstr);

                // controllo quale SUN-slot contiene il TOKEN
                iselected = findToken(lib);
                // Here the token slot is looked up before the only provider is created; setup
                // instead creates a provider on index 0 first.
                provider = addPKCS11Provider(lib, iselected, true);
                letto = false;
		}
		
        return provider;
    }


    /**
     * Chiama addPKCS11Provider
     * @param parent é la dialog sullo schermo
     * @param properties é il file properties con gli ATR
     */              
    public static Provider setup(Frame parent, String properties) throws Exception {
		
        if (pkcs11Provider!=null) {
            Security.removeProvider(pkcs11Provider.getName());
            pkcs11Provider = null;
            letto=false;
        }
        
        if (letto) return pkcs11Provider;
		
		
        smartcard smart = new smartcard();
        SCIOReader[] reader = null;

        reader = SCIOUtils.getReaderWithToken();
		
        byte[] atr=null;

        Provider provider=null;
        int iselected = 0;	
		
        int i;
		
        if (reader == null) {
            utils.writeLog3("Smartcard non rilevata");
            return null;
		}
		
        // Same chooser path as setup3: the token slot is found before the single provider is
        // created.
        if (reader.length > 1 && parent != null) {
            Vector<String> listSlots = new Vector<String>();
            for (i=0;i<reader.length;i++) {
		    listSlots.add(reader[i].getDescription());
		}
		if (listSlots.size() > 1) {
		    ChooseSlotDialog dlg = new ChooseSlotDialog(parent, listSlots);
		    Dimension dlgSize = dlg.getPreferredSize();
		    Dimension frmSize = parent.getSize();
		    Point loc = parent.getLocation();
		    dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
		    dlg.setModal(true);
		    dlg.pack();
		    dlg.setVisible(true);
		    int iret = dlg.getReturnStatus();
		    if (iret != ChooseSlotDialog.RET_OK) return null; //selezione annullata
		    iselected = dlg.getSelectedIndex();
		    if (iselected == -1) return null; //impossibile selezionare
		    SCIOUtils.getATR(reader[iselected]);
		    atr = reader[iselected].getATR();
		    String atrstr=showATR(atr);
		    System.out.println("ATR: " + atrstr);
		    
		    // leggo ATR.properties e vedo se la smartcard ha un mapping per l'ATR
		    String lib = smart.leggiPKCS11(properties,atrstr);
		    letto = false;
		    
		    // controllo quale SUN-slot contiene il TOKEN
		    iselected = findToken(lib);
		    
		    provider = addPKCS11Provider(lib, iselected,true);
		    
		}
		return provider;
	    }
	    
	    if (reader.length > 0) {
		//smartcard inserita e monoslot
		
		TerminalFactory factory = TerminalFactory.getInstance("PC/SC", null );
		List<CardTerminal> terminals = factory.terminals().list(CardTerminals.State.CARD_PRESENT);
		// An Exception, not null, is the result when SCIOUtils saw a token but PC/SC lists no
		// terminal with a card.
		if(terminals ==null ||terminals.size() == 0 ) throw new Exception ("Non ci sono lettori o smartcard inserite");
                
	        utils.writeLog2("Terminals: "+ terminals);
		CardTerminal terminal = terminals.get(0);
		
		Card card = terminal.connect("*");
		atr = card.getATR().getBytes();
		
		System.out.println("card: "+card);
		card.disconnect(true);
		
		String atrstr=showATR(atr);
		System.out.println("ATR: " + atrstr);
		
		// leggo ATR.properties e vedo se la smartcard ha un mapping per l'ATR
		String lib = smart.leggiPKCS11(properties,atrstr);
		
		// Registers a first provider on slot-list index 0; only if that succeeds is the token slot
		// searched, the first provider removed by name and a second one created on the found
		// index, so two providers are configured in turn and only the second stays registered.
		provider = addPKCS11Provider(lib, 0, true);
		// controllo quale SUN-slot contiene il TOKEN
		if (provider != null) {
		    iselected = findToken(lib);
		    
		    String pname = provider.getName();
		    Security.removeProvider(pname);
		
		    letto = false;
		
		    
		    // Passing false only suppresses printing the configuration text.
		    provider = addPKCS11Provider(lib, iselected,false);
		} else {
		    System.out.println("Provider PKCS11 non aggiunto");
		}
	    }
	    
	    return provider;
	}
    

  

    /**
     * Converte l'ATR da byte in hexa
     */              
    public static String showATR(byte[] ATR) {


        String hex = new String();
        String result = "";
        int valore,index;


        // Masking with 0xFF turns a signed byte into 0–255 before formatting, e.g. byte -5 becomes
        // 251 and "FB"; a single digit such as 0x05 gives "5" and is padded to "05", so each byte
        // yields exactly two upper-case characters and an empty array yields "".
        for (index=0; index<ATR.length; index++) {

                  valore = 0xFF & ATR[index];
                  hex = Integer.toHexString(valore).toUpperCase();
                  if (hex.length() == 1) hex="0"+ hex;
                 result +=hex;

        }

         return result;
    }


    
    /**
     * Cerca il path del dll o del file pkcs11 che interessa
     */              
    public  String  getPKCS11Path(String dll_nome){

       String driver = "";

       String property = System.getProperty("java.library.path");
       String separator = System.getProperty("path.separator");

       StringTokenizer parser = new StringTokenizer(property,separator);

       // Tries each java.library.path entry in order and stops at the first where dir/name is a
       // file, logging each directory it passes; with "/a:/b" and the library only in /b it logs
       // "/a" and returns "/b/name". With no match the result is the candidate built from the last
       // entry, and "" only when the path has no entries.
       while (parser.hasMoreTokens()) {
            String tmp = parser.nextToken();
            if (tmp!=null)
                driver=tmp+"/"+dll_nome;
            if (new File(driver).isFile()) break;

            utils.writeLog3(tmp);

       }



       return driver;


    }
    
    /**
     * Aggiunge il provider PKCS11 per la libreria indicata
     */              
    public static Provider addPKCS11Provider(String library, int slot, boolean prima_volta) throws Exception {

       // Cleared first so that, if anything below throws, the static field no longer points at an
       // earlier provider.
       pkcs11Provider = null; 
 
       StringBuffer cardConfig = new StringBuffer();
       String driver = "";
       String property = System.getProperty("java.library.path");
       String separator = System.getProperty("path.separator");
       String fileseparator = File.separator;

       StringTokenizer parser = new StringTokenizer(property,separator);
       
       boolean trovato=false;
       // Same search as getPKCS11Path but with the platform file separator and an exists check; an
       // empty library name builds just the directory path, which is not a file, so nothing is
       // found and "driver pkcs11 non presente" is thrown.
       while (parser.hasMoreTokens()) {
                String tmp = parser.nextToken();
                if (tmp==null) continue;
                driver = tmp+fileseparator+library;

		File f = new File(driver);
		if (f.exists() && f.isFile()) {
		    trovato=true;
		    break;
		}
       }



      if (trovato) {
        // Three lines of SunPKCS11 configuration; name=smartcard makes the provider name
        // "SunPKCS11-smartcard", the name the setup methods later remove by.
        cardConfig.append("library=" + driver + "\n");
        cardConfig.append("slotListIndex=" + slot + "\n");
        cardConfig.append("name=smartcard" + "\n");
 		 
        String conf = cardConfig.toString();

        try {
                // The leading "--" makes configure read the argument as the configuration text
                // itself rather than as a file name; a ProviderException, for example when the
                // library cannot be loaded, is turned into a plain Exception.
                pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + conf);
		if (prima_volta)
		    System.out.println(cardConfig.toString());
        } 
	catch (ProviderException e) {
                throw new Exception("Impossibile creare il provider smartcard");
	}
      }else {
        throw new Exception("driver pkcs11 non presente");
      }

      if (pkcs11Provider != null) {
          // addProvider appends it at the end of the provider list, after every provider already
          // installed.
          Security.addProvider(pkcs11Provider);
      } else {
          throw new Exception("Non e' stato possibile aggiungere il provider");
      }
      
      return pkcs11Provider;

   }
    
    /**
     * Main di test
     */              
   public static void main(String[] args) throws Exception{
        smartcard sm=new smartcard();
        int slot=0;
        
        TerminalFactory factory = TerminalFactory.getInstance("PC/SC", null );
        List<CardTerminal> terminals = factory.terminals().list(CardTerminals.State.CARD_PRESENT);

        if(terminals ==null ||terminals.size() == 0 ) throw new Exception ("Non ci sono lettori o smartcard inserite");

            System.out.println("Terminals: "+ terminals);
            CardTerminal terminal = terminals.get(0);

            Card card = terminal.connect("*");
	
            byte[] atr = card.getATR().getBytes();
            System.out.println("card: "+card);
            card.disconnect(true);

            String atrstr=showATR(atr);
            System.out.println("ATR: " + atrstr);
			
            // leggo ATR.properties e vedo se la smartcard ha un mapping per l'ATR
            String lib = sm.leggiPKCS11("../conf/ATR.properties",atrstr);

            // The test registers a provider on index 0 and then only logs the slot findToken
            // reports; the local slot is separate from the static field.
            addPKCS11Provider(lib, 0, true);

            slot=smartcard.findToken(lib);
            utils.writeLog2("Trovato slot: "+slot); 
        
      
  
     }

   
   /**
     * Restituisce il numero slot del lettore 
     * @param lib é il path del provider PKCS11
     * @return l'indice dello slot, -1 se nessun token è presente
     */                    
   public static  int findToken(String lib) throws Exception {
        // get Sun-slots where Tokens are present
        Hashtable<String,Integer> tokens = getPresentTokens(lib);
	
        // check if we recognize a Token with a label
		Enumeration keys = tokens.keys();
        // Takes the first non-empty label in Hashtable enumeration order, which need not match
        // slot order; if every label is empty the last key read is kept, and with no keys at all
        // tokenLabel stays null and -1 is returned.
        String tokenLabel = null;
        while (keys.hasMoreElements()) {
            tokenLabel = (String) keys.nextElement();
            if (tokenLabel.length() > 0) break; // salta gli slot senza token inizializzato
        }
		Integer slotIndex = null;
		// Keys were already upper-cased and trimmed by getPresentTokens, so upper-casing again
		// still finds the same entry.
		if(tokenLabel != null) slotIndex = tokens.get(tokenLabel.toUpperCase());
        if (slotIndex == null) {
            // no token found
            return -1;
        } else {
            // yes: return PKCS#11 slot index
            return slotIndex.intValue();
        }
    }
    


    private static PKCS11 loadPkcs11(String pkcs11Path) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, SecurityException, NoSuchMethodException {
        /* si prova prima la firma
         * getInstance(String, String, CK_C_INITIALIZE_ARGS, boolean);
         * se non esiste si usa getInstance(String, CK_C_INITIALIZE_ARGS, boolean)
        */
        try {
            // PKCS11.getInstance is found by reflection: the four-argument form is tried with
            // "C_GetFunctionList" and fresh initialise arguments, and on NoSuchMethodException the
            // three-argument form with null arguments; both pass false last, and other reflection
            // failures propagate.
            Method getInstanceMethod =
                    PKCS11.class.getMethod("getInstance",
                            new Class[] { String.class, String.class,
                                            CK_C_INITIALIZE_ARGS.class, boolean.class });
            CK_C_INITIALIZE_ARGS ck_c_initialize_args = new CK_C_INITIALIZE_ARGS();
            PKCS11 pkcs11 = (PKCS11)getInstanceMethod.invoke(null,
                    new Object[] { pkcs11Path, "C_GetFunctionList",
                                    ck_c_initialize_args, Boolean.FALSE });
            return pkcs11;
        } catch (NoSuchMethodException e) {
            // Initialize the Cryptoki module with the actual native
            // PKCS#11 library
            Method getInstanceMethod =
                    PKCS11.class.getMethod("getInstance",
                                    new Class[] { String.class,
                                                    CK_C_INITIALIZE_ARGS.class, boolean.class });
            PKCS11 pkcs11 = (PKCS11)getInstanceMethod.invoke(null,
                    new Object[] { pkcs11Path, null, Boolean.FALSE });
            return pkcs11;
        }
    }

    /**
     * Return all present tokens as hashtable of token labels (keys) and slotlist indices (values).
     */
    public static Hashtable<String,Integer> getPresentTokens(String lib) throws Exception {
            CK_C_INITIALIZE_ARGS ckCInitializeArgs = new CK_C_INITIALIZE_ARGS();
            ckCInitializeArgs.flags = PKCS11Constants.CKF_OS_LOCKING_OK;

            // Resolves the library name to a full path along java.library.path before loading it
            // natively.
            String pkcs11Path = new smartcard().getPKCS11Path(lib);

            PKCS11 pkcs11 = loadPkcs11(pkcs11Path);

            // Get available token slot list
            long[] slots = pkcs11.C_GetSlotList(false);

            Hashtable<String,Integer> tokenLabels = new Hashtable<String,Integer>();

            // C_GetSlotList(false) lists every slot, with or without a token, and the value stored
            // is the position i in that list, not the slot ID, matching slotListIndex in the
            // provider configuration.
            for (int i = 0; i < slots.length; i++) {
                    CK_TOKEN_INFO tokenInfo = null;

                    // A slot whose error message mentions a missing, unrecognised or removed token
                    // is skipped; any other PKCS11Exception aborts the whole scan.
                    try {
                            tokenInfo = pkcs11.C_GetTokenInfo(slots[i]);
                            if (tokenInfo.label != null) {
                                    utils.writeLog2("LABEL TOKEN: "+new String(tokenInfo.label));
                                    // Labels are upper-cased and trimmed, so an all-blank label
                                    // becomes ""; when two tokens share a label the later slot
                                    // overwrites the earlier one.
                                    tokenLabels.put(new String(tokenInfo.label).toUpperCase().trim(), Integer.valueOf(i));
                                }
                    } catch (PKCS11Exception e) {
                            // e.g. if token is not present
                            if ((e.getMessage() != null && e.getMessage().indexOf("TOKEN_NOT_PRESENT") >= 0) ||
                            		(e.getMessage() != null && e.getMessage().indexOf("TOKEN_NOT_RECOGNIZED") >= 0) ||
                            			(e.getMessage() != null && e.getMessage().indexOf("CKR_DEVICE_REMOVED") >= 0)) {
                                    // ignore
                                    continue;
                            } else {
                                    throw e;
                            }
                    }
            }
            return tokenLabels;
    }

}
