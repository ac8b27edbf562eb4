/*
 * Stand-in for Google Play services (sign-in): the people and account APIs, under the short names
 * the app calls (g: people, h: account). The person comes from the signed-in device account: its
 * name, and the account's user data "displayName", "givenName", "familyName", "middleName",
 * "gender" and "subId" where set.
 */
package com.google.android.gms.plus;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.model.people.Person;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class Plus {
    /** API */
    public static final Api c = new Api("Plus.API");
    /** SCOPE_PLUS_LOGIN */
    public static final Scope d = new Scope("https://www.googleapis.com/auth/plus.login");
    /** PeopleApi */
    public static final People g = new People();
    /** AccountApi */
    public static final Accounts h = new Accounts();

    public static final class People {
        /** getCurrentPerson: null while no account is signed in. */
        public Person a(GoogleApiClient client) {
            Account account = client.getAccount();
            return account == null ? null : new AccountPerson(AccountManager.get(client.getContext()), account);
        }
    }

    public static final class Accounts {
        /** clearDefaultAccount */
        public void a(GoogleApiClient client) {
            client.clearAccount();
        }

        /** getAccountName */
        public String b(GoogleApiClient client) {
            Account account = client.getAccount();
            if (account == null) {
                throw new IllegalStateException("GoogleApiClient is not connected");
            }
            return account.name;
        }
    }

    /** The Google person of the signed-in device account. */
    private static final class AccountPerson implements Person {
        private final AccountManager manager;
        private final Account account;

        AccountPerson(AccountManager manager, Account account) {
            this.manager = manager;
            this.account = account;
        }

        private String data(String key, String dflt) {
            String v = manager.getUserData(account, key);
            return v != null ? v : dflt;
        }

        @Override
        public String e() {
            return data("displayName", account.name);
        }

        @Override
        public int f() {
            return Integer.parseInt(data("gender", "2"));
        }

        @Override
        public String g() {
            return data("subId", UUID.nameUUIDFromBytes(account.name.getBytes(StandardCharsets.UTF_8)).toString());
        }

        @Override
        public Name h() {
            return new Name() {
                @Override
                public String e() {
                    return data("familyName", "");
                }

                @Override
                public String f() {
                    return data("givenName", "");
                }

                @Override
                public String g() {
                    return data("middleName", null);
                }
            };
        }
    }
}
