// Stand-in for the phone's in-app billing store (Play billing is another app on the phone; not served here): it answers unpaid.
package standin.billing;

import android.app.Activity;
import android.content.Intent;

/**
 * By default nothing is bought and every purchase ends cancelled. Test code may call
 * {@code BillingStore.setPaid(true)}; then purchases succeed at once with a made-up token.
 */
public class BillingStore {

    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;

    private static boolean paid;

    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(int result, String productId, String purchaseToken);
    }

    /**
     * Answers at once, without a store screen: OK with a token when paid, else user-cancelled.
     */
    public void launchPurchaseFlow(Activity activity, String productId, int requestCode, OnPurchaseFinishedListener listener) {
        if (paid) {
            listener.onPurchaseFinished(RESULT_OK, productId, "standin-token-" + productId);
        } else {
            listener.onPurchaseFinished(RESULT_USER_CANCELED, productId, null);
        }
    }

    /**
     * No store screen is ever started, so no activity result belongs to the store.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
