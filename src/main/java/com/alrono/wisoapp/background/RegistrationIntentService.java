/*
 * Registers the device for cloud messaging. On a start without the action_gcm_register_success
 * action, it fetches an InstanceID token for the configured sender, reports it to the server
 * through the exchange engine and subscribes it to each topic in the topics list. A start with
 * that action only records in the "wiso" preferences that registration succeeded. That stored flag
 * decides whether later token reports are sent with op "update" or "register".
 */
package com.alrono.wisoapp.background;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.alrono.wisoapp.framework.AppFramework;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.RegisterGcmToEvent;
import com.directau.fyndralert.R;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class RegistrationIntentService extends IntentService{
    /**
     * Each entry is subscribed as "/topics/" plus its name, so "wake" becomes "/topics/wake".
     */
    private static final String[] topics = {"wake"};

    public RegistrationIntentService() {
        super("WisoRegistrationIntentService");
    }

    private void subscribeToTopics(String token) throws IOException {
        GcmPubSub subscription = GcmPubSub.getInstance(this);
        for (String topic: topics){
            subscription.subscribe(token, "/topics/"+topic, null);
        }
    }

    /**
     * Sends the GCM token to the server, as an update when it was registered before.
     *
     * @param token The new token.
     */
    private void sendTokenToServer(String token, boolean is_registered) {
        // If no exchange engine exists yet, the event is dropped without retry, while
        // onHandleIntent still goes on to subscribe the topics.
        RegisterGcmToEvent event = new RegisterGcmToEvent();
        event.token = token;
        event.platform = "android";
        if ( is_registered )
            event.op = "update";
        else
            event.op = "register";
        if ( AppFramework.getExchangeEngine() != null )
            AppFramework.getExchangeEngine().sendGcmRegisterEvent(event);
    }

    @Override
    public void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("wiso", Context.MODE_PRIVATE);
        if (intent != null && intent.getAction() != null && intent.getAction().equals("action_gcm_register_success")){
            sharedPreferences.edit().putBoolean("is_notification_registered", true).apply();
        } else {
            String token = null;
            try {
                // The token is sent before topics are subscribed, so a failing subscription leaves
                // the server already holding the token; any IOException is logged and ends this
                // attempt.
                token = InstanceID.getInstance(this).getToken(getString(R.string.gcm_defaultSenderId), "GCM", null);
                sendTokenToServer(token, sharedPreferences.getBoolean("is_notification_registered", false));
                subscribeToTopics(token);
            }catch (IOException e){
                e.printStackTrace();
                return;
            }
        }
    }

}
