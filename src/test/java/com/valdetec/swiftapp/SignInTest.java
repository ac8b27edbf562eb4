/*
 * Each test registers a Google account on the emulated device and then either signs in through
 * signIn or starts MainAct directly and checks what it shows. The refusal tests all go through
 * assertRefused, which finds the dialog by its class's simple name as the fragment tag. The
 * server-down test stops ReplacementServer and restarts it in a finally block, so later tests
 * still find it running.
 */
package com.valdetec.swiftapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.valdetec.swiftapp.activity.MainAct;
import com.valdetec.swiftapp.contentprovider.SACP;
import com.valdetec.swiftapp.dialog.InvalidDeviceDialog;
import com.valdetec.swiftapp.dialog.MessageDialog;
import com.valdetec.swiftapp.service.UserService;
import com.valdetec.swiftapp.svcreq.MainFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.io.File;

import stubserver.ReplacementServer;

/**
 * Sign in with the device's Google account and reach the dashboard, and the device and
 * account checks that refuse it.
 */
public class SignInTest extends AppTestBase {

    @Test
    public void newUserSignsInAndReachesTheDashboard() throws Exception {
        addAccount("ann@example.com", "Ann Lee");
        signIn();
        assertTrue(UserService.getInstance().isUserLoaded());
        assertEquals("Ann Lee", UserService.getInstance().getDisplayName());
        assertTrue(UserService.getInstance().getUserId() > 0);
    }

    @Test
    public void returningUserIsKnownOnThisDeviceAndOnANewOne() throws Exception {
        addAccount("ben@example.com", "Ben Ray");
        // The first MainAct is finished so the next sign-in starts a fresh activity against the
        // user stored on this device.
        signIn().finish();
        long userId = UserService.getInstance().getUserId();
        // Again on this device: the stored user enters without a new account.
        signIn();
        assertEquals(userId, UserService.getInstance().getUserId());
        // A new device: the server knows the account and hands the same user back.
        new File(app.getApplicationInfo().dataDir, "swiftDb.db").delete();
        setUpDevice();
        Robolectric.setupContentProvider(SACP.class, "com.valdetec.swiftapp.contentprovider");
        signIn();
        assertEquals(userId, UserService.getInstance().getUserId());
    }

    @Test
    public void changedNameIsUpdatedOnTheServer() throws Exception {
        addAccount("cai@example.com", "Cai Wu");
        signIn().finish();
        // The new name is only in the account's user data; it reaches the user service later, so
        // the check polls instead of asserting once.
        AccountManager.get(app).setUserData(new Account("cai@example.com", "com.google"), "displayName", "Cai W. Wu");
        signIn();
        waitFor(() -> "Cai W. Wu".equals(UserService.getInstance().getDisplayName()));
    }

    @Test
    public void deviceWithoutPhoneNumberIsRefused() throws Exception {
        addAccount("dan@example.com", "Dan Fox");
        // A missing phone number alone must trigger the invalid-device dialog.
        setPhoneNumber(null);
        assertRefused(startMainAct().get(), InvalidDeviceDialog.class, R.id.invalidDeviceDlgMsgTv, R.string.valInvalidPhoneNbr);
    }

    @Test
    @Config(qualifiers = "w320dp-h480dp-mdpi")
    public void narrowScreenIsRefused() throws Exception {
        addAccount("eve@example.com", "Eve Moss");
        assertRefused(startMainAct().get(), InvalidDeviceDialog.class, R.id.invalidDeviceDlgMsgTv, R.string.valInvalidScreenSize);
    }

    @Test
    public void anotherAccountThanTheStoredOneIsRefused() throws Exception {
        addAccount("fay@example.com", "Fay Kim");
        signIn().finish();
        // The stored user stays in the local database while the device now holds only a different
        // account.
        AccountManager.get(app).removeAccountExplicitly(new Account("fay@example.com", "com.google"));
        addAccount("gus@example.com", "Gus Bell");
        assertRefused(startMainAct().get(), MessageDialog.class, R.id.alertDlgMsgTv, R.string.valInvalidAccount);
        // The refused account must not replace the stored user's name.
        assertEquals("Fay Kim", UserService.getInstance().getDisplayName());
    }

    @Test
    public void unreachableServerLeavesTheUserSignedOut() throws Exception {
        addAccount("hal@example.com", "Hal Park");
        ReplacementServer.stop();
        try {
            final MainAct act = startMainAct().get();
            // An enabled sign-in button marks the failed attempt as finished.
            waitFor(() -> act.findViewById(R.id.mainActSignInBtn).isEnabled());
            assertFalse(UserService.getInstance().isUserLoaded());
            assertEquals(View.VISIBLE, act.findViewById(R.id.mainActPrivacyPolicyTv).getVisibility());
        } finally {
            ReplacementServer.start();
        }
    }

    /**
     * The dialog is waited for because it is shown asynchronously after MainAct starts.
     */
    private void assertRefused(final MainAct act, final Class<? extends DialogFragment> dialog, int textView, int message)
            throws Exception {
        waitFor(() -> act.getFragmentManager().findFragmentByTag(dialog.getSimpleName()) != null);
        DialogFragment shown = (DialogFragment) act.getFragmentManager().findFragmentByTag(dialog.getSimpleName());
        // startsWith lets the shown text carry more after the expected message.
        assertTrue(((TextView) shown.getView().findViewById(textView)).getText().toString().startsWith(act.getString(message)));
        assertTrue(act.findViewById(R.id.mainActSignInBtn).isEnabled());
        // No MainFragment under its tag means the dashboard was never reached.
        assertNull(act.getFragmentManager().findFragmentByTag(MainFragment.class.getSimpleName()));
    }
}
