/*
 * Tests licensing.Registration with user.home pointed at a temporary folder, so the registration
 * file is written there and removed afterwards. Private static methods and fields of Registration
 * and its nested SecureStore are reached through reflection. The tests cover reading the
 * registration file when it is absent or malformed, reading ints from the store image a fresh
 * install starts with, and rewriting that store inside an uncompressed zip entry through
 * ArchiveFile, then reading it back with the rest of the archive intact.
 */
package licensing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.common.lib.archive.ArchiveFile;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import licensing.Registration.RegistrationInfo;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The licence rules that need no key, with user.home in a temporary folder. */
public class RegistrationTest {
  /**
   * The application number passed to every Registration call; WHOLE_PERIOD is 30 days in seconds,
   * 2,592,000.
   */
  private static final int APP = 28;
  private static final int WHOLE_PERIOD = 30 * 24 * 60 * 60;

  @Rule public TemporaryFolder home = new TemporaryFolder();
  private String oldHome;

  @Before
  public void setHome() {
    oldHome = System.getProperty("user.home");
    System.setProperty("user.home", home.getRoot().getPath());
  }

  @After
  public void restoreHome() {
    System.setProperty("user.home", oldHome);
  }

  /**
   * Calls a private static method by name and parameter types; the null receiver means only static
   * methods work here.
   */
  private static Object call(Class<?> c, String name, Class<?>[] types, Object... args)
      throws Exception {
    Method m = c.getDeclaredMethod(name, types);
    m.setAccessible(true);
    return m.invoke(null, args);
  }

  /**
   * Writes to the path that Registration itself computes for APP, so the test relies on no file
   * layout of its own.
   */
  private void writeRegFile(String text) throws Exception {
    File f = (File) call(Registration.class, "getRegFile", new Class<?>[] {int.class}, APP);
    Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  @Test
  public void noRegistrationFileIsUnset() {
    assertEquals(RegistrationInfo.STATUS_UNSET, Registration.readRegistration(APP).status);
  }

  @Test
  public void registrationFileRules() throws Exception {
    // Fields are separated by tabs: a number in the first field still gives INVALID here, as do a
    // non-number and a line with only two fields. Lines starting with # are skipped, and an empty
    // first field gives UNSET while keeping user and company as fallbacks.
    writeRegFile("123456789\tUser\tCompany\n");
    assertEquals(RegistrationInfo.STATUS_INVALID, Registration.readRegistration(APP).status);
    writeRegFile("not a number\tUser\tCompany\n");
    assertEquals(RegistrationInfo.STATUS_INVALID, Registration.readRegistration(APP).status);
    writeRegFile("# comment\nonly\ttwo\n");
    assertEquals(RegistrationInfo.STATUS_INVALID, Registration.readRegistration(APP).status);
    writeRegFile("# comment\n\tUser\tCompany\n");
    RegistrationInfo unset = Registration.readRegistration(APP);
    assertEquals(RegistrationInfo.STATUS_UNSET, unset.status);
    assertEquals("User", unset.fallbackUser);
    assertEquals("Company", unset.fallbackCompany);
  }

  private static Class<?> store() throws Exception {
    return Class.forName("licensing.Registration$SecureStore");
  }

  private static int storeInt(String name) throws Exception {
    return store().getDeclaredField(name).getInt(null);
  }

  @Test
  public void newInstallStoreHasNoTimeSeenAndWholePeriodLeft() throws Exception {
    byte[] data;
    try (InputStream in = Registration.class.getResourceAsStream("/image/down.png")) {
      data = in.readAllBytes();
    }
    // The store is loaded straight from the resource bytes, and the ints read at offsets 0x21 and
    // 0x25 are 0 and WHOLE_PERIOD.
    store().getDeclaredField("i_DataStore").set(null, data);
    Class<?>[] intArg = {int.class};
    assertEquals(0, call(store(), "readInt", intArg, 0x21));
    assertEquals(WHOLE_PERIOD, call(store(), "readInt", intArg, 0x25));
  }

  @Test
  public void trialStoreIsRewrittenInPlaceInTheArchive() throws Exception {
    byte[] placeholder;
    try (InputStream in = Registration.class.getResourceAsStream("/image/down.png")) {
      placeholder = in.readAllBytes();
    }
    // The store entry is STORED because ArchiveFile rewrites only uncompressed entries in place;
    // ZipOutputStream needs the size and CRC of a stored entry before putNextEntry. The entries
    // before and after it show that its neighbours survive the rewrite.
    File zip = home.newFile("program.jar");
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
      out.putNextEntry(new ZipEntry("a.txt"));
      out.write("before".getBytes(StandardCharsets.UTF_8));
      ZipEntry e = new ZipEntry("image/down.png");
      e.setMethod(ZipEntry.STORED);
      e.setSize(placeholder.length);
      CRC32 crc = new CRC32();
      crc.update(placeholder);
      e.setCrc(crc.getValue());
      out.putNextEntry(e);
      out.write(placeholder);
      out.putNextEntry(new ZipEntry("z.txt"));
      out.write("after".getBytes(StandardCharsets.UTF_8));
    }
    Field toc = store().getDeclaredField("i_TocCompositeNode");
    // The archive is opened "rw" so that flushStore can write the new values back into the entry.
    toc.set(null, new ArchiveFile(zip.getPath(), "rw"));
    call(store(), "loadStore", new Class<?>[0]);
    assertEquals(0, storeInt("firstValue"));
    assertEquals(WHOLE_PERIOD, storeInt("secondValue"));
    store().getDeclaredField("firstValue").setInt(null, 1234567);
    store().getDeclaredField("secondValue").setInt(null, -5);
    call(store(), "flushStore", new Class<?>[0]);
    call(store(), "closeStore", new Class<?>[0]);

    // Reopening read-only and loading again shows that the values set above were written to the
    // file, not just held in the fields.
    toc.set(null, new ArchiveFile(zip.getPath(), "r"));
    call(store(), "loadStore", new Class<?>[0]);
    call(store(), "closeStore", new Class<?>[0]);
    assertEquals(1234567, storeInt("firstValue"));
    assertEquals(-5, storeInt("secondValue"));
    // The archive stays whole: every entry reads back with a matching CRC.
    try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
      assertEquals("a.txt", in.getNextEntry().getName());
      assertArrayEquals("before".getBytes(StandardCharsets.UTF_8), in.readAllBytes());
      assertEquals("image/down.png", in.getNextEntry().getName());
      assertEquals(placeholder.length, in.readAllBytes().length);
      assertEquals("z.txt", in.getNextEntry().getName());
      assertArrayEquals("after".getBytes(StandardCharsets.UTF_8), in.readAllBytes());
    }
  }
}
