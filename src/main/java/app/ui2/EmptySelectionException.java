package app.ui2;

/**
 * Checked exception whose message the dialogs show to the user.
 */
public class EmptySelectionException extends Exception
{
    public EmptySelectionException(String message) {
        super(message);
    }
}
