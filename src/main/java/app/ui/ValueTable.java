/*
 * Displays a SlaveTableModel in a JTable and keeps the owning frame in the parent field; the
 * constructor does nothing else.
 */
package app.ui;

import javax.swing.JFrame;
import javax.swing.JTable;

//******************************************************************************************************
// Table for the slave table model
//******************************************************************************************************
class ValueTable extends JTable{

   //-------------------------
   // Attributes
   //-------------------------
   JFrame parent;

   //-------------------------
   // Constructor
   //-------------------------
   ValueTable(SlaveTableModel theModel, JFrame parent){
      super(theModel);
      this.parent=parent;
   }
}
