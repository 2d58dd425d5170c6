/*
 * Turns a JTable cell holding a Boolean into a one-click button that shows the value's text. The
 * button's own click stops editing. The table then gets back the stored Boolean unchanged, unless
 * setValue replaced it.
 */
package app.ui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTable;

public class ButtonCellEditor extends DefaultCellEditor {

  Boolean value ;

  public ButtonCellEditor(JButton button) {
    // DefaultCellEditor needs a component to wrap; the button replaces this JCheckBox on the next
    // line.
    super(new JCheckBox()) ;
    editorComponent = button ;
    setClickCountToStart(1); //This is usually 1 or 2.

    //Must do this so that editing stops when appropriate.
    button.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        fireEditingStopped();
      }
    });
  }

  protected void fireEditingStopped() {
    super.fireEditingStopped();
  }

  public Object getCellEditorValue() {
    return value;
  }

  public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {

    ((JButton) editorComponent).setText(value.toString()) ;
    this.value = (Boolean) value ;
    return editorComponent;
  }

  public void setValue(Boolean value) {this.value = value ;}
}
