/*
 * Covers the locations screen with three tests, each signing in a verified user who starts with
 * one stored location. Locations are added and edited through UserLocEditDialog. Results are
 * checked in the list, against the server's location endpoint via locs, and through the default
 * location id in the local user info. A duplicate key and a bad address come back as
 * FailAlertDialog messages, and a plumber request form picks locations through UserLocListDialog.
 * Dialogs are found by their simple class name as fragment tag.
 */
package com.valdetec.swiftapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DialogFragment;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valdetec.lib.model.UserLoc;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.lib.util.SwiftProviderContract.UserInfo2;
import com.valdetec.lib.util.net.Endpoints;
import com.valdetec.swiftapp.activity.MainAct;
import com.valdetec.swiftapp.dialog.FailAlertDialog;
import com.valdetec.swiftapp.dialog.UserLocEditDialog;
import com.valdetec.swiftapp.dialog.UserLocListDialog;
import com.valdetec.swiftapp.service.UserService;
import com.valdetec.swiftapp.svcreq.UserLocationsFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.List;

/**
 * The locations list; adding and editing a location, the default one among them;
 * picking a location in a request form. With the location name key and the address checks.
 */
public class LocationsTest extends AppTestBase {
    /**
     * Built by SaUtil.createGson, so locs parses the server's JSON with the shared utility's Gson
     * configuration.
     */
    private final Gson gson = SaUtil.createGson();

    @Test
    public void locationsAreAddedListedAndEdited() throws Exception {
        // The user starts with one stored location, so the list shows one row before anything is
        // added.
        final MainAct act = openLocations("dee@example.com", "Dee Fox");
        View screen = shownIn(act).getView();
        ListView list = (ListView) screen.findViewById(R.id.userLocFragLocLv);
        waitFor(() -> list.getChildCount() == 1);

        View form = openAdd(act);
        fill(form, "500 Pine St", "Apt 4", "San Francisco", "CA", "94109");
        ((CheckBox) form.findViewById(R.id.userLocDlgIsDfltCb)).setChecked(true);
        // With default ticked, the active box is disabled; the stored record later has status 1.
        assertFalse(form.findViewById(R.id.userLocDlgActiveCb).isEnabled());
        save(act, form);
        waitFor(() -> act.getString(R.string.msgLocAddSuccess).equals(ShadowToast.getTextOfLatestToast()));
        // The new location shows as a second row once the toast has appeared.
        waitFor(() -> list.getChildCount() == 2);

        // The new default location comes first, and the user info points at it.
        View first = list.getChildAt(0);
        // The key is state and zip, an underscore, then each address line with its spaces removed,
        // joined by underscores: CA + 94109 + _ + 500PineSt + _ + Apt4.
        assertEquals("CA94109_500PineSt_Apt4", text(first, R.id.userLocLvLocTv));
        // The address line joins the parts with commas and puts the zip after the state.
        assertEquals("500 Pine St, Apt 4, San Francisco, CA 94109", text(first, R.id.userLocLvAddrTv));
        assertTrue(((CheckBox) first.findViewById(R.id.userLocLvIsDfltCb)).isChecked());
        // The server lists the new location second, after the original, while the screen puts it
        // first as the default.
        long added = locs().get(1).getLocId();
        // The local user info now points at the added location.
        assertEquals(added, defaultLocId());

        // Editing it: the form opens as stored; no longer default, it frees the user info's default.
        tap(first.findViewById(R.id.userLocLvLl));
        // Tapping the row opens UserLocEditDialog filled from the stored location.
        View upd = dialog(act, UserLocEditDialog.class).getView();
        assertEquals("Apt 4", text(upd, R.id.userLocDlgAddress2Et));
        assertTrue(((CheckBox) upd.findViewById(R.id.userLocDlgIsDfltCb)).isChecked());
        ((CheckBox) upd.findViewById(R.id.userLocDlgIsDfltCb)).setChecked(false);
        ((EditText) upd.findViewById(R.id.userLocDlgAddress2Et)).setText("Apt 5");
        save(act, upd);
        waitFor(() -> act.getString(R.string.msgLocUpdSuccess).equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> list.getChildCount() == 2 && !((CheckBox) list.getChildAt(0).findViewById(R.id.userLocLvIsDfltCb)).isChecked());
        // Unticking default sets the user info's default id to -1.
        assertEquals(-1L, defaultLocId());

        List<UserLoc> stored = locs();
        assertEquals(2, stored.size());
        UserLoc edited = stored.get(1);
        // The same id now has a key rebuilt from the new second line, Apt5, with isDflt 0 and
        // status 1.
        assertEquals(added + "|CA94109_500PineSt_Apt5|Apt 5|0|1",
                edited.getLocId() + "|" + edited.getLoc() + "|" + edited.getAddr2() + "|" + edited.getIsDflt() + "|" + edited.getStatus());
    }

    @Test
    public void aDuplicateKeyAnEmptyAddressAndAnUnknownCityAreRefused() throws Exception {
        final MainAct act = openLocations("eli@example.com", "Eli Gray");

        // The key leaves out spaces, so this is the stored location "CA94109_1MainSt" again.
        View form = openAdd(act);
        // Leading, trailing and doubled spaces are all dropped, and an empty second line adds no
        // part, so the key equals the stored one.
        fill(form, " 1 Main  St ", "", "San Francisco", "CA", "94109");
        save(act, form);
        // refusal also dismisses the alert, so the next save's check sees no leftover alert.
        assertEquals("Invalid Location - already exists", refusal(act));

        // The refused form stays open, to be corrected.
        fill(form, "", "", "Springfield", "CA", "94109");
        save(act, form);
        // An empty first line with a city that does not match state and zip is refused with one
        // combined message.
        assertEquals("Invalid Address, City, State, and Zip", refusal(act));
        // Only the original location is stored after both refusals.
        assertEquals(1, locs().size());
    }

    @Test
    public void aRequestFormPicksTheBillingAddressAStoredLocationOrANewOne() throws Exception {
        final MainAct act = openLocations("fay@example.com", "Fay Hill");
        // The home action goes back to the dashboard, whose tile opens the active request screen.
        shadowOf(act).getOptionsMenu().findItem(R.id.abMnHomeItem).getActionView().performClick();
        tap(shownIn(act).getView().findViewById(R.id.mainFragActSvcReqCntImg));
        View plumber = shownIn(act).getView().findViewById(R.id.svcReqMgtFragPlumberAddImg);
        // The plumber add image is tapped only once it is visible.
        waitFor(() -> plumber.getVisibility() == View.VISIBLE);
        tap(plumber);
        View request = shownIn(act).getView();
        // Clicking the location field opens UserLocListDialog over the request form.
        request.findViewById(R.id.svcReqPlumberFragLocEt).performClick();
        shownIn(act);

        // The billing address, then the stored location.
        ListView picks = (ListView) dialog(act, UserLocListDialog.class).getView().findViewById(R.id.userLocDlgLv);
        // The list offers the billing address first, then the one stored location.
        waitFor(() -> picks.getChildCount() == 2);
        assertEquals("Billing Addr", text(picks.getChildAt(0), R.id.userLocLvDlgMgrLocTv));
        assertEquals("CA94109_1MainSt", text(picks.getChildAt(1), R.id.userLocLvDlgMgrLocTv));

        // Its new-location row adds one, which the list then offers too.
        tap(dialog(act, UserLocListDialog.class).getView().findViewById(R.id.userLocLvDlgNewLl));
        // The new-location row opens UserLocEditDialog in new mode, on top of the list.
        View form = dialog(act, UserLocEditDialog.class).getView();
        assertEquals(act.getString(R.string.titleNewLocation), text(form, R.id.userLocDlgTitleTv));
        fill(form, "9 Oak St", "", "San Francisco", "CA", "94110");
        save(act, form);
        // Saving adds a third row to the list, which stays open.
        waitFor(() -> picks.getChildCount() == 3);
        // The new row may land at index 1 or 2, so it is chosen by its key.
        View added = text(picks.getChildAt(1), R.id.userLocLvDlgMgrLocTv).equals("CA94110_9OakSt") ? picks.getChildAt(1) : picks.getChildAt(2);
        assertEquals("CA94110_9OakSt", text(added, R.id.userLocLvDlgMgrLocTv));
        tap(added.findViewById(R.id.userLocLvDlgMgrLl));
        // Picking a row closes the list dialog and fills the request form.
        assertNull(dialog(act, UserLocListDialog.class));
        assertEquals("CA94110_9OakSt", text(request, R.id.svcReqPlumberFragLocEt));
        // With an empty second line, the address leaves that part out.
        assertEquals("9 Oak St, San Francisco, CA 94110", text(request, R.id.svcReqPlumberFragAddressTv));
    }

    /**
     * A proxy ActivityLifecycleCallbacks records each activity created during signInVerified, so
     * the last one created is the MainAct returned. Every other callback returns null, which fits
     * since each method of that interface returns void.
     */
    private MainAct openLocations(String account, String name) throws Exception {
        final MainAct[] started = new MainAct[1];
        app.registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { Application.ActivityLifecycleCallbacks.class }, (proxy, method, args) -> {
                    if (method.getName().equals("onActivityCreated")) started[0] = (MainAct) args[0];
                    return null;
                }));
        signInVerified(account, name, "San Francisco", "CA", "94109");
        final MainAct act = started[0];
        // The captured activity is then driven to the locations screen through its menu.
        shadowOf(act).clickMenuItem(R.id.mainActAbMnLocationsItem);
        waitFor(() -> shownIn(act) instanceof UserLocationsFragment);
        return act;
    }

    /**
     * Clicks the add action view and returns the opened UserLocEditDialog's view.
     */
    private View openAdd(MainAct act) {
        shadowOf(act).getOptionsMenu().findItem(R.id.userPfDfltAbMnAddItem).getActionView().performClick();
        shownIn(act);
        return dialog(act, UserLocEditDialog.class).getView();
    }

    private void fill(View form, String addr1, String addr2, String city, String state, String zip) {
        ((EditText) form.findViewById(R.id.userLocDlgAddress1Et)).setText(addr1);
        ((EditText) form.findViewById(R.id.userLocDlgAddress2Et)).setText(addr2);
        ((EditText) form.findViewById(R.id.userLocDlgCityEt)).setText(city);
        ((EditText) form.findViewById(R.id.userLocDlgStateEt)).setText(state);
        ((EditText) form.findViewById(R.id.userLocDlgZipEt)).setText(zip);
    }

    /**
     * Presses save, then checks that the failure alert and the form are either both present or
     * both gone.
     */
    private void save(MainAct act, View form) {
        form.findViewById(R.id.userLocDlgSaveBtn).performClick();
        shownIn(act);
        // Only a refused form stays open.
        assertEquals(dialog(act, FailAlertDialog.class) != null, dialog(act, UserLocEditDialog.class) != null);
    }

    /**
     * Reads the alert's message, dismisses it with OK so later save checks see no leftover alert,
     * and returns the message.
     */
    private String refusal(MainAct act) {
        FailAlertDialog alert = (FailAlertDialog) dialog(act, FailAlertDialog.class);
        String msg = text(alert.getView(), R.id.failAlertDlgMsgTv);
        alert.getView().findViewById(R.id.failAlertDlgOkBtn).performClick();
        shownIn(act);
        return msg;
    }

    /**
     * Returns null when no dialog of that type is attached, which the save check and the closing
     * check on the list rely on.
     */
    private static DialogFragment dialog(MainAct act, Class<? extends DialogFragment> type) {
        return (DialogFragment) act.getFragmentManager().findFragmentByTag(type.getSimpleName());
    }

    /**
     * Expects a user info row to exist: the first projected column of the first row is read
     * without checking what moveToFirst returned.
     */
    private long defaultLocId() {
        try (Cursor c = app.getContentResolver().query(UserInfo2.selUri, UserInfo2.dfltLocProjection, null, null, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    /** The user's locations as the server keeps them. */
    private List<UserLoc> locs() {
        // The body is built by hand from the signed-in user's id, and the response is a JSON array
        // of locations.
        String mine = post(Endpoints.USER_LOC, "{\"userId\":" + UserService.getInstance().getUserId() + "}");
        return gson.fromJson(mine, new TypeToken<List<UserLoc>>() { }.getType());
    }

    /**
     * The cast to TextView also reads EditText fields; an id that is not under parent leads to a
     * NullPointerException on getText.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
