package app.ui2;

import data.Register;

import java.awt.Component;

/**
 * Validates a register value
 */
public class ValueParser
{
    /**
     * Parses the value as the register data type and radix
     * @return value
     * @throws EmptySelectionException if the value is invalid
     */
    public static double parseValue(Component c, Register register, String valueText)
        throws EmptySelectionException {

        double value = 0;
        String dataType = register.getDataTypeName();
        // The radix is read from the register. This parse sits outside the try, so a
        // non-numeric radix throws NumberFormatException to the caller.
        int radix = Integer.parseInt(register.getRadix());
        String errorMessage =
        "\nValue: The value should be a number in the\n"+
         "selected Radix and range for the selected Type";

        try {
            if (dataType.equals("int16")) {
               if (radix == 10) {
                 // Decimal int16 input is parsed as a signed short, so only -32768..32767 is
                 // accepted here.
                 value = Short.parseShort(valueText, radix);
               }
               else {
                 // Other radices are parsed as long so that unsigned bit patterns fit. For
                 // example, hex "FFFF" gives 65535, which checkRange then bounds.
                 value = Long.parseLong(valueText, radix);
                 checkRange(c, value, dataType, radix);
               }
            }
            else if (dataType.equals("int32")) {
                if (radix == 10) {
                  value = Integer.parseInt(valueText, radix);
                }
                else {
                  value = Long.parseLong(valueText, radix);
                  checkRange(c, value, dataType, radix);
                }
            }
            else if (dataType.equals("float32")) {
                // The radix is ignored for floating-point types.
                value = Float.parseFloat(valueText);
            }
            else if (dataType.equals("float64")) {
                value = Double.parseDouble(valueText);
            }
            else {
               // An unknown type is not a NumberFormatException, so it escapes unconverted.
               throw new
                 IllegalArgumentException("Unknown type" + dataType);
            }
        }
        catch (NumberFormatException e) {
            // Every parse or range failure, including those from checkRange, ends up here. No
            // dialog is shown by this method.
            throw new EmptySelectionException(errorMessage);
        }

        return value;
    }
    // throws NumberFormatException when, for a non-decimal radix, an int16
    // value is above 65535 or an int32 value is above 4294967295
    private static void checkRange(Component c, double value, String dataType, 
                    int radix) throws NumberFormatException {
      if (dataType.equals("int16") && radix != 10) {
         if (value > 65535) { 
            throw new NumberFormatException();
         }
      }
      else if (dataType.equals("int32") && radix != 10) {
         if (value > 4294967295L) { // 2**32 - 1
            throw new NumberFormatException();
         }
      } 
    }

      /**
       * Validates the type where the type has an adequate range for the value
       * @throws EmptySelectionException if the type range is invalid
       */
      public static void validateRange(Component c, Register register, 
                                                    String newType) 
                                                    throws EmptySelectionException {
        boolean outOfRange = false;
        double value = register.getValue();
        String errorMessage =
        "Type: The Type should have an adequate\n" +
        "range for the Value";

        int int16Min = Short.MIN_VALUE;
        int int16Max = Short.MAX_VALUE;
        int int32Min = Integer.MIN_VALUE;
        int int32Max = Integer.MAX_VALUE;
        long int64Min = Long.MIN_VALUE;
        long int64Max = Long.MAX_VALUE;
        float float32Min = -Float.MAX_VALUE;
        float float32Max = Float.MAX_VALUE;
        double float64Min = -Double.MAX_VALUE;
        double float64Max = Double.MAX_VALUE;
        if (newType.equals("int16")) {
            // Accepts both signed and unsigned 16-bit values, from -32768 up to 2*32767+1 = 65535.
            // NaN is rejected.
            if (value < int16Min || value > 2*int16Max+1 || Double.isNaN(value)) {
                outOfRange = true;
            }
        }
        else if (newType.equals("int32")) {
            // Casting to long before doubling avoids int overflow: 2*2147483647+1 = 4294967295.
            if (value < int32Min || value > 2*(long)int32Max+1 || Double.isNaN(value)) {
                outOfRange = true;
            }
        }
        else if (newType.equals("float32")) {
            if (value < float32Min || value > float32Max) {
                outOfRange = true;
            }
        }
        else if (newType.equals("float64")) {
            if (value < float64Min || value > float64Max) {
                outOfRange = false;
            }
        }
        // The dialog is shown here before throwing, and the exception carries an empty message.
        if (outOfRange) {
            Dialogs.showMessage(c, errorMessage, Dialogs.getErrorTitle());
            throw new EmptySelectionException("");
        }
    }

}
