/*
 * Checked exception carrying an OAuth error code and description; the description also serves as
 * the message.
 */
package app.oauth.token;

public class OAuthException extends Exception {
    /**
     * Empty defaults keep toString from printing null after the no-argument constructor.
     */
    private String error = "";
    private String errorDescription = "";

    public OAuthException() {
    }

    public OAuthException(final String error, final String errorDescription) {
        super(errorDescription);
        this.error = error;
        this.errorDescription = errorDescription;
    }

    @Override
    public String toString() {
        return "error: " + error + " error_description: " + errorDescription;
    }
}
