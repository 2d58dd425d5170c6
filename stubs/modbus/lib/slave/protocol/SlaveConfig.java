/*
 * Stand-in for the Modbus slave library's address mapping of a slave (no registry serves the
 * library).
 */
package modbus.lib.slave.protocol;

/**
 * The four address ranges of a slave: holding registers, input registers, discrete inputs and
 * coils. A range maps Modbus addresses 0..count-1 to the register
 * addresses start..start+count-1 (for bits: bit a is bit a%16 of the word at start + a/16).
 * Swap bytes swaps the two bytes of each word that coils and discrete inputs are taken from.
 */
public class SlaveConfig {
  public static class Range {
    private int start;
    private int count;

    Range(int start, int count) {
      this.start = start;
      this.count = count;
    }

    public int getStart() {
      return start;
    }

    public void setStart(int start) {
      this.start = start;
    }

    public int getCount() {
      return count;
    }

    public void setCount(int count) {
      this.count = count;
    }
  }

  static final String[] NAMES = {"Holding Register", "Input Register", "Discrete Input", "Coil"};

  final Range[] ranges = {new Range(0, 65536), new Range(0, 0), new Range(0, 0), new Range(0, 65536)};
  private boolean swapBytes = true;

  SlaveConfig copy() {
    SlaveConfig c = new SlaveConfig();
    for (int i = 0; i < 4; i++) {
      c.ranges[i].start = ranges[i].start;
      c.ranges[i].count = ranges[i].count;
    }
    c.swapBytes = swapBytes;
    return c;
  }

  public Range getHoldingRange() {
    return ranges[0];
  }

  public Range getInputRange() {
    return ranges[1];
  }

  public Range getDiscreteInputRange() {
    return ranges[2];
  }

  public Range getCoilRange() {
    return ranges[3];
  }

  public boolean isSwapBytes() {
    return swapBytes;
  }

  public void setSwapBytes(boolean swapBytes) {
    this.swapBytes = swapBytes;
  }
}
