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

/**
 * Starts and stops the serial poll thread for the current slave.
 */
public class PortOpener {
  JFrame frame;
  private String errorTitle;

  PortOpener(JFrame jframe) {
    this.frame = jframe;
    this.errorTitle = Dialogs.getErrorTitle();
  }

  /**
   * On true, opens the port and then builds the poll thread. Any failure shows a message, clears
   * connected, resets threads and returns before running is set. On false, it sets the cancel flag
   * and interrupts; the poll loop sees the flag on its next pass, closes the port and resets
   * state.
   */
  synchronized void setConnected(boolean flag) {
    // Shown only for in-use and missing ports; other failures show the exception's own text.
    String s = "Can't open port: " + MainFrame.getCurrentSlave().getPortName() + "\n"
        + "No such port, or the port is in use, or you don't\n" + "have permission to access it.\n"
        + "If the port has become available since you\n" + "started BrariTra, you may need to restart it.";
    if (flag) {
      try {
        MainFrame.setConnection(new SerialConnector("Slave"));
      }
      catch (PortAccessException portaccessexception) {
        this.showError(portaccessexception, "");
        return;
      }
      catch (PortInUseException portinuseexception) {
        this.showError(portinuseexception, s);
        return;
      }
      catch (NoSuchPortException nosuchportexception) {
        this.showError(nosuchportexception, s);
        return;
      }
      catch (UnsupportedCommOperationException unsupportedcommoperationexception) {
        this.showError(unsupportedcommoperationexception, "");
        return;
      }
      catch (IOException ioexception) {
        this.showError(ioexception, "");
        return;
      }
      try {
        MainFrame.setPollThread(
            new ModbusPollThread("Slave", MainFrame.getConnection().getSerialPort(), this.frame));
      }
      catch (IOException ioexception1) {
        this.showError(ioexception1, "");
        return;
      }
      MainFrame.setRunning(true);
      MainFrame.lockEditing();
      // Daemon, so a running poll thread does not keep the JVM alive on exit.
      MainFrame.getPollThread().setDaemon(true);
      MainFrame.getPollThread().start();
    }
    else {
      MainFrame.setCancelled(true);
      MainFrame.getPollThread().interrupt();
    }
  }

  /**
   * An empty s means show the exception message, or empty text when it has none.
   */
  private void showError(Exception exception, String s) {
    if (s.equals("")) {
      String s1 = "";
      if (exception.getMessage() == null)
        s1 = "";
      else
        s1 = exception.getMessage();
      Dialogs.showMessage(this.frame, s1, this.errorTitle);
    }
    else
      Dialogs.showMessage(this.frame, s, this.errorTitle);
    MainFrame.setConnected(false);
    MainFrame.resetThreads();
  }
}
