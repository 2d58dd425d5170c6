/*
 * Checks that building the Serial settings dialog over the current slave's settings leaves the
 * port name stored there unchanged.
 */
package app.ui;

import static org.junit.Assert.assertEquals;

import javax.swing.JFrame;

import org.junit.Test;

import data.ModbusSettings;

/** The Serial settings dialog over the current slave's settings. */
public class SerialSettingsTest {

  @Test
  public void aStoredPortIsKept() throws Exception {
    JFrame frame = TableModelsTest.fixture();
    ModbusSettings slave = MainFrame.getCurrentSlave();
    slave.setPortName("/dev/ttyUSB7");
    TableModelsTest.onEdt(() -> new SerialSettingsDialog(frame));
    assertEquals("/dev/ttyUSB7", slave.getPortName());
  }
}
