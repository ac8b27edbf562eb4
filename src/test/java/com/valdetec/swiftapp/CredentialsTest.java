/*
 * Drives the credentials screen end to end in one test: a signed-in user opens the list from the
 * menu, adds a licence and an education entry through the add dialog, then edits the licence from
 * its row. Each step is checked twice, once in the on-screen list and once against what the
 * credentials endpoint returns, read back by creds. The helpers openAdd and save find dialogs by
 * their simple class name as fragment tag. After every save click, save asserts that the form
 * stays open exactly when a failure alert is shown.
 */
package com.valdetec.swiftapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valdetec.lib.model.UserCred;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.lib.util.net.Endpoints;
import com.valdetec.swiftapp.activity.MainAct;
import com.valdetec.swiftapp.dialog.FailAlertDialog;
import com.valdetec.swiftapp.dialog.UserCredDialog;
import com.valdetec.swiftapp.service.UserService;
import com.valdetec.swiftapp.svcreq.UserCredentialsFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * The credentials list; adding and editing a credential, with the missing cert/licence id
 * refused.
 */
public class CredentialsTest extends AppTestBase {
    /**
     * Built by SaUtil.createGson, so creds parses the server's JSON with the same Gson
     * configuration the shared utility provides.
     */
    private final Gson gson = SaUtil.createGson();

    @Test
    public void credentialsAreAddedListedAndEdited() throws Exception {
        addAccount("cal@example.com", "Cal Ortiz");
        final MainAct act = signIn();
        shadowOf(act).clickMenuItem(R.id.mainActAbMnCredentialsItem);
        // The menu click swaps fragments, so the screen's view is read only once the credentials
        // fragment is the one shown.
        waitFor(() -> shownIn(act) instanceof UserCredentialsFragment);
        View screen = shownIn(act).getView();
        // With no credentials yet the setup hint is visible; once rows exist it must turn GONE, as
        // checked further down.
        waitFor(() -> screen.findViewById(R.id.userCredFragSetupHintLl).getVisibility() == View.VISIBLE);

        // A licence without its id is refused, and nothing is sent.
        View form = openAdd(act);
        // Add and update share one dialog layout, so the title text is what tells which mode
        // opened it.
        assertEquals(act.getString(R.string.titleNewCredential), text(form, R.id.userCredDlgTitleTv));
        // A new credential starts with its status box ticked; the edit later unticks it, and the
        // stored status becomes 0.
        assertTrue(((CheckBox) form.findViewById(R.id.userCredDlgStatusCb)).isChecked());
        // Type position 1 is the Certified/Licensed type, which requires an id, so the empty id is
        // what gets refused.
        save(act, form, 1, "", "Plumbing licence");
        // The refusal is a FailAlertDialog, found by its simple class name as tag.
        FailAlertDialog alert = (FailAlertDialog) act.getFragmentManager().findFragmentByTag(FailAlertDialog.class.getSimpleName());
        assertEquals("Missing Cert/License ID", text(alert.getView(), R.id.failAlertDlgMsgTv));
        alert.getView().findViewById(R.id.failAlertDlgOkBtn).performClick();
        // The server still holds no credentials, which proves the refused save sent nothing.
        assertEquals(0, creds().size());

        // The refused form stays open, to be corrected.
        save(act, form, 1, "LIC-42", "Plumbing licence");
        // The success toast marks the end of the add round trip; reading the list before it could
        // see stale rows.
        waitFor(() -> act.getString(R.string.msgCredAddSuccess).equals(ShadowToast.getTextOfLatestToast()));
        View edu = openAdd(act);
        ((Spinner) edu.findViewById(R.id.userCredDlgLvlSpn)).setSelection(2);
        // Type 0 with level position 2 and an empty id is accepted, because only the licence type
        // needs an id; the server later reports it as credType 0, lvl 2.
        save(act, edu, 0, "", "Civil engineering");
        ListView list = (ListView) screen.findViewById(R.id.userCredFragLv);
        // Both the adapter count and the built child count must reach 2, because getChildAt below
        // needs real row views, not just data.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2 && list.getChildCount() == 2);
        assertEquals(View.GONE, screen.findViewById(R.id.userCredFragSetupHintLl).getVisibility());

        // Newest first: the degree, then the licence.
        View row = list.getChildAt(1);
        // Row 1 is the licence added first; the type label and id are joined with a pipe so one
        // assertion reports both.
        assertEquals("Certified/Licensed|LIC-42", text(row, R.id.userCredLvCredTypeTv) + "|" + text(row, R.id.userCredLvCertLicIdTv));
        // Row 0 shows the level label for spinner position 2.
        assertEquals("Bachelor", text(list.getChildAt(0), R.id.userCredLvEdLvlTv));

        // Editing the licence row: the form opens filled in, and the change reaches server and list.
        tap(row.findViewById(R.id.userCredLvLl));
        // Tapping the row reopens UserCredDialog, this time in update mode and filled from the
        // row's credential.
        View upd = ((DialogFragment) act.getFragmentManager().findFragmentByTag(UserCredDialog.class.getSimpleName())).getView();
        assertEquals(act.getString(R.string.titleUpdateCredential), text(upd, R.id.userCredDlgTitleTv));
        assertEquals("LIC-42", text(upd, R.id.userCredDlgCertLicIDEt));
        ((CheckBox) upd.findViewById(R.id.userCredDlgStatusCb)).setChecked(false);
        // The type stays at the licence, so the new id still has to be non-empty for the update to
        // pass.
        save(act, upd, 1, "LIC-43", "Master plumber");
        waitFor(() -> act.getString(R.string.msgCredUpdSuccess).equals(ShadowToast.getTextOfLatestToast()));
        // The list redraw can lag the toast, so the new description is waited for before the
        // status box is read.
        waitFor(() -> "Master plumber".equals(text(list.getChildAt(1), R.id.userCredLvDescTv)));
        assertFalse(((CheckBox) list.getChildAt(1).findViewById(R.id.userCredLvStatusCb)).isChecked());

        // The server returns the edited licence first and the education entry second, the reverse
        // of the screen's newest-first order.
        List<UserCred> stored = creds();
        assertEquals(2, stored.size());
        // Status 0 mirrors the box that was unticked in the form.
        assertEquals("LIC-43|Master plumber|0", stored.get(0).getCert() + "|" + stored.get(0).getDesc() + "|" + stored.get(0).getStatus());
        assertEquals("0|2|Civil engineering", stored.get(1).getCredType() + "|" + stored.get(1).getLvl() + "|" + stored.get(1).getDesc());
    }

    /**
     * Clicks the add action view in the options menu and returns the opened UserCredDialog's view
     * for filling in.
     */
    private View openAdd(MainAct act) {
        shadowOf(act).getOptionsMenu().findItem(R.id.userPfDfltAbMnAddItem).getActionView().performClick();
        shownIn(act);
        return ((DialogFragment) act.getFragmentManager().findFragmentByTag(UserCredDialog.class.getSimpleName())).getView();
    }

    /**
     * Sets the type, id and description, then presses save. The final check means any earlier
     * alert must already be dismissed, as the test does after the refusal; otherwise a leftover
     * alert beside a closed form fails it.
     */
    private void save(MainAct act, View form, int type, String cert, String desc) {
        ((Spinner) form.findViewById(R.id.userCredDlgTypeSpn)).setSelection(type);
        shownIn(act);
        ((EditText) form.findViewById(R.id.userCredDlgCertLicIDEt)).setText(cert);
        ((EditText) form.findViewById(R.id.userCredDlgDescEt)).setText(desc);
        form.findViewById(R.id.userCredDlgSaveBtn).performClick();
        shownIn(act);
        // Only a refused form stays open.
        assertEquals(act.getFragmentManager().findFragmentByTag(FailAlertDialog.class.getSimpleName()) != null,
                act.getFragmentManager().findFragmentByTag(UserCredDialog.class.getSimpleName()) != null);
    }

    /** The user's credentials as the server keeps them. */
    private List<UserCred> creds() {
        // The request body is built by hand from the signed-in user's id, and the response is a
        // JSON array of credentials.
        String mine = post(Endpoints.USER_CRED, "{\"userId\":" + UserService.getInstance().getUserId() + "}");
        return gson.fromJson(mine, new TypeToken<List<UserCred>>() { }.getType());
    }

    /**
     * The cast to TextView also reads EditText fields; an id that is not under parent leads to a
     * NullPointerException on getText.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
