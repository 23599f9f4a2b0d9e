/*
 * Email login screen. The account id is a SHA-256 hash of the email, and the account manager's
 * checkId starts the exchange, first with an empty password. A LoginFromEvent reply steers the
 * next step. A 401 with type 2 sends a type-3 pass request, locks the email field and reveals a
 * four-character password field. The next click then goes through loginExistedMail with that
 * password. A 400 "Invalid email", or a 200 with type 4, switches to QUICK and logs in with the
 * email as id. Bus delivery is active only between onResume and onPause.
 */
package com.alrono.wisoapp.view.Login;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.androidquery.AQuery;
import com.alrono.wisoapp.Util.AppUtils;
import com.alrono.wisoapp.Util.event.CommandEvent;
import com.alrono.wisoapp.framework.AppFramework;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.LoginFromEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.LoginToEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.RegisterFromEvent;
import com.alrono.wisoapp.view.Other.LoadingDialog;
import com.directau.fyndralert.R;

import java.security.MessageDigest;
import java.util.regex.Pattern;

public class LoginOtherFragment extends BaseLoginFragment implements View.OnClickListener {
    private AQuery mQuery;
    private EditText mEmailEdit;
    private EditText mPassEdit;

    private String hashEmail(String email) {
        return encodeString(email);
    }

    /**
     * Hashes the UTF-8 bytes with SHA-256 and Base64-encodes them without line wrapping: 32 bytes
     * become 44 characters. The same email always yields the same id. Checked exceptions are
     * rethrown unchecked.
     */
    public static String encodeString(String string) {

        try {
            MessageDigest algorithm = MessageDigest.getInstance("SHA-256");
            byte[] digest = algorithm.digest(string.getBytes("UTF-8"));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static boolean isEmailValid(String email) {
        Pattern emailPattern = Pattern.compile(
                "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$",
                Pattern.CASE_INSENSITIVE);
        return emailPattern.matcher(email).matches();
    }

    /**
     * Needs a valid email and a password of exactly four characters; otherwise the matching error
     * text is shown. When offline, only the no-connection dialog is posted.
     */
    public void loginExistedMail() {
        String strName = mEmailEdit.getText().toString(), strPassword = mPassEdit.getText().toString();
        if (isEmailValid(strName)) {
            if(mPassEdit.getText().toString().length() == 4){

                if (AppFramework.getNetworkManager().isConnected()) {
                    LoadingDialog.show(getActivity());
                    String id = hashEmail(strName);
                    AppFramework.getAccountManager().checkId(strName, id, strPassword);
                    // Only the email error is hidden here; a visible password error stays.
                    mQuery.id(R.id.text_mail_error).visibility(View.GONE);
                } else
                    de.greenrobot.event.EventBus.getDefault().post(new CommandEvent<>(CommandEvent.EventType.DIALOG_NO_CONNECTION));
            }else {
                mQuery.id(R.id.text_pass_error).visibility(View.VISIBLE);

            }
        }
        else{
            mQuery.id(R.id.text_mail_error).visibility(View.VISIBLE);

        }

    }

    /**
     * The first step sends an empty password.
     */
    public void loginNewMail(){
        String strName = mEmailEdit.getText().toString();
        if (isEmailValid(strName)) {

            if (AppFramework.getNetworkManager().isConnected()) {
                LoadingDialog.show(getActivity());
                String id = hashEmail(strName);
                AppFramework.getAccountManager().checkId(strName, id, "");
                mQuery.id(R.id.text_mail_error).visibility(View.GONE);
            } else
                de.greenrobot.event.EventBus.getDefault().post(new CommandEvent<>(CommandEvent.EventType.DIALOG_NO_CONNECTION));

        }else {
            mQuery.id(R.id.text_mail_error).visibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_enter_id:
                // The password field becomes visible only after the server's 401/type-2 reply, so
                // its visibility picks the step.
                if(mQuery.id(R.id.edit_user_pass).getView().getVisibility() == View.VISIBLE){

                    loginExistedMail();
                }else{
                    loginNewMail();

                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_login_other, container, false);
        mQuery = new AQuery(getActivity(), view);
        mQuery.id(R.id.text_title).text(R.string.str_email_screen_title);
        view.findViewById(R.id.btn_enter_id).setOnClickListener(this);
        mEmailEdit = mQuery.id(R.id.edit_user_email).getEditText();
        mPassEdit = mQuery.id(R.id.edit_user_pass).getEditText();

        // Caps the password at four characters. Typing "12345" calls setText("1234"), which
        // re-enters this method with length 4 and hides the error. The outer call then runs on,
        // places the cursor at 4 and shows the wrong-format text, so the error stays visible.
        mPassEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 4) {
                    mPassEdit.setText(s.subSequence(0,4));
                    mPassEdit.setSelection(4);
                    mQuery.id(R.id.text_pass_error).visibility(View.VISIBLE).text(R.string.str_verify_wrong_format);
                }else {
                    mQuery.id(R.id.text_pass_error).visibility(View.GONE);
                }
            }
        });
        return view;
    }

    @Override
    public void onEvent(RegisterFromEvent event) {
        // Handles only QUICK logins, the type set in onEventMainThread.
        if (_LoginType == LoginType.LOGIN_TYPE_QUICK)
            onLogin(event);
    }

    public void onEventMainThread(LoginFromEvent event) {
        if (401 == event.code && event.type == 2) {
            LoginToEvent mEvent = new LoginToEvent(3);
            mEvent.email = event.email;
            mEvent.token = event.token;
            mEvent.language = AppUtils.getLanguage();
            // A type-3 request carries the email and the token from the reply.
            AppFramework.getExchangeEngine().sendLoginPassRequest(mEvent);
            mQuery.id(R.id.edit_user_email).enabled(false);
            mQuery.id(R.id.edit_user_pass).visibility(View.VISIBLE);
            mQuery.id(R.id.text_pass_title).visibility(View.VISIBLE);

            LoadingDialog.dismiss();
        } else if ("Invalid email".equals(event.message) && 400 == event.code) {
            // mId and mName are not set on this path, so onLogin restores them from the temporary
            // prefs that loginAccount saves, with an empty name.
            _LoginType = LoginType.LOGIN_TYPE_QUICK;
            loginAccount(event.email, "");
        } else if (200 == event.code && 4 == event.type) {
            _LoginType = LoginType.LOGIN_TYPE_QUICK;
            loginAccount(event.email, "");
        }else if(401 == event.code && 4 == event.type){
            mQuery.id(R.id.text_mail_error).visibility(View.GONE);
            mQuery.id(R.id.text_pass_error).visibility(View.VISIBLE).text(R.string.str_verify_failed);
            LoadingDialog.dismiss();

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with registration in onResume, so non-sticky events posted while paused never
        // reach this fragment.
        de.greenrobot.event.EventBus.getDefault().unregister(this);

    }

    @Override
    public void onResume() {
        super.onResume();
        de.greenrobot.event.EventBus.getDefault().register(this);
    }

}
