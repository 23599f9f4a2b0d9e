// Stand-in for the LINE SDK's LineLoginApi (sign-in service, not served): the login result is the account set in standin.SignInAccounts.line, or a cancel when none is set.
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiError;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.LineProfile;

import standin.SignInAccounts;

public final class LineLoginApi {
    private LineLoginApi() {
    }

    /** An intent for the LINE login screen; no activity of the stand-in answers it. */
    public static Intent getLoginIntent(Context context, String channelId) {
        return new Intent("com.linecorp.linesdk.auth.LOGIN").putExtra("channel_id", channelId);
    }

    public static LineLoginResult getLoginResultFromIntent(Intent data) {
        SignInAccounts.Account account = SignInAccounts.line;
        if (account == null) {
            return new LineLoginResult(LineApiResponseCode.CANCEL, null, null, new LineApiError("canceled"));
        }
        LineProfile profile = new LineProfile(account.id, account.name,
                account.pictureUrl == null ? null : Uri.parse(account.pictureUrl), "");
        return new LineLoginResult(LineApiResponseCode.SUCCESS, profile,
                new LineCredential(new LineAccessToken("line-token-" + account.id)), null);
    }
}
