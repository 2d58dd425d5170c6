package app.ui;

import data.Data;
import data.Register;

import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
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

import app.ui2.CompileException;
import app.ui2.Dialogs;
import app.ui2.EmptySelectionException;
import app.ui2.ValidationException;
import app.ui2.ValueParser;
import compiler.StatementCompiler;
import modbus.lib.core.error.ConfigException;

/**
 * Builds one or more Register objects from the form and adds them to the slave chosen in
 * slaveCombo. Each validate step shows its own message and returns -1 on bad input.
 */
public class AddRegisterDialog extends JDialog {

  Register register = null ;
  AddRegisterDialog self ;
  JTextField quantityField, addressField, nameField, valueField ;
  JComboBox typeCombo, radixCombo ;
  JCheckBox writeCheckBox ;
  JTextArea statementArea ;
  JButton addButton ;
  JFrame parent ;
  /**
   * Holds slave ids as decimal text (see insertSlave). compileStatement parses the selected item
   * back with Short.parseShort.
   */
  final JComboBox slaveCombo ;

  AddRegisterDialog(JFrame parent){

    this.parent = parent ;
    self = this ;
    setTitle(MainFrame.getAppName() + ": Add a Slave Register") ;
    Container contentDialog = getContentPane() ;
    contentDialog.setLayout(new BoxLayout(contentDialog,BoxLayout.Y_AXIS)) ;

    Border emptyBorder5 = BorderFactory.createEmptyBorder(5, 5, 5, 20) ;
    Border  leftBorder = BorderFactory.createEmptyBorder(5, 0, 5, 5) ;
    MatteBorder  labelBorder = BorderFactory.createMatteBorder(5, 0, 5, 5,parent.getBackground()) ;

    // create the top three panels
    JPanel slavePanelPart = new JPanel() ;
    JPanel slaveLabelPanel = new JPanel() ;
    JPanel slaveComboPanel = new JPanel() ;

    // a horizontal box layout for labels
    slaveLabelPanel.setLayout(new BoxLayout(slaveLabelPanel,BoxLayout.X_AXIS)) ;
    slaveLabelPanel.setBorder(BorderFactory.createEmptyBorder(20, 0, 20, 0)) ;

    // a horizontal box layout for combos
    slaveComboPanel.setLayout(new BoxLayout(slaveComboPanel,BoxLayout.X_AXIS)) ;
    slaveComboPanel.setBorder(BorderFactory.createEmptyBorder(20, 0, 20, 0)) ;

    // a main box layout containing the top two panels
    slavePanelPart.setLayout(new BoxLayout(slavePanelPart,BoxLayout.X_AXIS)) ;
    slavePanelPart.setBorder(BorderFactory.createTitledBorder("Select a slave")) ;

    slaveCombo = new JComboBox() ; // for display and store of slaves
    JLabel lab_1 = new JLabel("Slave Id: ") ;
    lab_1.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 28)) ;
    lab_1.setToolTipText("Select the slave you want to add registers to") ;

    // Picking a slave here also selects the matching tab in the main frame, so the two selections
    // stay in step.
    slaveCombo.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed( java.awt.event.ActionEvent evt ) {
        String title = (String) slaveCombo.getSelectedItem() ;
        if(title == null) {
          // no slaves in list
          return ;
        }
        MainFrame.setSelectedTitle(title) ;
        MainFrame.selectTab(title) ;
      }
    }) ;

    slaveLabelPanel.add(lab_1) ;
    slaveComboPanel.add(slaveCombo) ;
    slavePanelPart.add(slaveLabelPanel) ;
    slavePanelPart.add(slaveComboPanel) ;

     // register quantity, address, name and value
    JPanel fieldPanelPart1 = new JPanel() ; // first part of the form
    // a two vertical element grid
    GridLayout twoVerticalElementGrid = new GridLayout(2,1) ;
    // a one vertical element grid
    GridLayout oneVerticalElementGrid = new GridLayout(1,1) ;
    fieldPanelPart1.setLayout(new BoxLayout(fieldPanelPart1, BoxLayout.X_AXIS)) ;


    JPanel textLabelPanel = new JPanel() ;
    // Seven rows to match the seven inputs in inputPanel. Labels and inputs must be added in the
    // same order, or they no longer line up.
    textLabelPanel.setLayout(new GridLayout(7,1)) ;

    JLabel lab1 = new JLabel("Quantity:") ;
    lab1.setBorder(emptyBorder5) ;
    textLabelPanel.add(lab1) ;

    JLabel lab2 = new JLabel("Address:") ;
    JLabel lab3 = new JLabel("Name:") ;
    JLabel lab4 = new JLabel("Value:") ;
    JLabel lab5 = new JLabel("Type:") ;
    JLabel lab6 = new JLabel("Radix:") ;
    JLabel lab7 = new JLabel("Write:") ;

    lab2.setBorder(emptyBorder5) ;
    lab3.setBorder(emptyBorder5) ;
    lab4.setBorder(emptyBorder5) ;
    lab5.setBorder(emptyBorder5) ;
    lab6.setBorder(emptyBorder5) ;
    lab7.setBorder(emptyBorder5) ;

    textLabelPanel.add(lab2) ;
    textLabelPanel.add(lab3) ;
    textLabelPanel.add(lab4) ;
    textLabelPanel.add(lab5) ;
    textLabelPanel.add(lab6) ;
    textLabelPanel.add(lab7) ;

    JPanel inputPanel = new JPanel() ;
    inputPanel.setLayout(new GridLayout(7,1)) ;

    quantityField = new JTextField(30) ;
    quantityField.setText("1") ; // add one by default
    quantityField.setToolTipText("Quantity of registers to add") ;
    lab1.setToolTipText("Quantity of registers to add") ;

    addressField = new JTextField(30) ;
    addressField.setToolTipText("Address of register") ;
    lab2.setToolTipText("Address of register") ;

    nameField = new JTextField(30) ;
    lab3.setToolTipText("Optional name for register") ;

    valueField = new JTextField(30) ;
    lab4.setToolTipText("Value in register") ;
    valueField.setText("0") ;

    String [] types = {
      "Integer 16-bit",
      "Integer 32-bit",
      "Floating-point 32-bit",
      "Floating-point 64-bit"} ;

    typeCombo = new JComboBox(types) ;
    lab5.setToolTipText("Type and size of value");

    // specify radices
    String [] radices  = {"2", "8","10", "16"} ;

    radixCombo = new JComboBox(radices) ;
    // Index 2 is "10" in radices.
    radixCombo.setSelectedIndex(2) ; // set the default to decimal
    lab6.setToolTipText("Radix to use to display value (Integers only)") ;

    writeCheckBox = new JCheckBox() ;
    lab7.setToolTipText("Value can be written to by master(on)") ;



    // add some decoration around components
    quantityField.setBorder(new CompoundBorder(labelBorder, quantityField.getBorder())) ;
    inputPanel.add(quantityField) ;

    addressField.setBorder(new CompoundBorder(labelBorder, addressField.getBorder())) ;

    nameField.setBorder(new CompoundBorder(labelBorder, nameField.getBorder())) ;


    valueField.setBorder(new CompoundBorder(labelBorder, valueField.getBorder())) ;

    writeCheckBox.setBorder(leftBorder) ;

    inputPanel.add(addressField) ;
    inputPanel.add(nameField) ;
    inputPanel.add(valueField) ;
    inputPanel.add(typeCombo) ;
    inputPanel.add(radixCombo) ;
    inputPanel.add(writeCheckBox) ;

    fieldPanelPart1.add(textLabelPanel) ;
    fieldPanelPart1.add(inputPanel) ;

    // text area extended over buttons
    JPanel lastPanel = new JPanel() ;
    lastPanel.setLayout(new BoxLayout(lastPanel, BoxLayout.X_AXIS)) ;

    JPanel bottomLeftPanel = new JPanel() ;
    bottomLeftPanel.setLayout(oneVerticalElementGrid) ;

    JLabel lab8 = new JLabel("Statement:") ;
    lab8.setToolTipText("Optional expression used to "+
    "calculate the value of the register at every Cycle Time "+
    "(Settings->General)" ) ;
    lab8.setBorder(emptyBorder5) ;
    bottomLeftPanel.add(lab8) ;

    // put the buttons and statement text area in this panel so they can form
    // a single vertical tall-enough element to the right of the text area
    JPanel statementPart = new JPanel() ;
    statementPart.setLayout(twoVerticalElementGrid) ;

    statementArea = new JTextArea("", 5, 30) ;
    statementArea.setLineWrap(true) ;
    statementArea.setWrapStyleWord(true) ;
    Border lineBorder = BorderFactory.createLineBorder(parent.getBackground()) ;

    // add the buttons
    addButton = new JButton("Add") ;
    JButton closeButton = new JButton("Close") ;
    JButton helpButton = new JButton("Help") ;

    addButton.addActionListener(new java.awt.event.ActionListener(){
      public void actionPerformed(ActionEvent evt){

        // A new Register on every press, so registers already added are not changed by later
        // edits.
        register = new Register() ;

        // ensure the user selected a slave from the combo
        String slaveTitle = (String) slaveCombo.getSelectedItem() ;
        if(slaveTitle == null) {
          Dialogs.showMessage(self,
          "Please select a slave. \nIf none listed, add slaves on the  Settings->General Menu",
          Dialogs.getErrorTitle()) ;
          return ;
        }

        // input quantity of regs to add
        int count = 0 ;
        String qty = quantityField.getText().trim() ;
        // On -1 the handler stops and leaves the form as typed, so the user can correct it.
        if((count=validateQuantity(qty, register, Dialogs.getErrorTitle()))< 0) return ;

        // input Address
        int address = 0 ;
        String addr = addressField.getText().trim() ;
        if((address=validateAddress(addr, register, Dialogs.getErrorTitle())) < 0) return ;

        // Get any name
        String name = nameField.getText().trim() ;
        register.setName(name) ;

        // Get the selected type of data being stored
        String type = (String) typeCombo.getSelectedItem() ;
        register.setDataTypeName(type) ;

        // Get the selected Radix (which is stored into comment)
        String radix = (String) radixCombo.getSelectedItem() ;
        register.setRadix(radix) ;

        // Input the value
        String value = valueField.getText().trim() ;
        // This runs after the type and radix are stored, because the parser is handed the same
        // register.
        if((validateValue(value, register, Dialogs.getErrorTitle()))< 0) return ;

        // Set the write option
        if(writeCheckBox.isSelected()) register.setWritable(true) ;
        else register.setWritable(false) ;

        // Compile and store the statement
        String statement = statementArea.getText().trim() ;
        if(compileStatement(statement, register, Dialogs.getErrorTitle())<0) return ;

        // now add as many registers as is specified by quantity
        // and adjust the address by the register width for the type
        int incrementInBytes = getRegisterWidth() ;

        Register [] tmpRegs ; Register loop = register ;

        // reserve the registers in the selected slave's model
        if(addRegisterToSlave(register, count) < 0) return ;

        // build one register per address step
        if((tmpRegs = buildRegisters(count, loop, incrementInBytes)) == null) return ;

        // A ValidationException is shown, but the inputs below are still cleared.
        try {
          // insert all the new registers
          Data.addRegisters(tmpRegs) ;
        } catch (ValidationException e){
          Dialogs.showMessage(self, e.getMessage(), Dialogs.getErrorTitle()) ;
        }

        // clear the input fields for ease of add
        clearInputs() ;
        clearInputs() ;
      }
    }) ;

    closeButton.addActionListener(new java.awt.event.ActionListener(){
      public void actionPerformed(ActionEvent evt){
        // Resets the form so it opens blank, apart from quantity, next time.
        clearInputs() ;
        setVisible(false) ;
      }
    });

    helpButton.addActionListener(new java.awt.event.ActionListener(){
      public void actionPerformed(ActionEvent evt){
        MainFrame.getHelpDialog().showPage("registers.html#registers_adding") ;
      }
    });

    JPanel buttonsPanel = new JPanel() ;
    buttonsPanel.add(addButton) ;
    buttonsPanel.add(closeButton) ;
    buttonsPanel.add(helpButton) ;

    // now add the text area to a scrollpane
    JScrollPane scroll = new JScrollPane(statementArea) ;
    scroll.setBorder(new CompoundBorder(lineBorder, scroll.getBorder())) ;
    scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS) ;

    // add the scroll and the buttons to a two-row panel
    statementPart.add(scroll) ;
    statementPart.add(buttonsPanel) ;

    lastPanel.add(bottomLeftPanel) ;
    lastPanel.add(statementPart) ;

    // add the three parts to the dialog
    contentDialog.add(slavePanelPart) ;
    contentDialog.add(fieldPanelPart1) ;
    contentDialog.add(lastPanel) ;

    pack() ;
    // centres the dialog over the parent
    this.setLocationRelativeTo(parent) ;
  }

  /** index is where the slave goes in the combo */
  void insertSlave(int index,  short slave) {
    String title = Short.toString(slave) ;
    slaveCombo.insertItemAt(title, index) ;
  }

  /** index is the position in the combo of the slave that must be removed */
  void removeSlave(int index) {
    slaveCombo.removeItemAt(index) ;
  }

  /** selects the combo entry matching the currently selected slave title */
  void selectSlave() {
    for(int i = 0; i < slaveCombo.getItemCount() ; i++){
      if(MainFrame.getSelectedTitle().equals(slaveCombo.getItemAt(i))){
        slaveCombo.setSelectedItem(slaveCombo.getItemAt(i)) ; // pick item
      }
    }
  }

  /**
   * <code>int qty</code> is how many regs to insert
   */
  int addRegisterToSlave(Register reg, int qty) {
    try {
      int address = reg.getAddress() ;
      int size = reg.sizeOf(reg.getDataTypeName()) ;
      MainFrame.getSelectedSlaveModel().addRegister(address, size, qty) ;
    } catch (ConfigException ce) {
        Dialogs.showMessage(self, ce.getMessage(), Dialogs.getErrorTitle()) ;
        return -1 ;
    }
    return 0 ;
  }

  /**
   * Accepts decimal 0 to 2147483647. On success it stores the address as the register's case and
   * returns it; otherwise it shows a message and returns -1. Text outside int range fails parseInt
   * and gets the range message.
   */
  int validateAddress(String address, Register reg, String dialogTitle) {

    try {

      // check that we have a non-empty address
      if(address.equals("")) throw new ValidationException("Address: value missing") ;
      int addr = Integer.parseInt(address) ;
      if(addr < 0) throw new ValidationException("Address: must be in range 0 to 2147483647") ;
      reg.setAddress(addr) ;
      return addr ;

    } catch (ValidationException ve) {
      Dialogs.showMessage(self, ve.getMessage(), dialogTitle) ;
      return -1 ;

    } catch (NumberFormatException e){
      Dialogs.showMessage(self , "Address: "+
      "address must be a number in range:\n0 to 2147483647", dialogTitle) ;
      return -1 ;
    }
  }

  /**
   * Returns 0 once the parsed value is stored on reg, or -1 after a message.
   */
  int validateValue(String value, Register reg, String dialogTitle){
    try {
      // check that we have a non-empty value
      if(value.equals("")) throw new ValidationException("Value: value missing") ;
      reg.setValue(ValueParser.parseValue(self, reg, value)) ;

    } catch (EmptySelectionException ese){
      String m = "Register: "+reg.getAddress()+ese.getMessage() ;
      Dialogs.showMessage(self, m, Dialogs.getErrorTitle()) ;
      return -1 ;

    } catch (ValidationException ve) {
      Dialogs.showMessage(self, ve.getMessage(), dialogTitle) ;
      return -1 ;

    } catch (NumberFormatException e){
      String m = "Register:["+reg.getAddress()+"]"+
                  "\nValue: value must be a number" ;
      Dialogs.showMessage(self, m, dialogTitle) ;
      return -1 ;
    }
    return 0 ;
  }

  /** resets the input fields, except quantity, to their defaults */
  void clearInputs() {
    // clear the input fields for ease of add
    addressField.setText("") ;
    nameField.setText("") ;
    valueField.setText("0") ;
    statementArea.setText("") ; ;
    writeCheckBox.setSelected(false) ;
  }

  /**
   * Stores a single register through Data.putRegister. Returns -1 after showing the validation
   * message.
   */
  int saveRegister(Register reg, String dialogTitle) {

    try {
      // inserts one register
      Data.putRegister(reg, false) ;

    } catch (ValidationException e){
      Dialogs.showMessage(self, e.getMessage(), dialogTitle) ;
      return -1 ;
    }

    return 0 ;
  }

  /**
   * A null or empty statement is accepted and nothing is stored. Compilation uses the selected
   * slave id, which must parse as a short.
   */
  int compileStatement(String statement, Register reg, String dialogTitle) {
    if(statement == null || statement.equals("")) return 0 ;
    try {
      // parse the statement
      StatementCompiler.compile(statement, false, Short.parseShort((String) slaveCombo.getSelectedItem())) ;
      // store compiled statement and its text
      reg.setSource(StatementCompiler.getStatement()) ; // store compiled statement
      reg.setStatementText(statement) ; // the text shown for the statement
      StatementCompiler.getStatement().evaluateDouble(0.0) ;
    } catch (CompileException e) {
    
      String title = MainFrame.getAppName()+": Statement Compilation Error " ;
      String message = e.getMessage() + "\nDo you still want to store the register?" ;
      
      if(e.getMessage().startsWith("Warning")) {
        // Warnings let the user keep the register with the compiled statement. substring(8) drops
        // an eight-character prefix such as "Warning:". Any other error returns -1.
        if(Dialogs.showOkCancel(self,      // containing frame
                                message.substring(8),  // msg
                                title)  // cancel - keep up trying to process
                                == JOptionPane.OK_OPTION) { // OK - so continue saving
          // store compiled statement and its text
          reg.setSource(StatementCompiler.getStatement()) ;
          reg.setStatementText(statement) ; // the text shown for the statement
          return 0 ;
        }
        return -1 ;
      }
      String m = "Register "+"["+reg.getAddress()+"]"+
                  "                                           \n"+e.getMessage() ;
      Dialogs.showMessage(self, m, title) ;
      return -1 ;
    }
    return 0 ;
  }

  /**
   * Everything that edits a register is disabled while running or cycling. The slave combo,
   * quantity, Close and Help stay enabled, so the slave can still be changed.
   */
  void setInputsEnabled() {
    boolean state = true ; // input fields enabled state

    if(MainFrame.isRunning()|| MainFrame.isCycling()) {
      // slave selection can be changed
      state = false ;
    }
    addressField.setEnabled(state) ;
    nameField.setEnabled(state) ;
    valueField.setEnabled(state) ;
    typeCombo.setEnabled(state) ;
    radixCombo.setEnabled(state) ;
    writeCheckBox.setEnabled(state) ;
    statementArea.setEnabled(state) ;
    addButton.setEnabled(state) ;
  }

  /**
   * Accepts 1 to 65536. Returns the quantity, or -1 after a message.
   */
  int validateQuantity(String qty, Register reg, String dialogTitle) {

    int quantity = 0 ;
    try {

      // check that we have a non-empty quantity
      if(qty.equals("")) throw new ValidationException("Quantity: value missing") ;
      quantity = Integer.parseInt(qty) ;

      // check that qty is a positive number
      if(quantity <= 0) throw new ValidationException("Quantity : must be a positive number") ;

      // check that qty  is within maxVal
      if(quantity > 65536) throw new ValidationException("Quantity : must be a number in range 1 to 65536") ;

      return quantity ;

    } catch (ValidationException ve) {
      Dialogs.showMessage(self, ve.getMessage(), dialogTitle) ;
      return -1 ;
    } catch (NumberFormatException e){
      Dialogs.showMessage(self , "Quantity: "+
      "quantity must be a number in range:\n1 to 65536", dialogTitle) ;
      return -1 ;
    }
  }

  /**
   * Address step between consecutive registers. It is 1 when the slave does not use word registers;
   * otherwise 1 for 16-bit, 2 for 32-bit and 4 for 64-bit types. An unknown type name throws
   * IllegalStateException. It reads the register field, so that must already be filled.
   */
  int getRegisterWidth() {

    // address increment per register, depending on the slave configuration
    int diff = 1 ; // default increment of one address

    if(MainFrame.getSelectedSlaveModel().getSettings().isWordRegisters()==false) return diff ;


    if(register.getDataTypeName().equals("int16")) diff = 1 ;
    else if(register.getDataTypeName().equals("int32")) diff = 2 ;
    else if(register.getDataTypeName().equals("float32")) diff = 2 ;
    else if(register.getDataTypeName().equals("float64")) diff = 4 ;
    else throw new IllegalStateException() ; // better be one of the types above

    return diff ;
  }

  /**
   * qty must be at least 1. Slot 0 is reg itself, and each later slot is a copy at the previous
   * address plus inc. Returns null, with the message already shown, if any address fails.
   */
  Register[] buildRegisters(int qty, Register reg, int inc){

    // register array tmpHolder includes the currently building reg
    Register [] tmpRegs = new Register [qty] ; tmpRegs[0] = reg ;
    Register loop = reg ;

    for(int i=1 ; i < qty; i++){
      if((loop = nextRegister(loop, inc)) == null) return null ;
      tmpRegs[i] = loop ;
    }
    return tmpRegs ;
  }

  /**
   * Copies every field but the case, which becomes the source address plus increment. The new
   * address goes through validateAddress, so a negative result is rejected.
   */
  Register nextRegister(Register reg, int increment){
    // copy reg to the next address
    Register nextReg = new Register() ;
    int addr ;
    if((addr = validateAddress(String.valueOf(reg.getAddress()+increment), nextReg, Dialogs.getErrorTitle())) < 0) return null ;
    nextReg.setAddress(addr) ;
    nextReg.setName(reg.getName()) ;
    nextReg.setDataTypeName(reg.getDataTypeName()) ;
    nextReg.setWritable(reg.isWritable()) ;
    nextReg.setValue(reg.getValue()) ;
    nextReg.setRadix(reg.getRadix()) ;
    nextReg.setSource(reg.getSource()) ;
    nextReg.setStatementText(reg.getStatementText()) ; // the text shown for the statement
    return nextReg ;
  }
}
