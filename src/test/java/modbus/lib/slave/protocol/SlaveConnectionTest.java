package modbus.lib.slave.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import connection.SocketConnection;
import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import modbus.lib.slave.log.LogLevel;
import org.junit.Test;
import util.trace.output.base.TraceWriter;

/** The line side that the serving loops rely on: tracing, timeouts and a closed line. */
public class SlaveConnectionTest {
  static class Lines extends TraceWriter {
    final List<String> lines = new ArrayList<>();

    protected void appendText(String text) {
      lines.add(text);
    }
  }

  @Test
  public void tracesPacketsTimesOutAndReportsClosedLine() throws Exception {
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Socket master = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
        Socket slave = server.accept()) {
      SocketConnection line = new SocketConnection(slave);
      line.setTimeout(100);
      SlaveConnection connection = new SlaveConnection(line, new TcpPacketFormat());
      Lines trace = new Lines();
      connection.setLogger(trace);
      byte[] read = {0, 9, 0, 0, 0, 6, 1, 3, 0, 0, 0, 1};

      master.getOutputStream().write(read);
      connection.receiveRequest();
      trace.setLevel(LogLevel.TRACE);
      master.getOutputStream().write(read);
      ModbusRequest request = connection.receiveRequest();
      connection.sendResponse(request.createExceptionResponse(2));
      byte[] answer = new byte[9];
      new DataInputStream(master.getInputStream()).readFully(answer);
      assertArrayEquals(new byte[] {0, 9, 0, 0, 0, 3, 1, (byte) 0x83, 2}, answer);
      assertEquals(List.of("Rx: 00 09 00 00 00 06 01 03 00 00 00 01", "Tx: 00 09 00 00 00 03 01 83 02"),
          trace.lines);

      try {
        connection.receiveRequest();
        fail("no timeout");
      } catch (ModbusException e) {
        assertNotEquals(10, e.getCode());
      }
      master.close();
      try {
        connection.receiveRequest();
        fail("no end of line");
      } catch (ModbusException e) {
        assertEquals(10, e.getCode());
      }
    }
  }
}
