/*
 * Stand-in for the common GUI library's dialog base (no registry serves the library).
 */
package app.common.lib.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * A dialog with a row of buttons along its foot. Subclasses fill the content pane, add their
 * buttons, call layoutDialog() and then showDialog().
 */
public class ConnectionHandler extends JDialog {
  /** The row of buttons laid out at the foot of the dialog. */
  protected ButtonPanel buttonPanel = new ButtonPanel();

  /** Set when the dialog was closed by accepting it; showDialog() returns it. */
  protected boolean accepted;

  public ConnectionHandler(Window owner, String title, boolean modal) {
    super(owner, title, modal ? DEFAULT_MODALITY_TYPE : ModalityType.MODELESS);
  }

  /** Puts the buttons at the foot, sizes the dialog and places it over its owner. */
  public void layoutDialog() {
    getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    pack();
    setLocationRelativeTo(getOwner());
  }

  /** Shows the dialog (a modal one until it is closed); true when it was accepted. */
  public boolean showDialog() {
    accepted = false;
    setVisible(true);
    return accepted;
  }

  public void closeDialog() {
    setVisible(false);
    dispose();
  }

  /** A right-aligned row of buttons. */
  public static class ButtonPanel extends JPanel {
    public ButtonPanel() {
      super(new FlowLayout(FlowLayout.RIGHT));
    }

    public JButton addButton(String label, String tooltip, ActionListener listener) {
      JButton button = new JButton(label);
      if (tooltip != null && !tooltip.isEmpty()) {
        button.setToolTipText(tooltip);
      }
      button.addActionListener(listener);
      add(button);
      return button;
    }
  }
}
