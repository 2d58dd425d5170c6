/*
 * Stand-in for the Modbus slave library's slave-side connection (no registry serves the library).
 */
package modbus.lib.slave.protocol;

import connection.Connection;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import modbus.lib.slave.log.LogLevel;
import util.trace.output.base.TraceWriter;

/**
 * Receives requests from a master and sends responses over a Connection in one PacketFormat.
 * A read timeout comes back as ModbusException TIMEOUT, a closed line as CLOSED (10). With a
 * logger at LogLevel.TRACE, every packet is traced.
 */
public class SlaveConnection {
  private final Connection connection;
  private final PacketFormat format;
  private TraceWriter logger;

  public SlaveConnection(Connection connection, PacketFormat format) {
    this.connection = connection;
    this.format = format;
  }

  public void setLogger(TraceWriter logger) {
    this.logger = logger;
  }

  public ModbusRequest receiveRequest() throws ModbusException {
    byte[] frame;
    try {
      frame = format.readFrame(connection.getInputStream());
    } catch (InterruptedIOException e) {
      throw new ModbusException(ModbusException.TIMEOUT, "Read timed out");
    } catch (IOException e) {
      throw closed(e);
    }
    trace("Rx: " + format.toTrace(frame));
    return format.parse(frame);
  }

  public void sendResponse(ModbusResponse response) throws ModbusException {
    byte[] frame = format.toFrame(response);
    trace("Tx: " + format.toTrace(frame));
    try {
      OutputStream out = connection.getOutputStream();
      out.write(frame);
      out.flush();
    } catch (IOException e) {
      throw closed(e);
    }
  }

  private void trace(String text) {
    if (logger != null) {
      logger.write(LogLevel.TRACE, text);
    }
  }

  private static ModbusException closed(IOException e) {
    return new ModbusException(ModbusException.CLOSED,
        e.getMessage() != null ? e.getMessage() : "Connection closed");
  }
}
