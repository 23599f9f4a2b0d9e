// Stand-in settings (no library): the accounts the sign-in stand-ins (Facebook, Twitter, Google+, LINE, Yahoo! JAPAN YConnect) sign in; null = the user cancels.
package standin;

/**
 * A tester sets an account before pressing a sign-in button, e.g.
 * {@code SignInAccounts.facebook = new SignInAccounts.Account("1001", "Ann", "ann@example.com");}.
 * A null account makes that provider report a cancel (or failure). All are null at start.
 */
public final class SignInAccounts {

    public static final class Account {
        public final String id;
        public final String name;
        public final String email;
        /** LINE profile picture URL; may stay null. */
        public String pictureUrl;

        public Account(String id, String name, String email) {
            this.id = id;
            this.name = name;
            this.email = email;
        }
    }

    public static volatile Account facebook;
    public static volatile Account twitter;
    public static volatile Account google;
    public static volatile Account line;
    public static volatile Account yahoo;

    private SignInAccounts() {
    }

    /** Sets every provider back to "no account" (cancel). */
    public static void clear() {
        facebook = twitter = google = line = yahoo = null;
    }
}
