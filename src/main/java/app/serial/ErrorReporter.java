/*
 * Runs on the Swing event thread to show a communication error and then restore MainFrame's flags.
 */
package app.serial;

import app.ui.MainFrame;

import app.ui2.Dialogs;

import javax.swing.JFrame;

public class ErrorReporter implements Runnable {
  String title;
  String message;
  JFrame parent;
  boolean keepSelected;

  public ErrorReporter(String message, String title, JFrame parent, boolean keepSelected) {
    this.title = title;
    this.message = message;
    this.parent = parent;
    this.keepSelected = keepSelected;
  }

  public void run() {
    // A runtime-error title only shows the message and restores cycling. Any other title resets
    // the connection state, and the message 'User Disconnected', which ModbusPollThread sets on
    // cancel, is not shown.
    if (this.title.equals(MainFrame.getAppName() + ": Runtime Error")) {
      Dialogs.showMessage(this.parent, this.message, this.title);
      MainFrame.setCycling(this.keepSelected);
      MainFrame.updateControls();
    }
    else {
      if (!this.message.equals("User Disconnected"))
        Dialogs.showMessage(this.parent, this.message, this.title);
      this.resetState();
    }
  }

  private synchronized void resetState() {
    MainFrame.setCancelled(false);
    MainFrame.setConnected(this.keepSelected);
    MainFrame.setRunning(false);
    MainFrame.resetThreads();
    MainFrame.updateControls();
  }
}
