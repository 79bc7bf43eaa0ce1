/*
 * Modal dialog that lists reader names. Showing it blocks the caller until OK or Annulla closes
 * it, after which the caller reads getReturnStatus and getSelectedIndex.
 */
package p11gui;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Dialog per scegliere il lettore quando piu' lettori contengono una smartcard
 */
public class ChooseSlotDialog extends JDialog {
	public static final int RET_CANCEL = 0;
	public static final int RET_OK = 1;

	/**
	 * Stays RET_CANCEL if the window is closed from its title bar, because only the two buttons
	 * call chiudi.
	 */
	private int returnStatus = RET_CANCEL;
	private JList<String> lista;

	public ChooseSlotDialog(Frame parent, Vector<String> readerNames) {
		super(parent, "Scelta del lettore", true);
		lista = new JList<String>(readerNames);
		JButton ok = new JButton("OK");
		JButton annulla = new JButton("Annulla");
		ok.addActionListener(e -> chiudi(RET_OK));
		annulla.addActionListener(e -> chiudi(RET_CANCEL));
		JPanel bottoni = new JPanel();
		bottoni.add(ok);
		bottoni.add(annulla);
		getContentPane().add(new JLabel("Selezionare il lettore con la smartcard di firma"), BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(lista), BorderLayout.CENTER);
		getContentPane().add(bottoni, BorderLayout.SOUTH);
		pack();
	}

	/** @return RET_OK se l'utente ha confermato, RET_CANCEL altrimenti */
	public int getReturnStatus() {
		return returnStatus;
	}

	/** @return l'indice del lettore scelto, -1 se nessuno */
	public int getSelectedIndex() {
		// The list is still readable after dispose, so this works once the dialog has closed. It
		// returns -1 when OK was pressed with no row selected.
		return lista.getSelectedIndex();
	}

	/**
	 * Sets the status before hiding the dialog, so the code waiting on the modal setVisible call
	 * sees it as soon as that call returns.
	 */
	private void chiudi(int status) {
		returnStatus = status;
		setVisible(false);
		dispose();
	}
}
