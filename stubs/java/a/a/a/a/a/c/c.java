// Stand-in for the Yahoo! JAPAN YConnect SDK's OAuth error (the code names it a.a.a.a.a.c.c; sign-in service, not served): an error answer of the authorization or token flow.
package a.a.a.a.a.c;

public class c extends Exception {
    private final String error;

    public c(String error, String description) {
        super(error + ": " + description);
        this.error = error;
    }

    public String getError() {
        return error;
    }
}
