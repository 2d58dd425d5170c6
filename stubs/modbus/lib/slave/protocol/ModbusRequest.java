/*
 * Stand-in for the Modbus slave library's request (no registry serves the library).
 */
package modbus.lib.slave.protocol;

/**
 * A request PDU (function code and data) with its unit id and, for TCP, its transaction id.
 */
public class ModbusRequest {
  private final int transactionId;
  private final int unitId;
  private final int functionCode;
  private final byte[] data;

  public ModbusRequest(int transactionId, int unitId, int functionCode, byte[] data) {
    this.transactionId = transactionId;
    this.unitId = unitId;
    this.functionCode = functionCode;
    this.data = data;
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

  /** The 16-bit big-endian field at byte offset i of the data. */
  public int getWord(int i) {
    return ((data[i] & 0xFF) << 8) | (data[i + 1] & 0xFF);
  }

  public ModbusResponse createResponse(byte[] responseData) {
    return new ModbusResponse(transactionId, unitId, functionCode, responseData);
  }

  public ModbusResponse createExceptionResponse(int code) {
    return new ModbusResponse(transactionId, unitId, functionCode | 0x80, new byte[] {(byte) code});
  }
}
