package com.valdetec.swiftapp;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valdetec.lib.model.ReqNotice;
import com.valdetec.lib.model.SvcAcceptExt;
import com.valdetec.lib.model.SvcAssignExt;
import com.valdetec.lib.model.SvcMatchRsExt;
import com.valdetec.lib.model.SvcReqExt;
import com.valdetec.lib.model.UserLoc;
import com.valdetec.lib.model.UserPhoto;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.lib.util.ServiceHttpClient;
import com.valdetec.lib.util.SwiftProviderContract;
import com.valdetec.lib.util.net.Endpoints;
import com.valdetec.swiftapp.activity.MainAct;
import com.valdetec.swiftapp.anim.ContentMapper;
import com.valdetec.swiftapp.service.SvcAssignStore;
import com.valdetec.swiftapp.service.SvcReqStatusStore;
import com.valdetec.swiftapp.service.SvcReqStore;
import com.valdetec.swiftapp.service.UserService;
import com.valdetec.swiftapp.svcreq.MainFragment;
import com.valdetec.swiftapp.svcreq.NoticeListFragment;

import org.junit.Rule;
import org.junit.rules.TestName;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Two users of one server, each signed in on a device of their own: a servicer with a plumber
 * profile, and a requester whose plumbing request matched it and was assigned to the servicer.
 * The user signed in last is the app under test; the other one acts through its own session.
 */
public abstract class TwoPartyTestBase extends AppTestBase {
    protected static final long DAY = 24 * 3600 * 1000L;
    protected final Gson gson = SaUtil.createGson();
    protected UserService servicer;
    protected UserService requester;
    protected UserLoc svcLoc;
    protected UserLoc reqLoc;
    protected SvcAssignExt assigned;
    private String account;

    @Rule
    public TestName test = new TestName();

    /**
     * A user of this test signs in on a device of their own: the last user's data, account and
     * services leave the device.
     */
    protected UserLoc signInOnNewDevice(String user, String display) throws Exception {
        String name = user + "." + test.getMethodName() + "@example.com";
        if (account != null) {
            newDevice();
            AccountManager.get(app).removeAccountExplicitly(new Account(account, "com.google"));
        }
        account = name;
        return signInVerified(name, display, "San Francisco", "CA", "94109");
    }

    /** The servicer signs in and offers plumbing. */
    protected void servicerSignsInWithProfile() throws Exception {
        svcLoc = signInOnNewDevice("sam", "Sam Cole");
        servicer = UserService.getInstance();
        profile(servicer, svcLoc);
    }

    protected void requesterSignsIn() throws Exception {
        reqLoc = signInOnNewDevice("rae", "Rae Park");
        requester = UserService.getInstance();
    }

    /** The user's plumber profile: any day, all day, 25 miles from the location. */
    protected void profile(UserService who, UserLoc loc) {
        post(who, Endpoints.SVC_PF_ADD, "{\"pfId\":-1,\"rsrcType\":9,\"userId\":" + who.getUserId() + ",\"cat1\":1,\"cat2\":1,"
                + "\"cert\":0,\"status\":1,\"desc\":\"Pipes and drains\",\"locId\":" + loc.getLocId() + ",\"kidsOk\":0,\"petsOk\":0,"
                + "\"dur\":1,\"tmFrm\":\"12:00 AM\",\"tmTo\":\"12:00 AM\",\"dow\":\"1111111\",\"rate\":30.0,\"rateType\":0,\"rngFrm\":25,"
                + "\"durType\":0,\"modDt\":" + gson.toJson(new Date()) + "}");
    }

    /** The requester's one-day plumbing request at the time given, assigned to the servicer. */
    protected SvcAssignExt requestAndAssign(Date at) {
        assigned = requestAndAssign(requester, reqLoc, at, 0, servicer);
        return assigned;
    }

    /**
     * A plumbing request of the user at the location and time (recurring daily through the week
     * when rptType is 1), assigned to the servicer's match; the user's device stores it as the
     * assignment dialog does when the user is the app.
     */
    protected SvcAssignExt requestAndAssign(UserService from, UserLoc loc, Date at, int rptType, UserService to) {
        String req = "{\"svcReqId\":-1,\"refId\":\"Plumber_Fri_Jan03_10:00AM30R\",\"rsrcType\":9,\"rptDow\":\""
                + (rptType == 0 ? "0000000" : "1111111") + "\",\"rptType\":" + rptType + ",\"pSvcReqId\":-1,\"reqDt\":" + gson.toJson(at)
                + ",\"reqUserId\":" + from.getUserId() + ",\"locId\":" + loc.getLocId() + ",\"sex\":3,\"addr1\":\"1 Main St\",\"addr2\":\"\","
                + "\"city\":\"San Francisco\",\"state\":\"CA\",\"zip\":\"94109\",\"cat1\":1,\"cat2\":1,\"desc\":\"Leaking sink\",\"cert\":0,"
                + "\"edLvl\":5,\"dur\":1,\"durType\":1,\"kidsOk\":0,\"petsOk\":0,\"minAge\":0,\"maxAge\":0,\"status\":1}";
        SvcReqExt matched = gson.fromJson(post(from, Endpoints.SVC_REQ_ADD, "{\"svcReq\":" + req + "}"), SvcReqExt.class);
        SvcMatchRsExt match = null;
        for (SvcMatchRsExt m : matched.getSvcMatchRsExts()) {
            if (m.getSvcUserId() == to.getUserId()) match = m;
        }
        String assign = "{\"svcReq\":" + gson.toJson(matched.getSvcReq()) + ",\"svcReqStatus\":{},\"svcAssign\":{\"svcAssignId\":-1,"
                + "\"svcMatchRsId\":" + match.getSvcMatchRsId() + ",\"svcReqId\":" + matched.getSvcReq().getSvcReqId()
                + ",\"reqUserId\":" + from.getUserId() + ",\"svcUserId\":" + match.getSvcUserId() + ",\"status\":10}}";
        SvcAssignExt ext = gson.fromJson(post(from, Endpoints.SVC_ASSIGN_ADD, assign), SvcAssignExt.class);
        if (UserService.getInstance() == from) {
            SvcReqStore.getInstance(app).insertReq(ext.getSvcReq());
            SvcReqStatusStore.getInstance(app).insertStatus(ext.getSvcReqStatus());
            SvcAssignStore.getInstance(app).insertAssign(ext.getSvcAssign());
        }
        return ext;
    }

    /** The time the milliseconds from now. */
    protected static Date fromNow(long ms) {
        return new Date(System.currentTimeMillis() + ms);
    }

    /** The servicer's notice of the request, from the servicer's session. */
    protected ReqNotice notice(UserService svc, long svcReqId) {
        List<ReqNotice> notices = gson.fromJson(post(svc, Endpoints.reqNotice, gson.toJson(svc.createUserReq())),
                new TypeToken<List<ReqNotice>>() {}.getType());
        for (ReqNotice n : notices) {
            if (n.getSvcReqId() == svcReqId) return n;
        }
        return null;
    }

    /** The servicer takes the notice of the assigned request. */
    protected SvcAcceptExt servicerAccepts() {
        return accept(servicer, assigned.getSvcReq().getSvcReqId());
    }

    /**
     * The servicer takes its notice of the request; the servicer's device stores it as the accept
     * dialog does when the servicer is the app.
     */
    protected SvcAcceptExt accept(UserService svc, long svcReqId) {
        ReqNotice n = notice(svc, svcReqId);
        SvcAcceptExt ext = gson.fromJson(post(svc, Endpoints.SVC_ACCEPT_ADD, "{\"svcAcceptId\":-1,\"svcReqId\":" + svcReqId
                + ",\"reqUserId\":" + n.getReqUserId() + ",\"svcUserId\":" + svc.getUserId() + ",\"reqNoticeId\":" + n.getReqNoticeId()
                + ",\"status\":11,\"crtDt\":" + gson.toJson(new Date()) + "}"), SvcAcceptExt.class);
        if (UserService.getInstance() == svc) {
            ContentMapper values = ContentMapper.getInstance();
            app.getContentResolver().insert(SwiftProviderContract.ReqSvcStatus2.insUri, values.reqSvcStatusToValues(ext.getReqSvcStatus()));
            ContentValues accepted = new ContentValues();
            accepted.put("Status", 11);
            app.getContentResolver().update(SwiftProviderContract.ReqNotice2.updUri, accepted, "ReqNoticeId = ?",
                    new String[] { Long.toString(n.getReqNoticeId()) });
            app.getContentResolver().insert(SwiftProviderContract.SvcAccept2.insUri, values.svcAcceptToValues(ext.getSvcAccept()));
        }
        return ext;
    }

    /**
     * The servicer, as the app, takes the assigned request from the notice list on the
     * dashboard; returns MainAct.
     */
    protected MainAct acceptOnScreen() throws Exception {
        deliver(() -> count(SwiftProviderContract.ReqNotice2.selUri, null) == 1);
        MainAct act = startMainAct().get();
        waitFor(() -> shownIn(act) instanceof MainFragment);
        tap(shownIn(act).getView().findViewById(R.id.mainFragSvcNoticeLl));
        View row = row(act, NoticeListFragment.class, R.id.reqSvcNoticeFragLv, 0);
        waitFor(() -> row.findViewById(R.id.reqNoticeLvActionLl).getVisibility() == View.VISIBLE);
        tap(row.findViewById(R.id.reqNoticeLvAcceptTv));
        dialog(act, "SvcAcceptDialog").findViewById(R.id.svcAcceptDlgOkBtn).performClick();
        waitFor(() -> count(SwiftProviderContract.ReqSvcStatus2.selUri, null) == 1);
        return act;
    }

    /** A row of the list on the screen, once the screen shows it. */
    protected View row(MainAct act, Class<?> screen, int list, int position) throws Exception {
        waitFor(() -> screen.isInstance(shownIn(act)) && shownIn(act).getView() != null);
        ListView rows = shownIn(act).getView().findViewById(list);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > position);
        return rows.getAdapter().getView(position, null, rows);
    }

    /** The view of the dialog shown under the tag, once it shows. */
    protected View dialog(MainAct act, String tag) throws Exception {
        waitFor(() -> act.getFragmentManager().findFragmentByTag(tag) != null);
        return ((DialogFragment) act.getFragmentManager().findFragmentByTag(tag)).getDialog().findViewById(android.R.id.content);
    }

    /** The requester pays for the assigned request, with the rating given (0: none). */
    protected void pay(int rating) {
        post(requester, Endpoints.PMT_ADD_URL, "{\"svcReqId\":" + assigned.getSvcReq().getSvcReqId() + ",\"userId\":"
                + requester.getUserId() + ",\"svcUserId\":" + servicer.getUserId() + ",\"nonce\":\"n\",\"amount\":30.0,\"refId\":\""
                + assigned.getSvcReq().getRefId() + "\",\"rsrcType\":9,\"rating\":" + rating + ",\"svcName\":\"Sam\",\"refIds\":[]}");
    }

    /** The requester cancels the assigned request. */
    protected void cancel() {
        post(requester, Endpoints.REQ_CANCEL_ADD, "[{\"svcReqId\":" + assigned.getSvcReq().getSvcReqId() + ",\"reqUserId\":"
                + requester.getUserId() + ",\"noLongerReq\":1,\"invalidReqDt\":0,\"reason\":\"Fixed it\"}]");
    }

    /** The signed-in user's profile photo, uploaded as the user setup screen does. */
    protected void uploadPhoto() {
        UserPhoto photo = new UserPhoto();
        photo.setUserId(UserService.getInstance().getUserId());
        photo.setFileName("me.jpg");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        photo.setPhoto(jpeg.toByteArray());
        photo.setThumbPhoto(jpeg.toByteArray());
        ServiceHttpClient.getInstance().uploadUserPhoto(Endpoints.USER_PHOTO_ADD_URL, photo);
    }

    /** The push service hands over what the server queued for the device; then waits for the result. */
    protected void deliver(Callable<Boolean> result) throws Exception {
        pushListener.deliverPending();
        waitFor(result);
    }

    /** Rows of the provider's URI that match the selection. */
    protected int count(Uri uri, String where) {
        try (Cursor c = app.getContentResolver().query(uri, null, where, null, null)) {
            return c.getCount();
        }
    }

    /** The system notification shown last. */
    protected Notification notification() {
        List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    /** A tap on the notification: the host starts MainAct with the notification's intent. */
    protected MainAct tapNotification() {
        return Robolectric.buildActivity(MainAct.class, shadowOf(notification().contentIntent).getSavedIntent()).setup().get();
    }
}
