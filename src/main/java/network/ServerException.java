/*
 * Checked exception with only a message, so callers must catch or declare it.
 */
package network;

/** A failed request to the highscore service, carrying only its message. */
public class ServerException extends Exception {
    public ServerException(String message) {
        super(message);
    }
}
