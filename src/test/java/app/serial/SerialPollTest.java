/*
 * Runs the Modbus RTU serial slave against a master over a pseudo-terminal pair made by socat. The
 * slave's settings name one end of the pair, and a jSerialComm port opens the other and writes
 * hand-built frames with their CRC. Before all tests, reflection puts a device list, a Connected
 * check box and two int16 registers for slave 1 into static state. Each test gets a fresh socat
 * pair, and afterwards the poll thread is cancelled and joined and the line is torn down; if socat
 * cannot start, the test is skipped rather than failed.
 */
package app.serial;

import static org.junit.Assert.*;

import app.datatype.RegisterView;
import app.ui.MainFrame;

import data.Data;
import data.ModbusSettings;
import data.Register;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.comm.NoSuchPortException;
import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

import modbus.lib.core.device.DeviceList;
import modbus.lib.core.device.SlaveDevice;
import modbus.lib.slave.protocol.SlaveConfig;
import modbus.lib.slave.protocol.SlaveSettings;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The serial slave on one end of a socat pty pair, a master (jSerialComm) on the other.
 */
public class SerialPollTest {
  private File dir;
  private Process socat;
  private ModbusSettings settings;
  private ModbusPollThread poll;
  private com.fazecast.jSerialComm.SerialPort master;
  private static JCheckBox connected = new JCheckBox("Connected");

  /**
   * Writes a field that may be private; o is null for a static field.
   */
  private static void set(Class<?> c, Object o, String name, Object value) throws Exception {
    Field f = c.getDeclaredField(name);
    f.setAccessible(true);
    f.set(o, value);
  }

  /** Slave 1 holds int16 registers 0 = 1234 and 1 = 5678. */
  @BeforeClass
  public static void addSlave() throws Exception {
    set(MainFrame.class, null, "connectedBox", connected);
    DeviceList devices = new DeviceList();
    devices.add(new SlaveDevice(new RegisterView(new SlaveSettings(), new SlaveConfig(), (short) 1), (short) 1));
    set(MainFrame.class, null, "deviceList", devices);
    // Clearing first makes the slave just added sit at index 0, where its register list is
    // replaced below.
    Data.getSlaves().clear();
    Data.addSlave(0, (short) 1);
    ArrayList<Register> registers = new ArrayList<Register>();
    for (int i = 0; i < 2; i++) {
      Register r = new Register();
      r.setAddress(i);
      r.setDataTypeName("int16");
      // 1234 is 0x04D2 and 5678 is 0x162E, the data bytes the answers are checked against.
      r.setValue(i == 0 ? 1234 : 5678);
      registers.add(r);
    }
    set(Data.Slave.class, Data.getSlaves().get(0), "registers", registers);
  }

  @Before
  public void startLine() throws Exception {
    dir = Files.createTempDirectory("pty").toFile();
    try {
      socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + dir + "/A", "pty,raw,echo=0,link=" + dir + "/B").start();
    }
    catch (IOException e) {
      Assume.assumeNoException("socat is not installed", e);
    }
    // Waits at most 100 × 50 ms = 5 s for both links to appear.
    for (int i = 0; i < 100 && !(new File(dir, "A").exists() && new File(dir, "B").exists()); i++)
      Thread.sleep(50);
    settings = new ModbusSettings();
    settings.setInterfaceType("Serial");
    settings.setPortName(dir + "/A");
    settings.setPacketType("RTU");
    MainFrame.setCurrentSlave(settings);
    MainFrame.setCancelled(false);
    master = com.fazecast.jSerialComm.SerialPort.getCommPort(dir + "/B");
    assertTrue(master.openPort());
    // Reads block for at most 1500 ms, so an unanswered request ends in a short read rather than a
    // hang.
    master.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_BLOCKING, 1500, 0);
  }

  @After
  public void stopLine() throws Exception {
    MainFrame.setCancelled(true);
    if (poll != null)
      poll.join(5000);
    // Lets events that the poll thread queued on the event thread run before the line goes away.
    SwingUtilities.invokeAndWait(new Runnable() { public void run() {} });
    master.closePort();
    socat.destroy();
    socat.waitFor();
    dir.delete();
  }

  private void startSlave() throws Exception {
    poll = new ModbusPollThread("Slave", new SerialConnector("Slave").getSerialPort(), null);
    // As a daemon, a poll thread that never ends cannot keep the JVM alive.
    poll.setDaemon(true);
    poll.start();
  }

  /**
   * Appends the Modbus RTU CRC-16 (start 0xFFFF, reflected polynomial 0xA001), low byte first.
   */
  private static byte[] rtu(int... bytes) {
    byte[] frame = new byte[bytes.length + 2];
    int crc = 0xFFFF;
    for (int i = 0; i < bytes.length; i++) {
      frame[i] = (byte) bytes[i];
      crc ^= bytes[i];
      for (int k = 0; k < 8; k++)
        crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
    }
    frame[bytes.length] = (byte) crc;
    frame[bytes.length + 1] = (byte) (crc >> 8);
    return frame;
  }

  private byte[] ask(byte[] request, int answerLength) {
    master.writeBytes(request, request.length);
    byte[] answer = new byte[answerLength];
    int n = master.readBytes(answer, answerLength);
    // Null when fewer than answerLength bytes arrive before the read timeout.
    return n == answerLength ? answer : null;
  }

  @Test
  public void rtuReadOfHoldingRegistersIsAnswered() throws Exception {
    startSlave();
    // Two holding registers from address 0 give byte count 4, then 04 D2 16 2E.
    assertArrayEquals(rtu(1, 3, 4, 0x04, 0xD2, 0x16, 0x2E), ask(rtu(1, 3, 0, 0, 0, 2), 9));
  }

  @Test
  public void frameWithBadCrcIsIgnoredAndPollingGoesOn() throws Exception {
    startSlave();
    byte[] bad = rtu(1, 3, 0, 0, 0, 2);
    // Flips the low bit of the CRC's high byte, index 7 of the 8-byte frame.
    bad[7] ^= 1;
    // No answer may come within the timeout, yet the next valid request, for register 1 alone,
    // must still be answered.
    assertNull(ask(bad, 1));
    assertArrayEquals(rtu(1, 3, 2, 0x16, 0x2E), ask(rtu(1, 3, 0, 1, 0, 1), 7));
  }

  @Test
  public void unknownPortIsNoSuchPort() throws Exception {
    // Changes the settings handed to MainFrame in startLine to a path that socat never created.
    settings.setPortName(dir + "/none");
    try {
      new SerialConnector("Slave");
      fail();
    }
    catch (NoSuchPortException e) {
    }
  }

  @Test
  public void cancelClosesThePortAndUnticksConnected() throws Exception {
    startSlave();
    MainFrame.setConnected(true);
    MainFrame.setCancelled(true);
    poll.join(5000);
    assertFalse(poll.isAlive());
    // The check box is unticked through the event queue, so the queue is flushed before the check.
    SwingUtilities.invokeAndWait(new Runnable() { public void run() {} });
    assertFalse(connected.isSelected());
    // Opening the port again through a new connector, and then closing it, checks that the cancel
    // released it.
    new SerialConnector("Slave").getSerialPort().close();
  }
}
