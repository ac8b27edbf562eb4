/*
 * Drives a requester and a servicer through server endpoints, then waits through deliver for the
 * resulting push to reach the app, and checks what it left behind. The checks cover
 * content-provider rows read through the resolver, the latest toast, the posted notification's
 * text and intent, and the fragment that tapping the notification shows. Most tests sign both
 * parties in, create an assigned request with requestAndAssign, act as one party with post, and
 * then pass deliver a condition that must come true. The conditions often chain: a later deliver
 * relies on an earlier one having already stored the rows it reads, so the order of steps inside a
 * test matters. The small helpers toasted, reqStatus and svcStatus read the latest toast and
 * single values from the request view or the service status selection.
 */
package com.valdetec.swiftapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.widget.ListView;
import android.widget.RatingBar;

import com.valdetec.lib.model.ReqNotice;
import com.valdetec.lib.model.SvcAcceptExt;
import com.valdetec.lib.model.UserInfo;
import com.valdetec.lib.util.SwiftProviderContract.NotifUpd2;
import com.valdetec.lib.util.SwiftProviderContract.ReqNotice2;
import com.valdetec.lib.util.SwiftProviderContract.ReqSvcStatus2;
import com.valdetec.lib.util.SwiftProviderContract.SvcReqView;
import com.valdetec.lib.util.net.Endpoints;
import com.valdetec.swiftapp.activity.MainAct;
import com.valdetec.swiftapp.service.UserInfoService;
import com.valdetec.swiftapp.service.UserService;
import com.valdetec.swiftapp.svcreq.MainFragment;
import com.valdetec.swiftapp.svcreq.NoticeListFragment;
import com.valdetec.swiftapp.svcreq.RequestHistoryFragment;
import com.valdetec.swiftapp.svcreq.SvcReqMgtFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

/**
 * Each kind of push message that takes its own branch in GcmMsgProcessor, queued by the server
 * for what the other party did or what time brought, delivered by the push service to the running
 * app: the records stored, the toast, the system notification and the screen a tap on it opens.
 */
public class PushMessageTest extends TwoPartyTestBase {
    @Test
    public void verifiedUserInfoReachesTheDevice() throws Exception {
        // The test method's name goes into the address, so each test registers a distinct account.
        addAccount("vic." + test.getMethodName() + "@example.com", "Vic Ames");
        signIn();
        // The app state must be present before getUserId is read, because the JSON below embeds
        // that id.
        waitFor(() -> UserService.getInstance().getAppState() != null);
        // btNonce is left as a %s placeholder so one body serves both the add (empty nonce) and
        // the later update ("nonce-1").
        String info = "{\"userId\":" + UserService.getInstance().getUserId() + ",\"dob\":\"1990-05-01T00:00:00.000+0000\",\"sex\":1,"
                + "\"addr1\":\"1 Main St\",\"city\":\"San Francisco\",\"state\":\"CA\",\"zip\":\"94109\",\"btNonce\":\"%s\","
                + "\"pmtLbl\":\"Visa\",\"pmtDesc\":\"ending in 11\",\"pmtStatus\":3,\"acceptTerms\":1,\"rcvEAddr\":\"vic@example.com\","
                + "\"custId\":\"-1\",\"merchId\":\"-1\",\"status\":0,\"dfltLocId\":-1,\"crtDt\":\"2020-01-01T00:00:00.000+0000\","
                + "\"modDt\":\"2020-01-01T00:00:00.000+0000\"}";
        // The add response is parsed and stored locally, so the device starts from status 0 before
        // any push arrives.
        UserInfoService.getInstance(app).insertUserInfo(gson.fromJson(post(Endpoints.USER_INFO_ADD_URL, String.format(info, "")), UserInfo.class));
        assertEquals(0, UserService.getInstance().getUserInfo().getStatus());
        // The payment method is verified elsewhere.
        post(Endpoints.USER_INFO_UPD_URL, String.format(info, "nonce-1"));
        deliver(() -> toasted("Your user info is verified"));
        // Only the push changes the local status, from 0 to 4; the update post itself does not
        // touch the device's copy.
        assertEquals(4, UserService.getInstance().getUserInfo().getStatus());
        assertEquals("Your user info is verified", shadowOf(notification()).getContentText());
        // The notification's intent carries no FragId_Key, unlike the request pushes below, which
        // name a fragment to open.
        assertFalse(shadowOf(notification().contentIntent).getSavedIntent().hasExtra("FragId_Key"));
    }

    /**
     * Only the most recent toast is compared, so a condition on an earlier message stops matching
     * once another toast follows; with no toast yet, equals(null) gives false.
     */
    private boolean toasted(String text) {
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    /**
     * The column may be an SQL expression as well as a name, as round(SvcLatitude * 100) below
     * shows. The value comes from the first row of the request view, so callers rely on holding a
     * single request.
     */
    private long reqStatus(String column) {
        try (Cursor c = app.getContentResolver().query(SvcReqView.uri, new String[] { column }, null, null, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    /**
     * Same as reqStatus, but read from the servicer-side status selection, where Status and
     * Renderable live.
     */
    private long svcStatus(String column) {
        try (Cursor c = app.getContentResolver().query(ReqSvcStatus2.selUri, new String[] { column }, null, null, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    @Test
    public void assignedRequestBringsTheServicerANotice() throws Exception {
        requesterSignsIn();
        servicerSignsInWithProfile();
        // A request dated a day ahead cannot come due or expire while the test runs.
        requestAndAssign(fromNow(DAY));
        deliver(() -> toasted("New Plumber request from Rae"));
        assertEquals(1, count(ReqNotice2.selUri, null));
        // Tapping the notification must land on the notice list, where the servicer answers the
        // stored notice.
        MainAct act = tapNotification();
        waitFor(() -> shownIn(act) instanceof NoticeListFragment);
    }

    @Test
    public void cancelledRequestWithdrawsTheNotice() throws Exception {
        requesterSignsIn();
        servicerSignsInWithProfile();
        requestAndAssign(fromNow(DAY));
        // The notice must be stored first, so the cancel push has something to withdraw.
        deliver(() -> count(ReqNotice2.selUri, null) == 1);
        cancel();
        String cancelled = "The Plumber request Plumber_Fri_Jan03_10:00AM30R was cancelled";
        // Both the toast and the notification text must carry the cancellation message before the
        // count is checked.
        deliver(() -> toasted(cancelled) && cancelled.equals(shadowOf(notification()).getContentText().toString()));
        assertEquals(0, count(ReqNotice2.selUri, null));
    }

    @Test
    public void unansweredNoticeExpires() throws Exception {
        requesterSignsIn();
        servicerSignsInWithProfile();
        // The request is dated so soon that the wait below can pass its date within the test.
        requestAndAssign(fromNow(4000));
        deliver(() -> count(ReqNotice2.selUri, null) == 1);
        // The expiry push is only expected once the device clock is past the request's date.
        waitFor(() -> new Date().after(assigned.getSvcReq().getReqDt()));
        deliver(() -> toasted("The Plumber request Plumber_Fri_Jan03_10:00AM30R expired"));
        assertEquals(0, count(ReqNotice2.selUri, null));
    }

    @Test
    public void declinedAssignmentReturnsToTheRequester() throws Exception {
        servicerSignsInWithProfile();
        requesterSignsIn();
        requestAndAssign(fromNow(DAY));
        // The servicer's notice supplies the ids that the decline body must echo back.
        ReqNotice n = notice(servicer, assigned.getSvcReq().getSvcReqId());
        // The decline is posted as the servicer with status 12, the same value the requester's row
        // is expected to show.
        post(servicer, Endpoints.SVC_DECLINE_ADD, "{\"svcReqId\":" + n.getSvcReqId() + ",\"reqUserId\":" + n.getReqUserId()
                + ",\"svcUserId\":" + servicer.getUserId() + ",\"reqNoticeId\":" + n.getReqNoticeId() + ",\"status\":12}");
        deliver(() -> toasted("Your Plumber request Plumber_Fri_Jan03_10:00AM30R was declined by Sam"));
        assertEquals(12, reqStatus("ReqStatus"));
        // The declined assignment no longer names a servicer.
        assertEquals(-1, reqStatus("SvcUserId"));
        // The tap target is carried as an int extra on the notification's intent.
        assertEquals(7, shadowOf(notification().contentIntent).getSavedIntent().getIntExtra("FragId_Key", 0));
    }

    @Test
    public void acceptanceReachesTheRequester() throws Exception {
        servicerSignsInWithProfile();
        requesterSignsIn();
        requestAndAssign(fromNow(DAY));
        servicerAccepts();
        // Any notification at all is enough to stop waiting; its text is checked next.
        deliver(() -> notification() != null);
        assertEquals("Your Plumber request Plumber_Fri_Jan03_10:00AM30R was accepted by Sam", shadowOf(notification()).getContentText());
        assertEquals(11, reqStatus("ReqStatus"));
        MainAct act = tapNotification();
        waitFor(() -> shownIn(act) instanceof SvcReqMgtFragment);
    }

    @Test
    public void dailyAcceptanceBringsTheWholeWeek() throws Exception {
        servicerSignsInWithProfile();
        requesterSignsIn();
        // This overload creates the request with an extra argument of 1 instead of the defaults
        // the shorter requestAndAssign uses.
        assigned = requestAndAssign(requester, reqLoc, fromNow(DAY), 1, servicer);
        servicerAccepts();
        // One acceptance is expected to leave seven accepted rows in the requester's view.
        deliver(() -> count(SvcReqView.uri, "ReqStatus = 11") == 7);
    }

    @Test
    public void jobThatComesDueOpensForRendering() throws Exception {
        requesterSignsIn();
        servicerSignsInWithProfile();
        requestAndAssign(fromNow(4000));
        deliver(() -> count(ReqNotice2.selUri, null) == 1);
        servicerAccepts();
        waitFor(() -> new Date().after(assigned.getSvcReq().getReqDt()));
        // The LIKE pattern matches any stored update whose message ends in "is due".
        deliver(() -> count(NotifUpd2.selUri, "Msg like '%is due'") == 1);
        // Once due, the servicer's status row allows rendering.
        assertEquals(1, svcStatus("Renderable"));
    }

    @Test
    public void requestThatComesDueCanNoLongerBeCancelledAndIsRendered() throws Exception {
        servicerSignsInWithProfile();
        requesterSignsIn();
        requestAndAssign(fromNow(4000));
        SvcAcceptExt accepted = servicerAccepts();
        // The acceptance must land first, so Cancelable is read in its pre-due state.
        deliver(() -> reqStatus("ReqStatus") == 11);
        assertEquals(1, reqStatus("Cancelable"));
        waitFor(() -> new Date().after(assigned.getSvcReq().getReqDt()));
        deliver(() -> toasted("Your Plumber request Plumber_Fri_Jan03_10:00AM30R is due"));
        // The "is due" push flips Cancelable from 1 to 0.
        assertEquals(0, reqStatus("Cancelable"));
        // The svcAcceptId comes from the acceptance returned earlier; status 13 marks the job
        // rendered.
        post(servicer, Endpoints.reqSvcStatusUpdUrl, "{\"svcReqId\":" + assigned.getSvcReq().getSvcReqId() + ",\"svcAcceptId\":"
                + accepted.getSvcAccept().getSvcAcceptId() + ",\"svcUserId\":" + servicer.getUserId() + ",\"status\":13,\"svcDur\":1}");
        // Only the suffix is compared, leaving the request-specific start of the message
        // unchecked.
        deliver(() -> shadowOf(notification()).getContentText().toString().endsWith("was rendered by Sam"));
        assertEquals(13, reqStatus("ReqStatus"));
    }

    @Test
    public void servicerPositionReachesTheRequester() throws Exception {
        servicerSignsInWithProfile();
        requesterSignsIn();
        requestAndAssign(fromNow(DAY));
        servicerAccepts();
        deliver(() -> reqStatus("ReqStatus") == 11);
        // refs lists the request ids the position applies to, here only the assigned one.
        post(servicer, Endpoints.SVC_GEO_LOC, "{\"svcUserId\":" + servicer.getUserId() + ",\"latitude\":37.79,\"longitude\":-122.42,"
                + "\"refs\":[" + assigned.getSvcReq().getSvcReqId() + "]}");
        // Scaling and rounding in SQL turns 37.79 into the exact integer 3779, so no
        // floating-point comparison is needed.
        deliver(() -> reqStatus("round(SvcLatitude * 100)") == 3779);
    }

    @Test
    public void paymentMovesTheJobToTheServicersHistory() throws Exception {
        requesterSignsIn();
        servicerSignsInWithProfile();
        requestAndAssign(fromNow(DAY));
        acceptOnScreen();
        pay(0);
        // Status 14 on the servicer's side marks the paid job.
        deliver(() -> svcStatus("Status") == 14);
        MainAct act = tapNotification();
        waitFor(() -> shownIn(act) instanceof RequestHistoryFragment);
    }

    @Test
    public void requestersRatingReachesTheServicersHistory() throws Exception {
        requesterSignsIn();
        uploadPhoto();
        servicerSignsInWithProfile();
        requestAndAssign(fromNow(DAY));
        MainAct act = acceptOnScreen();
        pay(0);
        deliver(() -> svcStatus("Status") == 14);
        // Going back to the main screen and into the history list gives a live list whose row can
        // be watched for the rating.
        back(act);
        waitFor(() -> shownIn(act) instanceof MainFragment);
        tap(shownIn(act).getView().findViewById(R.id.mainFragReqSvcHistImg));
        waitFor(() -> shownIn(act) instanceof RequestHistoryFragment && shownIn(act).getView() != null);
        ListView jobs = shownIn(act).getView().findViewById(R.id.reqSvcHistFragLv);
        // The paid job must already be listed before the feedback is posted.
        waitFor(() -> jobs.getAdapter() != null && jobs.getAdapter().getCount() == 1);
        post(requester, Endpoints.SVC_FEEDBACK_ADD, "{\"reqUserId\":" + requester.getUserId() + ",\"reqName\":\"Rae\",\"svcUserId\":"
                + servicer.getUserId() + ",\"svcName\":\"Sam\",\"svcReqId\":" + assigned.getSvcReq().getSvcReqId()
                + ",\"feedbackType\":0,\"rsrcType\":9,\"feedback\":\"Quick and tidy\",\"rating\":4}");
        // getView with a null convertView builds a fresh row from the adapter's current data, so
        // the rating bar shows whatever the push stored.
        deliver(() -> ((RatingBar) jobs.getAdapter().getView(0, null, jobs).findViewById(R.id.reqSvcHistLvRatingRb)).getRating() == 4f);
    }

    @Test
    public void pingBringsTheAppStateAndTheUserInfo() throws Exception {
        requesterSignsIn();
        UserInfo info = UserService.getInstance().getUserInfo();
        info.setAddr1("2 Oak St");
        post(Endpoints.USER_INFO_UPD_URL, gson.toJson(info));
        // The update post alone leaves the app state's verification status at 0.
        assertEquals(0, UserService.getInstance().getAppState().getVerifStatus());
        deliver(() -> "2 Oak St".equals(UserService.getInstance().getUserInfo().getAddr1()));
        // The same push that brings the new address also raises the verification status.
        assertTrue(UserService.getInstance().getAppState().getVerifStatus() > 0);
    }
}
