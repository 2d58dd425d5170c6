/*
 * Stand-in for the common utility library's Java version check (no registry serves the library).
 */
package app.common.lib.util;

import app.common.lib.gui.EditorDialog;

/** The running Java's check against the lowest version the program needs. */
public class SlaveDetailTable {
  /** Shows an error and exits when the running Java is older than min (as "1.3" or "17"). */
  public static void checkJavaVersion(String min) {
    String have = System.getProperty("java.specification.version");
    if (compareVersions(have, min) < 0) {
      EditorDialog.showError(null,
          "This program needs Java " + min + " or later;\nthis is Java " + have + ".", "Error");
      System.exit(1);
    }
  }

  private static int compareVersions(String a, String b) {
    String[] x = a.split("\\.");
    String[] y = b.split("\\.");
    for (int i = 0; i < Math.max(x.length, y.length); i++) {
      int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0,
          i < y.length ? Integer.parseInt(y[i]) : 0);
      if (d != 0) {
        return d;
      }
    }
    return 0;
  }
}
