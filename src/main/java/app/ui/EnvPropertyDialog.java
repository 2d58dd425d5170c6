/*
 * Builds a dialog for adding an environment property from a name, a value, a type, a radix and an
 * optional statement. Each Add click creates a new Register and passes it through checkName, the
 * type and radix setters, checkValue, compileStatement and storeProperty, in that order. A step
 * that returns -1 has already shown its own message, and it ends the chain so the fields stay as
 * they are for correction. The text fields are cleared only after a successful store, so several
 * properties can be added while the dialog stays open. updateEditable locks input while the main
 * frame is running or cycling.
 */
package app.ui;

import data.EnvData;
import data.Register;

import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.MatteBorder;

import compiler.StatementCompiler;
import app.ui2.CompileException;
import app.ui2.Dialogs;
import app.ui2.EmptySelectionException;
import app.ui2.ValidationException;
import app.ui2.ValueParser;

//******************************************************************************************************
// Dialog for adding an environment property
//******************************************************************************************************
public class EnvPropertyDialog extends JDialog{

   //--------------------------------
   //Attributes
   //--------------------------------
   Register property=null;
   /**
    * Set to this dialog by the constructor; the check methods use it as the owner of message boxes
    * and pass it to ValueParser.
    */
   EnvPropertyDialog self;

   //--------------------------------
   //Components
   //--------------------------------
   JTextField nameField;
   JTextField valueField;
   /**
    * Its selected text is passed unchanged to setDataTypeName before the value is parsed.
    */
   JComboBox typeCombo;
   /**
    * Offers the radix strings 2, 8, 10 and 16; the tooltip says it applies to integers only, but
    * the Add action sets it for every type.
    */
   JComboBox radixCombo;
   JTextArea statementArea;
   JButton addButton;
   JFrame parent;


   //--------------------------------
   //Constructor
   //--------------------------------
   EnvPropertyDialog(JFrame parent){
      this.parent=parent;
      this.self=this;
      setTitle(MainFrame.getAppName()+": Add an Environment Property");
      Container container=getContentPane();
      container.setLayout(new BoxLayout(container, BoxLayout.Y_AXIS));
      Border paddingBox1=BorderFactory.createEmptyBorder(5,5,5,20);
      BorderFactory.createEmptyBorder(5,0,5,5);
      MatteBorder paddingBox3=BorderFactory.createMatteBorder(5,0,5,5,parent.getBackground());

      //----build up input fields and label panel
      JPanel inputPanel=new JPanel();
      // Two rows for the right side: the statement scroll pane above the button row.
      GridLayout grid=new GridLayout(2, 1);
      GridLayout gridA=new GridLayout(1, 1);
      inputPanel.setLayout(new BoxLayout(inputPanel, BoxLayout.X_AXIS));
      JPanel labelPanel=new JPanel();
      labelPanel.setLayout(new GridLayout(4,1));
      JLabel nameLabel=new JLabel("Name:    ");
      JLabel valueLabel=new JLabel("Value:    ");
      JLabel typeLabel=new JLabel("Type:    ");
      JLabel radixLabel=new JLabel("Radix:    ");
      nameLabel.setBorder(paddingBox1);
      valueLabel.setBorder(paddingBox1);
      typeLabel.setBorder(paddingBox1);
      radixLabel.setBorder(paddingBox1);
      labelPanel.add(nameLabel);
      labelPanel.add(valueLabel);
      labelPanel.add(typeLabel);
      labelPanel.add(radixLabel);
      JPanel fieldPanel= new JPanel();
      fieldPanel.setLayout(new GridLayout(4,1));
      nameField=new JTextField(30);
      nameLabel.setToolTipText("Name for property");
      valueField=new JTextField(30);
      valueLabel.setToolTipText("Value in property");
      // Starts at "0", and clearFields puts "0" back, so the value field is only blank if the user
      // empties it.
      valueField.setText("0");
      String[] typeChoices={"Integer 16-bit","Integer 32-bit","Floating-point 32-bit","Floating-point 64-bit"};
      typeCombo=new JComboBox(typeChoices);
      typeLabel.setToolTipText("Type and size of value");
      String[] radixChoices={"2","8","10","16"};
      radixCombo=new JComboBox(radixChoices);
      // Index 2 selects "10" as the default radix.
      radixCombo.setSelectedIndex(2);
      radixLabel.setToolTipText("Radix to use to display value (Integers only)");
      nameField.setBorder(new CompoundBorder(paddingBox3,nameField.getBorder()));
      valueField.setBorder(new CompoundBorder(paddingBox3,valueField.getBorder()));
      fieldPanel.add(nameField);
      fieldPanel.add(valueField);
      fieldPanel.add(typeCombo);
      fieldPanel.add(radixCombo);
      inputPanel.add(labelPanel);
      inputPanel.add(fieldPanel);

      //----build up statement field
      JPanel statementPanel=new JPanel();
      statementPanel.setLayout(new BoxLayout(statementPanel,BoxLayout.X_AXIS));
      JPanel statementLabelPanel=new JPanel();
      statementLabelPanel.setLayout(gridA);
      JLabel statementLabel=new JLabel("Statement:");
      statementLabel.setToolTipText("Optional expression used to calculate the value of the property");
      statementLabel.setBorder(paddingBox1);
      statementLabelPanel.add(statementLabel);
      JPanel rightPanel=new JPanel();
      rightPanel.setLayout(grid);
      statementArea=new JTextArea("",5,30);
      statementArea.setLineWrap(true);
      statementArea.setWrapStyleWord(true);
      Border lineBorder=BorderFactory.createLineBorder(parent.getBackground());
      addButton=new JButton("Add");
      JButton closeButton=new JButton("Close");
      JButton helpButton=new JButton("Help");
      // Each click builds a new Register and assigns it to the property field, replacing any
      // half-filled one left by an earlier failed attempt.
      addButton.addActionListener(new ActionListener(){
         public void actionPerformed(ActionEvent e){
            property=new Register();
            String name=nameField.getText().trim();
            if (checkName(name,property,Dialogs.getErrorTitle())<0)return;
            String type=(String)typeCombo.getSelectedItem();
            // Type and radix are set before checkValue so that ValueParser receives a property
            // that already carries them.
            property.setDataTypeName(type);
            String radix=(String)radixCombo.getSelectedItem();
            property.setRadix(radix);
            String value=valueField.getText().trim();
            if (checkValue(value,property,Dialogs.getErrorTitle())<0)return;
            String statement=statementArea.getText().trim();
            // An empty statement passes, so a property can be stored with only a value.
            if (compileStatement(statement,property,Dialogs.getErrorTitle())<0)return;
            if (storeProperty(property,Dialogs.getErrorTitle())<0)return;
            // Runs only after a successful store; the combos keep their choices for the next
            // entry.
            clearFields();
         }
      });
      closeButton.addActionListener(new ActionListener(){
         public void actionPerformed(ActionEvent e){
            // The dialog is hidden, not disposed, so it can be shown again; the fields are cleared
            // first so it reopens empty.
            clearFields();
            setVisible(false);
         }
      });
      helpButton.addActionListener(new ActionListener(){
         public void actionPerformed(ActionEvent e){
            MainFrame.getHelpDialog().showPage("environment.html#properties_adding");
         }
      });
      JPanel rightButtonPanel=new JPanel();
      rightButtonPanel.add(addButton);
      rightButtonPanel.add(closeButton);
      rightButtonPanel.add(helpButton);
      JScrollPane scrollPane=new JScrollPane(statementArea);
      scrollPane.setBorder(new CompoundBorder(lineBorder,scrollPane.getBorder()));
      scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
      rightPanel.add(scrollPane);
      rightPanel.add(rightButtonPanel);
      statementPanel.add(statementLabelPanel);
      statementPanel.add(rightPanel);


      //----wrap up panels
      JPanel dialogPanel=new JPanel();
      dialogPanel.setBorder(BorderFactory.createEmptyBorder(10,0,10,0));
      dialogPanel.setLayout(new BoxLayout(dialogPanel,BoxLayout.Y_AXIS));
      dialogPanel.add(inputPanel);
      dialogPanel.add(statementPanel);
      container.add(dialogPanel);
      // Packing comes before centering so the final size is known when the dialog is placed over
      // the parent.
      pack();
      setLocationRelativeTo(parent);
   }

   //--------------------------------
   // check the name field, if there is an error
   // display an error message
   // @param name the name to check
   // @param property the property object to populate
   // @return 0 if no error, -1 if an error was detected
   //--------------------------------
   int checkName(String name, Register property, String errorTitle){
      try{
         // The caller trims the text, so a name made only of spaces arrives here empty and fails
         // this check.
         if (name.equals("")) throw new ValidationException("Name: value missing");
         // Character.isLetter accepts letters from any script but rejects digits, spaces and
         // underscores; for "Temp2" the loop throws at index 4.
         for (int i=0; i<name.length(); i++){
            if (!Character.isLetter(name.charAt(i))) throw new ValidationException ("The Name of an Environment Property\nmay only contain letters: \n["+ name + "]");
         }
         // The name is set only after every character has passed, so later error messages can read
         // it from the property.
         property.setName(name);
         return 0;
      }catch(ValidationException ex){
         Dialogs.showMessage(self,ex.getMessage(),errorTitle);
         return -1;
      }
   }

   //--------------------------------
   // check the value field, if there is an error
   // display an error message
   // @param value the value to check
   // @param property the property object
   // @return 0 if no error, -1 if an error was detected
   //--------------------------------
   int checkValue(String value, Register property, String errorTitle){
      try{
         if (value.equals("")) throw new ValidationException("Value: value missing");
         // Parsing may throw either of the exceptions caught below or a NumberFormatException; in
         // each case setValue is skipped and -1 is returned.
         property.setValue(ValueParser.parseValue(self, property, value));
         return 0;
      }catch(EmptySelectionException ex1){
         // Puts the name that checkName stored in front of the parser's message; the title comes
         // from Dialogs directly rather than from the errorTitle argument.
         String msg="Property: "+property.getName()+ex1.getMessage();
         Dialogs.showMessage(self,msg,Dialogs.getErrorTitle());
         return -1;
      }catch (ValidationException ex2){
         Dialogs.showMessage(self,ex2.getMessage(),errorTitle);
         return -1;
      }catch (NumberFormatException nfe){
         // Every number format failure gets this fixed text; for example, "abc" for a property
         // named Temp reports Property:[Temp] followed by the number hint.
         String error="Property:["+property.getName()+"]\nValue: value must be a number";
         Dialogs.showMessage(self,error,errorTitle);
         return -1;
      }
   }

   //--------------------------------
   // Clear components of any edit value.
   //--------------------------------
   private void clearFields(){
      nameField.setText("");
      // Resets to "0" to match the constructor's initial value.
      valueField.setText("0");
      statementArea.setText("");
   }

   //--------------------------------
   // Store the newly created property
   // in the environment data
   // @param the property to add
   // @return 0 on success, -1 on error
   //--------------------------------
   int storeProperty(Register property, String errorTitle){
      try{
         // A ValidationException from EnvData is shown and turned into -1, which makes the Add
         // action stop before it clears the fields.
         EnvData.putProperty(property,false);
         return 0;
      }catch(ValidationException ex){
         Dialogs.showMessage(self,ex.getMessage(),errorTitle);
         return -1;
      }
   }

   //--------------------------------
   // Compile the optional statement of the property.
   // @param statement text to compile
   // @param the property to receive the compiled statement
   // @return 0 for OK else error
   //--------------------------------
   int compileStatement(String statement, Register property, String errorTitle){
      // The statement is optional. Empty input succeeds with no source or statement text set on the
      // property.
      if (statement==null || statement.equals("")) return 0;
      try{
         // The compiler keeps the compiled result itself, and getStatement reads it back, so the
         // read must follow this compile call.
         StatementCompiler.compile(statement,true,(short)0);
         property.setSource(StatementCompiler.getStatement());
         // The compiled form and the trimmed source text are both stored on the property.
         property.setStatementText(statement);
         //--ExpressionNode's base evaluateDouble: returns 0 and runs nothing
         StatementCompiler.getStatement().evaluateDouble(0.00);
         return 0;
      }catch(CompileException ex){
         String title=MainFrame.getAppName()+": Statement Compilation Error ";
         String msg=ex.getMessage()+"\nDo you still want to store the property?";
         int ret=0;
         // A message starting with "Warning" lets the user choose to store anyway; any other
         // compile error ends the attempt.
         if (ex.getMessage().startsWith("Warning")){
            // substring(8) drops the first eight characters, the seven of "Warning" plus the one
            // after them, before the message is shown.
            ret=Dialogs.showOkCancel(self,msg.substring(8),title);
            if (ret==JOptionPane.OK_OPTION){
               // On OK the same two fields are set as after a clean compile, using what the
               // compiler holds after this call.
               property.setSource(StatementCompiler.getStatement());
               property.setStatementText(statement);
               return 0;
            }
            return -1;
         }else {
            // On this path the message is rebuilt from the property name and the compiler text,
            // without the question about storing.
            msg="Property ["+property.getName()+"]                                           \n"+ex.getMessage();
            Dialogs.showMessage(self,msg,title);
            return -1;
         }
      }
   }

   //--------------------------------
   // enable or disable editing depending on the run state
   //--------------------------------
   void updateEditable(){
      boolean enabled=true;
      // Editing is locked while the main frame is running or cycling; Close and Help stay usable.
      if (MainFrame.isRunning() || MainFrame.isCycling()) enabled=false;
      nameField.setEnabled(enabled);
      valueField.setEnabled(enabled);
      typeCombo.setEnabled(enabled);
      radixCombo.setEnabled(enabled);
      statementArea.setEnabled(enabled);
      addButton.setEnabled(enabled);
   }

   //--------------------------------
   public static void main(String[] args){
   }
}
