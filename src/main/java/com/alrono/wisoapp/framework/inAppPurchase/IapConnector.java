package com.alrono.wisoapp.framework.inAppPurchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.alrono.wisoapp.Util.AppEvent;
import com.alrono.wisoapp.framework.AbstractFramework;
import com.alrono.wisoapp.framework.AppFramework;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.iapEvent.IapReceiptToEvent;

import de.greenrobot.event.EventBus;
import standin.billing.BillingStore;

/**
 * Buys the SMS plans in the phone's billing store. A finished purchase is reported to the server
 * (IapReceiptToEvent) and to analytics (SUBSCRIBE_SUCCESSFUL); a cancelled one does nothing.
 */
public class IapConnector extends AbstractFramework {

    public static final String PRODUCT_SMS_100 = "sms_100";
    public static final String PRODUCT_SMS_1200 = "sms_1200";
    /**
     * MainActivity hands results for this request code to handleActivityResult.
     */
    public static final int REQUEST_CODE_PURCHASE = 10001;

    private BillingStore store;

    public IapConnector(Context context) {
        super(context);
    }

    @Override
    public void init() {
        store = new BillingStore();
    }

    @Override
    public void destroy() {
    }

    public void purchase(Activity activity, String productId) {
        store.launchPurchaseFlow(activity, productId, REQUEST_CODE_PURCHASE, new BillingStore.OnPurchaseFinishedListener() {
            @Override
            public void onPurchaseFinished(int result, String productId, String purchaseToken) {
                if (result == BillingStore.RESULT_OK) {
                    AppFramework.getExchangeEngine().sendUserIapReceipt(new IapReceiptToEvent(productId, purchaseToken));
                    AppEvent appEvent = new AppEvent(AppEvent.EventType.SUBSCRIBE_SUCCESSFUL);
                    appEvent.tag = productId;
                    EventBus.getDefault().post(appEvent);
                }
            }
        });
    }

    /**
     * Returns false when the result is not the store's, so the caller handles it itself.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_PURCHASE) {
            return false;
        }
        return store.handleActivityResult(requestCode, resultCode, data);
    }
}
