package app.ui;

import javax.swing.JFrame;
import javax.swing.JTable;

//******************************************************************************************************
// Table for the address mapping model
//******************************************************************************************************
class RegisterTable extends JTable{

   //-------------------------
   // Attributes
   //-------------------------
   JFrame parent;

   //-------------------------
   // Constructor
   //-------------------------
   RegisterTable(ModbusTableModel theModel, JFrame parent){
      super(theModel);
      this.parent=parent;
   }

   //-------------------------
   // The address mapping model that Apply and Close reach
   //-------------------------
   public ModbusTableModel getModel(){
      return (ModbusTableModel)super.getModel();
   }
}
