package app.ui2;

/**
 * Checked exception whose message the dialogs show to the user.
 */
public class LoadException extends Exception
{
    public LoadException(String message) {
        super(message);
    }
}
