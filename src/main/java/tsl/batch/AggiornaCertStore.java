/*
 * Rebuilds the EU certificate stores from trusted lists. aggiornaCertStore downloads the Italian
 * list, follows its pointer to the European list, verifies that list, then downloads each national
 * list it names. For each nation, salvaCACertsDaTsl extracts CA, TSA and CNS certificates into
 * three sibling folders. aggiorna then merges each non-empty folder into the EU/<state>,
 * EUTSA/<state> or EUIDV/<state> store under PAR_CERTSSTORE/CA. Finally the CNS store is replaced
 * by a copy of EUIDV/IT. The downloaded-list folder and the CA folder are wiped on each run, so
 * old files do not carry over.
 */
package tsl.batch;

import certstore.CertStorePool;
import certstore.CertsStore;
import certstore.IndexTable;

import evvalio.initEnv;
import evvalio.parameters;
import evvalio.util;
import evvalio.utils;

import exceptions.SchemaValidationException;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class AggiornaCertStore  extends TSL
{

	/**
	 * The six positional arguments map in order onto aggiornaCertStore's parameters; with fewer
	 * than six, args[5] throws ArrayIndexOutOfBoundsException.
	 */
	public static void main(final String[] args) throws Exception {

		aggiornaCertStore(args[0], args[1], args[2], args[3], args[4], args[5]);

	} // end of main

	/**
	 * Store names are the state code prefixed by a family, e.g. state IT gives EU/IT, EUTSA/IT and
	 * EUIDV/IT.
	 */
	public static void salvaCACertsDaTsl(final String path_tsl_nazione, final String stato, final String cartella_certificati, final String cartella_ca, final boolean esegui_verifica_firma) throws Exception {

		final String path_cs = "EU/" + stato;
		final String path_cs_tsa = "EUTSA/" + stato;
		final String path_cs_cns = "EUIDV/" + stato;

		try {
			TSLStatoEU.getCertsStatoEU(path_tsl_nazione, stato, cartella_certificati, cartella_ca, esegui_verifica_firma);

			// For a cartella_ca of certs/IT, the three input folders are certs/IT, certs/IT_TSA
			// and certs/IT_CNS; a missing or empty one skips its store.
			final String dir_certs_to_add_ca = cartella_ca;
			final String dir_certs_to_add_tsa = cartella_ca + "_TSA";
			final String dir_certs_to_add_cns = cartella_ca + "_CNS";

			// CA
			File fd=null;
			fd= new File(dir_certs_to_add_ca );
			int count = 0;
			// isDirectory also guards fd.list(), which returns null for a path that is not a
			// directory.
			if (fd.isDirectory()){
				count= fd.list().length;
				if (count > 0) {
					aggiorna(path_cs, dir_certs_to_add_ca, parameters.CERTSTOREPWD);
				}
			}

			// TSA
			fd= new File(dir_certs_to_add_tsa );
			count = 0;
			if (fd.isDirectory()){
				count= fd.list().length;
				if (count > 0) {
					aggiorna(path_cs_tsa, dir_certs_to_add_tsa, parameters.CERTSTOREPWD);
				}
			}

			// CNS
			fd= new File(dir_certs_to_add_cns );
			count = 0;
			if (fd.isDirectory()){
				count= fd.list().length;
				if (count > 0) {
					aggiorna(path_cs_cns, dir_certs_to_add_cns, parameters.CERTSTOREPWD);
				}
			}
		} catch (final Exception e) {
			// The exception is rethrown, so a failure for one nation ends the whole loop in
			// aggiornaCertStore.
			throw e;
		}
	}

	/**
	 * Adds a single certificate file, or every file of a directory, to the store dir_certstore. It
	 * creates the store folder, and a new CertsStore when the pool has none, then saves with
	 * password_cs.
	 */
	public static void aggiorna(final String dir_certstore, final String dir_certs_to_add, final String password_cs) throws Exception {

		final initEnv ie = new initEnv();

		CertsStore cs = null;
		// mkdirs creates the whole chain, because a store path such as EU/IT can need two new
		// levels.
		File f = new File(parameters.PAR_CERTSSTORE + "/CA/" + dir_certstore);
		if (!f.exists()) {
			f.mkdirs();
			utils.writeLog3("creata la cartella del CertStore " + parameters.PAR_CERTSSTORE + "/CA/" + dir_certstore);
		}

		cs = CertStorePool.getCertStore(dir_certstore);
		if (cs == null) {
			cs = new CertsStore(dir_certstore);
			utils.writeLog4("Created new CertStore "+ cs.getCartella());

		}

		IndexTable index = cs.getIndex() ;
		int count=0;

		// A null index is only logged here; init, loadCA and the additions still run.
		if (index == null){
			utils.writeLog4("NO CERTIFICATES IN "+ cs.getCartella());
		}

		cs.init();


		final Vector errori = new Vector();
		// The order is init, loadCA with the store password, the additions, then Save with the
		// same password.
		cs.loadCA(password_cs);

		File fdtemp=null;				
		fdtemp= new File(dir_certs_to_add );
		// A directory goes through addAll, which collects per-file messages in errori; any other
		// path is added as a single certificate file.
		if (fdtemp.isDirectory()){
			utils.writeLog4("\nadding" + " certificates in "+dir_certs_to_add+ " to "+ dir_certstore+ "....");
			cs.addAll(dir_certs_to_add, "0", errori);

		}else{
			utils.writeLog4("\nadding" + " certificate "+dir_certs_to_add+ "....");
			cs.addFile(dir_certs_to_add,"0");            		
		}

		cs.Save("0", password_cs);

		index = cs.getIndex();
		count = index.getSize();

		cs.Save("0", password_cs);
		utils.writeLog4("Certstore is updated");

		count = index.getSize();
		utils.writeLog3(count+ " ELEMENTS PRESENT IN "+ cs.getCartella());
	}



	public static void aggiornaCertStore(final String url_tsl_italiana,
			final String cartella_dest_tsl, final String cartella_dest_signing_certs,
			final String cartella_dest_ca_certs,
			final String properties_path,
			final String cartella_signing_certs_tsl_EU) throws Exception {

		// setProxy runs before any download; properties are loaded only when a path is given.
		setProxy();
		if (properties_path != null) {
			final initEnv ie = new initEnv();
			initEnv.loadEnv(properties_path);
		}
		File fd;
		File parent;


		fd = new File(cartella_dest_tsl);
		parent = fd.getParentFile();
		if (fd.exists()) {
			util.deleteDirectory(fd);
		}
		fd.mkdirs();

		// The file name is the text after the last slash, or after the last backslash when there
		// is no slash. With neither, ind stays -1 and substring(0) keeps the whole string, e.g.
		// lists/it.xml gives it.xml.
		int ind = url_tsl_italiana.lastIndexOf('/');
		if (ind == -1) {
			ind = url_tsl_italiana.lastIndexOf('\\');
		}
		final String nome_tsl_italiana = url_tsl_italiana.substring(ind + 1);
		final String path_tsl_italiana = cartella_dest_tsl + "/" + nome_tsl_italiana;

		utils.writeLog3("path locale tsl italiana: " + path_tsl_italiana);
		utils.writeLog3("uri tsl italiana: " + url_tsl_italiana);
		getTSL(url_tsl_italiana, path_tsl_italiana);
		// leggiUrlTslEuropeaDaTslIT throws unless the Italian signature verifies, so the EU
		// address only comes from a verified list.
		final TSLIT tslit = new TSLIT(path_tsl_italiana);
		final String tsleuropea = tslit.leggiUrlTslEuropeaDaTslIT();
		// This folder is later passed to leggiUrlTslEuropee as the certificate set that the EU
		// signature is checked against.
		tslit.leggiCertsTslEuropeaDaTslIT(cartella_signing_certs_tsl_EU);



		ind = tsleuropea.lastIndexOf('/');
		if (ind == -1) {
			ind = tsleuropea.lastIndexOf('\\');
		}
		final String nome_tsl_europea = tsleuropea.substring(ind + 1);
		final String path_tsl_europea = cartella_dest_tsl + "/" + nome_tsl_europea;

		getTSL(tsleuropea,path_tsl_europea);
		System.out.println("scaricata tsleuropea: " + tsleuropea);

		final TSLEU tsleu = new TSLEU();
		Hashtable hash_table = null;
		try {
			// Each value is a String array: index 0 is the state name, used for file and folder
			// names, and index 1 is the URL of that state's list.
			hash_table = tsleu.leggiUrlTslEuropee(path_tsl_europea, cartella_dest_signing_certs, cartella_signing_certs_tsl_EU);
		} catch (final SchemaValidationException e) {
			String err = "ERRORE DI VALIDAZIONE DEL DOCUMENTO " + tsleuropea;
			System.out.println(err);
			throw e;
		} catch (final Exception e) {
			String err = "SI E' VERIFICATA LA SEGUENTE ECCEZIONE " + e.getMessage();
			System.out.println(err);
			throw e;
		}

		final Enumeration names = hash_table.keys();
		// An empty table fails the run before the CA folder is deleted.
		if (names == null || !names.hasMoreElements()) {
			throw new Exception("04 Lettura url tsl nazioni non riuscita");
		} else {
			String[] str = null;
			int count = 0;

			// devo cancellare e ricreare la cartella dei certificati
			fd = new File(cartella_dest_ca_certs);
			if (fd.exists()) {
				util.deleteDirectory(fd);
			}
			fd.mkdirs();
			while (names.hasMoreElements()) {
				final Object ob = names.nextElement();
				str = (String[]) hash_table.get(ob);
				ind = str[1].lastIndexOf('/');
				if (ind == -1) {
					ind = tsleuropea.lastIndexOf('\\');
				}
				final String nome_tsl_nazione = str[0] + ".xml";
				final String path_tsl_nazione = cartella_dest_tsl + "/" + nome_tsl_nazione;
				// A failed download is only printed; the loop goes on and processes
				// path_tsl_nazione anyway.
				try {
					getTSL(str[1], path_tsl_nazione);
				} catch (final Exception e) {
					e.printStackTrace();
				}
				System.out.println("Scaricata la tsl di " + str[0] + ": " + str[1] + " su " + path_tsl_nazione);

				final String cartella_certificati = cartella_dest_signing_certs;
				final String stato = str[0]; // nome della singola tsl nazionale
				final String cartella_ca = cartella_dest_ca_certs + "/" + stato;
				// controllo e verifica CA
				salvaCACertsDaTsl(path_tsl_nazione, stato, cartella_certificati, cartella_ca, true);
				count++;
			}

			// The CNS store becomes a full copy of the Italian EUIDV store, replacing any earlier
			// content.
			fd = new File(parameters.PAR_CERTSSTORE + "/CA/CNS");
			if (fd != null && fd.exists()) {
				util.deleteDirectory(fd);
			}

			util.CopyDirectory(parameters.PAR_CERTSSTORE + "/CA/EUIDV/IT", parameters.PAR_CERTSSTORE + "/CA/CNS");

			System.out.println("FINE");
		}

	}

}
