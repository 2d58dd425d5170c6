/*
 * Tests how the register and environment tables format values and take cell edits. The static
 * helpers rebuild MainFrame's static state by reflection instead of through its constructor. They
 * run jobs on the event thread, rethrowing whatever the job throws. shown() clicks OK on every
 * message box a job opens and reports the text of the first one. The fixture must come before
 * addSlave, and slaves must be added before registers are put, because Data.putRegister goes to
 * the selected slave.
 */
package app.ui;

import static org.junit.Assert.*;

import java.awt.AWTEvent;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowEvent;
import java.lang.reflect.Field;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

import data.Data;
import data.EnvData;
import data.ModbusSettings;
import data.Register;
import app.datatype.RegisterView;
import modbus.lib.core.device.DeviceList;
import modbus.lib.core.device.SlaveDevice;
import modbus.lib.slave.protocol.SlaveConfig;
import modbus.lib.slave.protocol.SlaveSettings;

/**
 * The register and environment tables: value formatting and cell edits. The static helpers below
 * give the window's state without building MainFrame (its licence check would end the run), and
 * are shared by the other tests of the window's rules.
 */
public class TableModelsTest {

  /**
   * Like Runnable but may throw checked exceptions, so lambdas and method references such as
   * mapping::commitChanges can be passed.
   */
  public interface Job { void run() throws Exception; }

  /** The text of the first message box the last shown() job put up, or null. */
  public static volatile String message;

  /**
   * Sets a static field of MainFrame, private or not; the receiver is null.
   */
  static void set(String field, Object value) throws Exception {
    Field f = MainFrame.class.getDeclaredField(field);
    f.setAccessible(true);
    f.set(null, value);
  }

  /**
   * Returns one of MainFrame's static lists so that entries can be added to it directly.
   */
  static ArrayList list(String field) throws Exception {
    Field f = MainFrame.class.getDeclaredField(field);
    f.setAccessible(true);
    return (ArrayList) f.get(null);
  }

  /**
   * Owner for the models and dialogs; each fixture call replaces it.
   */
  private static JFrame frame;

  /** The window's static state as its constructor leaves it: no slaves, no properties. */
  public static JFrame fixture() throws Exception {
    onEdt(TableModelsTest::buildFixture);
    return frame;
  }

  private static void buildFixture() throws Exception {
    JFrame f = frame = new JFrame();
    // Fresh lists, so no slave from an earlier test carries over.
    for (String list : new String[] {"slaves", "slaveDevices", "slaveListeners", "slaveRegisters"}) {
      set(list, new ArrayList());
    }
    MainFrame.deviceList = new DeviceList();
    MainFrame.setSelectedTitle("");
    MainFrame.setCurrentSlave(new ModbusSettings());
    MainFrame.setRunning(false);
    // A tab with an empty title stands in until the first slave arrives; addSlave removes it.
    JScrollPane placeholder = new JScrollPane();
    MainFrame.SlaveTabs tabs = new MainFrame.SlaveTabs(null);
    tabs.addTab("", placeholder);
    set("defaultPane", placeholder);
    set("slaveTabs", tabs);
    set("cyclingBox", new JCheckBox());
    set("envModel", new EnvironmentTableModel(f));
    ModbusTableModel mapping = new ModbusTableModel(f);
    set("addressMappingModel", mapping);
    set("addressMappingTable", new RegisterTable(mapping, f));
    SlaveTableModel values = new SlaveTableModel(f);
    set("slaveModel", values);
    set("valueTable", new ValueTable(values, f));
    MainFrame.setAddRegisterDialog(new AddRegisterDialog(f));
    MainFrame.setDeleteRegisterDialog(new DeleteRegisterDialog(f));
    MainFrame.setDeleteSlaveDialog(new DeleteSlaveDialog(f));
    // The data side is emptied too, so it stays in step with the empty window lists.
    Data.getSlaves().clear();
    EnvData.setProperties(new ArrayList());
  }

  /**
   * Adds a slave (ids ascending) as MainFrame.createSlavePane does; its tab holds no table, as
   * that table's statement editor needs the main window as its owner.
   */
  public static void addSlave(int id) throws Exception {
    onEdt(() -> {
      ModbusSettings settings = new ModbusSettings();
      settings.setSlaveId((short) id);
      MainFrame.getSlaves().add(settings);
      RegisterView view = new RegisterView(new SlaveSettings(), new SlaveConfig(), (short) id);
      list("slaveRegisters").add(view);
      SlaveDevice device = new SlaveDevice(view, (short) id);
      list("slaveDevices").add(device);
      MainFrame.deviceList.add(device);
      list("slaveListeners").add(new RegisterTableModel(frame, (short) id));
      // Passing the current count as the index appends the slave at the end, which is why ids must
      // be added in ascending order.
      Data.addSlave(Data.getSlaveCount(), (short) id);
      // Only the first slave finds the empty-titled placeholder to remove.
      if (MainFrame.getSlaveTabs().getTitleAt(0).equals("")) MainFrame.getSlaveTabs().remove(0);
      MainFrame.getSlaveTabs().addTab(String.valueOf(id), new JScrollPane());
      // Makes the new slave the selected one, so later Data.putRegister calls land on it.
      MainFrame.setSelectedTitle(String.valueOf(id));
    });
  }

  /** Runs job on the event thread, where the window runs its handlers, and rethrows what it throws. */
  static void onEdt(Job job) throws Exception {
    // An array, because the lambda cannot assign a local; the exception is rethrown on the calling
    // thread once invokeAndWait returns.
    Exception[] thrown = new Exception[1];
    SwingUtilities.invokeAndWait(() -> {
      try {
        job.run();
      } catch (Exception e) {
        thrown[0] = e;
      }
    });
    if (thrown[0] != null) throw thrown[0];
  }

  /** Runs job on the event thread; answers OK/Yes to each message box it shows; returns the first box's text or null. */
  public static String shown(Job job) throws Exception {
    message = null;
    // answered as the box opens: on the event thread, inside the box's own modal loop
    AWTEventListener answer = e -> {
      Object w = e.getSource();
      Container c = e.getID() == WindowEvent.WINDOW_OPENED && w instanceof JDialog ? ((JDialog) w).getContentPane() : null;
      if (c != null && c.getComponentCount() > 0 && c.getComponent(0) instanceof JOptionPane) {
        JOptionPane pane = (JOptionPane) c.getComponent(0);
        if (message == null) message = String.valueOf(pane.getMessage());
        // OK_OPTION equals YES_OPTION (both 0), so Yes/No questions are answered Yes; setting the
        // value closes the box and ends its modal loop.
        pane.setValue(JOptionPane.OK_OPTION);
      }
    };
    // Listens to window events only, and is removed in finally so that a failing job does not
    // leave it answering boxes in later tests.
    Toolkit.getDefaultToolkit().addAWTEventListener(answer, AWTEvent.WINDOW_EVENT_MASK);
    try {
      onEdt(job);
    } finally {
      Toolkit.getDefaultToolkit().removeAWTEventListener(answer);
    }
    return message;
  }

  public static Register reg(int address, String name, String type, String radix, double value) {
    Register r = new Register();
    r.setAddress(address);
    r.setName(name);
    r.setDataTypeName(type);
    r.setRadix(radix);
    r.setValue(value);
    return r;
  }

  @Test
  public void registerValuesShowInTheirTypeAndRadix() {
    RegisterTableModel m = new RegisterTableModel(null, (short) 1);
    // An int16 of -1 in hex is its 16-bit two's complement, ffff.
    assertEquals("ffff", m.formatValue(reg(0, "a", "int16", "16", -1)));
    assertEquals("177777", m.formatValue(reg(0, "a", "int16", "8", -1)));
    // 65535 stored in an int16 reads back as -1 in decimal.
    assertEquals("-1", m.formatValue(reg(0, "a", "int16", "10", 65535)));
    // Binary is zero-padded to the type's width: 16 digits for 5.
    assertEquals("0000000000000101", m.formatValue(reg(0, "a", "int16", "2", 5)));
    assertEquals("ffffffff", m.formatValue(reg(0, "a", "int32", "16", -1)));
    assertEquals("37777777777", m.formatValue(reg(0, "a", "int32", "8", -1)));
    assertEquals("11111111111111111111111111111111", m.formatValue(reg(0, "a", "int32", "2", -1)));
    assertEquals("00000000000000000000000000000101", m.formatValue(reg(0, "a", "int32", "2", 5)));
    // 4294967295 in an int32 shows as -1 in decimal, and as ffffffff in hex on the next line.
    assertEquals("-1", m.formatValue(reg(0, "a", "int32", "10", 4294967295.0)));
    assertEquals("ffffffff", m.formatValue(reg(0, "a", "int32", "16", 4294967295.0)));
    // Floats ignore the radix.
    assertEquals("0.5", m.formatValue(reg(0, "a", "float32", "2", 0.5)));
    try {
      // Radix 3 is not accepted and throws.
      m.formatValue(reg(0, "a", "int16", "3", 1));
      fail();
    } catch (IllegalArgumentException expected) {
    }
  }

  @Test
  public void propertyValuesShowInTheirTypeAndRadix() {
    EnvironmentTableModel m = new EnvironmentTableModel(null);
    assertEquals("ffff", m.formatValue(reg(0, "p", "int16", "16", -1)));
    assertEquals("1111111111111111", m.formatValue(reg(0, "p", "int16", "2", -1)));
    assertEquals("-1", m.formatValue(reg(0, "p", "int16", "10", -1)));
    assertEquals("37777777777", m.formatValue(reg(0, "p", "int32", "8", -1)));
    // hex FFFFFFFF is what the value parser gives an int32 property
    assertEquals("ffffffff", m.formatValue(reg(0, "p", "int32", "16", 4294967295.0)));
    assertEquals("2.5", m.formatValue(reg(0, "p", "float64", "16", 2.5)));
    try {
      // int64 is refused for a property.
      m.formatValue(reg(0, "p", "int64", "10", 1));
      fail();
    } catch (IllegalArgumentException expected) {
    }
  }

  @Test
  public void editingRegisterCells() throws Exception {
    fixture();
    addSlave(1);
    Data.putRegister(reg(0, "a", "int16", "16", 0), false);
    Data.putRegister(reg(10, "f", "float64", "10", 0.1), false);
    RegisterTableModel m = MainFrame.findSlaveListener((short) 1);
    assertEquals(2, m.getRowCount());

    // "ff" in a hex value cell stores 255 without any message.
    assertNull(shown(() -> m.setValueAt("ff", 0, 2)));
    assertEquals(255, Data.getCurrentRegister(0).getValue(), 0);
    // Column 4 sets the radix; the same 255 then shows as 16 binary digits.
    m.setValueAt("2", 0, 4);
    assertEquals("0000000011111111", m.getValueAt(0, 2));
    m.setValueAt("b", 0, 1);
    m.setValueAt(Boolean.FALSE, 0, 5);   // the button editor hands back the shown value
    assertEquals("b", m.getValueAt(0, 1));
    assertEquals(Boolean.TRUE, m.getValueAt(0, 5));
    assertNull(shown(() -> m.setValueAt("int32", 0, 3)));
    assertEquals("int32", m.getValueAt(0, 3));

    // Narrowing float64 0.1 to float32 keeps the nearest float, (double) 0.1f.
    assertNull(shown(() -> m.setValueAt("float32", 1, 3)));
    assertEquals((double) 0.1f, Data.getCurrentRegister(1).getValue(), 0);
  }

  @Test
  public void refusedRegisterCellEditsChangeNothing() throws Exception {
    fixture();
    addSlave(1);
    Data.putRegister(reg(0, "a", "int16", "2", 7), false);
    Data.putRegister(reg(1, "b", "int16", "10", 3), false);
    Data.putRegister(reg(5, "c", "int32", "10", 70000), false);
    RegisterTableModel m = MainFrame.findSlaveListener((short) 1);

    // 12 is not a binary number, since 2 is no binary digit.
    assertTrue(shown(() -> m.setValueAt("12", 0, 2)).startsWith("Register: 0\nValue:"));
    assertEquals("Value: value missing", shown(() -> m.setValueAt("", 0, 2)));
    // Neither refused entry changed the stored 7.
    assertEquals(7, Data.getCurrentRegister(0).getValue(), 0);
    // 70000 does not fit an int16, so the type stays int32.
    assertTrue(shown(() -> m.setValueAt("int16", 2, 3)).startsWith("Type:"));
    assertEquals("int32", m.getValueAt(2, 3));

    // with word registers an int32 at 0 would overlap the register at 1
    ModbusSettings slave = MainFrame.getSlave(0);
    slave.setWordRegisters(true);
    // The slave's settings are applied before the edit, so the type change is checked with word
    // registers on.
    MainFrame.applySlaveSettings(slave);
    assertNotNull(shown(() -> m.setValueAt("int32", 0, 3)));
    assertEquals("int16", m.getValueAt(0, 3));
  }
}
