/*
 * Exercises Data, which keeps each slave's registers sorted by address, and EnvData, which keeps
 * environment properties sorted by name, through the MainFrame fixture of TableModelsTest. Before
 * each test, slaves 1 and 3 are added with slave 1 selected, and listeners on slave 1's model and
 * the environment model append every table event to events, so tests can assert which rows were
 * inserted or deleted. Lookups, duplicate refusal, all-or-nothing batch adds, deletion and merging
 * of loaded data are checked, together with the exact error messages.
 */
package data;

import static app.ui.TableModelsTest.reg;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TableModelEvent;

import org.junit.Before;
import org.junit.Test;

import app.ui.MainFrame;
import app.ui.TableModelsTest;
import app.ui2.ValidationException;

/** The register store of each slave and the environment properties: lookups, edits and merges. */
public class DataStoreTest {

  /**
   * Slave 1 events appear as "+row" for an insert, "-row" for a delete and a bare row number
   * otherwise; environment events appear as "env", the raw event type (1 insert, -1 delete), a
   * colon and the row.
   */
  private final List<String> events = new ArrayList<>();

  @Before
  public void twoSlaves() throws Exception {
    TableModelsTest.fixture();
    TableModelsTest.addSlave(1);
    TableModelsTest.addSlave(3);
    MainFrame.setSelectedTitle("1");
    MainFrame.findSlaveListener((short) 1).addTableModelListener(e -> events.add(
        (e.getType() == TableModelEvent.INSERT ? "+" : e.getType() == TableModelEvent.DELETE ? "-" : "")
        + e.getFirstRow()));
    MainFrame.getEnvModel().addTableModelListener(e -> events.add("env" + e.getType() + ":" + e.getFirstRow()));
  }

  /**
   * Yields slave id's addresses in stored order, separated by spaces, or "" when the slave has
   * none.
   */
  private static String addresses(short id) throws Exception {
    StringBuilder s = new StringBuilder();
    for (int a : Data.getRegisterAddresses(id)) s.append(a).append(' ');
    return s.toString().trim();
  }

  @Test
  public void registersAreKeptAndFoundByAddress() throws Exception {
    // The inserts of 5, 1 and 3 leave the order 1 3 5, and each insert lands at its sorted row: 5
    // at row 0, 1 ahead of it at row 0, then 3 at row 1, giving the events +0, +0, +1.
    Data.putRegister(reg(5, "e", "float64", "10", 0), false);
    Data.putRegister(reg(1, "a", "int16", "10", 0), false);
    Data.putRegister(reg(3, "c", "int32", "10", 0), false);
    assertEquals("1 3 5", addresses((short) 1));
    assertEquals("[+0, +0, +1]", events.toString());
    // Sizes follow address order and are in bytes: int16 is 2, int32 is 4 and float64 is 8.
    assertArrayEquals(new int[] {2, 4, 8}, Data.getRegisterSizes((short) 1));
    assertEquals(1, Data.indexOfRegister(3, (short) 1));
    assertEquals("e", Data.lookupRegister(5, (short) 1).getName());
    // findRegister takes no slave id and resolves in the selected slave, which is 1 here.
    assertEquals("c", Data.findRegister(3).getName());
    assertEquals(3, Data.findRegisterByName("c").getAddress());
    try {
      Data.putRegister(reg(3, "dup", "int16", "10", 0), false);
      fail();
    } catch (ValidationException e) {
      assertEquals("Address duplicated", e.getMessage());
    }
    // With the replace flag the same address is overwritten in place at index 1, so the count
    // stays 3.
    Data.putRegister(reg(3, "new", "int16", "10", 0), true);
    assertEquals("new", Data.getCurrentRegister(1).getName());
    assertEquals(3, Data.getCurrentRegisterCount());
    assertEquals("", addresses((short) 3));

    // while cycling, addresses resolve in the slave being evaluated, not in the selected one
    MainFrame.setSelectedTitle("3");
    Data.putRegister(reg(7, "other", "int16", "10", 0), false);
    MainFrame.setSelectedTitle("1");
    MainFrame.setCycling(true);
    // The second slave in the list is slave 3; the finally block turns cycling off even when the
    // assertion fails, so later tests resolve in the selected slave again.
    Data.currentSlave = (Data.Slave) Data.getSlaves().get(1);
    try {
      assertEquals("other", Data.findRegister(7).getName());
    } finally {
      MainFrame.setCycling(false);
    }
  }

  @Test
  public void missingSlavesAndRegistersAreReported() throws Exception {
    Data.putRegister(reg(1, "a", "int16", "10", 0), false);
    String[] messages = new String[5];
    try { Data.indexOfRegister(9, (short) 1); } catch (ValidationException e) { messages[0] = e.getMessage(); }
    try { Data.lookupRegister(4, (short) 2); } catch (ValidationException e) { messages[1] = e.getMessage(); }
    try { Data.findRegister(2); } catch (ValidationException e) { messages[2] = e.getMessage(); }
    try { Data.findRegisterByName("x"); } catch (ValidationException e) { messages[3] = e.getMessage(); }
    try { Data.hasSlave((short) 2); } catch (ValidationException e) { messages[4] = e.getMessage(); }
    // Addresses are shown as [$slave$address]; findRegister's message starts with a space and
    // names the selected slave 1, and the lookup by name names the slave it searched.
    assertArrayEquals(new String[] {"No register at address [$1$9]", "No register at address [$2$4]",
        " No register at address [$1$2]", "Slave [1] No register called [x]", "No Slave"}, messages);
    assertTrue(Data.hasSlave((short) 3));
  }

  @Test
  public void addingSeveralRegistersIsAllOrNothing() throws Exception {
    Data.putRegister(reg(1, "a", "int16", "10", 0), false);
    try {
      // Register 7 is new but register 1 already exists, so the whole batch is refused with a
      // "Data:" prefix and 7 is not kept either.
      Data.addRegisters(new Register[] {reg(7, "g", "int16", "10", 0), reg(1, "b", "int16", "10", 0)});
      fail();
    } catch (ValidationException e) {
      assertEquals("Data:Address duplicated", e.getMessage());
    }
    assertEquals("1", addresses((short) 1));
    // A batch given out of order, 9 then 8, still ends up sorted.
    Data.addRegisters(new Register[] {reg(9, "i", "int16", "10", 0), reg(8, "h", "int16", "10", 0)});
    assertEquals("1 8 9", addresses((short) 1));
  }

  @Test
  public void deletingRegisters() throws Exception {
    Data.addRegisters(new Register[] {reg(1, "a", "int16", "10", 0), reg(2, "b", "int16", "10", 0)});
    MainFrame.setSelectedTitle("3");
    Data.putRegister(reg(1, "x", "int16", "10", 0), false);
    MainFrame.setSelectedTitle("1");
    events.clear();
    // Removing 2 deletes row 1; removing 5, which is absent, raises no error and sends no event.
    Data.removeRegisterByAddress(2);
    Data.removeRegisterByAddress(5);
    assertEquals("1", addresses((short) 1));
    assertEquals("[-1]", events.toString());
    // Only the selected slave 1 is emptied; slave 3 keeps its register.
    Data.clearCurrentSlave();
    assertEquals(0, Data.getCurrentRegisterCount());
    assertEquals("1", addresses((short) 3));
  }

  @Test
  public void loadedSlavesMergeIntoTheOpenOnes() throws Exception {
    // Incoming slave 1 brings 3 and 4: register 3 is replaced by the incoming one, 4 is added and
    // 1 and 5, absent from the incoming slave, stay. Incoming slave 3 fills the open slave 3
    // instead of adding a new one, so the count stays 2 and the second tab ends up selected.
    Data.addRegisters(new Register[] {reg(1, "a", "int16", "10", 0), reg(3, "old", "int16", "10", 0),
        reg(5, "e", "int16", "10", 0)});
    ArrayList incoming = new ArrayList();
    for (short id = 1; id <= 3; id += 2) {
      Data.Slave s = new Data.Slave(id);
      s.registers.add(reg(3, "new" + id, "int16", "10", 0));
      s.registers.add(reg(4, "d" + id, "int16", "10", 0));
      incoming.add(s);
    }
    Data.mergeSlaves(incoming);

    assertEquals(2, Data.getSlaveCount());
    assertEquals("1 3 4 5", addresses((short) 1));
    assertEquals("new1", Data.lookupRegister(3, (short) 1).getName());
    assertEquals("e", Data.lookupRegister(5, (short) 1).getName());
    assertEquals("3 4", addresses((short) 3));
    assertEquals(1, MainFrame.getSlaveTabs().getSelectedIndex());
  }

  @Test
  public void propertiesAreKeptByName() throws Exception {
    // Sorting by name puts speed at row 0 and then alpha ahead of it at row 0, hence two inserts
    // at row 0.
    EnvData.putProperty(reg(0, "speed", "int16", "10", 1), false);
    EnvData.putProperty(reg(0, "alpha", "int16", "10", 2), false);
    assertEquals("[env1:0, env1:0]", events.toString());
    assertEquals("alpha", EnvData.getPropertyAt(0).getName());
    assertEquals(1, EnvData.findPropertyByName("speed").getValue(), 0);
    try {
      // Without the replace flag a name already present is refused; with it, the value is replaced
      // and the count stays 2.
      EnvData.putProperty(reg(0, "speed", "int16", "10", 3), false);
      fail();
    } catch (ValidationException e) {
      assertEquals("Name duplicated", e.getMessage());
    }
    EnvData.putProperty(reg(0, "speed", "int16", "10", 3), true);
    assertEquals(3, EnvData.findPropertyByName("speed").getValue(), 0);
    assertEquals(2, EnvData.getPropertyCount());

    ArrayList incoming = new ArrayList();
    incoming.add(reg(0, "zeta", "int16", "10", 4));
    incoming.add(reg(0, "speed", "int16", "10", 5));
    incoming.add(reg(0, "beta", "int16", "10", 6));
    // Merging adds zeta and beta, replaces speed's value with 5 and keeps alpha, and the whole
    // list stays in name order.
    EnvData.mergeProperties(incoming);
    StringBuilder merged = new StringBuilder();
    for (Object p : EnvData.getProperties()) {
      merged.append(((Register) p).getName()).append((int) ((Register) p).getValue()).append(' ');
    }
    assertEquals("alpha2 beta6 speed5 zeta4 ", merged.toString());

    events.clear();
    // beta sits at row 1 of alpha, beta, speed, zeta; removing "none", which is absent, sends no
    // event.
    EnvData.removeProperty("beta");
    EnvData.removeProperty("none");
    assertEquals("[env-1:1]", events.toString());
    try {
      EnvData.findPropertyByName("beta");
      fail();
    } catch (ValidationException e) {
      assertEquals("No Environment Property called [beta]", e.getMessage());
    }
    events.clear();
    EnvData.clearProperties();
    assertEquals(0, EnvData.getPropertyCount());
    // The three remaining rows are deleted from the last one down to row 0.
    assertEquals("[env-1:2, env-1:1, env-1:0]", events.toString());   // each row announced once
  }
}
