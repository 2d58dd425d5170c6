/*
 * Stand-in for the Modbus slave library's address mapping of a slave (no registry serves the
 * library).
 */
package modbus.lib.slave.protocol;

/**
 * The four address ranges of a slave: first holding registers, second input registers, third
 * discrete inputs, fourth coils. A range maps Modbus addresses 0..count-1 to the register
 * addresses start..start+count-1 (for bits: bit a is bit a%16 of the word at start + a/16).
 * The mode swaps the two bytes of each word that coils and discrete inputs are taken from.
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
  private boolean mode = true;

  SlaveConfig copy() {
    SlaveConfig c = new SlaveConfig();
    for (int i = 0; i < 4; i++) {
      c.ranges[i].start = ranges[i].start;
      c.ranges[i].count = ranges[i].count;
    }
    c.mode = mode;
    return c;
  }

  public Range getFirstRange() {
    return ranges[0];
  }

  public Range getSecondRange() {
    return ranges[1];
  }

  public Range getThirdRange() {
    return ranges[2];
  }

  public Range getFourthRange() {
    return ranges[3];
  }

  public boolean getMode() {
    return mode;
  }

  public void setMode(boolean mode) {
    this.mode = mode;
  }
}
