/*
 * Edits the host and port held in the main frame's current slave settings. The constructor fills
 * both fields from those settings and disables them while the main frame runs; loadSettings and
 * updateEnabled refresh them later. validateHost and validatePort write the field text straight
 * into the current slave, and they run on Enter, on a permanent loss of focus, on Close and from
 * applySettings, so there is no separate save or cancel step. Close hides the dialog only when
 * both checks pass.
 */
package app.ui;

import data.ModbusSettings;

import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.MatteBorder;

import app.ui2.Dialogs;
import app.ui2.ValidationException;

//*****************************************************************************************************
// Socket settings dialog
//*****************************************************************************************************
class SocketSettingsDialog extends JDialog{

   //-----------------------
   // Attributes
   //-----------------------
   JTextField hostField;
   JTextField portField;
   JButton closeButton, helpButton;
   /**
    * Set to this dialog in the constructor and used as the owner of error messages.
    */
   SocketSettingsDialog self;

   //-----------------------
   // constructor
   //-----------------------
   SocketSettingsDialog(JFrame parent){
      super(parent);
      // Read once for the initial field text; later code fetches the current slave again instead
      // of keeping this reference.
      ModbusSettings current=MainFrame.getCurrentSlave();
      self=this;
      Border paddingBox1=BorderFactory.createEmptyBorder(20,30,10,10);
      Border paddingBox2=BorderFactory.createEmptyBorder(10,30,10,10);
      MatteBorder paddingBox3=BorderFactory.createMatteBorder(20,10,10,20,parent.getBackground());
      MatteBorder paddingBox4=BorderFactory.createMatteBorder(10,10,10,20,parent.getBackground());

      JLabel hostLabel=new JLabel("Host:");
      hostLabel.setToolTipText("Host name or IP address on which to accept connections");
      String buff=current.getHost();
      // The column count equals the length of the host text, so the field's preferred width
      // follows the stored host.
      hostField=new JTextField(buff,buff.length());
      if (MainFrame.isRunning()) hostField.setEnabled(false);
      JLabel portLabel=new JLabel("Port:");
      portLabel.setToolTipText("Port number");
      buff=String.valueOf(current.getPort());
      portField=new JTextField(buff,20);
      if (MainFrame.isRunning())portField.setEnabled(false);
      closeButton=new JButton("Close");
      helpButton=new JButton("Help");
      hostLabel.setBorder(paddingBox1);
      portLabel.setBorder(paddingBox2);
      hostField.setBorder(new CompoundBorder(paddingBox3,hostField.getBorder()));
      portField.setBorder(new CompoundBorder(paddingBox4,portField.getBorder()));

      Container contentPane=getContentPane();
      contentPane.setLayout(new BoxLayout(contentPane,BoxLayout.Y_AXIS));
      setTitle(MainFrame.getAppName()+": Socket Settings");
      JPanel fieldPanel=new JPanel();
      fieldPanel.setLayout(new BoxLayout(fieldPanel,BoxLayout.X_AXIS));
      JPanel buttonPanel=new JPanel();
      JPanel labelPanel=new JPanel();
      // The label panel and the field panel share this three-row grid, so the third row of each
      // stays empty.
      GridLayout labelGrid=new GridLayout(3,1);
      labelPanel.setLayout(labelGrid);
      JPanel fieldGridPanel=new JPanel();
      fieldGridPanel.setLayout(labelGrid);
      labelPanel.add(hostLabel);
      labelPanel.add(portLabel);
      fieldGridPanel.add(hostField);
      fieldGridPanel.add(portField);
      fieldPanel.add(labelPanel);
      fieldPanel.add(fieldGridPanel);
      buttonPanel.add(closeButton);
      buttonPanel.add(helpButton);
      contentPane.add(fieldPanel);
      contentPane.add(buttonPanel);
      pack();

      //----add listeners
      hostField.addFocusListener(new FocusListener(){
         public void focusGained(FocusEvent e){}

         public void focusLost(FocusEvent e){
            // Temporary focus losses, such as switching to another window, are ignored; on a
            // permanent loss, a failed check pulls focus back into the field.
            if (e.getComponent()==hostField && !e.isTemporary()){
               if (!validateHost()) hostField.requestFocus();
            }
         }
      });
      portField.addFocusListener(new FocusListener(){
         public void focusGained(FocusEvent e){}

         public void focusLost(FocusEvent e){
            if (e.getComponent()==portField && !e.isTemporary()){
               if (!validatePort()) portField.requestFocus();
            }
         }
      });
      // Pressing Enter in a field validates and stores it without closing the dialog.
      hostField.addActionListener(new ActionListener(){
         public void actionPerformed(ActionEvent e){
            validateHost();
         }
      });
      portField.addActionListener(new ActionListener(){
         public void actionPerformed(ActionEvent e){
            validatePort();
         }
      });

      closeButton.addActionListener(new ActionListener(){
         public void actionPerformed(ActionEvent e){
            // A failed check keeps the dialog open; the port check has already shown its message.
            if (!validateHost()) return;
            if (!validatePort()) return;
            setVisible(false);
         }
      });

      helpButton.addActionListener(new ActionListener(){

         public void actionPerformed(ActionEvent e){
            MainFrame.getHelpDialog().showPage("settings.html#master_interface_settings");
         }
      });
      setLocationRelativeTo(parent);
   }

   //--------------------------------
   // apply the settings to their respective places
   // close dialog if so desired
   // @param boolean true if should close the dialog after apply
   // @return -1 if the data fails validation, 0 if applied
   //--------------------------------
   int applySettings(boolean closeDialog){
      // Runs the same checks as the Close button; -1 reports a failure without hiding the dialog,
      // and passing false applies the values while leaving the dialog shown.
      if (!validateHost()) return -1;
      if (!validatePort()) return -1;
      if (closeDialog){
         setVisible(false);
      }
      return 0;
   }

   //--------------------------------
   // enable the fields only while not running
   //--------------------------------
   void updateEnabled(){
      // The fields are editable only while the main frame is not running, matching the
      // constructor's initial state.
      portField.setEnabled(!MainFrame.isRunning());
      hostField.setEnabled(!MainFrame.isRunning());
   }

   //-----------------------
   // put host into current slave
   // @return boolean true on success
   //-----------------------
   public boolean validateHost(){
      // Accepts any text, including an empty string after trimming, stores it in the current slave
      // and always returns true.
      String hostStr=hostField.getText().trim();
      MainFrame.getCurrentSlave().setHost(hostStr);
      return true;
   }

   //-----------------------
   // valid port id, range 1-65535
   // put port number into current slave
   // @return boolean true on success
   //-----------------------
   public boolean validatePort(){
      String errorTitle="ModSlavesim: Error ";
      String errorMsg="";
      int value=0;

      //------validate port id
      try{
         String valueStr=portField.getText().trim();
         // A blank field gets its own message through ValidationException instead of the range
         // message.
         if (valueStr.equals(""))throw new ValidationException ("Port: value missing");
         value=Integer.parseInt(valueStr);
         // Out-of-range numbers reuse the NumberFormatException path, so "0", "70000" and "8o" all
         // end with the range message, while "502" is stored.
         if (value < 1 || value > 65535) throw new NumberFormatException();
         MainFrame.getCurrentSlave().setPort(value);
         return true;
      }catch(ValidationException ex){
         Dialogs.showMessage(self,ex.getMessage(),errorTitle);
         return false;
      }catch(NumberFormatException format){
         errorMsg="Port id must be in range 1-65535";
         if (value >= 1 && value <= 65535) return false;
         Dialogs.showMessage(self,errorMsg,errorTitle);
         return false;
      }
   }

   //-----------------------
   // load dialog components from the current slave settings
   //-----------------------
   void loadSettings(){
      ModbusSettings current=MainFrame.getCurrentSlave();
      hostField.setText(current.getHost());
      // Overwrites any unapplied text with the stored host and port.
      portField.setText(String.valueOf(current.getPort()));
   }
}
