package app.ui;

import static app.ui.TableModelsTest.fixture;
import static app.ui.TableModelsTest.reg;
import static org.junit.Assert.*;

import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;

import org.junit.Test;

import modbus.lib.slave.log.LogLevel;

import compiler.StatementCompiler;
import data.Data;
import data.EnvData;
import data.ModbusSettings;
import data.Register;

/**
 * File > Save and File > Load. MenuBar's constructor cannot run here (it builds the About dialog,
 * which runs the licence check), so a MenuBar is allocated without it; the file is written in the
 * order of its writeAllSettings, read by its own openInputStream and readAllSettings, and merged
 * as its loadFromChosenFile does.
 */
public class SaveLoadTest {

  private static MenuBar menuBar(JFrame frame) throws Exception {
    Field unsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
    unsafe.setAccessible(true);
    MenuBar m = (MenuBar) ((sun.misc.Unsafe) unsafe.get(null)).allocateInstance(MenuBar.class);
    Field parent = MenuBar.class.getDeclaredField("parent");
    parent.setAccessible(true);
    parent.set(m, frame);
    return m;
  }

  /** Calls MenuBar's own private method. */
  private static Object call(MenuBar m, String name, Object... args) throws Exception {
    for (Method method : MenuBar.class.getDeclaredMethods()) {
      if (method.getName().equals(name)) {
        method.setAccessible(true);
        return method.invoke(m, args);
      }
    }
    throw new NoSuchMethodException(name);
  }

  /** A file chooser that answers file at once, or Cancel when file is null. */
  private static JFileChooser answering(File file) {
    return new JFileChooser() {
      public int showOpenDialog(Component parent) {
        return file == null ? CANCEL_OPTION : APPROVE_OPTION;
      }

      public File getSelectedFile() {
        return file;
      }
    };
  }

  private static File file(byte[] bytes) throws IOException {
    File f = File.createTempFile("settings", ".tmp");
    f.deleteOnExit();
    Files.write(f.toPath(), bytes);
    return f;
  }

  private static byte[] save() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(MainFrame.getCurrentSlave());
      out.writeObject(MainFrame.getSlaves());
      out.writeObject(Data.getSlaves());
      out.writeObject(EnvData.getProperties());
    }
    return bytes.toByteArray();
  }

  /** Reads the file back; returns the saved slave settings list. */
  private static ArrayList load(byte[] bytes) throws Exception {
    File file = file(bytes);
    MenuBar m = menuBar(null);
    try (ObjectInputStream in = (ObjectInputStream) call(m, "openInputStream", file, "")) {
      assertNull(TableModelsTest.shown(() -> call(m, "readAllSettings", file, "", in)));
    }
    MainFrame.setCurrentSlave(m.savedInterface);
    Data.mergeSlaves(m.slaveRegisterData);
    EnvData.mergeProperties(m.envProperties);
    return m.slaves;
  }

  /** A class that Save never writes; counts the times a file brings it to life. */
  static class Foreign implements Serializable {
    static int read;

    private void readObject(ObjectInputStream in) {
      read++;
    }
  }

  @Test
  public void aFileThatIsNotAWholeSaveIsRefused() throws Exception {
    JFrame frame = fixture();
    MenuBar m = menuBar(frame);
    byte[] whole = save();
    File truncated = file(java.util.Arrays.copyOf(whole, whole.length - 20));
    ByteArrayOutputStream foreign = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(foreign)) {
      out.writeObject(new Foreign());
    }
    for (File f : new File[] {truncated, file(foreign.toByteArray())}) {
      Object[] loaded = new Object[1];
      String shown = TableModelsTest.shown(() -> loaded[0] = call(m, "loadFromChosenFile", "Load", answering(f)));
      assertEquals(Boolean.FALSE, loaded[0]);   // so Load restores what was open
      assertTrue(shown, shown.trim().startsWith("F3: Incorrect file format: "));
    }
    assertEquals(0, Foreign.read);
  }

  @Test
  public void exitWaitsForASaveThatWasNotMade() throws Exception {
    JFrame frame = fixture();
    TableModelsTest.set("traceDialog", new TraceDialog(null));
    TableModelsTest.onEdt(() -> {
      MainFrame.setGeneralSettingsDialog(new GeneralSettingsDialog(frame));
      MainFrame.getGeneralSettingsDialog().loadSettings();
      MainFrame.setSocketSettingsDialog(new SocketSettingsDialog(frame));
    });
    MenuBar m = menuBar(frame);
    JMenu file = new JMenu();
    call(m, "buildFileMenu", file);
    m.fileChooser = answering(null);
    // Yes to saving, then Cancel in the chooser: the program must not end (an exit ends this run)
    assertEquals("Do you want to save Settings?", TableModelsTest.shown(() -> file.getItem(2).doClick()));
  }

  @Test
  public void aSaveReadBackMergesIntoWhatIsOpen() throws Exception {
    fixture();
    TableModelsTest.addSlave(1);
    TableModelsTest.addSlave(4);
    ModbusTableModel mapping = MainFrame.getAddressMappingTable().getModel();   // Address Mapping edit
    mapping.setValueAt("100", 1, 1);
    assertNull(TableModelsTest.shown(mapping::commitChanges));
    MainFrame.getCurrentSlave().setCycleTime(2.5);
    MainFrame.getCurrentSlave().setTracing(true);
    Data.putRegister(reg(3, "four", "float32", "10", 0.5), false);
    MainFrame.setSelectedTitle("1");
    Data.putRegister(reg(0, "base", "int16", "10", 21), false);
    Register twice = reg(1, "twice", "int32", "16", 0);
    StatementCompiler.compile("$0 * 2", false, (short) 1);
    twice.setSource(StatementCompiler.getStatement());
    twice.setStatementText("$0 * 2");
    Data.putRegister(twice, false);
    EnvData.putProperty(reg(0, "speed", "float64", "10", 7.5), false);
    byte[] file = save();

    // what is open when the file is loaded (a slave the file lacks, and one it does not fill)
    JFrame frame = fixture();
    TableModelsTest.addSlave(1);
    TableModelsTest.addSlave(2);
    TableModelsTest.addSlave(4);
    MainFrame.setSelectedTitle("1");
    Data.putRegister(reg(0, "old", "int16", "10", 3), false);
    Data.putRegister(reg(5, "kept", "int16", "10", 0), false);
    EnvData.putProperty(reg(0, "speed", "float64", "10", 1), false);
    EnvData.putProperty(reg(0, "alpha", "int16", "10", 2), false);
    ArrayList settings = load(file);

    assertEquals(100, ((ModbusSettings) settings.get(1)).getHoldingBase());
    assertEquals(2.5, MainFrame.getCurrentSlave().getCycleTime(), 0);
    // the loaded Tracing setting reaches the trace window (MainFrame.resetViews)
    TraceDialog trace = new TraceDialog(null);
    TableModelsTest.set("traceDialog", trace);
    TableModelsTest.onEdt(() -> new GeneralSettingsDialog(frame).loadSettings());
    trace.write(LogLevel.TRACE, "Rx: 01");
    assertEquals("Rx: 01" + System.lineSeparator(), trace.getText());
    MainFrame.setSelectedTitle("1");
    RegisterTableModel slave1 = MainFrame.findSlaveListener((short) 1);
    assertEquals(3, slave1.getRowCount());
    assertEquals("base twice kept", slave1.getValueAt(0, 1) + " " + slave1.getValueAt(1, 1) + " "
        + slave1.getValueAt(2, 1));
    assertEquals(Boolean.TRUE, slave1.getValueAt(1, 6));
    Register loaded = Data.findRegisterByName("twice");
    assertEquals("$0 * 2", loaded.getStatementText());
    Data.commitAllSlaves();   // one cycle
    Data.applyAll();
    assertEquals("2a", slave1.getValueAt(1, 2));
    assertEquals("four", Data.lookupRegister(3, (short) 4).getName());
    assertEquals(0, Data.getRegisterAddresses((short) 2).length);
    assertEquals(2, EnvData.getPropertyCount());
    assertEquals(7.5, EnvData.findPropertyByName("speed").getValue(), 0);
    MainFrame.applyAllSlaves();
  }
}
