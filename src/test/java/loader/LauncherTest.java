/*
 * Checks that Launcher.launch loads the named main class through a new URLClassLoader whose last
 * URL is the anchor class's code location, passes the argument array unchanged, and lets an
 * exception from main reach the caller. The thread's context class loader is saved and restored
 * around each test.
 */
package loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.net.URL;
import java.net.URLClassLoader;
import org.junit.After;
import org.junit.Test;

public class LauncherTest {
  private final ClassLoader context = Thread.currentThread().getContextClassLoader();

  /** A main class that reports the loader it came from and its arguments. */
  public static class Probe {
    public static void main(String[] args) {
      if (args.length == 0) {
        // Empty arguments make main throw, so the second test can check that the exception reaches
        // the caller.
        throw new IllegalStateException("no arguments");
      }
      System.getProperties().put("launcher.probe", new Object[] {Probe.class.getClassLoader(), args});
    }
  }

  @After
  public void restoreContext() {
    Thread.currentThread().setContextClassLoader(context);
  }

  @Test
  public void mainClassComesFromTheBootstrapArchiveThroughItsOwnLoader() {
    String[] args = {"x"};
    Launcher.launch(LauncherTest.class, "loader.LauncherTest$Probe", args);
    // The property is removed as it is read, so nothing is left in the system properties after the
    // test.
    Object[] seen = (Object[]) System.getProperties().remove("launcher.probe");
    URL[] urls = ((URLClassLoader) seen[0]).getURLs();
    assertEquals(LauncherTest.class.getProtectionDomain().getCodeSource().getLocation(),
        urls[urls.length - 1]);
    // A loader other than the test's own shows that Probe was loaded anew.
    assertNotSame(Probe.class.getClassLoader(), seen[0]);
    assertSame(args, seen[1]);
  }

  @Test(expected = IllegalStateException.class)
  public void failureInMainReachesTheCaller() {
    Launcher.launch(LauncherTest.class, "loader.LauncherTest$Probe", new String[0]);
  }
}
