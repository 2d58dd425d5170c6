/*
 * Builds the master interface settings window, where the current slave's packet type and interface
 * type are chosen and the socket or serial settings window is opened. The constructor checks at
 * runtime whether the javax.comm serial API is on the classpath. It creates the serial settings
 * dialog only in that case, always creates the socket settings dialog, and hands both to
 * MainFrame, whose static accessors every listener here reads. Each listener writes its choice
 * straight into MainFrame.getCurrentSlave(), so that settings object is the shared state.
 * refreshFromSettings and refreshPortEnabled push that state and the running flag back into the
 * widgets.
 */
package app.ui;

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
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.MatteBorder;

import data.ModbusSettings;

class MasterInterfaceDialog extends JDialog {

	JComboBox packetTypeCombo;

	JComboBox interfaceCombo;

	JButton closeButton;

	JButton helpButton;
	
	/**
	 * Lets the anonymous listeners reach the dialog itself, since this inside them refers to the
	 * listener.
	 */
	MasterInterfaceDialog dialog = this;
	
	JFrame parent;
	
	MasterInterfaceDialog(JFrame parent) {
		super(parent);
		
		// Assumed true and cleared only if loading the serial API class fails; it decides both
		// whether a serial dialog exists and whether Serial is offered as a choice.
		boolean haveCOMM = true;
		
		this.parent = parent;
		
		try {
			Class.forName("javax.comm.SerialPort");
		}
		catch (ClassNotFoundException cnfe) {
			haveCOMM = false;
		}
		
		if (haveCOMM) {
			// Creating this dialog gives a slave with no port the first listed serial port.
			MainFrame.setSerialSettingsDialog(new SerialSettingsDialog(parent));
		}
		
		MainFrame.setSocketSettingsDialog(new SocketSettingsDialog(parent));

		Border vpanelBorder = BorderFactory.createEmptyBorder(20, 20, 20, 20);
		Border labelBorder = BorderFactory.createEmptyBorder(10, 10, 5, 10);
		MatteBorder buttonBorder = BorderFactory.createMatteBorder(10, 10, 5, 10, parent.getBackground());
		
		JLabel packetTypeLabel = new JLabel("Packet type:               ");
		packetTypeLabel.setToolTipText("Type of Packet");
		String[] packetTypeList = new String[] { "TCP", "RTU", "ASCII" };
		packetTypeCombo = new JComboBox(packetTypeList);
		// Initial selections are made before any listener is attached below, so filling the combos
		// does not write values back to the slave.
		packetTypeCombo.setSelectedItem(MainFrame.getCurrentSlave().getPacketType());
		
		JLabel interfaceTypeLabel = new JLabel("Interface type:                ");
		interfaceTypeLabel.setToolTipText("Type of interface to device");
		// Without the serial API, Socket is the only interface offered.
		if (haveCOMM) {
			String[] interfaceTypeList = new String[] { "Socket", "Serial" };
			interfaceCombo = new JComboBox(interfaceTypeList);
		}
		else {
			String[] interfaceTypeList = new String[] { "Socket" };
			interfaceCombo = new JComboBox(interfaceTypeList);
		}
		interfaceCombo.setSelectedItem(MainFrame.getCurrentSlave().getInterfaceType());
		
		JLabel interfaceSettingsLabel = new JLabel("Interface settings:               ");
		interfaceSettingsLabel.setToolTipText("Select to view interface setting dialog");
		JButton setButton = new JButton("Set");
		closeButton = new JButton("Close");
		helpButton = new JButton("Help");
		packetTypeLabel.setBorder(labelBorder);
		packetTypeCombo.setBorder(labelBorder);
		interfaceTypeLabel.setBorder(labelBorder);
		interfaceCombo.setBorder(labelBorder);
		interfaceSettingsLabel.setBorder(labelBorder);
		setButton.setBorder(new CompoundBorder(buttonBorder, setButton.getBorder()));
		
		// Lay out the main container using a BoxLayout.
		Container cp = getContentPane();
		cp.setLayout(new BoxLayout(cp, BoxLayout.Y_AXIS));
		setTitle(MainFrame.getAppName()+": Master Interface Settings");

		JPanel panel = new JPanel();
		panel.setBorder(vpanelBorder);
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		
		JPanel buttonPanel = new JPanel();

		// Labels and widgets each go in a single-column GridLayout with 3 rows,
		// placed side by side so each label lines up with its widget.
		JPanel labels = new JPanel();
		GridLayout layout = new GridLayout(3, 1);
		labels.setLayout(layout);
		JPanel widgets = new JPanel();
		widgets.setLayout(layout);

		labels.add(packetTypeLabel);
		labels.add(interfaceTypeLabel);
		labels.add(interfaceSettingsLabel);

		widgets.add(packetTypeCombo);
		widgets.add(interfaceCombo);
		widgets.add(setButton);

		panel.add(labels);
		panel.add(widgets);
		
		buttonPanel.add(closeButton);
		buttonPanel.add(helpButton);

		cp.add(panel);
		cp.add(buttonPanel);

		this.pack();
		
		setButton.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent e) {
			// Chooses by the interface type stored on the slave, not by the combo's current text;
			// a non-Socket type with no serial dialog does nothing. Each dialog refreshes its
			// enabled state and reloads the stored values before it is shown.
			if (MainFrame.getCurrentSlave().getInterfaceType().equals("Socket")) {
				MainFrame.getSocketSettingsDialog().updateEnabled();
				MainFrame.getSocketSettingsDialog().loadSettings();
				MainFrame.getSocketSettingsDialog().setVisible(true);
			}
			else if (MainFrame.getSerialSettingsDialog() != null) {
				MainFrame.getSerialSettingsDialog().refreshPortEnabled();
				MainFrame.getSerialSettingsDialog().loadSettings();
				MainFrame.getSerialSettingsDialog().setVisible(true);
			}
		}});
		
		interfaceCombo.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent e) {
			String chosenInterface = (String)(interfaceCombo.getSelectedItem());			
			// is it different from the previous interface type?
			boolean changed = !chosenInterface.equals(MainFrame.getCurrentSlave().getInterfaceType());
			if (changed) {
				if (chosenInterface.equals("Socket")) {
					// So, really changing from Serial
					SerialSettingsDialog serialSettingsDialog = MainFrame.getSerialSettingsDialog();
					if( serialSettingsDialog != null ) {
						serialSettingsDialog.applySelection(true);
					}
				}
				else {
					// really changing from Socket, try to apply the settings
					if ((MainFrame.getSocketSettingsDialog().applySettings(true))<0) {
						// A negative result from applySettings rejects the switch: the combo goes
						// back to the stored type and the slave is left unchanged. That
						// setSelectedItem fires this listener again, but the choice then matches
						// the stored type, so it only rewrites the same value.
						interfaceCombo.setSelectedItem(MainFrame.getCurrentSlave().getInterfaceType());
						return;
					}
				}
			}
			// Reached for every event, changed or not; when nothing changed this stores the same
			// value again.
			MainFrame.getCurrentSlave().setInterfaceType(chosenInterface);
		}});
		
		packetTypeCombo.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent e) {
			String packetType = (String)(packetTypeCombo.getSelectedItem());
			MainFrame.getCurrentSlave().setPacketType(packetType);
		}});

		closeButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				dialog.setVisible(false);
			}
		});
		
		helpButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				HelpDialog dialog = MainFrame.getHelpDialog();
				dialog.showPage("settings.html#master_interface_settings");
			}
		});
		
		setLocationRelativeTo(parent);
	}
	
	/**
	 * Both combos are disabled while MainFrame reports it is running, so packet and interface type
	 * cannot change while connected.
	 */
	void refreshPortEnabled() {
		packetTypeCombo.setEnabled(!MainFrame.isRunning());
		interfaceCombo.setEnabled(!MainFrame.isRunning());
	}
	
	/**
	 * Pushes the current slave's stored values into the combos and hides the settings dialog for
	 * whichever interface is not selected. Selecting items fires the listeners, but they find the
	 * values already stored, so nothing else is switched.
	 */
	void refreshFromSettings() {
		ModbusSettings settings = MainFrame.getCurrentSlave();
		packetTypeCombo.setSelectedItem(settings.getPacketType());
		
		String type = settings.getInterfaceType();
		interfaceCombo.setSelectedItem(type);
		
		if (type.equals("Socket")) {
			if (MainFrame.getSerialSettingsDialog()!=null) {
				MainFrame.getSerialSettingsDialog().setVisible(false);
			}
		}
		else {
			MainFrame.getSocketSettingsDialog().setVisible(false);
		}
		
	}
}
