package app.ui;

import static app.ui.TableModelsTest.fixture;
import static app.ui.TableModelsTest.reg;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import javax.swing.JFrame;

import org.junit.Test;

import modbus.lib.slave.log.LogLevel;

import compiler.StatementCompiler;
import data.Data;
import data.EnvData;
import data.ModbusSettings;
import data.Register;

/**
 * File > Save and File > Load. MenuBar cannot be built here (it builds the About dialog, which
 * runs the licence check), so the file is written and read in the order of its writeAllSettings
 * and readAllSettings, and merged as its loadFromChosenFile does.
 */
public class SaveLoadTest {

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
  private static ArrayList load(byte[] file) throws Exception {
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(file))) {
      MainFrame.setCurrentSlave((ModbusSettings) in.readObject());
      ArrayList slaves = (ArrayList) in.readObject();
      Data.mergeSlaves((ArrayList) in.readObject());
      EnvData.mergeProperties((ArrayList) in.readObject());
      return slaves;
    }
  }

  @Test
  public void aSaveReadBackMergesIntoWhatIsOpen() throws Exception {
    fixture();
    TableModelsTest.addSlave(1);
    TableModelsTest.addSlave(4);
    MainFrame.getSlave(1).setHoldingBase(100);
    MainFrame.getCurrentSlave().setCycleTime(2.5);
    MainFrame.getCurrentSlave().setTracing(true);
    Data.putRegister(reg(3, "four", "float32", "10", 0.5), false);
    MainFrame.setSelectedTitle("1");
    Data.putRegister(reg(0, "base", "int16", "10", 21), false);
    Register twice = reg(1, "twice", "int32", "16", 0);
    StatementCompiler.compile("$0 * 2", false, (short) 1);
    twice.setSource(StatementCompiler.getStatement());
    twice.setFormatName("$0 * 2");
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
    TableModelsTest.set("statusHandler", trace);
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
    assertEquals("$0 * 2", loaded.getFormatName());
    Data.applyAllSlaves();   // one cycle
    Data.applyAll();
    assertEquals("2a", slave1.getValueAt(1, 2));
    assertEquals("four", Data.lookupRegister(3, (short) 4).getName());
    assertEquals(0, Data.getRegisterValues((short) 2).length);
    assertEquals(2, EnvData.getPropertyCount());
    assertEquals(7.5, EnvData.findPropertyByName("speed").getValue(), 0);
    MainFrame.applyAllSlaves();
  }
}
