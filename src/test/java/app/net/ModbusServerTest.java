/*
 * Runs a Modbus master over a loopback socket against ConnectionAcceptor, started once for the
 * class on a free port. Before each test the static data store gets slave 1 with five registers,
 * and a RegisterView for it is wrapped in a device list put into MainFrame by reflection; apply
 * then sets the input range and byte swap. send and receive build and check the TCP header by
 * hand, and the last test switches the same server to RTU and ASCII. disconnect ends the server by
 * setting cancelled.
 */
package app.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import app.datatype.RegisterView;
import app.ui.MainFrame;
import app.ui.RegisterTableModel;
import app.ui.TraceDialog;
import data.Data;
import data.ModbusSettings;
import data.Register;
import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import modbus.lib.core.device.DeviceList;
import modbus.lib.core.device.SlaveDevice;
import modbus.lib.slave.log.LogLevel;
import modbus.lib.slave.protocol.SlaveConfig;
import modbus.lib.slave.protocol.SlaveSettings;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** A master on 127.0.0.1 against the server that Connected starts (ConnectionAcceptor). */
public class ModbusServerTest {
  static final ModbusSettings settings = new ModbusSettings();
  static ConnectionAcceptor acceptor;
  RegisterView view;

  @BeforeClass
  public static void connect() throws Exception {
    // Binding port 0 picks a free port; the probe closes at once so the server can bind it.
    try (ServerSocket probe = new ServerSocket(0)) {
      settings.setPort(probe.getLocalPort());
    }
    settings.setHost("127.0.0.1");
    MainFrame.setCurrentSlave(settings);
    MainFrame.setCancelled(false);
    acceptor = new ConnectionAcceptor("test", null);
    // A daemon thread, so a server still running does not keep the test JVM alive.
    acceptor.setDaemon(true);
    acceptor.start();
  }

  /** Unticking Connected: the open connection and the server socket close. */
  @AfterClass
  public static void disconnect() throws Exception {
    // The request at 50 proves the connection is served; after cancelling, read returning -1 shows
    // the server closed it.
    try (Socket client = open()) {
      assertArrayEquals(bytes(0x83, 2), tcp(client, 1, 3, 0, 50, 0, 1));
      MainFrame.setCancelled(true);
      client.setSoTimeout(5000);
      assertEquals(-1, client.getInputStream().read());
    }
    acceptor.join(5000);
    assertFalse(acceptor.isAlive());
    // A refused connection shows the listening socket is closed too.
    try (Socket s = new Socket("127.0.0.1", settings.getPort())) {
      fail("server still listening");
    } catch (ConnectException expected) {
    }
  }

  @Before
  public void slave() throws Exception {
    // Reset each time because rtuAndAsciiFramesOverTheSocket changes the protocol.
    settings.setProtocol("TCP");
    Data.getSlaves().clear();
    Data.addSlave(0, (short) 1);
    setStatic("slaveListeners", new ArrayList<>(Arrays.asList(new RegisterTableModel(null, (short) 1))));
    // Register 0 is writable 0x0102, 1 is read-only -2, 2 is an int32 100000 (0x186A0), 4 a
    // float32 2.5, and 100 an int16 77.
    register(0, "int16", 0x0102, true);
    register(1, "int16", -2, false);
    register(2, "int32", 100000, true);
    register(4, "float32", 2.5, true);
    register(100, "int16", 77, true);
    view = new RegisterView(new SlaveSettings(), new SlaveConfig(), (short) 1);
    DeviceList devices = new DeviceList();
    devices.add(new SlaveDevice(view, (short) 1));
    setStatic("deviceList", devices);
  }

  static void setStatic(String name, Object value) throws Exception {
    Field f = MainFrame.class.getDeclaredField(name);
    f.setAccessible(true);
    f.set(null, value);
  }

  static void register(int address, String type, double value, boolean write) throws Exception {
    Register r = new Register();
    r.setAddress(address);
    r.setDataTypeName(type);
    r.setValue(value);
    r.setWritable(write);
    Data.addRegister((Data.Slave) Data.getSlaves().get(0), r);
  }

  static double value(int address) throws Exception {
    return Data.lookupRegister(address, (short) 1).getValue();
  }

  void apply(SlaveSettings s, boolean swapBytes) throws Exception {
    SlaveConfig c = view.getConfig();
    // Input registers 0 to 9 map onto addresses 100 to 109, so input 0 is the register at 100.
    c.getInputRange().setStart(100);
    c.getInputRange().setCount(10);
    c.setSwapBytes(swapBytes);
    view.applySettings(s);
    view.applyConfig(c);
  }

  static Socket open() throws Exception {
    Socket s = new Socket("127.0.0.1", settings.getPort());
    s.setSoTimeout(3000);
    return s;
  }

  static byte[] bytes(int... b) {
    byte[] r = new byte[b.length];
    for (int i = 0; i < b.length; i++) {
      r[i] = (byte) b[i];
    }
    return r;
  }

  static void send(Socket s, int tid, int unit, int... pdu) throws Exception {
    // Transaction id in two bytes, protocol id 0, a length counting the unit byte and the PDU,
    // then the unit. Only the low length byte is filled, enough for PDUs up to 254 bytes. tcp(s,
    // 7, 3, 0, 0, 0, 2) sends 00 07 00 00 00 06 01 03 00 00 00 02.
    byte[] head = bytes(tid >> 8, tid, 0, 0, 0, pdu.length + 1, unit);
    byte[] frame = Arrays.copyOf(head, 7 + pdu.length);
    System.arraycopy(bytes(pdu), 0, frame, 7, pdu.length);
    s.getOutputStream().write(frame);
  }

  /** The PDU of the next response, after checking that it answers tid at unit. */
  static byte[] receive(Socket s, int tid, int unit) throws Exception {
    DataInputStream in = new DataInputStream(s.getInputStream());
    byte[] head = new byte[7];
    in.readFully(head);
    assertArrayEquals(bytes(tid >> 8, tid, 0, 0), Arrays.copyOf(head, 4));
    assertEquals(unit, head[6]);
    // The length field counts the unit byte, already read with the header, hence minus one.
    byte[] pdu = new byte[(head[4] << 8 | head[5] & 0xFF) - 1];
    in.readFully(pdu);
    return pdu;
  }

  static byte[] tcp(Socket s, int tid, int... pdu) throws Exception {
    send(s, tid, 1, pdu);
    return receive(s, tid, 1);
  }

  @Test
  public void readsHoldingAndInputRegisters() throws Exception {
    apply(new SlaveSettings(), true);
    try (Socket s = open()) {
      // -2 goes out as FF FE, and input 0 returns 77 from the register at 100.
      assertArrayEquals(bytes(3, 4, 0x01, 0x02, 0xFF, 0xFE), tcp(s, 7, 3, 0, 0, 0, 2));
      assertArrayEquals(bytes(4, 2, 0, 77), tcp(s, 0x1234, 4, 0, 0, 0, 1));
      // without word count the quantity counts registers: int16, int16, int32
      assertArrayEquals(bytes(3, 8, 1, 2, 0xFF, 0xFE, 0, 1, 0x86, 0xA0), tcp(s, 1, 3, 0, 0, 0, 3));
    }
  }

  @Test
  public void thirtyTwoBitValuesInBothWordOrders() throws Exception {
    try (Socket s = open()) {
      apply(new SlaveSettings(false, true, true), true);
      // float32 2.5 is 0x40200000. With the first SlaveSettings argument true, the expected bytes
      // show the two words of each 32-bit value in reverse order.
      assertArrayEquals(bytes(3, 8, 0, 1, 0x86, 0xA0, 0x40, 0x20, 0, 0), tcp(s, 1, 3, 0, 2, 0, 4));
      apply(new SlaveSettings(true, true, true), true);
      assertArrayEquals(bytes(3, 8, 0x86, 0xA0, 0, 1, 0, 0, 0x40, 0x20), tcp(s, 2, 3, 0, 2, 0, 4));
      // Address 3 alone is a word of the int32 at 2: 00 01, its high word in this order.
      assertArrayEquals(bytes(3, 2, 0, 1), tcp(s, 3, 3, 0, 3, 0, 1));
      // Writing 0000 BFC0 at 4 in this order stores 0xBFC00000, which is float -1.5.
      assertArrayEquals(bytes(16, 0, 4, 0, 2), tcp(s, 4, 16, 0, 4, 0, 2, 4, 0, 0, 0xBF, 0xC0));
      assertEquals(-1.5, value(4), 0);
      // Writing 2 to address 3 replaces the high word: 0x0002 with 0x86A0 gives 0x000286A0.
      assertArrayEquals(bytes(6, 0, 3, 0, 2), tcp(s, 5, 6, 0, 3, 0, 2));
      assertEquals(0x000286A0, value(2), 0);
    }
  }

  @Test
  public void coilsAreBitsOfTheRegisters() throws Exception {
    try (Socket s = open()) {
      apply(new SlaveSettings(), false);
      // Coils are packed lowest bit first. Without byte swap coils 0 to 7 are the low byte 0x02 of
      // 0x0102; with swap they are the high byte 0x01.
      assertArrayEquals(bytes(1, 2, 0x02, 0x01), tcp(s, 1, 1, 0, 0, 0, 16));
      apply(new SlaveSettings(), true);
      assertArrayEquals(bytes(1, 2, 0x01, 0x02), tcp(s, 2, 1, 0, 0, 0, 16));
      // With swap, coil 2 is bit 10, so turning it on gives 0x0102 | 0x0400 = 0x0502.
      assertArrayEquals(bytes(5, 0, 2, 0xFF, 0), tcp(s, 3, 5, 0, 2, 0xFF, 0));
      assertEquals(0x0502, value(0), 0);
      // Coils 8 to 10 take bits 0, 1, 1 from 0x06, which are bits 0 to 2 of the low byte: 0x02
      // becomes 0x06, giving 0x0506.
      assertArrayEquals(bytes(15, 0, 8, 0, 3), tcp(s, 4, 15, 0, 8, 0, 3, 1, 0x06));
      assertEquals(0x0506, value(0), 0);
      // coils 16.. are register 1, whose Write flag is off; discrete inputs have no range
      assertArrayEquals(bytes(0x8F, 2), tcp(s, 5, 15, 0, 15, 0, 2, 1, 3));
      // The refused write changes no coil of register 0 either.
      assertEquals(0x0506, value(0), 0);
      assertArrayEquals(bytes(0x82, 2), tcp(s, 6, 2, 0, 0, 0, 1));
      // coil and discrete bases above 0: the bits of the register at 100 (77, bytes swapped)
      SlaveConfig c = view.getConfig();
      c.getDiscreteInputRange().setStart(100);
      c.getDiscreteInputRange().setCount(16);
      c.getCoilRange().setStart(100);
      c.getCoilRange().setCount(16);
      view.applyConfig(c);
      // 77 is 0x004D; with swap on, coil 0 is in the high byte, so coils read 00 4D, and turning
      // coil 0 on sets bit 8, giving 0x014D.
      assertArrayEquals(bytes(1, 2, 0, 77), tcp(s, 7, 1, 0, 0, 0, 16));
      assertArrayEquals(bytes(2, 2, 0, 77), tcp(s, 8, 2, 0, 0, 0, 16));
      assertArrayEquals(bytes(5, 0, 0, 0xFF, 0), tcp(s, 9, 5, 0, 0, 0xFF, 0));
      assertEquals(0x014D, value(100), 0);
    }
  }

  @Test
  public void exceptionResponsesAndBroadcast() throws Exception {
    try (Socket s = open()) {
      // Function 7 gives exception 1, address 50 with no register gives 2, a quantity of 0 gives
      // 3, and function 4 gives 2 because no apply call in this test set the input range.
      assertArrayEquals(bytes(0x87, 1), tcp(s, 1, 7));
      assertArrayEquals(bytes(0x83, 2), tcp(s, 2, 3, 0, 50, 0, 1));
      assertArrayEquals(bytes(0x83, 3), tcp(s, 3, 3, 0, 0, 0, 0));
      assertArrayEquals(bytes(0x84, 2), tcp(s, 4, 4, 0, 0, 0, 1));
      // Register 1 is not writable, so the write is refused and the value stays -2.
      assertArrayEquals(bytes(0x86, 2), tcp(s, 5, 6, 0, 1, 0, 9));
      assertEquals(-2, value(1), 0);
      // no answer for another unit nor for a broadcast, which is carried out
      send(s, 6, 5, 3, 0, 0, 0, 1);
      send(s, 7, 0, 6, 0, 0, 0, 9);
      send(s, 8, 1, 3, 0, 0, 0, 1);
      // Receiving tid 8 first shows no reply came for 6 or 7, and the 9 read back shows the
      // broadcast write to register 0 was carried out.
      assertArrayEquals(bytes(3, 2, 0, 9), receive(s, 8, 1));
    }
  }

  /** With tracing on (General Settings), each packet received and sent goes to View Tracing. */
  @Test
  public void tracesEachPacket() throws Exception {
    TraceDialog trace = new TraceDialog(null);
    trace.setLevel(LogLevel.TRACE);
    // Cleared in finally so later tests run without tracing.
    setStatic("traceDialog", trace);
    try (Socket s = open()) {
      assertArrayEquals(bytes(0x83, 2), tcp(s, 9, 3, 0, 50, 0, 1));
    } finally {
      setStatic("traceDialog", null);
    }
    String n = System.lineSeparator();
    // Rx is the request frame as hex bytes and Tx the exception response; tid 9 is 00 09 and
    // address 50 is 00 32.
    assertEquals("Rx: 00 09 00 00 00 06 01 03 00 32 00 01" + n + "Tx: 00 09 00 00 00 03 01 83 02" + n,
        trace.getText());
  }

  @Test
  public void rtuAndAsciiFramesOverTheSocket() throws Exception {
    settings.setProtocol("RTU");
    try (Socket s = open()) {
      // a frame with a bad CRC is dropped; an unknown function is read up to the silence
      s.getOutputStream().write(bytes(1, 3, 0, 1, 0, 1, 0xD5, 0xCB, 1, 3, 0, 1, 0, 1, 0xD5, 0xCA));
      assertArrayEquals(bytes(1, 3, 2, 0xFF, 0xFE, 0x78, 0x34), read(s.getInputStream(), 7));
      s.getOutputStream().write(bytes(1, 7, 0x41, 0xE2));
      assertArrayEquals(bytes(1, 0x87, 1, 0x82, 0x30), read(s.getInputStream(), 5));
    }
    settings.setProtocol("ASCII");
    try (Socket s = open()) {
      // The two frames differ only in their LRC; one answer comes, 0x0102 from register 0, and the
      // 300 ms timeout shows no second answer follows.
      s.getOutputStream().write(":010300000001FA\r\n:010300000001FB\r\n".getBytes(StandardCharsets.US_ASCII));
      assertEquals(":0103020102F7\r\n", new String(read(s.getInputStream(), 15), StandardCharsets.US_ASCII));
      s.setSoTimeout(300);
      try {
        fail("extra byte " + s.getInputStream().read());
      } catch (SocketTimeoutException expected) {
      }
    }
  }

  static byte[] read(InputStream in, int n) throws Exception {
    byte[] b = new byte[n];
    // readFully blocks until n bytes arrive or the socket timeout ends the read.
    new DataInputStream(in).readFully(b);
    return b;
  }
}
