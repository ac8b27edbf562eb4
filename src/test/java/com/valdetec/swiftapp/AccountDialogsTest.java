/*
 * Shows that the credential, location and support forms each report a failed save with their own
 * message, even though the form has closed when the failure arrives. The replacement server is
 * stopped for the test and restarted in finally, so later tests find it. In its place,
 * savedAgainstAHangUp binds a plain socket on the server's port and clicks save. It lets the form
 * close, then accepts the one connection and closes it unanswered. open brings each form up from a
 * menu item's action view and finds it by its class-name tag.
 */
package com.valdetec.swiftapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.valdetec.lib.util.net.Endpoints;
import com.valdetec.swiftapp.activity.MainAct;
import com.valdetec.swiftapp.dialog.MessageDialog;
import com.valdetec.swiftapp.dialog.SupportDialog;
import com.valdetec.swiftapp.dialog.UserCredDialog;
import com.valdetec.swiftapp.dialog.UserLocEditDialog;

import org.junit.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;

import stubserver.ReplacementServer;

/**
 * The message dialog each account form shows when the server fails what it sends, although
 * the form has closed by then.
 */
public class AccountDialogsTest extends AppTestBase {

    @Test
    public void savesTheServerFailsEndInTheirFailureMessage() throws Exception {
        addAccount("hana@example.com", "Hana Kim");
        final MainAct act = signIn();
        // Frees the port; binding it while the server still held it would fail.
        ReplacementServer.stop();
        try {
            shadowOf(act).clickMenuItem(R.id.mainActAbMnCredentialsItem);
            View cred = open(act, R.id.userPfDfltAbMnAddItem, UserCredDialog.class);
            ((EditText) cred.findViewById(R.id.userCredDlgDescEt)).setText("High school");
            assertEquals(act.getString(R.string.msgCredAddFail), savedAgainstAHangUp(act, cred.findViewById(R.id.userCredDlgSaveBtn)));

            shadowOf(act).clickMenuItem(R.id.mainActAbMnLocationsItem);
            View loc = open(act, R.id.userPfDfltAbMnAddItem, UserLocEditDialog.class);
            ((EditText) loc.findViewById(R.id.userLocDlgAddress1Et)).setText("1 Elm St");
            ((EditText) loc.findViewById(R.id.userLocDlgCityEt)).setText("Seattle");
            ((EditText) loc.findViewById(R.id.userLocDlgStateEt)).setText("WA");
            ((EditText) loc.findViewById(R.id.userLocDlgZipEt)).setText("98101");
            assertEquals(act.getString(R.string.msgLocAddFail), savedAgainstAHangUp(act, loc.findViewById(R.id.userLocDlgSaveBtn)));

            shadowOf(act).clickMenuItem(R.id.abMnHelpSupportItem);
            View help = open(act, R.id.abMnGetSupportsItem, SupportDialog.class);
            ((EditText) help.findViewById(R.id.supportDlgIssueDescEt)).setText("Cannot add a location");
            assertEquals(act.getString(R.string.msgHelpSupportAddFail), savedAgainstAHangUp(act, help.findViewById(R.id.supportDlgSubmitBtn)));
        } finally {
            ReplacementServer.start();
        }
    }

    private View open(MainAct act, int menuItem, Class<? extends DialogFragment> dialog) {
        shownIn(act);
        // The add entry is an action view, so its own click handler is called rather than a menu
        // selection.
        shadowOf(act).getOptionsMenu().findItem(menuItem).getActionView().performClick();
        shownIn(act);
        // Each dialog is added under its simple class name, which is the tag looked up here.
        return ((DialogFragment) act.getFragmentManager().findFragmentByTag(dialog.getSimpleName())).getView();
    }

    /**
     * Saves while the server takes the connection and hangs up only once the form has closed; the
     * message dialog's text, once shown (its OK button closes it).
     */
    private String savedAgainstAHangUp(MainAct act, View save) throws Exception {
        // Bound on loopback at the port of Endpoints.BASE, so the app's request connects here
        // instead of to the server.
        try (ServerSocket server = new ServerSocket(URI.create(Endpoints.BASE).getPort(), 50, InetAddress.getLoopbackAddress())) {
            save.performClick();
            // Running the looper here lets the form close before the connection is dropped, which
            // is the order under test.
            shownIn(act);
            // Closing the accepted connection without a reply makes the app's request fail;
            // leaving the try block then closes the listening socket as well.
            server.accept().close();
        }
        // The failure arrives off the main thread, so waitFor keeps running the looper until the
        // message dialog is added.
        waitFor(() -> act.getFragmentManager().findFragmentByTag(MessageDialog.class.getSimpleName()) != null);
        View shown = ((DialogFragment) act.getFragmentManager().findFragmentByTag(MessageDialog.class.getSimpleName())).getView();
        String msg = ((TextView) shown.findViewById(R.id.alertDlgMsgTv)).getText().toString();
        // Closing the dialog keeps it from being found by its tag during the next form's check.
        shown.findViewById(R.id.alertDlgOkBtn).performClick();
        shownIn(act);
        return msg;
    }
}
