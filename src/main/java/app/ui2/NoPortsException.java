package app.ui2;

/**
 * Checked exception whose message the dialogs show to the user.
 */
public class NoPortsException extends Exception
{
    public NoPortsException(String message) {
        super(message);
    }
}
