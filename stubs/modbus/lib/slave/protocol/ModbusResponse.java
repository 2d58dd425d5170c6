/*
 * Stand-in for the Modbus slave library's response (no registry serves the library).
 */
package modbus.lib.slave.protocol;

/**
 * A response PDU (function code and data) with the unit id and, for TCP, the transaction id of
 * the request it answers.
 */
public class ModbusResponse {
  private final int transactionId;
  private final int unitId;
  private final int functionCode;
  private final byte[] data;

  ModbusResponse(int transactionId, int unitId, int functionCode, byte[] data) {
    this.transactionId = transactionId;
    this.unitId = unitId;
    this.functionCode = functionCode;
    this.data = data;
  }

  public int getTransactionId() {
    return transactionId;
  }

  public int getUnitId() {
    return unitId;
  }

  public int getFunctionCode() {
    return functionCode;
  }

  public byte[] getData() {
    return data;
  }
}
