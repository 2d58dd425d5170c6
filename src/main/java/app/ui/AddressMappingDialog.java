/*
 * Lets the user edit address mapping in a RegisterTable supplied by the caller, and apply or drop
 * the edits through the table's model. refreshEnabled() resets that model. While MainFrame reports
 * running or cycling, it also disables the table and Apply, leaving Close and Help usable.
 */
package app.ui;

import java.awt.Color;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;


/**
 * Dialog showing a RegisterTable in a scroll pane with Apply, Close and Help buttons. Apply and
 * Close act on the table's model: Apply calls commitChanges() and Close calls reset().
 */
public class AddressMappingDialog extends JDialog {

  RegisterTable table ;
  JButton helpButton, closeButton, applyButton ;
  MainFrame mainFrame ;

  AddressMappingDialog(JFrame parent, RegisterTable table) {
    super(parent) ;
    // The parent must be a MainFrame, or this cast throws ClassCastException.
    mainFrame = (MainFrame) parent ;
    this.table = table ;
    setTitle(MainFrame.getAppName() + ": Address Mapping Settings ") ;

    Container contentDialog = getContentPane() ;
    contentDialog.setLayout(new BoxLayout(contentDialog, BoxLayout.Y_AXIS)) ;
    JPanel dialogPanel = new JPanel() ;
    dialogPanel.setLayout(new BoxLayout(dialogPanel,BoxLayout.Y_AXIS)) ;

    JPanel regPanel = new JPanel() ;
    regPanel.setBorder(BorderFactory.createLineBorder(Color.darkGray)) ;
    regPanel.setLayout(new BoxLayout(regPanel, BoxLayout.Y_AXIS)) ;

    applyButton = new JButton("Apply") ;
    applyButton.setToolTipText("Press to save changes to a slave and move to another slave") ;
    // Apply leaves the dialog open, so several rounds of edits can be committed in turn.
    applyButton.addActionListener(new ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent e) {
        // apply the edits through the table's model
        AddressMappingDialog.this.table.getModel().commitChanges() ;
      }
    }) ;


    JPanel statesPanel = new JPanel() ;
    statesPanel.add(applyButton) ;

    // The scroll pane also shows the table's column header.
    regPanel.add(new JScrollPane(table)) ;

    JPanel panel2 = new JPanel() ;
    panel2.add(statesPanel) ;
    panel2.setBorder(BorderFactory.createLineBorder(Color.darkGray)) ;

    helpButton = new JButton("Help") ;
    closeButton = new JButton("Close") ;
    panel2.add(closeButton) ;
    panel2.add(helpButton) ;

    helpButton.addActionListener(new java.awt.event.ActionListener(){
      public void actionPerformed(ActionEvent evt){
        MainFrame.getHelpDialog().showPage("settings.html#address_mapping") ;
      }
    }) ;

    closeButton.addActionListener(new java.awt.event.ActionListener(){
      public void actionPerformed(ActionEvent evt){
        // reload the model before hiding the dialog
        AddressMappingDialog.this.table.getModel().reset() ;
        // Hidden, not disposed, so later showings reuse this instance and its table.
        setVisible(false) ;
      }
    });

    dialogPanel.add(regPanel) ;
    dialogPanel.add(panel2) ;
    contentDialog.add(dialogPanel) ;
    // Uses a fixed size instead of pack(); rows beyond the visible height scroll.
    setSize(750, 300);
    this.setLocationRelativeTo(parent) ;
  }

  void refreshEnabled() {
    boolean state = true ; // enabled state

    // Either state disables editing, so the mapping cannot be changed while MainFrame reports
    // running or cycling.
    if(MainFrame.isRunning() || MainFrame.isCycling()) {
      state = false ;
    }
    // refresh the model
    table.getModel().reset() ;
    table.setEnabled(state) ;
    applyButton.setEnabled(state) ;
   }
}
