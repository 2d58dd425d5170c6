/*
 * Test client that connects to localhost at the current slave port and keeps exchanging data: it
 * sends its buffer, waits for a reply, then sends again, until the server closes or the thread is
 * interrupted. Reads time out every second, so the interrupt check runs while idle. On exit it
 * closes the socket and streams and queues an ErrorReporter with the close reason on the Swing
 * event thread.
 */
package app.net;

import app.serial.ErrorReporter;

import app.ui.MainFrame;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * A test socket client that connects to the simulator server socket
 * on localhost and exchanges data with it until closed or interrupted.
 */
public class SocketClient extends Thread
{

   String name;
   JFrame frame;
   InputStream input;
   OutputStream output;
   Socket socket;
   /**
    * Set only when read reports end of stream (-1).
    */
   boolean closed = false;
   String closeReason = null;

   public SocketClient (String name, JFrame frame) {
      this.name = name;
      this.frame = frame;
      input = null;
      output = null;
      socket = null;
   }

   public void run() {
      // This four-byte local array shadows the ten-byte field. Replies are read into it, so each
      // later send repeats the bytes that came back.
      byte [] buffer = {0x3, 0x4, 0x5, 0x6};
      try {
         try {
            socket = new Socket("localhost", 
              MainFrame.getCurrentSlave().getPort());
            input = socket.getInputStream();
            output = socket.getOutputStream();
            int nBytesRead = 0;
            for (;;) {
               if (isInterrupted()) {
                  throw new InterruptedIOException();
               }
               // Zero only before the first reply, so the whole four bytes go out first; after a
               // 2-byte reply only those 2 bytes are written.
               if (nBytesRead != 0) {
                  output.write(buffer, 0,nBytesRead);
               }
               else {
                 output.write(buffer);
               }
               nBytesRead = 0;
               // A read returning 0 neither breaks nor sets closed, so it is simply retried.
               for (;;) {
                  socket.setSoTimeout(1000); 
                  try {
                    nBytesRead = input.read(buffer);
                    if ( nBytesRead > 0) {
                      break;
                    }
                    else if (nBytesRead == -1) {
                      closed = true;
                      break;
                    }
                  } catch (InterruptedIOException e){
                     if (isInterrupted()) {
                        throw new InterruptedIOException();
                     }
                  } 
               }
               if (closed) {
                 closeReason = "Other end closed";
                 break;
               }
            }
         } catch (InterruptedIOException ie) {
            closeReason = "Disconnecting as requested";
         } catch (IOException ie) {
            closeReason = (ie.getMessage() == null) ? "" :
                ie.getMessage();
         }
     } finally {
         try {
            // Closing a Socket also closes its streams, so the stream closes after it have nothing
            // left to release.
            if (socket != null) {
               socket.close();
            }
            if (input != null) {
               input.close();
            }
            if (output != null) {
               output.close();
            }
            // Queued on the event thread because Swing components must be updated there; it is
            // skipped if any close above throws.
            SwingUtilities.invokeLater(
            new ErrorReporter(closeReason, 
                "SocketClient: Socket Connection", frame, false));
            } 
            catch (IOException ie) {
           //----ignore exception during close
         }
     }
   }
}
