/*
 * Stand-in for the Modbus slave library's register model (no registry serves the library).
 */
package modbus.lib.slave.protocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import modbus.lib.core.error.ConfigException;

/**
 * The registers of one slave as a master sees them. A subclass gives the registers (addresses in
 * ascending order, byte sizes 2, 4 or 8) and their values; this class maps the address ranges of
 * the SlaveConfig and the 32/64-bit SlaveSettings onto 16-bit words and bits, and checks that
 * registers neither overlap nor run past the end of a range.
 */
public abstract class RegisterModel {
  private volatile SlaveSettings settings;
  private volatile SlaveConfig config;

  public RegisterModel(SlaveSettings settings, SlaveConfig config) {
    this.settings = settings;
    this.config = config.copy();
  }

  /** Byte sizes of the registers, in the order of getRegisterAddresses. */
  public abstract int[] getRegisterSizes();

  /** Addresses of the registers, ascending. */
  public abstract int[] getRegisterAddresses();

  public abstract short getSlaveId();

  public abstract int getByteSize(int address) throws ModbusException;

  public abstract boolean isFloat(int address) throws ModbusException;

  public abstract long getLongValue(int address) throws ModbusException;

  public abstract double getDoubleValue(int address) throws ModbusException;

  public abstract void setLongValue(int address, long value) throws ModbusException;

  public abstract void setDoubleValue(int address, double value) throws ModbusException;

  /** Whether a master may write the register. */
  public abstract boolean isWritable(int address) throws ModbusException;

  /** A copy of the address mapping in force. */
  public SlaveConfig getConfig() {
    return config.copy();
  }

  /** The 32/64-bit settings in force. */
  public SlaveSettings getSettings() {
    return settings;
  }

  public void setSettings(SlaveSettings settings) throws ConfigException {
    check(settings, config, getRegisterAddresses(), getRegisterSizes());
    this.settings = settings;
  }

  /** Empties the address mapping: no address is served until a config is applied. */
  public void clear() {
    SlaveConfig empty = new SlaveConfig();
    for (SlaveConfig.Range r : empty.ranges) {
      r.setCount(0);
    }
    config = empty;
  }

  public void validate() throws ConfigException {
    check(settings, config, getRegisterAddresses(), getRegisterSizes());
  }

  public void validateConfig(SlaveConfig c) throws ConfigException {
    for (int i = 0; i < 4; i++) {
      SlaveConfig.Range r = c.ranges[i];
      if (r.getStart() < 0 || r.getCount() < 0 || r.getCount() > 65536
          || (long) r.getStart() + r.getCount() > 1L + Integer.MAX_VALUE) {
        throw new ConfigException(SlaveConfig.NAMES[i] + " range: base address " + r.getStart()
            + " with " + r.getCount() + " addresses is out of range");
      }
    }
    check(settings, c, getRegisterAddresses(), getRegisterSizes());
  }

  public void applySettings(SlaveSettings s) throws ConfigException {
    setSettings(s);
  }

  /** Checks the registers as they are now against the settings in force. */
  public void applySettings() throws ConfigException {
    applySettings(settings);
  }

  public void applyConfig(SlaveConfig c) throws ConfigException {
    validateConfig(c);
    config = c.copy();
  }

  /** Checks that qty registers of size bytes from address on fit beside the present ones. */
  public void addRegister(int address, int size, int qty) throws ConfigException {
    int step = settings.isWordRegisters() ? size / 2 : 1;
    int[] addrs = getRegisterAddresses();
    int[] sizes = getRegisterSizes();
    long[] keys = new long[addrs.length + qty];
    for (int i = 0; i < addrs.length; i++) {
      keys[i] = (long) addrs[i] * 16 + sizes[i];
    }
    for (int k = 0; k < qty; k++) {
      keys[addrs.length + k] = ((long) address + (long) k * step) * 16 + size;
    }
    Arrays.sort(keys);
    int[] a = new int[keys.length];
    int[] s = new int[keys.length];
    for (int i = 0; i < keys.length; i++) {
      if (keys[i] / 16 > Integer.MAX_VALUE) {
        throw new ConfigException("Register addresses above " + Integer.MAX_VALUE + " do not fit");
      }
      a[i] = (int) (keys[i] / 16);
      s[i] = (int) (keys[i] % 16);
    }
    check(settings, config, a, s);
  }

  /** Checks the registers with the register at address taking size bytes. */
  public void setRegisterSize(int address, int size) throws ConfigException {
    int[] addrs = getRegisterAddresses();
    int[] sizes = getRegisterSizes();
    int i = Arrays.binarySearch(addrs, address);
    if (i >= 0) {
      sizes[i] = size;
    }
    check(settings, config, addrs, sizes);
  }

  private static void check(SlaveSettings s, SlaveConfig c, int[] addrs, int[] sizes)
      throws ConfigException {
    for (int i = 0; i < addrs.length; i++) {
      long end = (long) addrs[i] + (s.isWordRegisters() ? sizes[i] / 2 : 1);
      if (i + 1 < addrs.length && end > addrs[i + 1]) {
        throw new ConfigException("Registers at addresses " + addrs[i] + " and " + addrs[i + 1]
            + " overlap");
      }
      for (int r = 0; r < 2; r++) {
        long start = c.ranges[r].getStart();
        long limit = start + c.ranges[r].getCount();
        if (addrs[i] >= start && addrs[i] < limit && end > limit) {
          throw new ConfigException("Register at address " + addrs[i] + " does not fit in the "
              + SlaveConfig.NAMES[r] + " range");
        }
      }
    }
  }

  /** Reads quantity words (or registers, without word count) of range 0 (holding) or 1 (input). */
  public int[] readWords(int range, int address, int quantity) throws ModbusException {
    SlaveSettings s = settings;
    SlaveConfig.Range g = config.ranges[range];
    List<int[]> parts = locate(s, g.getStart(), g.getCount(), address, quantity, s.isWordCount());
    int[] out = new int[total(parts)];
    int n = 0;
    for (int[] p : parts) {
      System.arraycopy(words(s, p[0]), p[1], out, n, p[2]);
      n += p[2];
    }
    return out;
  }

  /** Writes holding registers; quantity counts words when countWords, else registers. */
  public void writeWords(int address, int quantity, boolean countWords, int[] values)
      throws ModbusException {
    SlaveSettings s = settings;
    SlaveConfig.Range g = config.ranges[0];
    List<int[]> parts = locate(s, g.getStart(), g.getCount(), address, quantity, countWords);
    if (total(parts) != values.length) {
      throw new ModbusException(ModbusException.ILLEGAL_VALUE);
    }
    for (int[] p : parts) {
      writable(p[0]);
    }
    int n = 0;
    for (int[] p : parts) {
      int[] w = words(s, p[0]);
      System.arraycopy(values, n, w, p[1], p[2]);
      n += p[2];
      store(s, p[0], w);
    }
  }

  /** Reads quantity bits of range 2 (discrete inputs) or 3 (coils). */
  public boolean[] readBits(int range, int address, int quantity) throws ModbusException {
    SlaveSettings s = settings;
    SlaveConfig c = config;
    bitsInRange(c.ranges[range], address, quantity);
    boolean[] out = new boolean[quantity];
    int word = -1;
    int value = 0;
    for (int i = 0; i < quantity; i++) {
      int bit = address + i;
      if (bit / 16 != word) {
        word = bit / 16;
        int[] p = locate(s, c.ranges[range].getStart(), Integer.MAX_VALUE, word, 1, true).get(0);
        value = swap(c, words(s, p[0])[p[1]]);
      }
      out[i] = ((value >> (bit % 16)) & 1) != 0;
    }
    return out;
  }

  /** Writes coils from address on. */
  public void writeBits(int address, boolean[] values) throws ModbusException {
    SlaveSettings s = settings;
    SlaveConfig c = config;
    SlaveConfig.Range g = c.ranges[3];
    bitsInRange(g, address, values.length);
    int first = address / 16;
    int last = (address + values.length - 1) / 16;
    List<int[]> parts = new ArrayList<>();
    for (int word = first; word <= last; word++) {
      int[] p = locate(s, g.getStart(), Integer.MAX_VALUE, word, 1, true).get(0);
      writable(p[0]);
      parts.add(p);
    }
    for (int word = first; word <= last; word++) {
      int[] p = parts.get(word - first);
      int[] w = words(s, p[0]);
      int value = swap(c, w[p[1]]);
      for (int bit = Math.max(address, word * 16); bit < Math.min(address + values.length, word * 16 + 16); bit++) {
        value = values[bit - address] ? value | (1 << (bit % 16)) : value & ~(1 << (bit % 16));
      }
      w[p[1]] = swap(c, value);
      store(s, p[0], w);
    }
  }

  private static void bitsInRange(SlaveConfig.Range g, int address, int quantity) throws ModbusException {
    if ((long) address + quantity > g.getCount()) {
      throw new ModbusException(ModbusException.ILLEGAL_ADDRESS);
    }
  }

  private static int swap(SlaveConfig c, int word) {
    return c.isSwapBytes() ? ((word & 0xFF) << 8) | (word >> 8) : word;
  }

  private void writable(int address) throws ModbusException {
    if (!isWritable(address)) {
      throw new ModbusException(ModbusException.ILLEGAL_ADDRESS);
    }
  }

  private static int total(List<int[]> parts) {
    int n = 0;
    for (int[] p : parts) {
      n += p[2];
    }
    return n;
  }

  /**
   * The words a request touches from Modbus address address of the range (base, count), as
   * {register address, first word, number of words} per register. Without word registers each
   * address is one register; quantity counts words when countWords, else registers.
   */
  private List<int[]> locate(SlaveSettings s, long base, long count, int address, int quantity,
      boolean countWords) throws ModbusException {
    boolean wordRegisters = s.isWordRegisters();
    int[] addrs = getRegisterAddresses();
    int[] sizes = getRegisterSizes();
    long limit = base + count;
    long a = base + address;
    List<int[]> parts = new ArrayList<>();
    for (int left = quantity; left > 0; ) {
      int i = a < limit && a <= Integer.MAX_VALUE ? Arrays.binarySearch(addrs, (int) a) : -1 - addrs.length;
      if (i < 0 && wordRegisters && -i - 2 >= 0 && a < addrs[-i - 2] + sizes[-i - 2] / 2) {
        i = -i - 2;
      }
      if (i < 0 || a >= limit) {
        throw new ModbusException(ModbusException.ILLEGAL_ADDRESS);
      }
      int words = sizes[i] / 2;
      int first = (int) (a - addrs[i]);
      int take = countWords ? Math.min(words - first, left) : words - first;
      if (wordRegisters && (long) addrs[i] + first + take > limit) {
        throw new ModbusException(ModbusException.ILLEGAL_ADDRESS);
      }
      parts.add(new int[] {addrs[i], first, take});
      left -= countWords ? take : 1;
      a = wordRegisters ? (long) addrs[i] + words : a + 1;
    }
    return parts;
  }

  /** The words of a register on the wire, high word first unless little endian. */
  private int[] words(SlaveSettings s, int address) throws ModbusException {
    int n = getByteSize(address) / 2;
    long bits;
    if (isFloat(address)) {
      double d = getDoubleValue(address);
      bits = n == 2 ? Float.floatToIntBits((float) d) : Double.doubleToLongBits(d);
    } else {
      bits = getLongValue(address);
    }
    int[] w = new int[n];
    for (int k = 0; k < n; k++) {
      w[k] = (int) (bits >>> (16 * (s.isLittleEndian() ? k : n - 1 - k))) & 0xFFFF;
    }
    return w;
  }

  private void store(SlaveSettings s, int address, int[] w) throws ModbusException {
    int n = w.length;
    long bits = 0;
    for (int k = 0; k < n; k++) {
      bits |= (long) w[k] << (16 * (s.isLittleEndian() ? k : n - 1 - k));
    }
    if (isFloat(address)) {
      setDoubleValue(address, n == 2 ? Float.intBitsToFloat((int) bits) : Double.longBitsToDouble(bits));
    } else {
      setLongValue(address, n == 1 ? (short) bits : n == 2 ? (int) bits : bits);
    }
  }
}
