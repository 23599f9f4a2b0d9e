// Stand-in for Google+ sign-in (Play services' Plus API, not served): the signed-in account is the one a tester sets in standin.SignInAccounts.google.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.model.people.Person;

import standin.SignInAccounts;

public final class Plus {
    public static final Api API = new Api("Plus.API");
    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
    public static final People PeopleApi = new People();
    public static final Account AccountApi = new Account();

    private Plus() {
    }

    public static final class People {
        /** The signed-in person, or null when no account is set. */
        public Person getCurrentPerson(GoogleApiClient client) {
            SignInAccounts.Account account = SignInAccounts.google;
            return account == null ? null : new Person(account.name);
        }
    }

    public static final class Account {
        /** The signed-in account's e-mail address, or null when no account is set. */
        public String getAccountName(GoogleApiClient client) {
            SignInAccounts.Account account = SignInAccounts.google;
            return account == null ? null : account.email;
        }

        /** The account stays as the tester set it. */
        public void clearDefaultAccount(GoogleApiClient client) {
        }
    }
}
