package app.ui;

import app.ui2.Dialogs;
import app.ui2.ValidationException;
import data.Data;
import data.Register;

import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;

/**
  This is the dialog for deleting a register of a slave.
*/
public class DeleteRegisterDialog extends JDialog
{
	DeleteRegisterDialog dialog = this;
	JTextField addressField;
	JButton deleteButton;
	/**
	 * Items are slave ids as decimal strings from insertSlave, so confirmDelete can parse them
	 * back with Short.parseShort.
	 */
	final JComboBox slaveCombo;
	Register foundRegister;
	String errorTitle;

	/** Constructor */
	DeleteRegisterDialog (JFrame parent)
	{
		super (parent); // Calls the superclass constructor equivalent to
										// JDialog f = new JDialog (parent);

		errorTitle = Dialogs.getErrorTitle ();

		// Sets the title of this dialog.
		setTitle (MainFrame.getAppName () + ": Delete a Slave Register");

		Container contentPane = getContentPane ();
		contentPane.setLayout (new BoxLayout (contentPane, BoxLayout.Y_AXIS));

		// border(top, left, bottom, right)
		Border b1 = BorderFactory.createEmptyBorder (15, 5, 15, 10);
		Border b2 = BorderFactory.createEmptyBorder (15, 10, 15, 5);
		Border b3 = BorderFactory.createEmptyBorder (10, 10, 10, 20);
		Border b4 = BorderFactory.createMatteBorder (10, 0, 5, 5, parent.getBackground ());

		JPanel slavePanel = new JPanel (); // A components flows left-to-right in
																			 // this panel

		JPanel labelPanel = new JPanel();
		JPanel comboPanel = new JPanel();
		labelPanel.setLayout (new BoxLayout (labelPanel, BoxLayout.X_AXIS));
		labelPanel.setBorder (BorderFactory.createEmptyBorder (20, 0, 20, 0));
		comboPanel.setLayout (new BoxLayout (comboPanel, BoxLayout.X_AXIS));
		comboPanel.setBorder (BorderFactory.createEmptyBorder (20, 0, 20, 0));

		slavePanel.setLayout (new BoxLayout (slavePanel, BoxLayout.X_AXIS));
		slavePanel.setBorder (BorderFactory.createTitledBorder ("Select a slave"));

		slaveCombo = new JComboBox ();
		JLabel slaveLabel = new JLabel ("Slave Id: ");
		slaveLabel.setBorder (BorderFactory.createEmptyBorder (5, 5, 5, 28));
		slaveLabel.setToolTipText
			("Select the slave whose registers you want to delete");

		slaveCombo.addActionListener (new ActionListener ()
    {
      public void actionPerformed (ActionEvent e)
      {
				// Null when the combo holds no items. A selection made from code, as in
				// selectSlave, also arrives here and switches the tab.
				String newTab = (String) slaveCombo.getSelectedItem ();

				if (newTab == null) // nothing in the pull down
					return;

				MainFrame.setSelectedTitle (newTab);
				MainFrame.selectTab (newTab);
			}
    });

		labelPanel.add (slaveLabel);
		comboPanel.add (slaveCombo);

		slavePanel.add (labelPanel);
		slavePanel.add (comboPanel);

		JPanel namePanel = new JPanel ();
		namePanel.setBorder (b1);
		namePanel.setLayout (new BoxLayout (namePanel, BoxLayout.X_AXIS));

		JPanel labPanel = new JPanel ();
		labPanel.setLayout (new GridLayout (1, 1));
		JLabel label = new JLabel ("Address/Name:");
		label.setToolTipText ("Address or name of register");
		label.setBorder (b3);
		labPanel.add (label);

		JPanel addrPanel = new JPanel ();
		addrPanel.setLayout (new GridLayout (1, 1));

		addressField = new JTextField (15);
		addressField.setBorder (new CompoundBorder (b4, addressField.getBorder ()));
		addrPanel.add (addressField);

		namePanel.add (labPanel);
		namePanel.add (addrPanel);

		JPanel buttonPanel = new JPanel ();
		buttonPanel.setBorder (b2);

		deleteButton = new JButton ("Delete");
		JButton closeButton = new JButton ("Close");
		JButton helpButton = new JButton ("Help");

		buttonPanel.add (deleteButton);
		buttonPanel.add (closeButton);
		buttonPanel.add (helpButton);

		deleteButton.addActionListener (new ActionListener ()
    {
      public void actionPerformed (ActionEvent e)
      {
				// Without a selected slave, nothing is looked up.
				if (slaveCombo.getSelectedItem () == null) // no slaves existed
				{
					Dialogs.showMessage (dialog, "No slaves exist",
															 Dialogs.getErrorTitle ());
					return;
				}

				foundRegister = null;

				String text = addressField.getText ().trim ();

				int address;

				try
				{
					// Text that parses as an int, including a signed one such as "-3", is always
					// taken as an address, so a register whose name is all digits cannot be found
					// by name here. Anything else falls through to the name lookup below.
					address = Integer.parseInt (text);

					foundRegister = Data.findRegister (address);
					confirmDelete (foundRegister);
					// Cleared after confirmDelete returns, whether or not the deletion was
					// confirmed. A ValidationException skips this, and the name path below leaves
					// the field as typed.
					clearAddress ();
				} catch (ValidationException ve)
				{
					Dialogs.showMessage (dialog, ve.getMessage (),
															 errorTitle);
				} catch (NumberFormatException nfe)
				{
					try
					{
						foundRegister = Data.findRegisterByName (text);
						confirmDelete (foundRegister);
					} catch (ValidationException ve)
					{
						Dialogs.showMessage (dialog, ve.getMessage (),
																 errorTitle);
					}
				}
			}
    });

		helpButton.addActionListener (new ActionListener ()
    {
      public void actionPerformed (ActionEvent e)
      {
				MainFrame.getHelpDialog ().
					showPage ("registers.html#register_editing");
			}
    });

		closeButton.addActionListener (new ActionListener ()
    {
      public void actionPerformed (ActionEvent e)
      {
				clearAddress ();
				setVisible (false);
			}
    });

		// To arrange the sequence of view

		contentPane.add (slavePanel);
		contentPane.add (namePanel);
		contentPane.add (buttonPanel);
		pack ();
		setLocationRelativeTo (parent);
	}

	/**
	 Inserts a new slave into the combo box
	*/
	void insertSlave (int index, short id)
	{
		String newSlave = Short.toString (id);
		// index is a position in the combo, not a slave id.
		slaveCombo.insertItemAt (newSlave, index);
	}

	/**
	 Removes a slave at a given index
	*/
	void removeSlave (int index)
	{
		slaveCombo.removeItemAt (index);
	}

	/**
    Selects the combo box entry of the currently selected slave tab.
	*/
	void selectSlave ()
	{
		// Select the slave
		String itemAt = MainFrame.getSelectedTitle ();

		// The first item equal to the selected tab title is selected. With no match, the selection
		// stays as it was.
		for (int i = 0; i < slaveCombo.getItemCount (); i++)
			if (MainFrame.getSelectedTitle ().equals (slaveCombo.getItemAt (i)))
			{
				slaveCombo.setSelectedItem (slaveCombo.getItemAt (i));
				break;
			}
	}

	void updateEnabled ()
	{
		boolean e = true;

		if (MainFrame.isRunning () || MainFrame.isCycling ())
			e = false;

		// Delete and the address field are locked while running or cycling. Close and Help stay
		// enabled.
		addressField.setEnabled (e);
		deleteButton.setEnabled (e);
	}

	private void clearAddress ()
	{
		addressField.setText ("");
	}

	private void confirmDelete (Register r)
	{
		short id = Short.parseShort ((String)slaveCombo.getSelectedItem ());

		String message =
			"Delete  Register [" + r.getAddress() + "] in Slave [" + id + "]  ? ";

		int n = Dialogs.showYesNo (dialog, message, "Delete Register");

		if (n != JOptionPane.YES_OPTION)
			return;

		// The register is removed by its address, the same value shown in the prompt.
		Data.removeRegisterByAddress (r.getAddress ());

		// The editor dialog is checked only while it is visible.
		if (!MainFrame.getEditorDialog ().isVisible ()) return;

		// The editor is cleared and hidden only when its slave id is nonzero and equal to this
		// slave id, and its label register has the deleted register's address. Setting the
		// slave id back to 0 marks it as holding none.
		Register reg = null;

		// If the deleted register is the one shown in the editor dialog,
		// clear and hide that dialog.

		if((MainFrame.getEditorDialog ().getSlaveId() != 0)&& (MainFrame.getEditorDialog ().getSlaveId()  == id)) 
			if((reg =MainFrame.getEditorDialog ().getLabelRegister()) != null)
				if(reg.getAddress() == r.getAddress())
				{
				MainFrame.getEditorDialog ().setLabelRegister(null); 
				MainFrame.getEditorDialog ().setSlaveId((short)0);// zero means no slave 
				MainFrame.getEditorDialog ().setVisible(false);
				}
	}
}
