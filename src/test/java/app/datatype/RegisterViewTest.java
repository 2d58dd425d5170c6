/*
 * Tests RegisterView's checks on slave 3 against the static data store. Each test starts from a
 * fresh slave with an int32 at 10 and an int16 at 12, a holding range of 20 addresses from 0, and
 * a table model put into MainFrame's listener list by reflection. refused wraps each call that
 * must fail and checks its message words.
 */
package app.datatype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.ui.MainFrame;
import app.ui.RegisterTableModel;
import data.Data;
import data.Register;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import modbus.lib.core.error.ConfigException;
import modbus.lib.slave.protocol.ModbusException;
import modbus.lib.slave.protocol.SlaveConfig;
import modbus.lib.slave.protocol.SlaveSettings;
import org.junit.Before;
import org.junit.Test;

/** The checks that Add Register, a type change, Address Mapping and Connected run on a slave. */
public class RegisterViewTest {
  RegisterView view;

  @Before
  public void slave() throws Exception {
    Data.getSlaves().clear();
    Data.addSlave(0, (short) 3);
    // slaveListeners is a private static field, so reflection sets it to a list holding one model
    // for slave 3.
    Field f = MainFrame.class.getDeclaredField("slaveListeners");
    f.setAccessible(true);
    f.set(null, new ArrayList<>(Arrays.asList(new RegisterTableModel(null, (short) 3))));
    for (int address : new int[] {10, 12}) {
      Register r = new Register();
      r.setAddress(address);
      r.setDataTypeName(address == 10 ? "int32" : "int16");
      Data.addRegister((Data.Slave) Data.getSlaves().get(0), r);
    }
    SlaveConfig config = new SlaveConfig();
    config.getHoldingRange().setStart(0);
    config.getHoldingRange().setCount(20);
    view = new RegisterView(new SlaveSettings(false, true, true), config, (short) 3);
  }

  /**
   * fail throws AssertionError, not ConfigException, so an accepted call escapes the catch and
   * fails the test.
   */
  static void refused(String words, Check check) {
    try {
      check.run();
      fail("accepted");
    } catch (ConfigException e) {
      assertTrue(e.getMessage(), e.getMessage().contains(words));
    }
  }

  interface Check {
    void run() throws ConfigException;
  }

  @Test
  public void registersMayNotOverlapOrRunPastTheRange() throws Exception {
    view.validate();
    refused("overlap", () -> view.addRegister(11, 2, 1));
    refused("overlap", () -> view.addRegister(4, 4, 4));
    view.addRegister(13, 4, 3);
    refused("does not fit", () -> view.addRegister(19, 4, 1));
    // Refused under the settings the view was built with and accepted once default settings are
    // applied, so the overlap check depends on the settings.
    refused("overlap", () -> view.setRegisterSize(10, 8));
    view.applySettings(new SlaveSettings());
    view.setRegisterSize(10, 8);
    view.addRegister(11, 8, 1);
  }

  @Test
  public void aRefusedChangeKeepsTheOldMapping() throws Exception {
    // The copy from getConfig is edited; the refusal must leave the view's own count at 20, as
    // checked below.
    SlaveConfig cut = view.getConfig();
    cut.getHoldingRange().setCount(11);
    refused("does not fit", () -> view.applyConfig(cut));
    SlaveConfig far = view.getConfig();
    // A range starting at Integer.MAX_VALUE with two addresses runs past the int range, and the
    // message must name the Input Register range.
    far.getInputRange().setStart(Integer.MAX_VALUE);
    far.getInputRange().setCount(2);
    refused("Input Register", () -> view.validateConfig(far));
    assertEquals(20, view.getConfig().getHoldingRange().getCount());

    Register r = new Register();
    r.setAddress(11);
    r.setDataTypeName("int16");
    Data.addRegister((Data.Slave) Data.getSlaves().get(0), r);
    view.setSettings(new SlaveSettings());
    // The refused settings must leave the earlier ones in place, so isWordRegisters stays false
    // and address 11 still reads one word.
    refused("overlap", () -> view.applySettings(new SlaveSettings(false, true, false)));
    assertFalse(view.getSettings().isWordRegisters());
    assertEquals(1, view.readWords(0, 11, 1).length);
    view.clear();
    try {
      view.readWords(0, 11, 1);
      fail("served after clear");
    } catch (ModbusException e) {
      // After clear the read fails with Modbus exception code 2, the standard illegal data address
      // code.
      assertEquals(2, e.getCode());
    }
  }
}
