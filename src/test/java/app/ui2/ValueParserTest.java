/*
 * Checks that ValueParser reads typed text in a register's data type and radix and refuses text
 * that is out of range or not valid in that radix, and that validateRange lets a type change
 * through only when the register's current value fits the new type. Registers come from the shared
 * reg helper of TableModelsTest, and range refusals are caught around its shown wrapper, whose
 * recorded message is checked.
 */
package app.ui2;

import static app.ui.TableModelsTest.reg;
import static app.ui.TableModelsTest.shown;
import static org.junit.Assert.*;

import org.junit.Test;

/** The value typed for a register or property, read in its type and radix, and the type-change range check. */
public class ValueParserTest {

  /**
   * Builds a fresh register at address 0 holding 0 in the given type and radix, so that only type,
   * radix and text vary between calls; the first argument is null in every call.
   */
  private static double parse(String type, String radix, String text) throws EmptySelectionException {
    return ValueParser.parseValue(null, reg(0, "r", type, radix, 0), text);
  }

  @Test
  public void valuesAreReadInTheRegistersTypeAndRadix() throws Exception {
    assertEquals(-32768, parse("int16", "10", "-32768"), 0);
    // Hex input accepts the full 16-bit pattern unsigned, so FFFF gives 65535 rather than -1,
    // while decimal input reaches down to the signed minimum -32768.
    assertEquals(65535, parse("int16", "16", "FFFF"), 0);
    assertEquals(5, parse("int16", "2", "101"), 0);
    assertEquals(-2147483648, parse("int32", "10", "-2147483648"), 0);
    assertEquals(4294967295L, parse("int32", "16", "ffffffff"), 0);
    assertEquals(8, parse("int32", "8", "10"), 0);
    // A float32 is read as a decimal fraction even with radix 16 and then rounded to float
    // precision, which the zero delta demands exactly.
    assertEquals((double) 0.1f, parse("float32", "16", "0.1"), 0);
    assertEquals(0.1, parse("float64", "2", "0.1"), 0);
  }

  @Test
  public void valuesOutOfRangeOrNotInTheRadixAreRefused() {
    // Each case fails for one reason: one past the type's limit in that radix (32768 and 0x10000
    // for int16, 2^31 and 2^32 for int32), a digit outside the radix (2 in binary, 9 in octal), a
    // malformed float, or empty text.
    String[][] refused = {
      {"int16", "10", "32768"}, {"int16", "16", "10000"}, {"int16", "2", "12"},
      {"int32", "10", "2147483648"}, {"int32", "16", "100000000"}, {"int32", "8", "9"},
      {"float32", "10", "1.2.3"}, {"float64", "10", ""},
    };
    for (String[] c : refused) {
      try {
        parse(c[0], c[1], c[2]);
        fail(String.join(" ", c));
      } catch (EmptySelectionException e) {
        assertTrue(e.getMessage().contains("Radix"));
      }
    }
  }

  @Test
  public void aTypeChangeNeedsARangeThatHoldsTheValue() throws Exception {
    // Here shown yields null, so all four changes pass: 65535 and -32768 both fit int16,
    // 4294967295 fits int32, and 70000 fits float32.
    assertNull(shown(() -> {
      ValueParser.validateRange(null, reg(0, "r", "int32", "10", 65535), "int16");
      ValueParser.validateRange(null, reg(0, "r", "int32", "10", -32768), "int16");
      ValueParser.validateRange(null, reg(0, "r", "float64", "10", 4294967295.0), "int32");
      ValueParser.validateRange(null, reg(0, "r", "int32", "10", 70000), "float32");
    }));
    // One past each end of int16, then 2^32 and NaN for int32; the second number is the bit width
    // used to build the type name.
    double[][] refused = {{65536, 16}, {-32769, 16}, {4294967296.0, 32}, {Double.NaN, 32}};
    for (double[] c : refused) {
      try {
        shown(() -> ValueParser.validateRange(null, reg(0, "r", "float64", "10", c[0]), "int" + (int) c[1]));
        fail(c[0] + " as int" + (int) c[1]);
      } catch (EmptySelectionException e) {
        // The text checked is the static TableModelsTest.message recorded by shown, not the
        // exception's own message.
        assertTrue(app.ui.TableModelsTest.message.startsWith("Type: The Type should have an adequate"));
      }
    }
  }
}
