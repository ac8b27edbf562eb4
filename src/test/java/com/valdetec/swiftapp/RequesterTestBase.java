package com.valdetec.swiftapp;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valdetec.lib.model.UserLoc;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.lib.util.SwiftProviderContract;
import com.valdetec.lib.util.net.Endpoints;
import com.valdetec.swiftapp.activity.MainAct;
import com.valdetec.swiftapp.anim.ContentMapper;
import com.valdetec.swiftapp.contentprovider.SACP;
import com.valdetec.swiftapp.dialog.SvcAssignDialog;
import com.valdetec.swiftapp.dialog.UserLocListDialog;
import com.valdetec.swiftapp.service.UserService;
import com.valdetec.swiftapp.svcreq.MainFragment;
import com.valdetec.swiftapp.svcreq.ServiceMatchFragment;
import com.valdetec.swiftapp.svcreq.SvcReqMgtFragment;

import org.junit.Before;
import org.robolectric.Robolectric;

import java.io.File;
import java.net.BindException;
import java.util.function.Predicate;

import stubserver.ReplacementServer;

/**
 * The requester jobs' fixtures: servicers whose profiles other users keep on the same server, a
 * requester on the dashboard, and the screens reached from it.
 */
public abstract class RequesterTestBase extends AppTestBase {

    /** Each test's users and profiles on a server of its own: the matches are the test's. */
    @Before
    public void freshServer() throws Exception {
        ReplacementServer.stop();
        try {
            ReplacementServer.start();
        } catch (BindException alreadyServing) {
            // the standalone server of the README serves instead
        }
    }

    /** Another user's session kept after the device moved on: what its own app would send with. */
    protected static class Servicer {
        long id;
        UserService session;
    }

    /**
     * Another user signs in on this device, saves one active profile of the category (the
     * profile's fields as JSON, added to the defaults), and the device is then made new again.
     */
    protected Servicer servicer(String account, String name, String zip, int rsrcType, String fields) throws Exception {
        UserLoc loc = signInVerified(account, name, "San Francisco", "CA", zip);
        UserService session = UserService.getInstance();
        Servicer s = new Servicer();
        s.id = session.getUserId();
        s.session = session;
        post(Endpoints.SVC_PF_ADD, "{\"pfId\":-1,\"rsrcType\":" + rsrcType + ",\"userId\":" + s.id + ",\"cat1\":0,\"cat2\":0,\"cert\":1,"
                + "\"status\":1,\"desc\":\"On time\",\"locId\":" + loc.getLocId() + ",\"kidsOk\":1,\"petsOk\":1,\"dur\":1,"
                + "\"tmFrm\":\"06:00 AM\",\"tmTo\":\"10:00 PM\",\"dow\":\"1111111\",\"rate\":40.0,\"rateType\":0,\"rngFrm\":25,\"durType\":0"
                + fields + "}");
        new File(app.getApplicationInfo().dataDir, "swiftDb.db").delete();
        Robolectric.setupContentProvider(SACP.class, "com.valdetec.swiftapp.contentprovider");
        setUpDevice();
        AccountManager.get(app).removeAccountExplicitly(new Account(account, "com.google"));
        return s;
    }

    /** The servicer's open notice of the request. */
    protected JsonObject notice(Servicer s, long svcReqId) {
        JsonArray all = JsonParser.parseString(post(s.session, Endpoints.reqNotice, "{\"userId\":" + s.id + ",\"refId\":-1}")).getAsJsonArray();
        for (JsonElement n : all) {
            JsonObject notice = n.getAsJsonObject();
            if (notice.get("svcReqId").getAsLong() == svcReqId && notice.get("status").getAsInt() == 10) {
                return notice;
            }
        }
        throw new AssertionError("no open notice for request " + svcReqId + " in " + all);
    }

    /** The servicer accepts the request's notice; the acceptance, with those of its repeats. */
    protected JsonObject accept(Servicer s, long svcReqId) {
        return JsonParser.parseString(post(s.session, Endpoints.SVC_ACCEPT_ADD, "{\"reqNoticeId\":"
                + notice(s, svcReqId).get("reqNoticeId").getAsLong() + ",\"svcUserId\":" + s.id + "}")).getAsJsonObject();
    }

    /** The servicer reports the accepted job rendered in that many hours. */
    protected void render(Servicer s, long svcAcceptId, double hours) {
        post(s.session, Endpoints.reqSvcStatusUpdUrl, "{\"svcAcceptId\":" + svcAcceptId + ",\"svcUserId\":" + s.id
                + ",\"status\":13,\"svcDur\":" + hours + "}");
    }

    /** A verified requester with a location in the zip, on the dashboard. */
    protected MainAct requester(String account, String name, String city, String state, String zip) throws Exception {
        signInVerified(account, name, city, state, zip);
        final MainAct act = signIn();
        waitFor(() -> shownIn(act) instanceof MainFragment);
        return act;
    }

    /** The requester's own requests as the server keeps them. */
    protected JsonArray requestsOnServer() {
        return JsonParser.parseString(post(Endpoints.SVC_REQ, "{\"userId\":" + UserService.getInstance().getUserId()
                + ",\"refId\":-1}")).getAsJsonArray();
    }

    /** The dashboard's active-requests tile: the request management screen. */
    protected SvcReqMgtFragment openManagement(final MainAct act) throws Exception {
        if (shownIn(act) instanceof SvcReqMgtFragment) {
            return (SvcReqMgtFragment) shownIn(act);
        }
        tap(shownIn(act).getView().findViewById(R.id.mainFragActSvcReqCntImg));
        waitFor(() -> shownIn(act) instanceof SvcReqMgtFragment);
        return (SvcReqMgtFragment) shownIn(act);
    }

    /** A request form opened with a category's "+" icon of the request management screen. */
    protected View openForm(final MainAct act, final int addIcon, Class<? extends Fragment> form) throws Exception {
        openManagement(act);
        waitFor(() -> shownIn(act).getView().findViewById(addIcon).getVisibility() == View.VISIBLE);
        tap(shownIn(act).getView().findViewById(addIcon));
        waitFor(() -> form.isInstance(shownIn(act)));
        return shownIn(act).getView();
    }

    protected DialogFragment dialog(final MainAct act, final Class<? extends DialogFragment> type) throws Exception {
        return dialog(act, type.getSimpleName());
    }

    /** A shown dialog by its tag: its class name, or "Cfm" for the forms' pickers. */
    protected DialogFragment dialog(final MainAct act, final String tag) throws Exception {
        waitFor(() -> act.getFragmentManager().findFragmentByTag(tag) instanceof DialogFragment
                && ((DialogFragment) act.getFragmentManager().findFragmentByTag(tag)).getDialog() != null);
        return (DialogFragment) act.getFragmentManager().findFragmentByTag(tag);
    }

    /** A finger on the tile itself, not on the "+" icon it holds. */
    protected void press(View tile) {
        long t = SystemClock.uptimeMillis();
        View.OnTouchListener listener = shadowOf(tile).getOnTouchListener();
        listener.onTouch(tile, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        listener.onTouch(tile, MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog's button, and the screen going on at once, as the main thread does. */
    protected void close(DialogFragment dialog, int button) {
        dialog.getDialog().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Closes the dialog as its button would, and lets it report. */
    protected void close(DialogFragment dialog) {
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The list's row at the position, as its adapter binds it. */
    protected static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** Another of the requester's locations, sent to the server and stored as the location dialog does. */
    protected void addLocation(String city, String state, String zip, String addr1) {
        String loc = "{\"locId\":-1,\"userId\":" + UserService.getInstance().getUserId() + ",\"loc\":\"" + state + zip + "_"
                + addr1.replace(" ", "") + "\",\"addr1\":\"" + addr1 + "\",\"addr2\":\"\",\"city\":\"" + city + "\",\"state\":\"" + state
                + "\",\"zip\":\"" + zip + "\",\"status\":1,\"isDflt\":0,\"modDt\":\"2020-01-01T00:00:00.000+0000\"}";
        UserLoc stored = SaUtil.createGson().fromJson(post(Endpoints.USER_LOC_ADD, loc), UserLoc.class);
        app.getContentResolver().insert(SwiftProviderContract.UserLoc2.insUri, ContentMapper.getInstance().userLocToValues(stored));
    }

    /** In the open location list, the row of the location in that zip. */
    protected void pickLocation(MainAct act, String zip) throws Exception {
        final ListView list = dialog(act, UserLocListDialog.class).getDialog().findViewById(R.id.userLocDlgLv);
        waitFor(() -> list.getAdapter() != null);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = row(list, i);
            if (text(row, R.id.userLocLvDlgMgrAddrTv).endsWith(zip)) {
                tap(row.findViewById(R.id.userLocLvDlgMgrLl));
                return;
            }
        }
        throw new AssertionError("no location in " + zip);
    }

    /** On the match screen, the row of the servicer with that name; waits for the list. */
    protected View matchRow(final MainAct act, String name) throws Exception {
        waitFor(() -> shownIn(act) instanceof ServiceMatchFragment
                && ((ListView) shownIn(act).getView().findViewById(R.id.svcMatchRsFragLv)).getAdapter() != null);
        ListView list = shownIn(act).getView().findViewById(R.id.svcMatchRsFragLv);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text(row(list, i), R.id.svcMatchRsLvSvcNameTv).equals(name)) {
                return row(list, i);
            }
        }
        throw new AssertionError(name + " is not offered");
    }

    /** The servicer's row tapped and the assignment confirmed; back on the management screen. */
    protected void assign(final MainAct act, String name) throws Exception {
        tap(matchRow(act, name).findViewById(R.id.svcMatchRsLvLl));
        dialog(act, SvcAssignDialog.class).getDialog().findViewById(R.id.svcAssignDlgOkBtn).performClick();
        waitFor(() -> shownIn(act) instanceof SvcReqMgtFragment);
    }

    /** The management list once the condition on it holds. */
    protected ListView managed(final MainAct act, final Predicate<ListView> condition) throws Exception {
        waitFor(() -> {
            ListView list = shownIn(act).getView().findViewById(R.id.svcReqMgtFragLv);
            return list != null && list.getAdapter() != null && condition.test(list);
        });
        return shownIn(act).getView().findViewById(R.id.svcReqMgtFragLv);
    }

    /** The All tile, which has the app bring its records up to date with the server. */
    protected void syncAll(MainAct act) {
        press(shownIn(act).getView().findViewById(R.id.svcReqMgtFragAllFl));
    }

    /** The management row whose reference starts as given. */
    protected static View rowOf(ListView list, String refIdPrefix) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text(row(list, i), R.id.svcReqMgtLvRefTv).startsWith(refIdPrefix)) {
                return row(list, i);
            }
        }
        return null;
    }
}
