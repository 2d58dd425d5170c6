/*
 * Builds the main window of a Modbus slave simulator and holds, in static fields, the shared state
 * that the other UI classes reach through static getters and setters. Slaves live in four parallel
 * lists (settings, register views, devices, table models) kept at the same index and in ascending
 * slave-id order, while the tabs are titled with the same ids. selectedTitle, the id of the chosen
 * slave as text, links tab selection, table selection and lookups such as getSelectedId. The
 * constructor builds tables, panes and checkbox listeners but not the editing dialogs, which
 * arrive through the static setters and must be set before the listeners, addSlave or
 * updateControls run. Only the serial settings dialog is null-checked before use.
 */
package app.ui;

import app.serial.ModbusPollThread;
import app.serial.SerialConnector;

import data.Data;
import data.ModbusSettings;
import data.SimulationThread;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import app.datatype.RegisterView;

import modbus.lib.core.device.DeviceList;
import modbus.lib.slave.protocol.SlaveConfig;
import modbus.lib.core.device.SlaveDevice;
import modbus.lib.slave.protocol.SlaveSettings;
import modbus.lib.core.error.ConfigException;
import modbus.lib.slave.serial.SerialLine;

import app.net.ConnectionAcceptor;
import app.net.SocketClient;

import app.ui2.Dialogs;
import app.ui2.EmptySelectionException;

public class MainFrame extends JFrame {
  private static MenuBar menuBar;

  private static SlaveTabs slaveTabs;

  private static JCheckBox connectedBox;
  private static JCheckBox cyclingBox;

  private static HelpDialog helpDialog;
  /**
   * Chooses the network path in connectOrDisconnect: "Slave" starts a ConnectionAcceptor, while
   * any other value starts a SocketClient.
   */
  private String deviceType;

  /**
   * Lets the anonymous listeners below pass the frame, because inside them `this` is the listener.
   */
  private MainFrame frame = this;
  private String configPath;

  /**
   * Set to true by connectOrDisconnect just before it interrupts the slave thread, and cleared
   * again in the constructor. Other classes read it through isCancelled.
   */
  private static boolean cancelled;
  /**
   * Set to true in the slave branch of connectOrDisconnect. While it is true, updateControls does
   * nothing, and the Connected listener ignores clicks that match this state.
   */
  private static boolean running;
  private static SerialConnector connection;

  private static ModbusPollThread pollThread;

  private static ConnectionAcceptor slaveThread;
  private static SocketClient masterThread;

  private static JSplitPane splitPane;
  /**
   * Captured on the first addSlave call and reapplied to the tabs on every later one.
   */
  private static Dimension minTabSize;

  private static ModbusSettings currentSlave;
  private static SlaveDetailTable slaveDetailTable;
  private static RegisterTableModel registerRowModel;

  private static JScrollPane defaultPane;

  private static RegisterDialog editorDialog;
  private static EnvironmentTable envTable;
  private static EnvironmentTableModel envModel;

  private static JScrollPane envPane;

  private static StatementDialog statementDialog;
  private static SlaveTableModel slaveModel;
  private static ValueTable valueTable;
  private static ValueSettingsDialog valueSettingsDialog;
  private static ModbusTableModel addressMappingModel;
  private static RegisterTable addressMappingTable;
  private static AddressMappingDialog addressMappingDialog;
  /**
   * slaves, slaveDevices, slaveListeners and slaveRegisters are index-aligned, so position i in
   * each list belongs to the same slave. They are only grown or shrunk together, by
   * createSlavePane, createSlavePaneFromData and removeSlave.
   */
  private static ArrayList slaves;
  private static ArrayList slaveDevices;
  private static ArrayList slaveListeners;
  private static ArrayList slaveRegisters;

  /**
   * Holds the decimal slave id of the current tab, or "" when nothing is selected. The three
   * getters below refuse "".
   */
  private static String selectedTitle;
  static TraceDialog traceDialog;

  private static EnvPropertyDialog envPropertyDialog;
  private static DeleteEnvPropertyDialog deleteEnvPropertyDialog;
  private static DeleteSlaveDialog deleteSlaveDialog;

  private static AddRegisterDialog addRegisterDialog;
  private static DeleteRegisterDialog deleteRegisterDialog;

  private static GeneralSettingsDialog generalSettingsDialog;
  private static MasterInterfaceDialog masterInterfaceDialog;
  private static SerialSettingsDialog serialSettingsDialog;
  private static SocketSettingsDialog socketSettingsDialog;
  private static AboutDialog aboutDialog;
  private static boolean ready;

  private static String appName;
  static SerialLine serialLine;
  static DeviceList deviceList;
  /**
   * Cache for the class looked up in the constructor, filled on first use.
   */
  static Class brariTraClass;

  /** Creates new MainFrame */
  public MainFrame(String deviceType) {
    super();
    appName = "BrariTra";

    setTitle(appName + " - Modbus Slave Simulator - Example Software");

    // The value returned by Dialogs.getErrorTitle is stored as the config path.
    configPath = Dialogs.getErrorTitle();

    cancelled = false;
    running = false;

    slaves = new ArrayList();
    slaveDevices = new ArrayList();
    slaveRegisters = new ArrayList();
    slaveListeners = new ArrayList();

    MainFrame.deviceList = new DeviceList();

    selectedTitle = "";
    MainFrame.traceDialog = new TraceDialog(this);

    this.deviceType = deviceType;

    currentSlave = new ModbusSettings();

    // Slave id 0 marks the model behind the placeholder tab, which shows no real slave.
    registerRowModel = new RegisterTableModel(this, (short) 0);
    slaveDetailTable = new SlaveDetailTable(registerRowModel, this);
    defaultPane = new JScrollPane(slaveDetailTable);

    envModel = new EnvironmentTableModel(this);
    envTable = new EnvironmentTable(envModel, this);
    envPane = new JScrollPane(envTable);

    slaveTabs = new SlaveTabs(this);
    // The placeholder tab titled "" stands in while no slave exists. addSlave and insertSlave
    // remove it when they append the first slave, and removeSlave puts it back after the last
    // slave is removed.
    slaveTabs.addTab("", defaultPane);
    slaveTabs.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        int selectedIndex = slaveTabs.getSelectedIndex();

        // getSelectedIndex gives -1 while the pane has no tabs, for example between removing the
        // placeholder and adding a slave.
        if (selectedIndex == -1) {
          return;
        }

        // Skips the placeholder, because Short.toString never yields "" and so hasSlaveTitled
        // cannot match it. This also keeps the parseShort below from seeing a non-numeric title.
        if (!MainFrame.hasSlaveTitled(slaveTabs.getTitleAt(selectedIndex))) {
          return;
        }

        selectedTitle = slaveTabs.getTitleAt(selectedIndex);
        findSlaveListener(Short.parseShort(MainFrame.selectedTitle)).
            fireDataChanged();
        // Keeps the slave pickers of the add, delete-register and delete-slave dialogs in step
        // with the chosen tab. All three dialogs must already be set.
        MainFrame.addRegisterDialog.selectSlave();
        MainFrame.deleteRegisterDialog.selectSlave();
        MainFrame.deleteSlaveDialog.selectCurrentSlave();
      }
    });

    slaveModel = new SlaveTableModel(this);
    valueTable = new ValueTable(slaveModel, this);
    valueSettingsDialog = new ValueSettingsDialog(this, valueTable);
    addressMappingModel = new ModbusTableModel(this);
    addressMappingTable = new RegisterTable(addressMappingModel, this);
    addressMappingDialog = new AddressMappingDialog(this, addressMappingTable);

    // The class is looked up once and cached in brariTraClass for later frames.
    helpDialog = new HelpDialog(this,
        MainFrame.brariTraClass !=
        null ? MainFrame.brariTraClass :
        (MainFrame.brariTraClass = MainFrame.classForName(
        "braritra.BrariTra")));

    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    int screenWidth = (int) screenSize.getWidth();
    int screenHeight = (int) screenSize.getHeight();
    // The window takes 1/1.6 of each screen dimension and is centred. For example, a 1920x1080
    // screen gives a 1200x675 frame placed at (360, 202), since (1080-675)/2 = 202 with integer
    // division.
    double frameWidth = screenWidth / 1.6;
    double frameHeight = screenHeight / 1.6;

    setSize( (int) frameWidth, (int) frameHeight);

    setLocation( (screenWidth - (int) frameWidth) / 2, (screenHeight -
          (int) frameHeight) / 2);

    connectedBox = new JCheckBox("Connected");
    connectedBox.setToolTipText("Start or Stop connection with Modbus Master");

    cyclingBox = new JCheckBox("Cycling");
    cyclingBox.setToolTipText("Start or Stop cycling through registers");

    menuBar = new MenuBar(this);
    setJMenuBar(menuBar);

    // Assemble panel
    Container container = getContentPane();

    JPanel commandPanel = new JPanel();
    JPanel leftPanel = new JPanel();
    leftPanel.setBorder(BorderFactory.createTitledBorder("Slave Registers"));
    leftPanel.setLayout(new BoxLayout(leftPanel, BoxLayout.Y_AXIS));

    JPanel rightPanel = new JPanel();
    rightPanel.setLayout(new BoxLayout(rightPanel, BoxLayout.Y_AXIS));
    rightPanel.setBorder(BorderFactory.createTitledBorder(
        "Environment Properties"));

    commandPanel.add(connectedBox);
    commandPanel.add(cyclingBox);

    leftPanel.add(slaveTabs);

    rightPanel.add(envPane);

    splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
    // The top slave-register panel receives 80% of any extra height, and the environment table
    // receives the rest.
    splitPane.setResizeWeight(0.8);

    splitPane.setTopComponent(leftPanel);
    splitPane.setBottomComponent(rightPanel);

    container.add(commandPanel, BorderLayout.NORTH);
    container.add(splitPane, BorderLayout.CENTER);

    // [Connected] checkbox
    connectedBox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        try {
          // Checks run in order: at least one slave must exist, then the register list must be
          // non-empty, then each register view validates itself. Only ConfigException is caught,
          // so the message is shown and the box is unchecked. The "E104" RuntimeException is not
          // caught here.
          if (slaves.size() == 0) {
            throw new ConfigException(
                "You have not created any slaves yet");
          }

          if (slaveRegisters.size() == 0) {
            throw new RuntimeException("E104");
          }

          for (int i = 0; i < slaveRegisters.size(); i++) {
            ( (RegisterView)
             slaveRegisters.get(
                i)).validate();
          }
        }
        catch (ConfigException ce) {
          Dialogs.showMessage(frame,
              ce.getMessage(), appName + ": Error");
          connectedBox.setSelected(false);
          return;
        }

        // If the box now matches the running state, there is nothing to start or stop.
        if (running == connectedBox.isSelected()) {
          return;
        }

        // Socket connections must pass both the socket settings and the general settings before
        // connectOrDisconnect is called. Every other connection type goes through PortOpener. A
        // negative result from any check flips the box back to its previous state.
        if (currentSlave.getConnectionType().equals("Socket")) {
          if (socketSettingsDialog.applySettings(false) < 0) {
            connectedBox.setSelected(!connectedBox.isSelected());
            return;
          }

          if (generalSettingsDialog.validateAll() < 0) {
            connectedBox.setSelected(!connectedBox.isSelected());
            return;
          }

          connectOrDisconnect(connectedBox.isSelected());
        }
        else {
          // applySelection only stores the typed port name and always returns 0, so its result is
          // not checked. Of the settings checks, only validateAll can stop the serial path here.
          serialSettingsDialog.applySelection(false);

          if (generalSettingsDialog.validateAll() < 0) {
            connectedBox.setSelected(!connectedBox.isSelected());
            return;
          }

          new PortOpener(frame).setConnected(connectedBox.isSelected());
        }
      }
    });

    // [Cycling] checkbox
    cyclingBox.addActionListener(new ActionListener() {
      // Kept as a field of the listener so that unchecking interrupts the same thread that
      // checking started.
      SimulationThread simulationThread;

      public void actionPerformed(ActionEvent ae) {
        if (cyclingBox.isSelected()) {
          // Cycling starts only if the general settings are valid. Editing is locked before the
          // thread starts. The thread is a daemon, so it does not keep the JVM alive.
          if (generalSettingsDialog.validateAll() < 0) {
            cyclingBox.setSelected(!cyclingBox.isSelected());
            return;

          }
          lockEditing();
          simulationThread = new SimulationThread(MainFrame.this);
          simulationThread.setDaemon(true);
          simulationThread.start();
        }
        else {
          simulationThread.interrupt();
          // Re-enables editing when cycling stops. updateControls returns early if a connection is
          // still running.
          updateControls();
        }
      }
    });

    addressMappingTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    final ListSelectionModel mappingRowModel = addressMappingTable.getSelectionModel();
    mappingRowModel.addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        // Events fired while the selection is still changing are ignored, so each click is handled
        // once.
        if (e.getValueIsAdjusting()) {
          return;
        }

        if (mappingRowModel.isSelectionEmpty()) {
        }
        else {
          int row = mappingRowModel.getMinSelectionIndex();
          // An edit-state index of -1 means no mapping row is being edited, and then the clicked
          // row picks the slave in slaves order and selects its tab. While a row is locked for
          // editing, picking another row only shows a message with the edit state's type value as
          // the slave.
          int lockedRow = addressMappingModel.getEditState().getIndex();
          short slaveId = MainFrame.addressMappingModel.getEditState().getType();

          if (lockedRow == -1) {
            short selectedId = ( (ModbusSettings)
                                slaves
                                .get(row)).getSlaveId();
            setSelectedTitle(String.valueOf(selectedId));
            selectTab(String.valueOf(selectedId));
          }
          else if (row != lockedRow) {
            String message = "Editing  Slave :" + slaveId +
                "\nPress Apply to complete, or Close to cancel";
            Dialogs.showMessage(addressMappingTable, message,
                appName + ": Address Mapping");
          }
        }
      }
    });

    valueTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    final ListSelectionModel bvRowModel = valueTable.getSelectionModel();
    bvRowModel.addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        if (e.getValueIsAdjusting()) {
          return;
        }

        if (bvRowModel.isSelectionEmpty()) {
          return;
        }
        else {
          // The table is single-selection, so the minimum index is the selected row.
          int selectedRow = bvRowModel.getMinSelectionIndex();
          // Value table rows follow the order of slaves, so the row index picks the slave
          // directly.
          short selectedId = ( (ModbusSettings) slaves.get(selectedRow)).getSlaveId();
          setSelectedTitle(String.valueOf(selectedId));
          selectTab(String.valueOf(selectedId));
        }
      }
    });

  }

  /**
   * Get the value of appName.
   * @return value of appName.
   */
  public static String getAppName() {
    return appName;
  }

  public static boolean isCancelled() {
    return cancelled;
  }

  public static void setCancelled(boolean aCancelled) {
    cancelled = aCancelled;
  }

  static void setAddRegisterDialog(AddRegisterDialog aAddRegisterDialog) {
    addRegisterDialog = aAddRegisterDialog;
  }

  static void setDeleteRegisterDialog(DeleteRegisterDialog aDeleteRegisterDialog) {
    deleteRegisterDialog = aDeleteRegisterDialog;
  }

  static void setGeneralSettingsDialog(GeneralSettingsDialog aGeneralSettingsDialog) {
    generalSettingsDialog = aGeneralSettingsDialog;
  }

  static void setMasterInterfaceDialog(MasterInterfaceDialog aMasterInterfaceDialog) {
    masterInterfaceDialog = aMasterInterfaceDialog;
  }

  static void setSerialSettingsDialog(SerialSettingsDialog aSerialSettingsDialog) {
    serialSettingsDialog = aSerialSettingsDialog;
  }

  static void setSocketSettingsDialog(SocketSettingsDialog aSocketSettingsDialog) {
    socketSettingsDialog = aSocketSettingsDialog;
  }

  static void setEditorDialog(RegisterDialog aEditorDialog) {
    editorDialog = aEditorDialog;
  }

  static void setAboutDialog(AboutDialog aAboutDialog) {
    aboutDialog = aAboutDialog;
  }

  static AddRegisterDialog getAddRegisterDialog() {
    return addRegisterDialog;
  }

  static DeleteRegisterDialog getDeleteRegisterDialog() {
    return deleteRegisterDialog;
  }

  static GeneralSettingsDialog getGeneralSettingsDialog() {
    return generalSettingsDialog;
  }

  static RegisterDialog getEditorDialog() {
    return editorDialog;
  }

  static MasterInterfaceDialog getMasterInterfaceDialog() {
    return masterInterfaceDialog;
  }

  static SerialSettingsDialog getSerialSettingsDialog() {
    return serialSettingsDialog;
  }

  static SocketSettingsDialog getSocketSettingsDialog() {
    return socketSettingsDialog;
  }

  static AboutDialog getAboutDialog() {
    return aboutDialog;
  }

  public static HelpDialog getHelpDialog() {
    return helpDialog;
  }

  public static SerialLine getSerialLine() {
    return serialLine;
  }

  public static void setSerialLine(SerialLine aSerialLine) {
    serialLine = aSerialLine;
  }

  public static boolean isReady() {
    return ready;
  }

  public static void setReady(boolean isReady) {
    ready = isReady;
  }

  public static SerialConnector getConnection() {
    return connection;
  }

  public static void setConnection(SerialConnector aConnection) {
    connection = aConnection;
  }

  public static void setPollThread(ModbusPollThread
                                          aPollThread) {
    pollThread = aPollThread;
  }

  public static ModbusPollThread getPollThread() {
    return pollThread;
  }

  /**
   * JCheckBox.setSelected fires no ActionEvent, so this changes only the box and does not run the
   * Connected listener.
   */
  public static void setConnected(boolean connected) {
    connectedBox.setSelected(connected);
  }

  public static boolean isRunning() {
    return running;
  }

  public static void setRunning(boolean isRunning) {
    running = isRunning;
  }

  /**
   * Cycling state is read straight from the checkbox, not from a separate flag.
   */
  public static boolean isCycling() {
    return cyclingBox.isSelected();
  }

  public static void setCycling(boolean cycling) {
    cyclingBox.setSelected(cycling);
  }

  public static ModbusSettings getCurrentSlave() {
    return currentSlave;
  }

  public static void setCurrentSlave(ModbusSettings aCurrentSlave) {
    currentSlave = aCurrentSlave;
  }

  /**
   * Sets the selectedTitle to the given parameter value.
   * @param title the new selected title.
   */
  public static void setSelectedTitle(String title) {
    selectedTitle = title;
  }

  /**
   * Gets the selectedId from the selected title.
   * @throws EmptySelectionException if no tab has a title selected.
   */
  public static short requireSelectedId() throws EmptySelectionException {
    // Gives a checked EmptySelectionException instead of the RuntimeException that getSelectedId
    // throws. Short.parseShort still throws NumberFormatException if the title is not a number.
    if (selectedTitle.equals("")) {
      throw new EmptySelectionException("");
    }

    return Short.parseShort(selectedTitle);
  }

  /**
   * Gets the selectedId from the selected title.
   * @throws RuntimeException if no tab has a title selected.
   */
  public static short getSelectedId() {
    if (selectedTitle.equals("")) {
      throw new RuntimeException("E110");
    }

    return Short.parseShort(selectedTitle);
  }

  /**
   * Gets the selectedTitle.
   * @throws RuntimeException if no tab has a title selected.
   */
  public static String getSelectedTitle() {
    if (selectedTitle.equals("")) {
      throw new RuntimeException("109");
    }

    return selectedTitle;
  }

  /**
   * Indicates whether a slave with the given id exists.
   */
  static boolean hasSlave(short slaveId) {
    // Linear scan over slaves comparing ids, giving false on an empty list.
    for (int i = 0; i < slaves.size(); i++) {
      if ( ( (ModbusSettings)
            slaves.get(i)).getSlaveId() == slaveId) {
        return true;
      }
    }

    return false;
  }

  static void setStatementDialog(StatementDialog aStatementDialog) {
    statementDialog = aStatementDialog;
  }

  static void setEnvPropertyDialog(EnvPropertyDialog aEnvPropertyDialog) {
    envPropertyDialog = aEnvPropertyDialog;
  }

  static void setDeleteEnvPropertyDialog(DeleteEnvPropertyDialog aDeleteEnvPropertyDialog) {
    deleteEnvPropertyDialog = aDeleteEnvPropertyDialog;
  }

  static void setDeleteSlaveDialog(DeleteSlaveDialog aDeleteSlaveDialog) {
    deleteSlaveDialog = aDeleteSlaveDialog;
  }

  static StatementDialog getStatementDialog() {
    return statementDialog;
  }

  static EnvPropertyDialog getEnvPropertyDialog() {
    return envPropertyDialog;
  }

  static DeleteEnvPropertyDialog getDeleteEnvPropertyDialog() {
    return deleteEnvPropertyDialog;
  }

  static DeleteSlaveDialog getDeleteSlaveDialog() {
    return deleteSlaveDialog;
  }

  static ValueSettingsDialog getValueSettingsDialog() {
    return MainFrame.valueSettingsDialog;
  }

  static AddressMappingDialog getAddressMappingDialog() {
    return MainFrame.addressMappingDialog;
  }

  static ModbusTableModel getAddressMappingModel() {
    return MainFrame.addressMappingModel;
  }

  static RegisterTable getAddressMappingTable() {
    return MainFrame.addressMappingTable;
  }

  static ValueTable getValueTable() {
    return MainFrame.valueTable;
  }

  public static SlaveDetailTable getSlaveDetailTable() {
    return slaveDetailTable;
  }

  /**
   * The index follows slaves order, so getSlaveModelAt(i) and getSlave(i) describe the same slave.
   */
  public static RegisterView getSlaveModelAt(int index) {
    return (RegisterView) slaveRegisters.get(index);
  }

  public static int getSlaveCount() {
    return slaves.size();
  }

  public static RegisterView getSelectedSlaveModel() {
    // Throws "E110" when no tab is selected. Otherwise it matches on the view's own slave id, not
    // on list position, and throws "E100" if no view carries that id.
    short selectedId = getSelectedId();

    for (int i = 0; i < slaveRegisters.size(); i++) {
      if (selectedId == ((RegisterView)
                         slaveRegisters.get(i)).getSlaveId()) {
        return ( (RegisterView)
                slaveRegisters.get(i));
      }
    }

    throw new RuntimeException("E100");
  }

  public static DeviceList getDeviceList() {
    return deviceList;
  }

  public static TraceDialog getTraceDialog() {
    return traceDialog;
  }

  public static boolean hasSlaveTitled(String title) {
    for (int i = 0; i < slaves.size(); i++) {
      // Compares the id in its decimal form. For example, title "7" matches slave 7, while "07"
      // matches nothing.
      if (Short.toString(( (ModbusSettings)
                          slaves.get(i)).getSlaveId()).equals(title)) {
        return true;
      }
    }

    return false;
  }

  public static RegisterTableModel findSlaveListener(short slaveId) {
    for (int i = 0; i < slaveListeners.size(); i++) {
      RegisterTableModel slaveListener = (RegisterTableModel)
          slaveListeners.get(i);

      // A null entry ends the scan early, and the method then falls through to the "EI03"
      // exception, as it does when no model carries the id.
      if (slaveListener == null) {
        break;
      }

      if (slaveListener.getSlaveId() == slaveId) {
        return slaveListener;
      }
    }

    throw new RuntimeException("EI03");
  }

  public static EnvironmentTableModel getEnvModel() {
    return envModel;
  }

  public static ModbusSettings getSlave(int index) {
    return (ModbusSettings)
        slaves.get(index);
  }

  public static ArrayList getSlaves() {
    return slaves;
  }

  /**
   * Replaces only the slaves reference. The devices, register and listener lists are left as they
   * are, so the caller must keep them aligned.
   */
  public static void setSlaves(ArrayList aSlaves) {
    slaves = aSlaves;
  }

  /**
   * Adds a slave to the GUI, keeping the tabs ordered by slave id.
   */
  public static void addSlave(short slaveId, MainFrame frame,
                              boolean appendToFile) {
    boolean inserted = false;
    int i = 0;
    JScrollPane slavePane = null;

    // Finds the first slave with a larger id and inserts before it, so the order stays ascending.
    // For ids [1, 5, 9], adding 7 stops at i = 2. Adding 12 ends the loop with i = 3, and the else
    // path appends it. Inserting only happens when slaves already exist, so the placeholder is
    // gone by then and the tab index equals the list index.
    for (i = 0; i < slaves.size(); i++) {
      if ( ( (ModbusSettings)
           slaves.get(i)).getSlaveId() > slaveId) {
        slavePane = createSlavePane(slaveId, frame, appendToFile, i);

        slaveTabs.insertTab(Short.toString(slaveId), null, slavePane, "", i);
        inserted = true;
        break;
      }
    }

    if (inserted == false) {
      slavePane = createSlavePane(slaveId, frame, appendToFile, i);

      // The placeholder can only be present when no slave exists, and then i is 0. Removing it
      // first lets the new tab go in at index 0.
      if (slaveTabs.getTitleAt(0).equals("")) {
        slaveTabs.remove(0);
      }

      slaveTabs.add(slavePane, Short.toString(slaveId), i);
    }

    // createSlavePane has just set selectedTitle to the new id, so this selects the new tab.
    selectTab(selectedTitle);

    Data.setModified(true);
    refreshSlaveModel();
    refreshAddressMappingModel();

    // The first call records the tab pane's minimum size, and every later add resets the pane to
    // it.
    if (minTabSize == null) {
      minTabSize = slaveTabs.getMinimumSize();
    }
    else {
      slaveTabs.setMinimumSize(minTabSize);
    }
  }

  /**
   * Creates a JScrollPane for a new Modbus slave.
   */
  public static JScrollPane createSlavePane(short slaveId, MainFrame frame,
                                            boolean appendToFile, int index) {

    // Builds fresh default settings, register view and device for the id, and registers the device
    // in deviceList. All four lists then receive their entry at the same index, which keeps them
    // aligned.
    ModbusSettings defaultModbusSettings = new ModbusSettings();
    defaultModbusSettings.setSlaveId(slaveId);

    SlaveSettings defaultSlaveData = new SlaveSettings();
    SlaveConfig defaultSlaveConfig = new SlaveConfig();

    RegisterView slaveTableModel = new RegisterView(
        defaultSlaveData,
        defaultSlaveConfig, slaveId);

    SlaveDevice slaveDevice = new SlaveDevice(slaveTableModel,
                                              defaultModbusSettings.getSlaveId());
    deviceList.add(slaveDevice);

    RegisterTableModel slaveListener = new RegisterTableModel(frame, slaveId);

    slaves.add(index, defaultModbusSettings);
    slaveRegisters.add(index, slaveTableModel);
    slaveDevices.add(index, slaveDevice);

    // The slave is added to Data only when appendToFile is false.
    if (!appendToFile) {
      Data.addSlave(index, slaveId);
    }

    slaveListeners.add(index, slaveListener);
    // The three dialogs receive the slave at the same index, so their pickers follow the list
    // order.
    addRegisterDialog.insertSlave(index, slaveId);
    deleteRegisterDialog.insertSlave(index, slaveId);
    deleteSlaveDialog.addSlaveItem(index, slaveId);

    selectedTitle = Short.toString(slaveId);
    SlaveDetailTable slaveTable = new SlaveDetailTable(slaveListener, frame);
    JScrollPane slavePane = new JScrollPane(slaveTable);
    return slavePane;
  }

  /**
   * Remove slave from the GUI.
   */
  public static void removeSlave(short slaveId, MainFrame frame,
                                 boolean removeOnly) {
    // Removes the slave's entry at index i from every parallel list and from Data. The device is
    // fetched before its list entry is dropped, so the same object can be removed from deviceList.
    for (int i = 0; i < slaves.size(); i++) {
      if ( ( (ModbusSettings)
            slaves.get(i)).getSlaveId() == slaveId) {
        slaves.remove(i);
        slaveRegisters.remove(i);

        SlaveDevice slaveDevice = (SlaveDevice)
            slaveDevices.get(i);
        slaveDevices.remove(i);
        deviceList.remove(slaveDevice);

        Data.removeSlave(i);

        slaveListeners.remove(i);
        addRegisterDialog.removeSlave(i);
        deleteRegisterDialog.removeSlave(i);
        deleteSlaveDialog.removeSlaveItem(i);

        // A new selection is chosen while the removed tab still exists. If the removed slave was
        // not first, tab 0 is chosen, otherwise the next tab at index 1. When no slave is left,
        // the placeholder is appended after the doomed tab at index 1, so removing tab i leaves
        // only the placeholder.
        if (slaves.size() >= 1) {
          if (i != 0) {
            selectedTitle = slaveTabs.getTitleAt(0);
          }
          else {
            selectedTitle = slaveTabs.getTitleAt(1);
          }
        }
        else if (slaves.size() == 0) {
          slaveTabs.addTab("", defaultPane);
          selectedTitle = slaveTabs.getTitleAt(1);
        }

        selectTab(selectedTitle);
        slaveTabs.remove(i);

        if (slaveTabs.getSelectedIndex() == 1) {
          slaveTabs.setSelectedIndex(0);
        }

        Data.setModified(true);
        refreshSlaveModel();
        refreshAddressMappingModel();

        // A slave id of 0 means the editor is not bound to a slave. The editor is cleared and
        // hidden only when it is editing the removed slave.
        if (editorDialog.isVisible()) {
          short editingSlaveId = editorDialog.getSlaveId();

          if (editingSlaveId != 0) {
            if (editingSlaveId == slaveId) {
              editorDialog.setSlaveId( (short) 0);
              editorDialog.setLabelRegister(null);
              editorDialog.setVisible(false);
            }
          }
        }

        return;
      }
    }

    // Reached only when no slave has the given id.
    throw new RuntimeException("E102");
  }

  /**
   * Inserts a loaded slave into the GUI, keeping the tabs ordered by slave id.
   */
  public static void insertSlave(MainFrame frame,
                                 ModbusSettings defaultModbusSettings,
                                 Data.Slave slaveRecord) {
    // Follows the same ordered insertion as addSlave, but takes the loaded settings and Data
    // record. Unlike addSlave, it does not mark Data modified and does not touch minTabSize.
    boolean inserted = false;
    int i = 0;
    JScrollPane slavePane = null;
    short id = defaultModbusSettings.getSlaveId();

    for (i = 0; i < slaves.size(); i++) {
      if ( ( (ModbusSettings)
            slaves.get(i)).getSlaveId() > id) {
        slavePane = createSlavePaneFromData(id, frame, i,
                                            defaultModbusSettings,
                                            slaveRecord);

        slaveTabs.insertTab(Short.toString(id), null, slavePane, "", i);
        inserted = true;
        break;
      }
    }

    if (inserted == false) {
      slavePane = createSlavePaneFromData(id, frame, i, defaultModbusSettings,
                                          slaveRecord);

      if (slaveTabs.getTitleAt(0).equals("")) {
        slaveTabs.remove(0);
      }

      slaveTabs.add(slavePane, Short.toString(id), i);
    }

    selectTab(selectedTitle);

    refreshSlaveModel();
    refreshAddressMappingModel();
  }

  /**
   * Creates a slave pane.
   */
  public static JScrollPane createSlavePaneFromData(short slaveId,
      MainFrame frame, int index,
      ModbusSettings settings,
      Data.Slave slaveRecord) {

    SlaveSettings slaveData = new SlaveSettings();
    SlaveConfig defaultSlaveConfig = new SlaveConfig();

    RegisterView slaveTableModel = new RegisterView(
        slaveData,
        defaultSlaveConfig, slaveId);

    // The given settings object itself is stored in slaves, and its record is always inserted into
    // Data at the same index.
    SlaveDevice slaveDevice = new SlaveDevice(slaveTableModel, settings.getSlaveId());
    deviceList.add(slaveDevice);

    RegisterTableModel slaveListener = new RegisterTableModel(frame, slaveId);

    slaves.add(index, settings);
    slaveRegisters.add(index, slaveTableModel);
    slaveDevices.add(index, slaveDevice);

    Data.insertSlave(index, slaveRecord);

    slaveListeners.add(index, slaveListener);
    addRegisterDialog.insertSlave(index, slaveId);
    deleteRegisterDialog.insertSlave(index, slaveId);
    deleteSlaveDialog.addSlaveItem(index, slaveId);

    selectedTitle = Short.toString(slaveId);
    SlaveDetailTable slaveTable = new SlaveDetailTable(slaveListener, frame);

    JScrollPane slavePane = new JScrollPane(slaveTable);
    return slavePane;
  }

  /**
   * Removes all slaves from the GUI. Each removal shrinks the list, so the
   * first entry is removed until none is left.
   */
  public static void removeAllSlaves(MainFrame frame) {
    int i = 0;

    // Each removeSlave call takes the id from the list itself, so the lookup cannot fail and the
    // loop stops when slaves is empty.
    while (i < slaves.size()) {
      removeSlave( ( (ModbusSettings) slaves.get(i)).getSlaveId(), frame, true);
    }
  }

  public static SlaveTabs getSlaveTabs() {
    return slaveTabs;
  }

  /**
   * Selects a Tab.
   */
  static void selectTab(String title) {
    // Returns early when the matching tab is already selected, so no extra change event reaches
    // the tab listener. A title with no matching tab changes nothing.
    for (int i = 0; i < slaveTabs.getTabCount(); i++) {
      if (slaveTabs.getTitleAt(i).equals(title)) {
        if (slaveTabs.getSelectedIndex() == i) {
          return;
        }

        slaveTabs.setSelectedIndex(i);
      }
    }
  }

  /**
   * Notifies the slave table that its model data has changed.
   */
  public static void refreshSlaveModel() {
    slaveModel.fireTableDataChanged();
  }

  public static void refreshAddressMappingModel() {
    addressMappingModel.fireTableDataChanged();
  }

  public static void refreshEnvModel() {
    envModel.fireTableDataChanged();
  }

  public static void refreshSelectedModel(boolean lockExcluded) {
    // The lockExcluded argument plays no part here. getSelectedId throws if no tab is selected,
    // and findSlaveListener throws if no model matches.
    findSlaveListener(getSelectedId()).fireTableDataChanged();
  }

  public static void updateControls() {
    // While a connection runs, every control stays as lockEditing left it.
    if (running) {
      return;
    }

    // While cycling, only the connection and port controls are refreshed, and editing stays
    // locked. Otherwise the general settings, edit menu items and load item are re-enabled, and
    // each dialog recomputes its own state.
    if (cyclingBox.isSelected()) {
      masterInterfaceDialog.refreshPortEnabled();
      socketSettingsDialog.updateEnabled();

      // serialSettingsDialog may not be set, so it is checked before each use.
      if (serialSettingsDialog != null) {
        serialSettingsDialog.refreshPortEnabled();
      }
    }
    else {
      generalSettingsDialog.setEnabled(true);
      menuBar.setEditItemsEnabled("Edit", true);
      addRegisterDialog.setInputsEnabled();
      deleteRegisterDialog.updateEnabled();
      deleteSlaveDialog.updateDeleteButton();
      envPropertyDialog.updateEditable();
      deleteEnvPropertyDialog.updateEnabled();
      editorDialog.updateEnabled();
      statementDialog.updateEnabled();
      valueSettingsDialog.updateEnabled();
      addressMappingDialog.refreshEnabled();
      menuBar.setLoadEnabled(true);

      masterInterfaceDialog.refreshPortEnabled();
      socketSettingsDialog.updateEnabled();

      if (serialSettingsDialog != null) {
        serialSettingsDialog.refreshPortEnabled();
      }
    }
  }

  public static void lockEditing() {
    // Disables the edit menu items, the load item and the general settings, and hides the
    // address-mapping dialog. The other dialogs recompute their enabled state. connectOrDisconnect
    // calls this after setRunning(true), so the port controls below are refreshed in the running
    // case.
    menuBar.setEditItemsEnabled("Edit", false);
    addRegisterDialog.setInputsEnabled();
    deleteRegisterDialog.updateEnabled();
    envPropertyDialog.updateEditable();
    deleteEnvPropertyDialog.updateEnabled();
    deleteSlaveDialog.updateDeleteButton();
    editorDialog.updateEnabled();
    statementDialog.updateEnabled();
    valueSettingsDialog.updateEnabled();
    addressMappingDialog.refreshEnabled();
    addressMappingDialog.setVisible(false);
    menuBar.setLoadEnabled(false);
    generalSettingsDialog.setEnabled(false);

    if (running) {
      masterInterfaceDialog.refreshPortEnabled();
      socketSettingsDialog.updateEnabled();

      if (serialSettingsDialog != null) {
        serialSettingsDialog.refreshPortEnabled();
      }
    }
  }

  /**
   * Synchronized on the frame, so connect and disconnect requests do not overlap. In the slave
   * branch, running is set before editing is locked. The master branch starts a SocketClient
   * without setting running.
   */
  synchronized void connectOrDisconnect(final boolean connected) {
    if (connected) {
      if (deviceType.equals("Slave")) {
        slaveThread = new ConnectionAcceptor(deviceType, this);
        setRunning(true);
        lockEditing();

        slaveThread.setDaemon(true);
        slaveThread.start();
      }
      else {
        masterThread = new SocketClient(deviceType, this);

        masterThread.setDaemon(true);
        masterThread.start();
      }
    }
    else {
      if (deviceType.equals("Slave")) {
        // The flag is set before the interrupt. slaveThread keeps its reference until resetThreads
        // clears it, while masterThread is cleared at once.
        cancelled = true;

        slaveThread.interrupt();
      }
      else {
        masterThread.interrupt();
        masterThread = null;
      }
    }
  }

  public static void resetThreads() {
    // Drops every connection and thread reference so that the next connect creates new ones.
    connection = null;
    pollThread = null;

    slaveThread = null;
    masterThread = null;
  }

  /**
   * Breaks the text into lines: the first line holds 20 characters, the
   * following ones 50.
   */
  static String wrapText(String vEntry) {
    String lines = "";
    // Text at or under the limit is not split. A 75-character entry gives lines of 20, 50 and 5
    // characters, and a 20-character entry stays on one line.
    int len = 20;

    while (vEntry.length() > len) {
      lines += vEntry.substring(0, len);
      lines += "\n";

      vEntry = vEntry.substring(len);
      len = 50;
    }

    lines += vEntry;
    return lines;
  }

  /**
   * Applies the settings of all slaves to their models.
   */
  static void applyAllSlaves() throws ConfigException {
    // Declared outside the try so that the catch can report the slave that failed. Slaves before
    // it are already applied, and slaves after it are left untouched.
    int index = 0;

    try {
      // The error message below shows the list position 1-based.
      for (index = 0; index < MainFrame.slaves.size(); index++) {
        ModbusSettings settings = (ModbusSettings)
            slaves.get(index);
        ( (SlaveDevice) slaveDevices.get(index)).setSlaveId(settings.getSlaveId());

        RegisterView registerView = (RegisterView)
            slaveRegisters.get(index);

        SlaveConfig config = registerView.getConfig();

        // The view is cleared before its ranges are rebuilt from the settings. Each of the four
        // ranges gets its start and count, then byte swapping is set.
        registerView.clear();

        config.getHoldingRange().setStart(settings.getHoldingBase());
        config.getHoldingRange().setCount(settings.getHoldingRegisterCount());
        config.getInputRange().setStart(settings.getInputBase());
        config.getInputRange().setCount(settings.getInputRegisterCount());
        config.getDiscreteInputRange().setStart(settings.getDiscreteBase());
        config.getDiscreteInputRange().setCount(settings.getDiscreteCount());
        config.getCoilRange().setStart(settings.getCoilBase());
        config.getCoilRange().setCount(settings.getCoilCount());
        config.setSwapBytes(settings.isSwapBytes());

        // Validation runs before any settings are applied, so a bad range throws before
        // setSettings, applySettings or applyConfig run for this slave.
        registerView.validateConfig(config);

        SlaveSettings slaveSettings = new SlaveSettings(settings.isLittleEndian(),
                                                  settings.isWordRegisters(),
                                                  settings.isWordCount());
        registerView.setSettings(slaveSettings);
        registerView.applySettings(slaveSettings);
        registerView.applyConfig(config);
      }
    }
    catch (ConfigException e) {
      // tabs are titled by slave id, so select the failing slave by its id
      String selectedTitleText = String.valueOf(
          ( (ModbusSettings) slaves.get(index)).getSlaveId());
      setSelectedTitle(selectedTitleText);
      selectTab(selectedTitleText);
      // For example, a failure at index 2 reports "Slave [3] ..." after its tab has been selected.
      throw new ConfigException("Slave [" + (index + 1) + "] " +
                                e.getMessage() + " ..restoring old values");
    }
  }

  /**
   * Applies slave-specific settings data to the selected slave model.
   */
  static void applySlaveSettings(ModbusSettings settings) throws ConfigException {
    // Throws a RuntimeException if no tab is selected or no view has the selected id. A new
    // SlaveConfig is built here instead of reusing the view's config.
    RegisterView registerView = getSelectedSlaveModel();
    SlaveConfig config = new SlaveConfig();

    config.getHoldingRange().setStart(settings.getHoldingBase());
    config.getHoldingRange().setCount(settings.getHoldingRegisterCount());
    config.getInputRange().setStart(settings.getInputBase());
    config.getInputRange().setCount(settings.getInputRegisterCount());
    config.getDiscreteInputRange().setStart(settings.getDiscreteBase());
    config.getDiscreteInputRange().setCount(settings.getDiscreteCount());
    config.getCoilRange().setStart(settings.getCoilBase());
    config.getCoilRange().setCount(settings.getCoilCount());
    config.setSwapBytes(settings.isSwapBytes());

    registerView.validateConfig(config);

    SlaveSettings slaveSettings = new SlaveSettings(settings.isLittleEndian(),
                                              settings.isWordRegisters(),
                                              settings.isWordCount());
    registerView.setSettings(slaveSettings);
    registerView.applySettings(slaveSettings);
    registerView.applyConfig(config);
  }

  /**
   * Resets the register model and the settings views.
   */
  static void resetViews() {
    // Clears the address mapping, refreshes the slave table and reloads every settings dialog from
    // stored settings. The serial dialog is reloaded only if it has been set.
    addressMappingModel.reset();
    refreshSlaveModel();
    generalSettingsDialog.loadSettings();
    masterInterfaceDialog.refreshFromSettings();

    if (serialSettingsDialog != null) {
      serialSettingsDialog.loadSettings();
    }

    socketSettingsDialog.loadSettings();
  }

  static Class classForName(String class1) {
    try {
      // A missing class becomes NoClassDefFoundError, which is unchecked, so the constructor fails
      // instead of having to handle the error.
      return Class.forName(class1);
    }
    catch (ClassNotFoundException er) {
      throw new NoClassDefFoundError(er.getMessage());
    }
  }

  /**
   * A JTabbedPane that only keeps a reference to the frame that created it.
   */
  public static class SlaveTabs
      extends JTabbedPane {
    private final MainFrame outer;

    public SlaveTabs(MainFrame outer) {
      this.outer = outer;
    }
  }
}
