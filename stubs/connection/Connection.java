/*
 * Stand-in for the Modbus slave library's byte connection (no registry serves the library).
 */
package connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A two-way byte line to a Modbus master: a socket or a serial port. A read that waits longer
 * than the timeout throws an InterruptedIOException; the end of a socket's stream reads as -1,
 * and a read on a closed serial port throws an IOException.
 */
public interface Connection {
  InputStream getInputStream() throws IOException;

  OutputStream getOutputStream() throws IOException;

  void setTimeout(int millis) throws IOException;
}
