/*
 * Stand-in for the Modbus slave library's trace level (no registry serves the library).
 */
package modbus.lib.slave.log;

/**
 * How much a TraceWriter writes: nothing, or every packet.
 */
public enum LogLevel {
  OFF,
  TRACE
}
