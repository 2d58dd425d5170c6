/*
 * Stand-in for the common GUI library's confirm/cancel dialog (no registry serves the library).
 */
package app.common.lib.gui;

import java.awt.Window;

/**
 * A modal dialog with a confirm and a cancel button. Confirm asks onConfirm() and closes the
 * dialog, accepted, when it answers true; cancel (or closing the window) closes it unaccepted.
 */
public abstract class RegisterModel extends ConnectionHandler {
  public RegisterModel(Window owner, String title, String confirmLabel, String confirmTooltip,
      String cancelLabel, String cancelTooltip) {
    super(owner, title, true);
    getRootPane().setDefaultButton(buttonPanel.addButton(confirmLabel, confirmTooltip, e -> {
      if (onConfirm()) {
        accepted = true;
        closeDialog();
      }
    }));
    buttonPanel.addButton(cancelLabel, cancelTooltip, e -> closeDialog());
  }

  /** Checks and takes the dialog's input; false keeps the dialog open. */
  protected abstract boolean onConfirm();
}
