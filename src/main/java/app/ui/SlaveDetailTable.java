/*
 * Sets up a Swing table for one slave's registers. The type column (3) and the radix column (4)
 * get drop-down editors, and Boolean columns get a button editor. Clicking that button in column 6
 * loads the selected row's register into the editor dialog stored on MainFrame and shows it over
 * the parent frame. The constructor must call super(theModel) first, because the columns that the
 * setup steps look up by index come from the model. Tooltips are added separately by
 * setupRenderers.
 */
package app.ui;

import data.Data;
import data.Register;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

//******************************************************************************************************
// JTable subclass for the Register Table
//******************************************************************************************************
class SlaveDetailTable extends JTable{

   //-------------------------
   // Attributes
   //-------------------------
   static ButtonCellEditor buttonEditor;
   /**
    * Holds the radix choices; it is the editor component for column 4.
    */
   JComboBox radixCombo;
   JComboBox typeCombo;
   JFrame parent;
   /**
    * Kept so the button handler can cast it to RegisterTableModel for the slave id.
    */
   AbstractTableModel model;


   //-------------------------
   // Constructor
   //-------------------------
   SlaveDetailTable(AbstractTableModel theModel, JFrame parent){
      // The model must report at least five columns, because createRadixEditor looks up index 4.
      super(theModel);
      model=theModel;
      // The field is static, so every table shares one editor; this clears it until
      // initButtonEditor stores this table's own.
      buttonEditor = null;
      this.parent=parent;
      createTypeEditor();
      createRadixEditor();
      // Runs after parent is assigned, because the RegisterDialog built there takes parent as its
      // owner.
      initButtonEditor();
   }

   //--------------------------------
   // Set up the data type editor for the data column
   //--------------------------------
   void createTypeEditor(){
      typeCombo=new JComboBox();
      typeCombo.addItem("int16");
      typeCombo.addItem("int32");
      typeCombo.addItem("float32");
      typeCombo.addItem("float64");
      // The chosen string, such as "float32", is what the model's setValueAt receives.
      getColumnModel().getColumn(3).setCellEditor(new DefaultCellEditor(typeCombo));
   }

   //--------------------------------
   // Set up the radix selection value editor
   //--------------------------------
   void createRadixEditor(){
      radixCombo=new JComboBox();

      // The radix is stored as text, so a model reading it must parse it, e.g. "16" to base 16.
      radixCombo.addItem("2");
      radixCombo.addItem("8");
      radixCombo.addItem("10");
      radixCombo.addItem("16");
      getColumnModel().getColumn(4).setCellEditor(new DefaultCellEditor(radixCombo));
   }

   //--------------------------------
   // create the button cell editor which will
   // spawn the editor dialog
   //--------------------------------
   void initButtonEditor(){
      JButton button=new JButton();
      buttonEditor=new ButtonCellEditor(button);
      // Any column whose class is Boolean gets this editor, so column 5 is covered as well as
      // column 6.
      setDefaultEditor(Boolean.class, buttonEditor);
      // One dialog is stored on MainFrame, so the most recently built table replaces any earlier
      // table's dialog.
      MainFrame.setEditorDialog(new RegisterDialog(parent,buttonEditor));

      button.addActionListener(new ActionListener(){
         public void actionPerformed(ActionEvent e){
            int row = getSelectedRow();
            int col = getSelectedColumn();
            // A click in column 5 reaches this handler too but opens nothing.
            if (col!=6) return;  //only column 6 opens the editor
            MainFrame.getEditorDialog().load(row,col);

            //--show the selected register in the editor dialog
            Register register=Data.getCurrentRegister(row);
            // The model must be a RegisterTableModel here, or this cast throws on the click.
            MainFrame.getEditorDialog().showRegister(((RegisterTableModel)model).getSlaveId(),register,
                  "Slave: ["+((RegisterTableModel)model).getSlaveId()+"]"+
                  " Register: ["+register.getAddress()+"]");
            // Placed before it is shown, so the dialog first appears centred on the frame.
            MainFrame.getEditorDialog().setLocationRelativeTo(parent);
            MainFrame.getEditorDialog().setVisible(true);
         }
      });
   }

   //--------------------------------
   // sets up column renderers with their tool tips
   //--------------------------------
   void setupRenderers(){
      new DefaultTableCellRenderer();
      TableColumn column=getColumnModel().getColumn(0);
      DefaultTableCellRenderer defaultRenderer=new DefaultTableCellRenderer();
      // Each column gets its own renderer instance, because the tooltip is set on the renderer
      // itself.
      defaultRenderer.setToolTipText("Register address (1-2147483647)");
      column.setCellRenderer(defaultRenderer);
      column=getColumnModel().getColumn(1);
      defaultRenderer=new DefaultTableCellRenderer();
      defaultRenderer.setToolTipText("Name for register");
      column.setCellRenderer(defaultRenderer);
      column=getColumnModel().getColumn(2);
      defaultRenderer=new DefaultTableCellRenderer();
      defaultRenderer.setToolTipText("Register value");
      column.setCellRenderer(defaultRenderer);
      column=getColumnModel().getColumn(3);
      defaultRenderer=new DefaultTableCellRenderer();
      defaultRenderer.setToolTipText("Click for types of register");
      column.setCellRenderer(defaultRenderer);
      column=getColumnModel().getColumn(4);
      defaultRenderer=new DefaultTableCellRenderer();
      defaultRenderer.setToolTipText("Click for radix for register");
      column.setCellRenderer(defaultRenderer);
      // The Boolean default renderer draws these columns as check boxes.
      getColumnModel().getColumn(5).setCellRenderer(getDefaultRenderer(Boolean.class));
      getColumnModel().getColumn(6).setCellRenderer(getDefaultRenderer(Boolean.class));
   }

   //--------------------------------
   ButtonCellEditor getButtonEditor(){
      // Returns the shared static editor, i.e. the one built by the most recently constructed
      // table.
      return buttonEditor;
   }
}
