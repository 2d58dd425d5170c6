/*
 * Builds the window for the current slave's serial line settings: port, speed, parity, data bits,
 * stop bits and RTS handling. The constructor lists the serial ports the javax.comm API reports,
 * fills each combo from the slave's stored settings, then attaches listeners. Every listener
 * writes its value into MainFrame.getCurrentSlave() and, while MainFrame is running, reapplies it
 * to the live connection or serial line. MasterInterfaceDialog calls refreshPortEnabled and
 * loadSettings before showing it and applySelection when switching away from serial. openPort
 * checks that the chosen port can be resolved and rolls the stored name back if not.
 */
package app.ui;

import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.UnsupportedCommOperationException;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

import app.serial.SerialConnector;
import app.ui2.Dialogs;
import app.ui2.NoPortsException;
import modbus.lib.slave.serial.SerialLine;
import data.ModbusSettings;

class SerialSettingsDialog extends JDialog {

	/**
	 * Static, so it is shared by every instance, and each newly built dialog replaces it.
	 */
	static JComboBox portCombo;

	JComboBox speedCombo;

	JComboBox parityCombo;

	JComboBox dataBitsCombo;

	JComboBox stopBitsCombo;

	JComboBox rtsCombo;

	JButton closeButton;

	JButton helpButton;

	/**
	 * Title for error message boxes, fetched once from Dialogs at construction.
	 */
	String errorTitle;
	
	/**
	 * Serial port names filled by listPorts in enumeration order; only the constructor reads them.
	 */
	ArrayList portNames;
	
	SerialSettingsDialog dialog = this;

	SerialSettingsDialog(JFrame parent) {
		super(parent);

		ModbusSettings settings = MainFrame.getCurrentSlave();
		errorTitle = Dialogs.getErrorTitle();
		portNames = new ArrayList();

		Border vpanelBorder = BorderFactory.createEmptyBorder(20, 20, 20, 20);
		Border hpanelBorder = BorderFactory.createEmptyBorder(10, 10, 10, 10);
		Border labelBorder = BorderFactory.createEmptyBorder(5, 5, 5, 20);
		Border buttonBorder = BorderFactory.createMatteBorder(5, 0, 5, 5, parent.getBackground());

		JLabel portLabel = new JLabel("Port:");
		portLabel.setToolTipText("Name of serial port");
		String[] portList;
    	// When no serial port is found, listPorts throws and the list becomes the single entry
    	// "None", so the array always has an element at index 0 for the selection and the default
    	// port below.
    	try {
    		listPorts();
    		portList = new String[portNames.size()];
    		for (int i=0; i<portNames.size(); i++) {
    			portList[i] = (String)portNames.get(i);
    		}
    	}
    	catch (NoPortsException nse) {
    		portList = new String[1];
    		portList[0] = "None";
    	}
    	portCombo = new JComboBox(portList);
    	portCombo.setSelectedIndex(0);
    	// Editable so a port name not in the list can be typed; the listeners therefore read the
    	// editor's text rather than the selected item.
    	portCombo.setEditable(true);
		// A slave with no stored port gets the first listed port, or "None".
		if (settings.getPortName().equals("")) settings.setPortName(portList[0]);
		
		JLabel speedLabel = new JLabel("Speed:");
		speedLabel.setToolTipText("Speed in bits/second");
		String[] speedList = new String[] { "1200", "2400", "4800", "9600",
		 "19200", "38400", "57600", "115200" };
		speedCombo = new JComboBox(speedList);
		// Stored values are selected before any listener exists, so this does not reconfigure a
		// running port.
		speedCombo.setSelectedItem(settings.getSpeed());

		JLabel parityLabel = new JLabel("Parity:");
		parityLabel.setToolTipText("Parity");
		String[] parityList = new String[] { "None", "Odd", "Even" };
		parityCombo = new JComboBox(parityList);
		parityCombo.setSelectedItem(settings.getParity());

		JLabel dataBitsLabel = new JLabel("Data bits:");
		dataBitsLabel.setToolTipText("Number of data bits");
		String[] dataBitsList = new String[] { "8", "7" };
		dataBitsCombo = new JComboBox(dataBitsList);
		dataBitsCombo.setSelectedItem(settings.getDataBits());

		JLabel stopBitsLabel = new JLabel("Stop bits:");
		stopBitsLabel.setToolTipText("Number of stop bits");
		String[] stopBitsList = new String[] { "1", "2" };
		stopBitsCombo = new JComboBox(stopBitsList);
		stopBitsCombo.setSelectedItem(settings.getStopBits());

		JLabel rtsLabel = new JLabel("RTS control:");
		rtsLabel.setToolTipText("What to do with RTS control line");
		String[] rtsList = new String[] { "High", "Flow Control", "RS485" };
		rtsCombo = new JComboBox(rtsList);
		rtsCombo.setSelectedItem(settings.getRtsMode());

		closeButton = new JButton("Close");
		helpButton = new JButton("Help");
		portLabel.setBorder(labelBorder);
		speedLabel.setBorder(labelBorder);
		parityLabel.setBorder(labelBorder);
		dataBitsLabel.setBorder(labelBorder);
		stopBitsLabel.setBorder(labelBorder);
		rtsLabel.setBorder(labelBorder);
		portCombo.setBorder(labelBorder);
		speedCombo.setBorder(labelBorder);
		parityCombo.setBorder(labelBorder);
		dataBitsCombo.setBorder(labelBorder);
		stopBitsCombo.setBorder(labelBorder);
		rtsCombo.setBorder(labelBorder);
		Container cp = getContentPane();
		cp.setLayout(new BoxLayout(cp, BoxLayout.Y_AXIS));
		setTitle(MainFrame.getAppName()+": Serial Settings");
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.setBorder(vpanelBorder);

		JPanel buttonPanel = new JPanel();

		// Labels and widgets each go in a single-column GridLayout with 6 rows,
		// placed side by side so each label lines up with its widget.
		JPanel labels = new JPanel();
		GridLayout layout = new GridLayout(6, 1);
		labels.setLayout(layout);
		JPanel widgets = new JPanel();
		widgets.setLayout(layout);

		labels.add(portLabel);
		labels.add(speedLabel);
		labels.add(parityLabel);
		labels.add(dataBitsLabel);
		labels.add(stopBitsLabel);
		labels.add(rtsLabel);

		widgets.add(portCombo);
		widgets.add(speedCombo);
		widgets.add(parityCombo);
		widgets.add(dataBitsCombo);
		widgets.add(stopBitsCombo);
		widgets.add(rtsCombo);

		panel.add(labels);
		panel.add(widgets);
		
		buttonPanel.add(closeButton);
		buttonPanel.add(helpButton);

		cp.add(panel);
		cp.add(buttonPanel);

		this.pack();

		portCombo.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				String item = (String)(portCombo.getEditor().getItem());
				MainFrame.getCurrentSlave().setPortName(item);
			}
		});

		parityCombo.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				String item = (String)(parityCombo.getSelectedItem());
				MainFrame.getCurrentSlave().setParity(item);
				// While running, the new parity is pushed to the open port at once. If the driver
				// rejects it, the UnsupportedCommOperationException is shown as a message, while
				// the new value stays stored on the slave because it was set first.
				if (MainFrame.isRunning()) {
					try {
						MainFrame.getConnection().configurePort();
					}
					catch (UnsupportedCommOperationException ex) {
						Dialogs.showMessage(dialog, messageOf(ex), errorTitle);
					}
				}
			}
		});

		// Same pattern as parity: store the value first, then reconfigure the port if running.
		dataBitsCombo.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				String item = (String)(dataBitsCombo.getSelectedItem());
				MainFrame.getCurrentSlave().setDataBits(item);
				if (MainFrame.isRunning()) {
					try {
						MainFrame.getConnection().configurePort();
					}
					catch (UnsupportedCommOperationException ex) {
						Dialogs.showMessage(dialog, messageOf(ex), errorTitle);
					}
				}
			}
		});

		stopBitsCombo.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				String item = (String)(stopBitsCombo.getSelectedItem());
				MainFrame.getCurrentSlave().setStopBits(item);
				if (MainFrame.isRunning()) {
					try {
						MainFrame.getConnection().configurePort();
					}
					catch (UnsupportedCommOperationException ex) {
						Dialogs.showMessage(dialog, messageOf(ex), errorTitle);
					}
				}
			}
		});

		rtsCombo.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				String item = (String)(rtsCombo.getSelectedItem());
				MainFrame.getCurrentSlave().setRtsMode(item);
				if (MainFrame.isRunning()) {
					// RTS is changed through the serial line rather than configurePort, and an
					// IOException from it is shown as a message.
					SerialLine serialLine = MainFrame.getSerialLine();
					try {
						// RTS control modes: 0 = high, 2 = flow control, 3 = RS485
						if (item.equals("High")) {
							serialLine.setRtsControl(0);
						}
						else if (item.equals("Flow Control")) {
							serialLine.setRtsControl(2);
						}
						else if (item.equals("RS485")) {
							serialLine.setRtsControl(3);
						}
						else {
							throw new IllegalArgumentException();
						}
					}
					catch (IOException ex) {
						Dialogs.showMessage(dialog, messageOf(ex), errorTitle);
					}
				}
			}
		});

		speedCombo.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				String item = (String)(speedCombo.getSelectedItem());
				MainFrame.getCurrentSlave().setSpeed(item);
				if (MainFrame.isRunning()) {
					try {
						MainFrame.getConnection().configurePort();
					}
					catch (UnsupportedCommOperationException ex) {
						Dialogs.showMessage(dialog, messageOf(ex), errorTitle);
					}
				}
			}
		});

		closeButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
    			// Reads the editor text on close so a typed port name is kept even if no action
    			// event was fired for it, for example when Enter was never pressed.
    			String item = (String)(portCombo.getEditor().getItem());
    			MainFrame.getCurrentSlave().setPortName(item);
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
	 * Falls back to an empty string when the exception carries no message, so the message box
	 * never receives null.
	 */
	private String messageOf(Exception e) {
		return e.getMessage()==null ? "" : e.getMessage();
	}

	//Make sure port selection cannot be changed while connected
	void refreshPortEnabled() {
		portCombo.setEnabled(!MainFrame.isRunning());
	}

	/**
	 * Stores the port text on the slave and hides the window when asked. It always returns 0;
	 * MasterInterfaceDialog calls it with true when the interface switches to Socket.
	 */
	int applySelection(boolean canCloseWindow) {

		MainFrame.getCurrentSlave().setPortName((String)portCombo.getEditor().getItem());
		if (canCloseWindow) {
			setVisible(false);
		}
		return 0;
	}
	
	/**
	 * The typed name is stored on the slave before SerialConnector.getConfiguredPortIdentifier is
	 * called. The identifier it returns is discarded; only whether the call throws decides the
	 * boolean result.
	 */
	public boolean openPort() {
		String port = (String)portCombo.getEditor().getItem();
		String oldport = MainFrame.getCurrentSlave().getPortName();
		MainFrame.getCurrentSlave().setPortName(port);
		try {
			SerialConnector.getConfiguredPortIdentifier();
			return true;
		}
		catch (NoSuchPortException e) {
			String message = "No such port, or the port is in use, or you don't\n";
			message +=  "have permission to access it.\n";
			message +=  "If the port has become available since you\n";
			message +=  "started BrariTra, you may need to restart it.";
			// Restoring before the message box leaves the slave with the name it had before this
			// call.
			MainFrame.getCurrentSlave().setPortName(oldport);
			Dialogs.showMessage(dialog, message, errorTitle);
			return false;
		}
	}

	/**
	 * Adds the name of each identifier whose type is PORT_SERIAL to portNames, skipping other port
	 * types. Throws NoPortsException when the enumeration is null or yields no serial port, for
	 * example on a machine with only parallel ports.
	 */
	void listPorts() throws NoPortsException {
		CommPortIdentifier portID;
		Enumeration portList;
		portList = CommPortIdentifier.getPortIdentifiers();
		if (portList == null) {
			throw new NoPortsException("No serial ports listed");
		}
		while (portList.hasMoreElements()) {
			portID = (CommPortIdentifier) portList.nextElement();
			if (portID.getPortType() == CommPortIdentifier.PORT_SERIAL) {
				portNames.add(portID.getName());
			}
		}
		if (portNames.size() == 0) {
			throw new NoPortsException("No serial ports listed");
		}
	}

	/**
	 * Selects each stored value in its combo. setSelectedItem fires the combo's listeners, so
	 * while running this also reapplies speed, parity, data bits, stop bits and RTS to the live
	 * port. The editable port combo accepts a stored name that is not in its list.
	 */
	void loadSettings() {
		ModbusSettings settings = MainFrame.getCurrentSlave();
		portCombo.setSelectedItem(settings.getPortName());
		speedCombo.setSelectedItem(settings.getSpeed());
		parityCombo.setSelectedItem(settings.getParity());
		dataBitsCombo.setSelectedItem(settings.getDataBits());
		stopBitsCombo.setSelectedItem(settings.getStopBits());
		rtsCombo.setSelectedItem(settings.getRtsMode());
	}
}
