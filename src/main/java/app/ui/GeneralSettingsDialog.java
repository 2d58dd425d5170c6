/*
 * A dialog for the current slave's general settings: adding and deleting slaves by id, the cycle
 * time and packet tracing. The three text fields are validated when Enter is pressed and when they
 * lose focus permanently. A focus-loss validation that fails pulls focus back to the field.
 * Validation is not read-only: a valid add or delete id is applied to MainFrame at once and its
 * field cleared, and a valid cycle time is stored in the current slave. Close runs all three
 * validators in order and hides the dialog only if each passes, while the tracing box takes effect
 * on every click.
 */
package app.ui;

import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.MatteBorder;

import app.ui2.Dialogs;
import app.ui2.ValidationException;

import data.ModbusSettings;

import modbus.lib.slave.log.LogLevel;

import braritra.BrariTra;

class GeneralSettingsDialog extends JDialog {
  /**
   * Set to this dialog in the constructor; used as the owner of message boxes.
   */
  GeneralSettingsDialog dialog;
  JFrame parent;
  JTextField slaveAddField;
  JTextField slaveDeleteField;
  JComboBox slaveList;
  JTextField cycleTimeField;
  JCheckBox tracingCheckBox;
  JButton closeButton;
  JButton helpButton;
  String errorTitle;

  GeneralSettingsDialog(JFrame parent) {
    super(parent);
    this.parent = parent;
    this.dialog = this;
    this.errorTitle = Dialogs.getErrorTitle();
    Border panelBorder = BorderFactory.createEmptyBorder(20, 30, 20, 30);
    Border labelBorder = BorderFactory.createEmptyBorder(5, 5, 5, 20);
    Border checkBoxBorder = BorderFactory.createEmptyBorder(5, 0, 5, 5);
    // Painted in the parent's background colour, so the extra top, bottom and right space around
    // each field blends in.
    MatteBorder fieldBorder = BorderFactory.createMatteBorder(5, 0, 5, 5, parent.getBackground());
    JLabel cycleTimeLabel = new JLabel("Cycle Time (secs) :");
    String cycleTime = String.valueOf(MainFrame.getCurrentSlave().getCycleTime());
    this.cycleTimeField = new JTextField(cycleTime, 10);
    cycleTimeLabel.setToolTipText("Frequency of calculating register values (seconds)");
    JLabel addSlaveLabel = new JLabel(" Add Slave (Slave Id):");
    this.slaveAddField = new JTextField("", 10);
    addSlaveLabel.setToolTipText("Enter slave identifier");
    JLabel deleteSlaveLabel = new JLabel(" Delete Slave (Slave Id):");
    this.slaveDeleteField = new JTextField("", 10);
    deleteSlaveLabel.setToolTipText("Enter slave identifier");
    JLabel tracingLabel = new JLabel("Tracing:");
    tracingLabel.setToolTipText("Trace sent & received packets");
    this.tracingCheckBox = new JCheckBox();
    this.tracingCheckBox.setSelected(MainFrame.getCurrentSlave().isTracing());
    this.closeButton = new JButton("Close");
    this.helpButton = new JButton("Help");
    cycleTimeLabel.setBorder(labelBorder);
    tracingLabel.setBorder(labelBorder);
    this.slaveAddField.setBorder(new CompoundBorder(fieldBorder, this.slaveAddField.getBorder()));
    this.slaveDeleteField.setBorder(new CompoundBorder(fieldBorder, this.slaveDeleteField.getBorder()));
    this.cycleTimeField.setBorder(new CompoundBorder(fieldBorder, this.cycleTimeField.getBorder()));
    this.tracingCheckBox.setBorder(checkBoxBorder);
    Container container = this.getContentPane();
    container.setLayout(new BoxLayout(container, BoxLayout.Y_AXIS));
    this.setTitle(MainFrame.getAppName() + ": General Settings");
    JPanel fieldPanel = new JPanel();
    fieldPanel.setBorder(panelBorder);
    fieldPanel.setLayout(new BoxLayout(fieldPanel, BoxLayout.X_AXIS));
    JPanel buttonPanel = new JPanel();
    buttonPanel.setBorder(panelBorder);
    JPanel labelColumn = new JPanel();
    // Four rows by one column for both panels, so the Nth label lines up with the Nth field; the
    // add calls below must stay in the same order.
    GridLayout grid = new GridLayout(4, 1);
    labelColumn.setLayout(grid);
    JPanel fieldColumn = new JPanel();
    fieldColumn.setLayout(grid);
    labelColumn.add(addSlaveLabel);
    labelColumn.add(deleteSlaveLabel);
    labelColumn.add(cycleTimeLabel);
    labelColumn.add(tracingLabel);
    fieldColumn.add(this.slaveAddField);
    fieldColumn.add(this.slaveDeleteField);
    fieldColumn.add(this.cycleTimeField);
    fieldColumn.add(this.tracingCheckBox);
    fieldPanel.add(labelColumn);
    fieldPanel.add(fieldColumn);
    buttonPanel.add(this.closeButton);
    buttonPanel.add(this.helpButton);
    container.add(fieldPanel);
    container.add(buttonPanel);
    this.pack();
    this.slaveAddField.addFocusListener(new FocusListener() {
      public void focusGained(FocusEvent focusevent) {
      }

      public void focusLost(FocusEvent focusevent) {
        // Temporary losses, such as switching to another window, do not validate; a permanent loss
        // that fails validation returns focus to the field.
        if (!focusevent.isTemporary() && !GeneralSettingsDialog.this.validateAddSlave())
          GeneralSettingsDialog.this.slaveAddField.requestFocus();
      }
    });
    this.slaveAddField.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent actionevent) {
        // Enter runs the same check but ignores its result and leaves focus where it is.
        GeneralSettingsDialog.this.validateAddSlave();
      }
    });
    this.slaveDeleteField.addFocusListener(new FocusListener() {
      public void focusGained(FocusEvent focusevent) {
      }

      public void focusLost(FocusEvent focusevent) {
        if (!focusevent.isTemporary() && !GeneralSettingsDialog.this.validateDeleteSlave())
          GeneralSettingsDialog.this.slaveDeleteField.requestFocus();
      }
    });
    this.slaveDeleteField.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent actionevent) {
        GeneralSettingsDialog.this.validateDeleteSlave();
      }
    });
    this.cycleTimeField.addFocusListener(new FocusListener() {
      public void focusGained(FocusEvent focusevent) {
      }

      public void focusLost(FocusEvent focusevent) {
        if (!focusevent.isTemporary() && !GeneralSettingsDialog.this.validateCycleTime())
          GeneralSettingsDialog.this.cycleTimeField.requestFocus();
      }
    });
    this.tracingCheckBox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent actionevent) {
        // Updates the stored setting and the trace dialog's level together, so tracing switches on
        // or off at once.
        MainFrame.getCurrentSlave().setTracing(GeneralSettingsDialog.this.tracingCheckBox.isSelected());
        GeneralSettingsDialog.this.setTracing(GeneralSettingsDialog.this.tracingCheckBox.isSelected());
      }
    });
    this.cycleTimeField.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent actionevent) {
        GeneralSettingsDialog.this.validateCycleTime();
      }
    });
    this.closeButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent actionevent) {
        // Validators run in this order and the first failure stops the rest. Empty id fields pass,
        // and ids applied earlier have already cleared their fields, so Close does not add or
        // delete them a second time.
        if (!GeneralSettingsDialog.this.validateAddSlave())
          return;
        if (!GeneralSettingsDialog.this.validateDeleteSlave())
          return;
        if (!GeneralSettingsDialog.this.validateCycleTime())
          return;
        GeneralSettingsDialog.this.setVisible(false);
      }
    });
    this.helpButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent actionevent) {
        MainFrame.getHelpDialog().showPage("settings.html#general_settings");
      }
    });
    this.setLocationRelativeTo(parent);
  }

  /**
   * Inserts the id's decimal text at index i of slaveList.
   */
  void addSlaveToList(int i, short slaveId) {
    String s = Short.toString(slaveId);
    this.slaveList.insertItemAt(s, i);
  }

  void removeSlaveFromList(int i) {
    this.slaveList.removeItemAt(i);
  }

  /**
   * true sets the trace dialog to TRACE and false to OFF.
   */
  public void setTracing(boolean flag) {
    if (flag)
      MainFrame.getTraceDialog().setLevel(LogLevel.TRACE);
    else
      MainFrame.getTraceDialog().setLevel(LogLevel.OFF);
  }

  /**
   * Returns true for an empty field or a successfully added slave, false otherwise. For example,
   * '' passes untouched; 'abc' and '70000' fail parseShort and get the range message; '300' parses
   * but is out of range. An id that already exists raises a ValidationException shown with an
   * 'Adding slave' prefix; a new id such as '5' is added to MainFrame and the field cleared.
   */
  public boolean validateAddSlave() {
    int slaveId = 0;
    String rangeMessage = "Slave id: number required in range 1-255";
    String text = "";
    try {
      text = this.slaveAddField.getText().trim();
      slaveId = Short.parseShort(text);
      if (slaveId < 1 || slaveId > 255) {
        Dialogs.showMessage(this.dialog, rangeMessage, this.errorTitle);
        return false;
      }
      if (MainFrame.hasSlave((short)slaveId))
        throw new ValidationException("Slave [" + text + "] already exists");
      MainFrame.addSlave((short)slaveId, BrariTra.window, false);
      this.slaveAddField.setText("");
      return true;
    }
    catch (ValidationException e) {
      String title = MainFrame.getAppName() + ": General Settings";
      Dialogs.showMessage(this.dialog, "Adding slave :\n" + e.getMessage(), title);
      return false;
    }
    catch (NumberFormatException e) {
      // Only empty text is accepted here; any other unparsable text falls through to the range
      // message below.
      if (text.equals(""))
        return true;
    }
    Dialogs.showMessage(this.dialog, rangeMessage, this.errorTitle);
    return false;
  }

  /**
   * Follows validateAddSlave for parsing and range, but requires the id to exist and asks for
   * confirmation. Answering No still returns true and leaves the id in the field, so a later
   * validation, such as pressing Close, asks again.
   */
  public boolean validateDeleteSlave() {
    int slaveId = 0;
    String rangeMessage = "Slave id: number required in range 1-255";
    String text = "";
    try {
      text = this.slaveDeleteField.getText().trim();
      slaveId = Short.parseShort(text);
      if (slaveId < 1 || slaveId > 255) {
        Dialogs.showMessage(this.dialog, rangeMessage, this.errorTitle);
        return false;
      }
      if (!MainFrame.hasSlave((short)slaveId))
        throw new ValidationException("Slave [" + text + "] does not exist");
      String question = "Deleting slave [" + text + "] now? ";
      // Only Yes deletes the slave and clears the field.
      if (Dialogs.showYesNo(this.dialog, question, "Delete a Slave") == JOptionPane.YES_OPTION) {
        MainFrame.removeSlave((short)slaveId, BrariTra.window, false);
        this.slaveDeleteField.setText("");
      }
      return true;
    }
    catch (ValidationException e) {
      String title = MainFrame.getAppName() + ": General Settings ";
      Dialogs.showMessage(this.dialog, "Deleting slave:\n " + e.getMessage(), title);
      return false;
    }
    catch (NumberFormatException e) {
      if (text.equals(""))
        return true;
    }
    Dialogs.showMessage(this.dialog, rangeMessage, this.errorTitle);
    return false;
  }

  /**
   * Unlike the id fields, an empty cycle time is an error. The text must parse as a finite,
   * non-negative double: '0' and '1e3' (1000.0) are stored in the current slave. '-1', 'NaN' and
   * 'Infinity' parse but are rejected through the NumberFormatException path with the range
   * message.
   */
  public boolean validateCycleTime() {
    double cycleTime = 0.0;
    String message = "";
    try {
      message = "CycleTime: value missing";
      String text = this.cycleTimeField.getText().trim();
      if (text.equals("")) {
        Dialogs.showMessage(this.dialog, message, this.errorTitle);
        return false;
      }
      cycleTime = Double.parseDouble(text);
      if (Double.isInfinite(cycleTime) || Double.isNaN(cycleTime) || cycleTime < 0.0)
        throw new NumberFormatException();
      MainFrame.getCurrentSlave().setCycleTime(cycleTime);
      return true;
    }
    catch (NumberFormatException e) {
      message = "Cycle Time: Number required in range:\n";
      // Double.MAX_VALUE prints as 1.7976931348623157E308, so the range text shows that figure.
      String range = "0.0 to " + Double.MAX_VALUE;
      Dialogs.showMessage(this.dialog, message + range, this.errorTitle);
      return false;
    }
  }

  /**
   * Reloads only cycle time and tracing (the trace level follows it); the slave id fields are left
   * as typed.
   */
  void loadSettings() {
    ModbusSettings settings = MainFrame.getCurrentSlave();
    this.cycleTimeField.setText(String.valueOf(settings.getCycleTime()));
    this.tracingCheckBox.setSelected(settings.isTracing());
    setTracing(settings.isTracing());
  }

  /**
   * Returns 0 when all three validators pass and -1 at the first failure; later validators are not
   * run, so their changes are not applied.
   */
  public int validateAll() {
    if (!this.validateAddSlave())
      return -1;
    if (!this.validateDeleteSlave())
      return -1;
    if (!this.validateCycleTime())
      return -1;
    return 0;
  }

  /**
   * Toggles only the two slave id fields; cycle time, tracing and the buttons stay usable, and the
   * dialog itself is not enabled or disabled.
   */
  public void setEnabled(boolean flag) {
    this.slaveAddField.setEnabled(flag);
    this.slaveDeleteField.setEnabled(flag);
  }
}
