package app.ui2;

/**
 * Checked exception whose message the dialogs show to the user.
 */
public class CompileException extends Exception
{
    public CompileException(String message) {
        super(message);
    }
}
