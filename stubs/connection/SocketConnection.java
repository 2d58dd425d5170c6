/*
 * Stand-in for the Modbus slave library's socket connection (no registry serves the library).
 */
package connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * A Connection over an accepted TCP socket; the timeout is the socket's read timeout.
 */
public class SocketConnection implements Connection {
  private final Socket socket;

  public SocketConnection(Socket socket) {
    this.socket = socket;
  }

  public InputStream getInputStream() throws IOException {
    return socket.getInputStream();
  }

  public OutputStream getOutputStream() throws IOException {
    return socket.getOutputStream();
  }

  public void setTimeout(int millis) throws IOException {
    socket.setSoTimeout(millis);
  }
}
