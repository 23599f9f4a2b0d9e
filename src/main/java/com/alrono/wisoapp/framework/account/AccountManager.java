/*
 * Account actions routed through other frameworks: login and checkId build request events and hand
 * them to ExchangeEngine, while logout wipes local data, rebuilds all frameworks and broadcasts
 * two commands on the EventBus. init and destroy do nothing.
 */
package com.alrono.wisoapp.framework.account;

import android.content.Context;
import android.content.SharedPreferences;

import com.alrono.wisoapp.Util.event.CommandEvent;
import com.alrono.wisoapp.framework.AbstractFramework;
import com.alrono.wisoapp.framework.AppFramework;
import com.alrono.wisoapp.framework.FrameworkManager;
import com.alrono.wisoapp.framework.database.DatabaseHelper;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.LoginToEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.RegisterToEvent;

import de.greenrobot.event.EventBus;

@SuppressWarnings({"unchecked", "UnusedDeclaration"})
public class AccountManager extends AbstractFramework {

    /**
     * Frameworks are created by FrameworkManager; get them from there instead of instantiating them directly.
     */

    public AccountManager(Context context) {
        super(context);
    }

    @Override
    public void init() {
    }

    @Override
    public void destroy() {
    }

    public void login(String username, String password) {
        // Despite the method name, a RegisterToEvent is built and sent with sendRegisterRequest.
        RegisterToEvent loginRequestToEvent = new RegisterToEvent(username, password);
        AppFramework.getExchangeEngine().sendRegisterRequest(loginRequestToEvent);
    }

    public void checkId(String username, String token,String userId) {
        // The constructor argument is 4 when userId has exactly four characters and 2 otherwise,
        // e.g. "1234" gives 4 and "12345" gives 2; userId travels in the pass field.
        LoginToEvent loginToEvent = new LoginToEvent((userId.length()!=4)?2:4);
        loginToEvent.email = username;
        loginToEvent.token = token;
        loginToEvent.pass  = userId;
        AppFramework.getExchangeEngine().sendLoginRequest(loginToEvent);
    }

    private void clearPreferences(){
        SharedPreferences sp = getContext().getApplicationContext().getSharedPreferences(
                "wiso", Context.MODE_PRIVATE);
        // commit writes synchronously, so the preferences are already empty when the frameworks
        // are rebuilt in logout.
        sp.edit().clear().commit();
    }

    public void logout(){
        AppFramework.getDatabaseHelper().clearAllTable();
        clearPreferences();
        // Recreates every framework with this framework's context, which has to be the WisoService
        // for the cast inside destroy to succeed.
        FrameworkManager.getInstance().destroy(getContext());
        EventBus.getDefault().post(new CommandEvent<>(CommandEvent.EventType.CANCEL_FOREGROUND));
        EventBus.getDefault().post(new CommandEvent<>(CommandEvent.EventType.CLEAR_USER_DATA));
    }

}
