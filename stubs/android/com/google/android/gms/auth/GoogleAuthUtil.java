/*
 * Stand-in for Google Play services (auth): issues an unsigned ID token for a Google account on
 * this device, a Base64url JSON payload with the audience (the scope's client id), the account's
 * e-mail, its subject id (the account's user data "subId", else one derived from its name, as the
 * Plus stand-in gives it) and the issue time. An account not on the device gets
 * GoogleAuthException.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

public final class GoogleAuthUtil {

    public static String getToken(Context context, Account account, String scope) throws IOException, GoogleAuthException {
        AccountManager manager = AccountManager.get(context);
        if (!Arrays.asList(manager.getAccountsByType("com.google")).contains(account)) {
            throw new GoogleAuthException("Account not on this device: " + account.name);
        }
        String sub = manager.getUserData(account, "subId");
        if (sub == null) {
            sub = UUID.nameUUIDFromBytes(account.name.getBytes(StandardCharsets.UTF_8)).toString();
        }
        String aud = scope.startsWith("audience:server:client_id:") ? scope.substring("audience:server:client_id:".length()) : scope;
        String payload = "{\"aud\":\"" + aud + "\",\"email\":\"" + account.name + "\",\"sub\":\"" + sub
                + "\",\"iat\":" + (System.currentTimeMillis() / 1000) + "}";
        int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        return Base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8), flags) + "."
                + Base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8), flags) + ".";
    }
}
