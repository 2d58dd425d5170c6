/*
 * Starts and stops serial Modbus polling for the main frame. Connecting opens the configured port
 * through SerialConnector, builds a ModbusPollThread on it and starts that thread. Disconnecting
 * sets the cancel flag and interrupts the thread, whose loop stops at its next cancel check and
 * reports through ErrorReporter.
 */
package app.ui;

import java.io.IOException;

import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.UnsupportedCommOperationException;
import javax.swing.JFrame;

import app.serial.ModbusPollThread;
import app.serial.PortAccessException;
import app.serial.SerialConnector;
import app.ui2.Dialogs;

public class PortOpener {
  JFrame frame;
  private String errorTitle;

  PortOpener(JFrame frame) {
    this.frame = frame;
    this.errorTitle = Dialogs.getErrorTitle();
  }

  synchronized void setConnected(boolean connected) {
    // Used only for PortInUseException and NoSuchPortException; the other failures show the
    // exception's own message.
    String portMessage = "Can't open port: " + MainFrame.getCurrentSlave().getPortName() + "\n"
        + "No such port, or the port is in use, or you don't\n" + "have permission to access it.\n"
        + "If the port has become available since you\n" + "started BrariTra, you may need to restart it.";
    if (connected) {
      try {
        MainFrame.setConnection(new SerialConnector("Slave"));
      }
      catch (PortAccessException e) {
        this.showError(e, "");
        return;
      }
      catch (PortInUseException e) {
        this.showError(e, portMessage);
        return;
      }
      catch (NoSuchPortException e) {
        this.showError(e, portMessage);
        return;
      }
      catch (UnsupportedCommOperationException e) {
        this.showError(e, "");
        return;
      }
      catch (IOException e) {
        this.showError(e, "");
        return;
      }
      try {
        MainFrame.setPollThread(
            new ModbusPollThread("Slave", MainFrame.getConnection().getSerialPort(), this.frame));
      }
      catch (IOException e) {
        this.showError(e, "");
        return;
      }
      // Running is set and editing locked only after both the connection and the thread exist, so
      // a failure above leaves them untouched.
      MainFrame.setRunning(true);
      MainFrame.lockEditing();
      // Must precede start, since Thread rejects setDaemon on a started thread; as a daemon it
      // does not keep the JVM alive.
      MainFrame.getPollThread().setDaemon(true);
      MainFrame.getPollThread().start();
    }
    else {
      MainFrame.setCancelled(true);
      MainFrame.getPollThread().interrupt();
    }
  }

  /**
   * An empty message means show the exception message, or empty text when it has none.
   */
  private void showError(Exception e, String message) {
    if (message.equals("")) {
      String text = "";
      if (e.getMessage() == null)
        text = "";
      else
        text = e.getMessage();
      Dialogs.showMessage(this.frame, text, this.errorTitle);
    }
    else
      Dialogs.showMessage(this.frame, message, this.errorTitle);
    // Each failure path in setConnected ends here, clearing the connected flag and MainFrame's
    // thread state.
    MainFrame.setConnected(false);
    MainFrame.resetThreads();
  }
}
