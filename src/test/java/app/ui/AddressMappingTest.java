/*
 * Exercises the Address Mapping table and the per-slave 32/64-bit settings over slaves 1 and 2,
 * which are built by the shared fixture. Mapping edits stay in the table model until commitChanges
 * writes them to the slave settings and to the served SlaveConfig. If it refuses them, it shows a
 * message and changes nothing; reset drops pending edits. Columns 1 to 8 hold base and count for
 * the holding, input, discrete and coil ranges, and column 9 holds swap bytes.
 */
package app.ui;

import static app.ui.TableModelsTest.fixture;
import static app.ui.TableModelsTest.reg;
import static app.ui.TableModelsTest.shown;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

import data.Data;
import data.ModbusSettings;
import modbus.lib.slave.protocol.SlaveConfig;

/** Settings > Address Mapping (edit a row, Apply, Close) and Settings > 32/64-bit Values. */
public class AddressMappingTest {

  private ModbusTableModel mapping;

  @Before
  public void twoSlaves() throws Exception {
    fixture();
    TableModelsTest.addSlave(1);
    TableModelsTest.addSlave(2);
    mapping = MainFrame.getAddressMappingTable().getModel();
  }

  /** A slave's bases/counts in column order, then swap bytes. */
  private static String ranges(ModbusSettings s) {
    return s.getHoldingBase() + "/" + s.getHoldingRegisterCount() + " " + s.getInputBase() + "/"
        + s.getInputRegisterCount() + " " + s.getDiscreteBase() + "/" + s.getDiscreteCount() + " "
        + s.getCoilBase() + "/" + s.getCoilCount() + " " + s.isSwapBytes();
  }

  @Test
  public void applyWritesEachCellToItsRange() throws Exception {
    // Only the input base changes to 30; every other range keeps its default.
    mapping.setValueAt("30", 0, 3);
    assertNull(shown(mapping::commitChanges));
    assertEquals("0/65536 30/0 0/0 0/65536 true", ranges(MainFrame.getSlave(0)));

    String[] cells = {"10", "20", "30", "40", "50", "60", "70", "80"};
    for (int col = 1; col <= 8; col++) {
      mapping.setValueAt(cells[col - 1], 0, col);
    }
    mapping.setValueAt(Boolean.TRUE, 0, 9);   // an edit that ends on the shown value
    assertEquals(Boolean.TRUE, mapping.getValueAt(0, 9));
    mapping.setValueAt(Boolean.FALSE, 0, 9);
    assertEquals("30", mapping.getValueAt(0, 3).toString());
    assertEquals(Boolean.FALSE, mapping.getValueAt(0, 9));
    // While row 0 has pending edits, row 1 cannot be edited, and slave 1 keeps its settings until
    // Apply.
    assertTrue(mapping.isCellEditable(0, 4));
    assertFalse(mapping.isCellEditable(1, 4));
    assertEquals("0/65536 30/0 0/0 0/65536 true", ranges(MainFrame.getSlave(0)));

    assertNull(shown(mapping::commitChanges));
    // Apply writes row 0 to slave 1 alone; slave 2 keeps its defaults, and the served config takes
    // the new ranges.
    assertEquals("10/20 30/40 50/60 70/80 false", ranges(MainFrame.getSlave(0)));
    assertEquals("0/65536 0/0 0/0 0/65536 true", ranges(MainFrame.getSlave(1)));
    SlaveConfig served = MainFrame.getSlaveModelAt(0).getConfig();
    assertEquals(30, served.getInputRange().getStart());
    assertEquals(80, served.getCoilRange().getCount());
    assertFalse(served.isSwapBytes());
    assertTrue(mapping.isCellEditable(1, 4));
    // A second Apply with nothing pending only reports that fact.
    assertEquals("No changes", shown(mapping::commitChanges));
  }

  @Test
  public void invalidEntriesAreRefusedBeforeAnyChange() throws Exception {
    // Each case gives the column, the entry and the start of the expected message: a negative
    // base, a count above 65536, a hex entry and an empty count.
    String[][] cases = {
      {"1", "-1", "Slave [1] Holding Register\nBase Address"},
      {"4", "65537", "Slave [1] Input Register\nNumber of Addresses"},
      {"5", "0x10", "Slave [1] Discrete Input\nBase Address"},
      {"8", "", "Slave [1] Coil\nNumber of Addresses"},
    };
    for (String[] c : cases) {
      // A valid edit made alongside each invalid one must not be applied either.
      mapping.setValueAt("5", 0, 3);
      mapping.setValueAt(c[1], 0, Integer.parseInt(c[0]));
      assertTrue(c[2], shown(mapping::commitChanges).startsWith(c[2]));
      assertEquals("0/65536 0/0 0/0 0/65536 true", ranges(MainFrame.getSlave(0)));
      assertFalse(mapping.isCellEditable(1, 1));
      mapping.reset();   // Close
      assertEquals(0, mapping.getValueAt(0, 3));
    }
  }

  @Test
  public void aMappingTheSlaveCannotServeIsRolledBack() throws Exception {
    // A holding base of 2147483647 plus the default count of 65536 runs past the largest int.
    mapping.setValueAt("2147483647", 0, 1);
    assertNotNull(shown(mapping::commitChanges));
    assertEquals("0/65536 0/0 0/0 0/65536 true", ranges(MainFrame.getSlave(0)));
    assertEquals(0, MainFrame.getSlaveModelAt(0).getConfig().getHoldingRange().getStart());
    assertFalse(mapping.isCellEditable(1, 1));
  }

  @Test
  public void bigValueSettingsToggleAndRollBack() throws Exception {
    // Row 1 is slave 2; its columns 1 to 3 are little endian, word registers and word count.
    SlaveTableModel values = (SlaveTableModel) MainFrame.getValueTable().getModel();
    for (int col = 1; col <= 3; col++) {
      final int c = col;
      assertNull(shown(() -> values.setValueAt(Boolean.TRUE, 1, c)));
      assertNull(shown(() -> values.setValueAt(Boolean.TRUE, 1, c)));   // ends on the shown value
      assertEquals(Boolean.TRUE, values.getValueAt(1, col));
    }
    ModbusSettings s = MainFrame.getSlave(1);
    assertTrue(s.isLittleEndian() && s.isWordRegisters() && s.isWordCount());
    assertTrue(MainFrame.getSlaveModelAt(1).getSettings().isLittleEndian());
    assertFalse(MainFrame.getSlave(0).isWordRegisters());

    // an int32 at 0 takes addresses 0 and 1 once each address is one word
    MainFrame.setSelectedTitle("1");
    Data.putRegister(reg(0, "a", "int32", "10", 0), false);
    Data.putRegister(reg(1, "b", "int16", "10", 0), false);
    // Word registers for slave 1 are refused because its int32 at 0 would then cover the int16 at
    // 1, so both the cell and the served settings stay off.
    assertNotNull(shown(() -> values.setValueAt(Boolean.TRUE, 0, 2)));
    assertEquals(Boolean.FALSE, values.getValueAt(0, 2));
    assertFalse(MainFrame.getSlaveModelAt(0).getSettings().isWordRegisters());
  }
}
