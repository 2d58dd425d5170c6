package app.ui2;

/**
 * Checked exception whose message the dialogs show to the user.
 */
public class ValidationException extends Exception
{
    public ValidationException(String message) {
        super(message);
    }
}
