/*
 * Checked exception whose toString prints the error and error_description fields together.
 */
package app.oauth.error;

public class OAuthServiceException extends Exception {

    private String error;
    private String errorDescription;

    @Override
    public String toString() {
        return "error: " + error + " error_description: " + errorDescription;
    }
}
