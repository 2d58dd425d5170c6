/*
 * Stand-in for the trace output base class of the Modbus slave library's tracing (no registry
 * serves the library).
 */
package util.trace.output.base;

import modbus.lib.slave.log.LogLevel;

/**
 * Receives trace lines; a subclass shows them through appendText. Lines below the set level are
 * dropped (the level starts at OFF).
 */
public abstract class TraceWriter {
  private volatile LogLevel level = LogLevel.OFF;

  public void setLevel(LogLevel level) {
    this.level = level;
  }

  /** Writes one line when the writer's level takes lines of this level. */
  public void write(LogLevel lineLevel, String text) {
    if (lineLevel != LogLevel.OFF && level.compareTo(lineLevel) >= 0) {
      appendText(text);
    }
  }

  protected abstract void appendText(String text);
}
