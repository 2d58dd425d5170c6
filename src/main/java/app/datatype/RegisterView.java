/*
 * Exposes one slave's registers from the Data store to the Modbus library's RegisterModel, so
 * incoming requests can read, write and size them by address. Each per-address method looks the
 * register up with Data.lookupRegister and this view's slave id. A ValidationException on that
 * path becomes a ModbusException with ILLEGAL_ADDRESS. Writes also notify the slave's listener in
 * MainFrame and mark the data as modified.
 */
package app.datatype;

import app.ui.MainFrame;

import data.Data;
import data.Register;

import modbus.lib.slave.protocol.ModbusException;
import modbus.lib.slave.protocol.RegisterModel;
import modbus.lib.slave.protocol.SlaveConfig;
import modbus.lib.slave.protocol.SlaveSettings;

import app.ui2.ValidationException;

public class RegisterView extends RegisterModel {
  /**
   * Selects which slave's registers Data returns; the two-argument constructor leaves it at 0.
   */
  short slaveId;

  public RegisterView(SlaveSettings settings, SlaveConfig config, short slaveId) {
    super(settings, config);
    this.slaveId = slaveId;
  }

  public RegisterView(SlaveSettings settings, SlaveConfig config) {
    super(settings, config);
  }

  public int[] getRegisterSizes() {
    return Data.getRegisterSizes(this.slaveId);
  }

  public short getSlaveId() {
    return this.slaveId;
  }

  /**
   * True only for the type names float32 and float64; int16, int32 and any other name give false.
   */
  public boolean isFloat(int address) throws ModbusException {
    try {
      Register register = Data.lookupRegister(address, this.slaveId);
      return register.getDataTypeName().equals("float32") || register.getDataTypeName().equals("float64");
    }
    catch (ValidationException validationexception) {
      throw new ModbusException(ModbusException.ILLEGAL_ADDRESS);
    }
  }

  /**
   * Stores the value, then calls the slave's listener for the same address with 2 and then 7, and
   * only then flags the data as modified; a ValidationException anywhere in the try skips the
   * remaining steps.
   */
  public void setLongValue(int address, long value) throws ModbusException {
    try {
      Data.lookupRegister(address, this.slaveId).setValue(value);
      MainFrame.findSlaveListener(this.slaveId).updateRegister(address, 2, this.slaveId);
      MainFrame.findSlaveListener(this.slaveId).updateRegister(address, 7, this.slaveId);
      Data.setModified(true);
    }
    catch (ValidationException validationexception) {
      throw new ModbusException(ModbusException.ILLEGAL_ADDRESS);
    }
  }

  /**
   * Same sequence as setLongValue, storing a double instead.
   */
  public void setDoubleValue(int address, double value) throws ModbusException {
    try {
      Data.lookupRegister(address, this.slaveId).setValue(value);
      MainFrame.findSlaveListener(this.slaveId).updateRegister(address, 2, this.slaveId);
      MainFrame.findSlaveListener(this.slaveId).updateRegister(address, 7, this.slaveId);
      Data.setModified(true);
    }
    catch (ValidationException validationexception) {
      throw new ModbusException(ModbusException.ILLEGAL_ADDRESS);
    }
  }

  public long getLongValue(int address) throws ModbusException {
    try {
      // The stored value is cast to long, so a floating-point value loses its fraction toward
      // zero, for example 2.9 gives 2 and -2.9 gives -2.
      return (long)Data.lookupRegister(address, this.slaveId).getValue();
    }
    catch (ValidationException validationexception) {
      throw new ModbusException(ModbusException.ILLEGAL_ADDRESS);
    }
  }

  public double getDoubleValue(int address) throws ModbusException {
    try {
      return Data.lookupRegister(address, this.slaveId).getValue();
    }
    catch (ValidationException validationexception) {
      throw new ModbusException(ModbusException.ILLEGAL_ADDRESS);
    }
  }

  /**
   * Maps the register's type name to its width in bytes: int16 is 2, int32 and float32 are 4,
   * float64 is 8. An unrecognised name throws IllegalArgumentException, which is unchecked and so
   * is not turned into ILLEGAL_ADDRESS.
   */
  public int getByteSize(int address) throws ModbusException {
    try {
      String s = Data.lookupRegister(address, this.slaveId).getDataTypeName();
      if (s.equals("int16")) {
        return 2;
      } else if (s.equals("int32")) {
        return 4;
      } else if (s.equals("float32")) {
        return 4;
      } else if (s.equals("float64")) {
        return 8;
      } else {
        throw new IllegalArgumentException("Unknown type: " + s);
      }
    }
    catch (ValidationException validationexception) {
      throw new ModbusException(ModbusException.ILLEGAL_ADDRESS);
    }
  }

  public int[] getRegisterAddresses() {
    return Data.getRegisterAddresses(this.slaveId);
  }

  /**
   * A register is writable when its Write flag is set.
   */
  public boolean isWritable(int address) throws ModbusException {
    try {
      return Data.lookupRegister(address, this.slaveId).isWritable();
    }
    catch (ValidationException validationexception) {
      throw new ModbusException(ModbusException.ILLEGAL_ADDRESS);
    }
  }
}
