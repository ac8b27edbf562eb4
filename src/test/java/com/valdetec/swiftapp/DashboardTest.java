/*
 * Signs in a new user, who lands on user setup, then inserts user info, a request notice, an
 * instant message and an update notice straight into the app's local services before going back to
 * the dashboard. It checks that the dashboard shows those records in its counts, system message,
 * update list and the message badge in the action bar. It then taps each tile in turn, checks
 * which fragment opens, and goes back each time.
 */
package com.valdetec.swiftapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.valdetec.lib.model.InstMsg;
import com.valdetec.lib.model.NotifUpd;
import com.valdetec.lib.model.ReqNotice;
import com.valdetec.lib.model.UserInfo;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.swiftapp.activity.MainAct;
import com.valdetec.swiftapp.service.ManagerHub;
import com.valdetec.swiftapp.service.ReqNoticeService;
import com.valdetec.swiftapp.service.UserInfoService;
import com.valdetec.swiftapp.service.UserService;
import com.valdetec.swiftapp.svcreq.CancelRequestFragment;
import com.valdetec.swiftapp.svcreq.MainFragment;
import com.valdetec.swiftapp.svcreq.NoticeListFragment;
import com.valdetec.swiftapp.svcreq.ReqSvcMgtFragment;
import com.valdetec.swiftapp.svcreq.RequestHistoryFragment;
import com.valdetec.swiftapp.svcreq.ServiceProfileFragment;
import com.valdetec.swiftapp.svcreq.SvcReqHistFragment;
import com.valdetec.swiftapp.svcreq.SvcReqMgtFragment;
import com.valdetec.swiftapp.svcreq.UserInfoFragment;

import org.junit.Test;

/**
 * The dashboard: the move to user setup while the user's info is missing, then its counts,
 * badge, notices and message strip, and each tile opening its screen.
 */
public class DashboardTest extends AppTestBase {
    /**
     * Turns JSON strings into model objects, so each inserted record carries exactly the fields
     * written out here.
     */
    private final Gson gson = SaUtil.createGson();

    @Test
    public void dashboardShowsTheUsersStateAndOpensEachScreen() throws Exception {
        addAccount("jon@example.com", "Jon Bay");
        final MainAct act = signIn();
        // A fresh account has no user info yet, so sign-in shows the user info screen rather than
        // the dashboard.
        waitFor(() -> shownIn(act) instanceof UserInfoFragment);
        // The inserts below start only once the signed-in user's app state has been loaded.
        waitFor(() -> UserService.getInstance().getAppState() != null);

        long me = UserService.getInstance().getUserId();
        // One quoted JSON date is reused for every date field of the inserted records.
        String dt = "\"2030-01-02T10:00:00.000+0000\"";
        // The statusMsg value here is what the dashboard later shows as its system message.
        UserInfoService.getInstance(app).insertUserInfo(gson.fromJson("{\"userId\":" + me
                + ",\"addr1\":\"1 Polk St\",\"city\":\"San Francisco\",\"state\":\"CA\",\"zip\":\"94109\",\"btNonce\":\"n\",\"custId\":\"c\",\"merchId\":\"m\","
                + "\"pmtLbl\":\"Visa\",\"rcvEAddr\":\"jon@example.com\",\"acceptTerms\":1,\"status\":4,\"statusMsg\":\"Verified\",\"pmtStatus\":4,"
                + "\"crtDt\":" + dt + ",\"modDt\":" + dt + ",\"dob\":" + dt + "}", UserInfo.class));
        // svcUserId is this user, which gives the notice strip on the dashboard its count of 1.
        ReqNoticeService.getInstance(app).insertNotice(gson.fromJson("{\"reqNoticeId\":5,\"svcReqId\":9,\"reqPhotoId\":12,\"reqUserId\":78,\"status\":10,\"rsrcType\":9,\"svcUserId\":" + me
                + ",\"reqName\":\"Kim\",\"locP1\":\"1 Polk St\",\"locP2\":\"San Francisco, CA\",\"desc\":\"Leak\",\"reqDt\":" + dt + ",\"expDt\":" + dt
                + ",\"crtDt\":" + dt + ",\"refId\":\"Plumber_Wed_Jan02_10:00AM30J\"}", ReqNotice.class));
        ManagerHub hub = new ManagerHub(app);
        // An unread message (hasRead 0) in which this user is the requester; it drives the action
        // bar badge of 1.
        hub.saveInstMsg(gson.fromJson("{\"instMsgId\":3,\"reqUserId\":" + me + ",\"svcUserId\":77,\"reqName\":\"Jon\",\"svcName\":\"Lu\",\"svcReqId\":9,\"rsrcType\":9,\"refId\":\"Plumber_Wed_Jan02_10:00AM30J\",\"msgType\":1,\"hasRead\":0,\"msg\":\"On my way\",\"reqDt\":" + dt
                + ",\"crtDt\":" + dt + "}", InstMsg.class));
        // A single update notice, so the dashboard's update list has exactly one row.
        hub.saveNotifUpd(gson.fromJson("{\"notifUpdId\":4,\"msgType\":6,\"msg\":\"New request notice\",\"status\":1,\"crtDt\":" + dt + "}", NotifUpd.class));

        // Leaving the setup screen brings up the dashboard, which reads the records just inserted.
        back(act);
        // The notice count text is waited on because the view can exist before its counts are
        // filled.
        waitFor(() -> shownIn(act) instanceof MainFragment && shownIn(act).getView() != null
                && ((TextView) shownIn(act).getView().findViewById(R.id.mainFragReqSvcNoticeCntTv)).getText().toString().equals("1"));
        View dash = shownIn(act).getView();
        assertEquals(View.VISIBLE, dash.findViewById(R.id.mainFragReqSvcNoticeLl).getVisibility());
        // No service requests were inserted, so the active request count stays 0.
        assertEquals("0", ((TextView) dash.findViewById(R.id.mainFragActSvcReqCntTv)).getText().toString());
        assertEquals("Verified", ((TextView) dash.findViewById(R.id.mainFragSysMsgTv)).getText().toString());
        assertEquals(1, ((ListView) dash.findViewById(R.id.mainFragUpdNotifLv)).getAdapter().getCount());
        assertEquals("1", ((TextView) act.findViewById(R.id.saAbMnNewInstMsgCntTv)).getText().toString());

        // tiles and screens are parallel arrays: tile i must open a fragment of class screens[i],
        // so entries are added or removed in pairs.
        int[] tiles = { R.id.mainFragActSvcReqCntImg, R.id.mainFragSvcReqHistImg, R.id.mainFragTestImg, R.id.mainFragSvcPfImg,
                R.id.mainFragSvcNoticeLl, R.id.mainFragReqSvcActiveImg, R.id.mainFragReqSvcHistImg };
        Class<?>[] screens = { SvcReqMgtFragment.class, SvcReqHistFragment.class, CancelRequestFragment.class, ServiceProfileFragment.class,
                NoticeListFragment.class, ReqSvcMgtFragment.class, RequestHistoryFragment.class };
        for (int i = 0; i < tiles.length; i++) {
            // The tile is looked up on whatever fragment is shown on each pass.
            tap(shownIn(act).getView().findViewById(tiles[i]));
            Fragment shown = shownIn(act);
            // The failure message names the expected class and the fragment actually shown.
            assertTrue(screens[i].getSimpleName() + " got " + shown, screens[i].isInstance(shown));
            back(act);
            // Every tile is tapped from the dashboard, so the loop waits for it to be back before
            // the next tap.
            waitFor(() -> shownIn(act) instanceof MainFragment);
        }
    }
}
