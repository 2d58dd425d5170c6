/*
 * Stand-in for the common GUI library's form panel (no registry serves the library).
 */
package app.common.lib.gui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A form: one row per field, a label on the left and the field on the right; a component
 * added without a label takes the whole row.
 */
public class SignalPanel extends JPanel {
  private int row;

  public SignalPanel() {
    super(new GridBagLayout());
  }

  public JTextField addTextField(String label, String tooltip) {
    JTextField field = new JTextField(25);
    field.setToolTipText(tooltip);
    addComponent(field, label);
    return field;
  }

  public void addComponent(Component component, String label) {
    GridBagConstraints c = new GridBagConstraints();
    c.gridy = row++;
    c.insets = new Insets(3, 5, 3, 5);
    c.anchor = GridBagConstraints.WEST;
    if (label != null) {
      c.gridx = 0;
      add(new JLabel(label), c);
      c.gridx = 1;
    } else {
      c.gridx = 0;
      c.gridwidth = 2;
    }
    c.fill = GridBagConstraints.HORIZONTAL;
    c.weightx = 1;
    add(component, c);
  }
}
