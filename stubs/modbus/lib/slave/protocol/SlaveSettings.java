/*
 * Stand-in for the Modbus slave library's 32/64-bit value settings (no registry serves the
 * library).
 */
package modbus.lib.slave.protocol;

/**
 * How holding and input registers of 32 and 64 bits go on the wire: little endian puts the low
 * word first; word registers gives each 16-bit word its own address; word count makes the
 * quantity of a request count 16-bit words instead of registers.
 */
public class SlaveSettings {
  private final boolean littleEndian;
  private final boolean wordRegisters;
  private final boolean wordCount;

  public SlaveSettings() {
    this(false, false, false);
  }

  public SlaveSettings(boolean littleEndian, boolean wordRegisters, boolean wordCount) {
    this.littleEndian = littleEndian;
    this.wordRegisters = wordRegisters;
    this.wordCount = wordCount;
  }

  public boolean isLittleEndian() {
    return littleEndian;
  }

  public boolean isWordCount() {
    return wordCount;
  }

  /** True when a register of n words takes n addresses (word registers). */
  public boolean isWordRegisters() {
    return wordRegisters;
  }
}
