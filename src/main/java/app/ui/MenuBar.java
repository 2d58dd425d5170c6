/*
 * Builds the application's Swing menu bar and carries out its actions. The edit, settings, view
 * and help items mostly open dialogs that the builders create and register with MainFrame. The
 * file items save and load the whole configuration with Java object serialization. A save writes
 * four objects in a fixed order (the current interface settings, the slave settings list, the
 * slave register data and the environment properties), and a load reads them back in that order
 * into shared fields. Before a load, the current state is written to a temporary file, which is
 * restored if the load fails or a slave's settings are rejected.
 */
package app.ui;

import data.Data;
import data.EnvData;
import data.ModbusSettings;
import data.Register;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import app.ui2.Dialogs;
import app.ui2.EmptySelectionException;
import app.ui2.LoadException;
import app.ui2.ValidationException;
import modbus.lib.core.error.ConfigException;
import licensing.Registration;
import braritra.BrariTra;

/**
 * Menu bar with the file, edit, settings, view and help menus
 */

class MenuBar extends JMenuBar {
   
    /**
     * Owner frame for the dialogs created here and for the yes/no and OK/cancel boxes shown by the
     * listeners.
     */
    final JFrame parent;
    /**
     * The edit items are kept as fields so that setEditItemsEnabled can switch all of them on or
     * off together.
     */
    JMenuItem addRegistersItem;         //  edit menu components
    JMenuItem addPropertyItem;
    JMenuItem deleteRegisterItem;
    JMenuItem deletePropertyItem;
    JMenuItem deleteAllRegistersItem;
    JMenuItem deleteAllPropertiesItem;
    /**
     * Kept as a field so that setLoadEnabled can switch loading on or off after construction.
     */
    JMenuItem loadItem;
    /**
     * Always this menu bar. Inside the anonymous listeners a plain "this" means the listener, so
     * message boxes use this field as their parent component.
     */
    MenuBar owner;

    /**
     * Filled by readAllSettings from the four objects of a settings file, then used by
     * loadFromChosenFile or restoreFromTempFile. Each read overwrites all four fields, so they
     * hold only the most recently read file.
     */
    ModbusSettings savedInterface=null;
    ArrayList slaves=null, slaveRegisterData=null, envProperties=null;
    /**
     * One chooser serves both load and save, so it starts in whatever directory was last used with
     * it.
     */
    JFileChooser fileChooser;
    
    /**
     * Each builder fills one menu and creates the dialogs its items open. The menus are then added
     * in the order File, Edit, Settings, View, Help.
     */
    MenuBar (final JFrame parent) {
        this.parent=parent;
        this.owner=this;

        // Create each menu
        JMenu fileMenu=new JMenu("File");
        JMenu editMenu=new JMenu("Edit");
        JMenu settingsMenu=new JMenu("Settings");
        JMenu helpMenu= new JMenu("Help");
        JMenu viewMenu=new JMenu("View");
        buildFileMenu(fileMenu);
        buildEditMenu(editMenu);
        buildSettingsMenu(settingsMenu);
        buildViewMenu(viewMenu);
        buildHelpMenu(helpMenu);
        add(fileMenu);
        add(editMenu);
        add(settingsMenu);
        add(viewMenu);
        add(helpMenu);
    }
    
    private void buildEditMenu(JMenu editMenu) {
        addPropertyItem=new JMenuItem("Add an environment property");
        addPropertyItem.setToolTipText("Add an environment property");
        addRegistersItem=new JMenuItem("Add slave registers");
        addRegistersItem.setToolTipText(
            "   Add slave registers (Modbus types: Holding/Input, Coil/Discrete)");
        deleteRegisterItem=new JMenuItem("Delete a slave register");
        deleteRegisterItem.setToolTipText("Delete a slave register");
        deletePropertyItem=new JMenuItem("Delete an environment property");
        deletePropertyItem.setToolTipText("Delete an environment property");
        deleteAllRegistersItem=new JMenuItem("Delete all registers for a slave");
        deleteAllRegistersItem.setToolTipText("Delete all registers for a slave");
        deleteAllPropertiesItem=new JMenuItem("Delete all environment properties");
        deleteAllPropertiesItem.setToolTipText("Delete all environment properties");
        // Each of these dialogs is created once here and stored in MainFrame. The listeners fetch
        // it through MainFrame's getters on every click, so the same instance is shown each time.
        MainFrame.setAddRegisterDialog(new AddRegisterDialog(parent));
        MainFrame.setDeleteRegisterDialog(new DeleteRegisterDialog(parent));
        MainFrame.setEnvPropertyDialog(new EnvPropertyDialog(parent));
        MainFrame.setDeleteEnvPropertyDialog(new DeleteEnvPropertyDialog(parent));
        MainFrame.setDeleteSlaveDialog(new DeleteSlaveDialog(parent));
        addPropertyItem.addActionListener(new ActionListener () {
            public void actionPerformed(ActionEvent event) {
				MainFrame.getEnvPropertyDialog().setVisible(true);
            }
        });
        addRegistersItem.addActionListener(new ActionListener () {
            public void actionPerformed(ActionEvent event) {
            	// Inputs are cleared before showing, so reopening the dialog starts with empty
            	// fields.
            	MainFrame.getAddRegisterDialog().clearInputs();
                MainFrame.getAddRegisterDialog().setVisible(true);
            }
        });
        deleteRegisterItem.addActionListener(new ActionListener () {
            public void actionPerformed(ActionEvent event) {
            	MainFrame.getDeleteRegisterDialog().setVisible(true);
            }
        });
        deletePropertyItem.addActionListener(new ActionListener () {
            public void actionPerformed(ActionEvent event) {
            	MainFrame.getDeleteEnvPropertyDialog().setVisible(true);
            }
        });
        deleteAllRegistersItem.addActionListener(new ActionListener () {
            public void actionPerformed(ActionEvent event) {
            	MainFrame.getDeleteSlaveDialog().setVisible(true);
            }
        });
        deleteAllPropertiesItem.addActionListener(new ActionListener () {
            public void actionPerformed(ActionEvent event) {
                String heading=MainFrame.getAppName()+": Delete All Properties";
                // With no properties, only an information message is shown and no confirmation is
                // asked.
                if (EnvData.getPropertyCount() == 0) {
                    Dialogs.showMessage(owner, 
                            "No environment properties to delete", heading);
                    return;
                }
                if (Dialogs.showYesNo (parent, "Delete all properties?", heading)
                        == JOptionPane.YES_OPTION) { 
                    // Properties are cleared only on a Yes answer. Any other answer leaves them as
                    // they are.
                    EnvData.clearProperties();
                    // The single-property delete dialog is hidden because every property it could
                    // list was just removed.
                    MainFrame.getDeleteEnvPropertyDialog().setVisible(false);
                    // The statement dialog is changed only when it is showing. Its label property
                    // is set to null before the dialog is hidden.
                    if (!MainFrame.getStatementDialog().isVisible()) return;
                    MainFrame.getStatementDialog().setLabelProperty(null);
                    MainFrame.getStatementDialog().setVisible(false);
                }
            }
        });
        editMenu.add(addRegistersItem);
        editMenu.add(deleteRegisterItem);
        editMenu.add(deleteAllRegistersItem);
        editMenu.add(addPropertyItem);
        editMenu.add(deletePropertyItem);
        editMenu.add(deleteAllPropertiesItem);
    }
    
    private void buildSettingsMenu(JMenu settingsMenu) {
           
        JMenuItem generalSettings;
        JMenuItem valueSettings;
        JMenuItem addressMappingItem;
        JMenuItem interfaceSettings;
        generalSettings=new JMenuItem("General");
        generalSettings.setToolTipText("Set slave id, cycle time, tracing");
        addressMappingItem=new JMenuItem("Address Mapping");
        addressMappingItem.setToolTipText("Set non-zero base address,set Coils/Discrete Inputs");
        valueSettings=new JMenuItem("32/64-bit Values");
        valueSettings.setToolTipText(
        		"Settings for devices that use values bigger than 16-bits");
        interfaceSettings=new JMenuItem("Interface to Master");
        interfaceSettings.setToolTipText("Set serial or socket interface");
        
        // Only the general and master-interface dialogs are created in this menu. The address
        // mapping and value settings dialogs are fetched from MainFrame when their items are
        // clicked.
        MainFrame.setGeneralSettingsDialog(new GeneralSettingsDialog(parent));
        MainFrame.setMasterInterfaceDialog(new MasterInterfaceDialog(parent));

        addressMappingItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // The address mapping model is refreshed before the dialog is shown, so the dialog
                // displays current data.
                MainFrame.refreshAddressMappingModel();        
                MainFrame.getAddressMappingDialog().setVisible(true);
            }
        });                   
        generalSettings.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
            	// Values are reloaded into the dialog before each showing.
            	MainFrame.getGeneralSettingsDialog().loadSettings();
                MainFrame.getGeneralSettingsDialog().setVisible(true);
            }
        });                   
        valueSettings.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                MainFrame.refreshSlaveModel();        
                MainFrame.getValueSettingsDialog().setVisible(true);
            }
        });                   
        interfaceSettings.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
            	// The dialog first refreshes from the settings and then sets which port controls
            	// are enabled, before it becomes visible.
            	MainFrame.getMasterInterfaceDialog().refreshFromSettings();
            	MainFrame.getMasterInterfaceDialog().refreshPortEnabled();
                MainFrame.getMasterInterfaceDialog().setVisible(true);
            }
        });                   
        settingsMenu.add(generalSettings);
        settingsMenu.add(addressMappingItem);
        settingsMenu.add(valueSettings);
        settingsMenu.add(interfaceSettings);
    }
    
    private void buildFileMenu(JMenu fileMenu) {
        JMenuItem saveItem;
        JMenuItem exitItem; 
        
        loadItem=new JMenuItem("Load settings/registers");
        loadItem.setToolTipText("Load settings/registers from configuration file");
        saveItem=new JMenuItem("Save settings/registers");
        saveItem.setToolTipText("Save settings/registers to configuration file");
        exitItem=new JMenuItem("Exit");
        exitItem.setToolTipText("Exit from program");
        // This heading becomes the chooser's title for both loading and saving.
        final String heading=MainFrame.getAppName()+": Loading/Saving Settings";
        fileChooser=new JFileChooser();
        setupChooser(heading, fileChooser);
        
        // Action listeners for file menu items
        loadItem.addActionListener (new ActionListener () {
            public void actionPerformed(ActionEvent event) {
                loadSettings();
            }
        });
        
        saveItem.addActionListener (new ActionListener () {
            public void actionPerformed(ActionEvent event) {
                String heading=MainFrame.getAppName()+": Saving Settings/Registers";
                // If validation in prepareSave fails, the save stops before any file is chosen.
                if (!prepareSave()) return;
                saveToChosenFile(heading, fileChooser);
                Data.setModified(false);
            }
        });
        
        exitItem.addActionListener (new ActionListener () {
            public void actionPerformed(ActionEvent event) {
                String heading=MainFrame.getAppName()+": Saving Settings/Registers";
                String message="Do you want to save Settings?";
                // On Yes, the same validation and save run as for the Save item. A failed
                // validation, a cancelled chooser or a write error returns without exiting, so the
                // application keeps running. Any other answer exits without saving.
                if (Dialogs.showYesNo (parent, message, heading) == JOptionPane.YES_OPTION) {
                    if (!prepareSave()) return;
                    if (!saveToChosenFile(heading, fileChooser)) return;
                 } 
                 System.exit(0);
            }
        });
        
        
        fileMenu.add(loadItem);
        fileMenu.add(saveItem);
        fileMenu.add(exitItem);
    }
    
    /**
     * Called from outside this class to allow or block loading.
     */
    void setLoadEnabled(boolean value) {
        loadItem.setEnabled(value);
    }
    
    private void buildViewMenu(JMenu viewMenu) {
        JMenuItem viewTracing = new JMenuItem("View Tracing");
        viewTracing.addActionListener(new ActionListener() {
           	  public void actionPerformed(ActionEvent event) {
           		  // Opens the trace window through the dialog's own showWindow method.
           		  MainFrame.getTraceDialog().showWindow();
           	  }
           	});

        viewMenu.add(viewTracing);
    }
    
    private void buildHelpMenu(JMenu helpMenu) {   
        JMenuItem aboutItem=new JMenuItem("About");       
        JMenuItem howtoItem=new JMenuItem("HOWTOs");
        JMenuItem troubleItem=new JMenuItem("Troubleshooting");
        JMenuItem manualItem=new JMenuItem("Manual");
        JMenuItem exampleItem=new JMenuItem("Simulation Examples");
        JMenuItem registerItem=new JMenuItem("Register");

        MainFrame.setAboutDialog(new AboutDialog(parent));
        // The Register item starts disabled when MainFrame already reports ready.
        if (MainFrame.isReady()) registerItem.setEnabled(false);
        
        registerItem.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent event) {
            	// On success the item marks MainFrame ready, disables itself and reloads the About
            	// text. On failure nothing changes and the item stays enabled for another try.
            	if (Registration.isRegistered(28)) {
            		MainFrame.setReady(true);
            		registerItem.setEnabled(false);
            		MainFrame.getAboutDialog().reloadText();
            	}
            }
        });
        
        manualItem.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent event) {
        		// Each help item opens one named page in the shared help dialog.
        		MainFrame.getHelpDialog().showPage("braritra.html");
            }
        });
        
        troubleItem.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent event) {
        		MainFrame.getHelpDialog().showPage("faq.html");
        	}
        });
        
        howtoItem.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent event) {
        		MainFrame.getHelpDialog().showPage("howto.html");
        	}
        });
        
        exampleItem.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent event) {
        		MainFrame.getHelpDialog().showPage("examples.html");
        	}
        });


        aboutItem.addActionListener (new ActionListener () {
            public void actionPerformed (ActionEvent event) {
                MainFrame.getAboutDialog().setVisible(true);
            }
        });  
        
       
        helpMenu.add(manualItem);
        helpMenu.add(howtoItem);
        helpMenu.add(troubleItem);
        helpMenu.add(exampleItem);
        helpMenu.add(registerItem);
        helpMenu.add(aboutItem);
    }
    
    private void setupChooser(String heading, JFileChooser chooser) {
        chooser.setDialogTitle(heading);
        chooser.setCurrentDirectory(chooser.getCurrentDirectory());
        // Single selection means getSelectedFile returns the one chosen file.
        chooser.setMultiSelectionEnabled(false);
    }
    
    /**
     * Returns the file the user approved, or null if the dialog ends any other way (cancel,
     * closing the window, or an error).
     */
    private File chooseFile(JFileChooser chooser, boolean save) {
        if (save) {
            chooser.setApproveButtonText("Save");
        } else {
            chooser.setApproveButtonText("Load");
        }
        // Both loading and saving use the open dialog; only the approve button text differs.
        // Saving can therefore pick an existing file, which is then overwritten.
        int option=chooser.showOpenDialog(parent);
        if (option != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        return chooser.getSelectedFile();
    }
    
    /**
     * Opens a serialized settings file for reading. On any IOException it shows an error box and
     * throws LoadException, so callers only need to stop.
     */
    private ObjectInputStream openInputStream(File file, String heading)
            throws LoadException {
        ObjectInputStream stream=null;
        FileInputStream fstream=null;
        try {
            fstream=new FileInputStream(file);
            // The ObjectInputStream constructor reads the stream header, so an empty or
            // non-serialized file fails here. The filter is installed at once, before any
            // readObject call, because ObjectInputStream does not accept a filter once reading has
            // begun. The final "!*" rejects every class not matched by the earlier patterns.
            stream =
                new ObjectInputStream(fstream);
            // Only the classes that Save writes are read back.
            stream.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
                "data.*;app.ui.PropertyData;java.util.ArrayList;java.lang.*;!*"));
        } catch (IOException e) {
            try {
                // The plain file stream is closed here because no ObjectInputStream took ownership
                // of it. Errors while closing are ignored.
                if (fstream != null) fstream.close();
            } catch (IOException e2) {
            }
            showFileError(file, heading, 
                "Can't open file: ", messageOf(e));
            // The user has already seen the error box, so the exception text is not used by
            // callers.
            throw new LoadException("Error");
        }
        return stream;
    }
    
    /**
     * Opens a file for serialized writing. On failure it shows an error box and throws
     * LoadException.
     */
    private ObjectOutputStream openOutputStream(File file, String heading)
            throws LoadException {
        ObjectOutputStream stream=null;
        try {
            // FileOutputStream creates the file or truncates an existing one, and
            // ObjectOutputStream writes its header immediately.
            stream =
                new ObjectOutputStream(new FileOutputStream(file));
        } catch (IOException e) {
            showFileError(file, heading, 
                "Can't open file: ", messageOf(e));
            throw new LoadException("");
        }
        return stream;
    }
    
    /**
     * Always throws after showing the error. The msg prefix is a code such as "F1: " that tells
     * which check failed, and showFileError appends the file path after the text.
     */
    private void reportFormatError(Exception e, String msg, File file, String heading) 
            throws LoadException {
        showFileError(file, heading, msg+
            "Incorrect file format: ", messageOf(e));
        throw new LoadException("");
    }
    
    /**
     * Returns an empty string for a null message, so string concatenation never shows "null".
     */
    private String messageOf(Exception e) {
        String message=e.getMessage();
        if (message == null) {
            return "";
        } else {
            return message;
        }
    }
    
    /**
     * Writes one object. An IOException shows an error and throws LoadException, which stops the
     * remaining writes in writeAllSettings.
     */
    void writeObjectTo(File file, String heading, ObjectOutputStream stream,
              Object object) throws LoadException {
        try {
            stream.writeObject(object);
        } catch (IOException e2) {
            showFileError(file, heading, "Error writing to file: ", "");
            throw new LoadException("");
        }
    }
    
    /**
     * Acts only when name is "Edit". Any other name leaves every item unchanged.
     */
    void setEditItemsEnabled(String name, boolean value) {
    	if (name.equals("Edit")) {
    		addRegistersItem.setEnabled(value);
    		deleteRegisterItem.setEnabled(value);
    		addPropertyItem.setEnabled(value);
    		deletePropertyItem.setEnabled(value);
    		deleteAllRegistersItem.setEnabled(value);
            deleteAllPropertiesItem.setEnabled(value);
    	}
    }
        
    /**
     * The first pass uses start 0, which adds a newline and leaves the text unchanged. Each later
     * pass cuts 50 characters. For example, a 120-character message becomes a newline, 50
     * characters, a newline, 50 characters, a newline and the last 20 characters. An empty message
     * returns "".
     */
    private String wrapText(String message) {
        String wrapMessage="";
        int start=0, increment=50;
        
        while (message.length()>start) {
            wrapMessage=wrapMessage+message.substring(0, start)+"\n";
            message=message.substring(start);
            start=increment;
        }
        wrapMessage=wrapMessage+message;
        return wrapMessage;
    }
      
    /**
     * Builds the text from start followed by the file path, wraps it at 50-character pieces, and
     * shows it with this menu bar as the parent.
     */
    void showFileError(File file, String heading, String start, String msg) {
        String message=start+file.toString();
        message=wrapText(message);
        Dialogs.showMessage(owner, message, heading);
    }
    
    /**
     * A null stream is ignored, and an IOException during close is swallowed. isInput picks the
     * cast, so it must match the stream's real type.
     */
    void closeStream(Object stream, boolean isInput) {
        try {
            if (stream != null){
                if (isInput) {
                    ((ObjectInputStream)stream).close();
                } else {
                    ((ObjectOutputStream)stream).close();
                }
            }
        } catch (IOException e2) {
        }
    }
    
    /**
     * Applies each slave by index in turn. A rejected slave leads to its own Continue prompt, and
     * the loop goes on to the next slave.
     */
    void applyAllSettings(File tempFile) {
        for(int slave=0; slave < MainFrame.getSlaveCount(); ++slave) {
            applySettingsAt(tempFile, slave);
        }     
    }
    
    /**
     * Asks the slave model to apply its settings. If it throws ConfigException, the user sees the
     * message with "Continue?" added.
     */
    void applySettingsAt(File tempFile, int slave) {
        try { 
            MainFrame.getSlaveModelAt(slave).applySettings();
        } catch (ConfigException e) {
            String message = e.getMessage() + ". Continue?";
            // OK keeps the loaded configuration. Cancel reloads the snapshot in tempFile.
            if (Dialogs.showOkCancel(parent, message, Dialogs.getErrorTitle()) == JOptionPane.CANCEL_OPTION) {
                restoreFromTempFile(tempFile);
            }
        }
    }
    
    /**
     * A load goes through these steps: create the temporary file, validate, write a snapshot, load
     * the chosen file, then either restore the snapshot or apply all slave settings.
     */
    private void loadSettings() {
        String heading=MainFrame.getAppName()+": Loading Settings/Registers";
        File tempFile=null;
        try {
            // If the temporary file cannot be created, the load quietly does nothing.
            tempFile=File.createTempFile("oldsettings", "tmp");
        } catch (IOException e) {
            return;
        }
        try {
            // prepareSave validates and commits pending edits, so the snapshot matches what the
            // user sees. If validation fails or the snapshot cannot be written, the temporary file
            // is deleted and the load is abandoned.
            if (!prepareSave()) {
                tempFile.delete();
                return;
            }

            saveTempFile(tempFile);
        } catch (EmptySelectionException e) {
            tempFile.delete();
            return;
        }
        // On false the snapshot is restored. On true the slave settings are applied; this includes
        // a cancelled chooser, which re-applies the current settings.
        if (!loadFromChosenFile(heading, fileChooser)) {
            restoreFromTempFile(tempFile);
        } else {
            applyAllSettings(tempFile);
        }
        // Every path that reaches this point deletes the temporary file.
        tempFile.delete();
    }
    
    /**
     * Writes the current settings to tempFile in the same format as a normal save. Any failure is
     * reported as EmptySelectionException.
     */
    void saveTempFile(File tempFile) throws EmptySelectionException {
        boolean error=false;
        ObjectOutputStream ostream=null;
        String heading=Dialogs.getErrorTitle();
        try {
            ostream=openOutputStream(tempFile, heading);
            writeAllSettings(tempFile, heading, ostream);
            ostream.flush();
        } catch (LoadException e) {
            error=true;
        } catch (IOException e) {
            showFileError(tempFile, heading, 
                    "Error writing to temprorary file: ", messageOf(e));
            error=true;
        } finally {
            closeStream(ostream, false);
            // The exception is thrown from finally, after the stream is closed, so a failed
            // snapshot never leaves the file open.
            if (error) throw new EmptySelectionException("");
        }
    }
    
    /**
     * Reads the snapshot back and rebuilds the state from it. Read errors were already shown to
     * the user, so the method just returns.
     */
    void restoreFromTempFile(File tempFile) {
        ObjectInputStream istream=null;
        String heading=MainFrame.getAppName()+": Restoring " +
                " Settings/Registers from temporary file";
        try {
            istream=openInputStream(tempFile, heading);
            readAllSettings(tempFile, heading, istream);
            // All slaves are removed before re-insertion. slaves.get(i) is paired with
            // slaveRegisterData.get(i), so the two lists are matched by index.
            MainFrame.removeAllSlaves(BrariTra.window);
            MainFrame.setCurrentSlave(savedInterface);
            for (int slave=0; slave<slaves.size(); ++slave) {           
                MainFrame.insertSlave(BrariTra.window,
            		(ModbusSettings)slaves.get(slave), (Data.Slave)slaveRegisterData.get(slave));
            }
            // Properties are replaced outright here, while a normal load merges them with the
            // existing ones.
            EnvData.setProperties(envProperties);
        } catch (LoadException e) {
            return;
        } finally {
            closeStream(istream, true);
        }
    }
    
    /**
     * Returns false only when a LoadException occurs while reading or applying. A cancelled
     * chooser returns true with nothing read.
     */
    private boolean loadFromChosenFile(String heading, 
            JFileChooser fchooser) {
        ObjectInputStream istream=null;
        boolean loaded=true;
        
        File file=chooseFile(fchooser, false);
        if (file == null) {
            return true;
        }
        // An open register editor and statement dialog are closed before their data can be
        // replaced.
        RegisterDialog editor=MainFrame.getEditorDialog();
        if (editor != null) editor.close();
        StatementDialog statementDialog=MainFrame.getStatementDialog();
        if (statementDialog != null) statementDialog.close();
        try {
            istream=openInputStream(file, heading);
            // The interface setting, register data, slave settings and environment properties are
            // applied in that order. A failure leaves the earlier steps applied, and loadSettings
            // then undoes them by restoring the snapshot.
            readAllSettings(file, heading, istream);		
            loadInterfaceSetting(file, heading, savedInterface);
            loadSlaveList(file, heading, slaveRegisterData);
            applyLoadedSlaveSettings(file, heading, slaves);
            loadEnvPropertyList(file, heading, envProperties);
        } catch (LoadException e) {
            loaded=false;
        } finally {
            closeStream(istream, true);
        }
        return loaded;
    }
    
    /**
     * Merges the loaded properties into the current ones. A ValidationException becomes an F4
     * format error and a LoadException.
     */
    private void loadEnvPropertyList(File file, String heading, ArrayList envProperties)
            throws LoadException {
        try {
            EnvData.mergeProperties(envProperties);
        } catch (ValidationException e) {
            showFileError(file, heading, "F4: Incorrect file format: ", "");
            throw new LoadException("");
        }
    }
        
    /**
     * Merges the loaded register data into Data. Rejection is reported as an F4 format error.
     */
    private void loadSlaveList(File file, String heading, ArrayList slaveRegisterData)
            throws LoadException {
        try {
            Data.mergeSlaves(slaveRegisterData);
        } catch (ValidationException e) {
            showFileError(file, heading, "F4: Incorrect file format: ", "");
            throw new LoadException("");
        }
    }

    /**
     * A file that selects a Serial interface is refused when no serial settings dialog exists.
     * Otherwise the loaded interface becomes the current slave settings.
     */
    private void loadInterfaceSetting(File file, String heading, ModbusSettings savedInterface)
            throws LoadException {
        if (MainFrame.getSerialSettingsDialog() == null &&
                savedInterface.getInterface().equals("Serial")) {
            Dialogs.showMessage(parent, "Settings file contains Serial" +
                " interface option: \ncannot load when no Serial Comms package installed.", 
                Dialogs.getErrorTitle());
            throw new LoadException("");
        }
        MainFrame.setCurrentSlave(savedInterface);
    }
    
    /**
     * With no current slaves, the loaded list is used as it is. Otherwise entries are merged by
     * unit id. All slaves are then applied and the views reset, and a ConfigException aborts the
     * load with its message.
     */
    private void applyLoadedSlaveSettings(File file, String heading, ArrayList slaves)
            throws LoadException {
        ArrayList currentSlaves = MainFrame.getSlaves();
        if (currentSlaves.size() == 0) {
            MainFrame.setSlaves(slaves);
        } else {
            mergeSlaveSettings(currentSlaves, slaves);
        }
        try {
            MainFrame.applyAllSlaves();
            MainFrame.resetViews();
        } catch (ConfigException e) {
            Dialogs.showMessage(parent, e.getMessage(), Dialogs.getErrorTitle());
            throw new LoadException("");
        }  
    }
    
    /**
     * Each loaded slave replaces the first current slave with the same unit id. Loaded slaves with
     * no match are not added. For example, current ids [1, 2] and loaded ids [2, 3] give [1,
     * loaded 2], and loaded 3 is dropped.
     */
    private void mergeSlaveSettings(ArrayList currentSlaves, ArrayList slaves) {
    	for (int i = 0; i < slaves.size(); i++) {
            ModbusSettings newSlave = (ModbusSettings)slaves.get(i);
            // each search starts at the first slave
            for (int start = 0; start < currentSlaves.size(); start++) {
            	ModbusSettings oldSlave = (ModbusSettings)currentSlaves.get(start);
            	if (newSlave.getUnitId() == oldSlave.getUnitId()) {
                    // Inserting at start and then removing start+1 replaces the entry in place, so
                    // the other slaves keep their positions.
                    currentSlaves.add(start, newSlave);
                    currentSlaves.remove(start+1);
                    break;
            	}
            }
        }
    }

    
    /** Returns true when the settings were written. */
    private boolean saveToChosenFile(String heading, JFileChooser fchooser) {
        // Returns false when the chooser is cancelled, so the Exit item does not quit after a
        // cancelled save.
        ObjectOutputStream ostream=null;
        File file=chooseFile(fchooser, true);
        if (file == null) {
            return false;
        }

        try {
            ostream=openOutputStream(file, heading);


            // Write errors use a fixed saving heading rather than the heading that was passed in.
            writeAllSettings(file, MainFrame.getAppName()+": Saving Settings/Registers", ostream);
            ostream.flush();
            return true;
        } catch (IOException e) {
            showFileError(file, heading, "Error writing to file: ", 
                    messageOf(e));
        } catch (LoadException u) {
        } finally {
            closeStream(ostream, false);
        }
        return false;
    }
    
    /**
     * readAllSettings depends on this exact order of four objects. Adding, removing or reordering
     * a write needs the same change on the reading side.
     */
    private void writeAllSettings(File file, String heading, 
            ObjectOutputStream ostream) throws LoadException {
        writeObjectTo(file, heading, ostream, MainFrame.getCurrentSlave());
        writeObjectTo(file, heading, ostream, MainFrame.getSlaves());
       	writeObjectTo(file, heading, ostream, Data.getSlaves());
        writeObjectTo(file, heading, ostream, EnvData.getProperties());
    }
    
    /**
     * The casts assume the written order. F1 means an unknown or filtered class, F2 an object of
     * the wrong type, and F3 a read error such as a truncated file.
     */
    private void readAllSettings(File file, String heading, 
            ObjectInputStream istream) throws LoadException {
        try {
            savedInterface=(ModbusSettings)istream.readObject();
            slaves=(ArrayList)istream.readObject();
            slaveRegisterData=(ArrayList)istream.readObject();
            envProperties=(ArrayList)istream.readObject();
        } catch (ClassNotFoundException e) {
            reportFormatError(e, "F1: ", file, heading);
        } catch (ClassCastException e) {
            reportFormatError(e, "F2: ", file, heading);
        } catch (IOException e) {
            reportFormatError(e, "F3: ", file, heading);
        } 
    }
                
    /**
     * Returns false if the general settings or the socket settings fail validation. Otherwise it
     * hides any serial settings dialog and commits an Address Mapping edit in progress, which is
     * marked by an edit index other than -1.
     */
    private boolean prepareSave() {
        if (MainFrame.getGeneralSettingsDialog().validateAll() < 0) return false;
        if (MainFrame.getSocketSettingsDialog().applySettings(false) < 0) return false;
        if (MainFrame.getSerialSettingsDialog() != null ) {
        	MainFrame.getSerialSettingsDialog().setVisible(false);
        }
        // Commits a pending Address Mapping edit, if any.
        if (MainFrame.getAddressMappingModel().getEditState().getIndex() != -1) MainFrame.getAddressMappingModel().commitChanges();
        return true;
    }
    
    /**
     * Adds one register through Data.putRegister. A ValidationException shows an F4 format error
     * and throws LoadException.
     */
    private void loadRegister(File file, String heading, Register register)
            throws LoadException { 
        try {
            Data.putRegister(register, true);
        } catch (ValidationException e3) {
            showFileError(file, heading, 
                "F4: Incorrect file format: ", "");
            throw new LoadException("");
        }
    }
    
    /**
     * Reads registers from a fixed text file, one register per line with up to seven
     * colon-separated fields. Returns false on the first rejected line or on an IOException, and
     * no message is shown for the IOException.
     */
    public boolean loadTestRegisterFile() {
        String filename = "/home/simuser/slavesim/testRegisters.vim";
        try {
            OutputStreamWriter scr = new OutputStreamWriter(System.out);
            File file = new File(filename);
            FileInputStream fstream = new FileInputStream(file);
            String[] form = new String[7];
            Register reference = new Register();
            while (true) {
                 String[] field = new String[7];
                 Arrays.fill(field, "");
                 // The file is read one byte at a time, and each byte is cast straight to a char.
                 int c = fstream.read();
                 if (c == -1) {
                     break;
                 }
                 // Newline bytes are skipped here, so empty lines never reach parseRegisterLine.
                 if (c == 10) {
                     continue;
                 }
                 // Fields are collected until the end of the line. For example, "5:a" followed by
                 // a newline gives field 0 "5", field 1 "a", and the other five fields stay ""
                 // from Arrays.fill.
                 Register register = new Register();
                 int i = 0;
                 // fields are separated by ':' and a line ends at '\n'
                 while (c != 10 && c != -1) {
                     field[i] = "";
                     while (c != 58 && c != 10 && c != -1) {
                         field[i] = field[i]+(char)c;
                         c = fstream.read();
                     }
                     if (c == 10 || c == -1) {
                         break;
                     }
                     i++;
                     c = fstream.read();
                 }
	             // Registers from earlier lines have already been added when a later line fails.
	             if (parseRegisterLine(file, field, register) < 0) {
	            	 fstream.close();
	            	 return false;
	             }
            }
            
            try {
                scr.flush();
                fstream.close();
            } catch (IOException e) {
            }
            // Once every line is accepted, the selected model is refreshed and the settings of
            // slave 0 are applied.
            MainFrame.refreshSelectedModel(true);
            applySettingsAt(file, 0);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
    
    /**
     * Applies the seven fields to newReg and then adds it to Data. Returns -1 on the first
     * rejected field or if the register is refused, and 0 otherwise.
     */
    int parseRegisterLine(File file, String[] field, Register newReg) {

    	for (int i=0; i<7; i++) {
            
        	// Field 2, the value, is skipped in this loop and applied last. validateValue
        	// therefore receives a register whose address, name, type, radix and writable flag are
        	// already set.
        	if (i != 2) {
        		if (applyRegisterField(field[i], i, newReg) <0) return -1;
            }  
    	}
    	if (applyRegisterField(field[2], 2, newReg) < 0) return -1;
    	try {
    		loadRegister(file, Dialogs.getErrorTitle(), newReg);
    	} catch (LoadException e) {
    		return -1;
    	}
    	return 0;
    }
    
    /**
     * Sets one field of the register by index: 0 address, 1 name, 2 value, 3 data type, 4 radix, 5
     * writable, 6 statement. Rejected fields show a message and return -1.
     */
    int applyRegisterField(String field, int i, Register newRegister) {
        
    	if (i==0) {
    		if (MainFrame.getAddRegisterDialog().validateAddress(field, newRegister, Dialogs.getErrorTitle())
    				< 0) {
    			return -1;
    		}
        } else if (i == 1) {
            newRegister.setName(field);
        } else if (i==2) {
    		if (MainFrame.getAddRegisterDialog().validateValue(field, newRegister, Dialogs.getErrorTitle())
    				< 0) {
    			return -1;
    		}
        } else if (i == 3) {
            // Only these four type names are accepted. Matching is exact and case-sensitive, so an
            // empty field is rejected.
            if (field.equals("int16") || field.equals("int32") || 
            	field.equals("float32") || field.equals("float64")) {
            	newRegister.setDataTypeName(field);
            } else {
            	Dialogs.showMessage(owner, "Invalid type", Dialogs.getErrorTitle());
                return -1;
            }
        } else if (i == 4) {
        	// Only the radix strings "10", "2", "8" and "16" are accepted. Anything else,
        	// including an empty field, is rejected.
        	if (field.equals("10") || field.equals("2") ||
        		field.equals("8") || field.equals("16")) {
            	newRegister.setRadix(field);				
            } else {
            	Dialogs.showMessage(owner, "Invalid radix", Dialogs.getErrorTitle());
            	return -1;
            }	
        } else if (i == 5) {
        	// Only the exact text "true" makes the register writable. Any other text, including ""
        	// or "TRUE", makes it read-only.
        	if (field.equals("true")) {
        		newRegister.setWritable(true);
             } else {
            	newRegister.setWritable(false);
             }
        } else if (i == 6) {
        	if (MainFrame.getAddRegisterDialog().compileStatement(field, newRegister, Dialogs.getErrorTitle())
        			< 0) {
        		// a failed check does not reject the line
        	}
        }
    	// Index 1 and index 5 always succeed, and an index outside 0 to 6 changes nothing and also
    	// returns 0.
    	return 0;
    }

}
