/*
 * Static helpers around JOptionPane for error messages and for yes/no and OK/cancel confirmations,
 * plus fixed-width wrapping of message text.
 */
package app.ui2;

import app.ui.MainFrame;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Simplifies the invocation of the <code>JOptionPane.showMessageDialog</code>
 * method.
 */
public class Dialogs
{
    /**
     * Built once at class load from the application name.
     */
    private static String errorTitle = MainFrame.getAppName() +
        ": Error";

    public static String getErrorTitle() {
        return errorTitle;
    }

    public static void showMessage(Component c, String message, String title) {
        JOptionPane.showMessageDialog(c, message, title,
          JOptionPane.ERROR_MESSAGE);
    }
    /**
     * Returns the JOptionPane option constant for the button chosen.
     */
    public static int showYesNo(Component c, String message, String title) {
        return JOptionPane.showConfirmDialog(c, message, title,
          JOptionPane.YES_NO_OPTION);
    }
    public static int showOkCancel(Component c,String message, String title) {
        return JOptionPane.showConfirmDialog(c, message, title,
            JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Breaks every 50 characters, even mid-word: 120 characters become 50, newline, 50, newline,
     * 20, while exactly 50 gets no newline.
     */
    public static String wrapText(String s) {
        String rc = "";
        int lc = 50;
        while (s.length() > lc) {
            rc+= s.substring(0,lc);
            rc+= "\n";
            s = s.substring(lc);
        }
        rc += s;
        return rc;
    }

}
