/*
 * Signs a user in, opens help and support from the menu and fills the support dialog. Submit is
 * pressed once without a description and once with one. The dialog must stay after the first press
 * and be gone, with a success toast, after the second. The single ticket is then read straight out
 * of the server's in-memory store by reflection and checked field by field.
 */
package com.valdetec.swiftapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.valdetec.lib.model.HelpSupport;
import com.valdetec.swiftapp.activity.MainAct;
import com.valdetec.swiftapp.dialog.SupportDialog;
import com.valdetec.swiftapp.service.UserService;
import com.valdetec.swiftapp.svcreq.HelpSupportFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.ReplacementServer;

/**
 * Asking for support; an empty description sends nothing.
 */
public class HelpSupportTest extends AppTestBase {

    @Test
    public void supportRequestReachesTheServerOnceItHasADescription() throws Exception {
        addAccount("gus@example.com", "Gus Wu");
        final MainAct act = signIn();
        shadowOf(act).clickMenuItem(R.id.abMnHelpSupportItem);
        assertTrue(shownIn(act) instanceof HelpSupportFragment);
        // The get-support entry is an action view, so its view is clicked rather than the menu
        // item.
        shadowOf(act).getOptionsMenu().findItem(R.id.abMnGetSupportsItem).getActionView().performClick();
        shownIn(act);
        View form = ((DialogFragment) act.getFragmentManager().findFragmentByTag(SupportDialog.class.getSimpleName())).getView();
        ((Spinner) form.findViewById(R.id.supportDlgIssueTypeSpn)).setSelection(4);
        ((EditText) form.findViewById(R.id.supportDlgIssueRefEt)).setText("Setup-1");

        // Without a description the dialog stays and nothing is sent.
        form.findViewById(R.id.supportDlgSubmitBtn).performClick();
        shownIn(act);
        // The dialog can still be found by its tag, which shows the empty description was refused
        // before anything was sent.
        assertNotNull(act.getFragmentManager().findFragmentByTag(SupportDialog.class.getSimpleName()));

        ((EditText) form.findViewById(R.id.supportDlgIssueDescEt)).setText("My photo does not show");
        form.findViewById(R.id.supportDlgSubmitBtn).performClick();
        shownIn(act);
        // The dialog is gone after the second submit, meaning the form passed its checks.
        assertNull(act.getFragmentManager().findFragmentByTag(SupportDialog.class.getSimpleName()));
        waitFor(() -> act.getString(R.string.msgHelpSupportAddSuccess).equals(ShadowToast.getTextOfLatestToast()));

        List<HelpSupport> tickets = tickets();
        // Exactly one ticket shows that the first, refused press sent nothing.
        assertEquals(1, tickets.size());
        HelpSupport sent = tickets.get(0);
        // The ticket's custId is the signed-in user's id.
        assertEquals(UserService.getInstance().getUserId(), sent.getCustId());
        // Spinner position 4 arrives as the issue type label User Setup; the phone number is not
        // typed into the form here.
        assertEquals("User Setup|Setup-1|My photo does not show|4155550100",
                sent.getIssueType() + "|" + sent.getIssueRef() + "|" + sent.getIssueDesc() + "|" + sent.getPhoneNbr());
    }

    /** The help tickets the replacement server keeps (it has no operation that reads them back). */
    @SuppressWarnings("unchecked")
    private static List<HelpSupport> tickets() throws Exception {
        // start is called only to obtain the server object; its store field and the store's
        // tickets map are private, hence setAccessible.
        Object server = ReplacementServer.start();
        Field store = server.getClass().getDeclaredField("store");
        store.setAccessible(true);
        Field tickets = store.getType().getDeclaredField("tickets");
        tickets.setAccessible(true);
        // Copied into a new list, so callers get a snapshot of the map's values in the map's
        // iteration order.
        return new ArrayList<>(((Map<Long, HelpSupport>) tickets.get(store.get(server))).values());
    }
}
