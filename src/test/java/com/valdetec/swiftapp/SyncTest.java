package com.valdetec.swiftapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.valdetec.lib.model.SvcAssignExt;
import com.valdetec.lib.model.SvcFeedback;
import com.valdetec.lib.model.SvcPhoto;
import com.valdetec.lib.model.UserAppState;
import com.valdetec.lib.util.AppConfig;
import com.valdetec.lib.util.ServiceHttpClient;
import com.valdetec.lib.util.SwiftProviderContract;
import com.valdetec.lib.util.net.Endpoints;
import com.valdetec.swiftapp.activity.MainAct;
import com.valdetec.swiftapp.anim.ContentMapper;
import com.valdetec.swiftapp.service.UserService;
import com.valdetec.swiftapp.svcreq.MainFragment;
import com.valdetec.swiftapp.svcreq.SvcReqMgtFragment;

import org.junit.Test;

import java.time.Duration;
import java.util.Date;

/**
 * Refresh: the refresh item, an All tile and MainSvc's poll ask the service to compare the
 * server's app state with the local markers and to pull only the sets that changed. First
 * download: a returning user on a new device gets the records of each kind.
 */
public class SyncTest extends TwoPartyTestBase {
    private UserAppState local() {
        return UserService.getInstance().getAppState();
    }

    private String first(Uri uri, String column) {
        try (Cursor c = app.getContentResolver().query(uri, new String[] { column }, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void refreshPullsOnlyTheChangedSets() throws Exception {
        servicerSignsInWithProfile();
        requesterSignsIn();
        requestAndAssign(fromNow(DAY));
        // Local edits that a pull of their set would undo: the user info (whose marker the
        // device has not got yet), the zones and the feedback (whose markers are current).
        ContentValues edited = new ContentValues();
        edited.put("Addr1", "edited");
        app.getContentResolver().update(SwiftProviderContract.UserInfo2.updUri, edited, null, null);
        app.getContentResolver().delete(SwiftProviderContract.Zone2.delUri, null, null);
        app.getContentResolver().insert(SwiftProviderContract.SvcFeedback2.insUri, ContentMapper.getInstance().svcFeedbackToValues(
                gson.fromJson("{\"svcFeedbackId\":999999,\"reqUserId\":1,\"reqName\":\"A\",\"svcUserId\":2,\"svcName\":\"B\",\"svcReqId\":3,"
                        + "\"feedbackType\":0,\"rsrcType\":9,\"feedback\":\"kept\",\"rating\":5,\"crtDt\":" + gson.toJson(new Date()) + "}",
                        SvcFeedback.class)));
        servicerAccepts();

        MainAct act = startMainAct().get();
        waitFor(() -> shownIn(act) instanceof MainFragment);
        shadowOf(act).getOptionsMenu().findItem(R.id.mainActAbMnRefreshItem).getActionView().performClick();
        waitFor(() -> "11".equals(first(SwiftProviderContract.SvcReqView.uri, "ReqStatus"))
                && "1 Main St".equals(first(SwiftProviderContract.UserInfo2.selUri, "Addr1")));

        // The All tile of the request screen: the servicer's position changed the statuses.
        post(servicer, Endpoints.SVC_GEO_LOC, "{\"svcUserId\":" + servicer.getUserId() + ",\"latitude\":37.79,\"longitude\":-122.42,"
                + "\"refs\":[" + assigned.getSvcReq().getSvcReqId() + "]}");
        tap(shownIn(act).getView().findViewById(R.id.mainFragActSvcReqCntImg));
        waitFor(() -> shownIn(act) instanceof SvcReqMgtFragment && shownIn(act).getView() != null);
        tap(shownIn(act).getView().findViewById(R.id.svcReqMgtFragAllFl));
        waitFor(() -> "37.79".equals(first(SwiftProviderContract.SvcReqView.uri, "SvcLatitude")));

        // MainSvc's poll: a message moved the message marker.
        post(servicer, Endpoints.instMsgAdd, "{\"instMsgId\":-1,\"reqUserId\":" + requester.getUserId() + ",\"svcUserId\":"
                + servicer.getUserId() + ",\"svcReqId\":" + assigned.getSvcReq().getSvcReqId() + ",\"msgType\":1,\"msg\":\"Hi\",\"hasRead\":0}");
        long before = local().getInstMsg();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppConfig.Limits.pollIntervalMs));
        waitFor(() -> local().getInstMsg() > before);

        assertEquals(0, count(SwiftProviderContract.Zone2.selUri, null));
        assertEquals(1, count(SwiftProviderContract.SvcFeedback2.selUri, "SvcFeedbackId = 999999"));
    }

    @Test
    public void returningUserOnANewDeviceGetsEveryKindOfRecord() throws Exception {
        servicerSignsInWithProfile();
        uploadPhoto();
        requesterSignsIn();
        uploadPhoto();
        // The requester also serves: a credential, a profile, and a job for the servicer's request.
        post(requester, Endpoints.USER_CRED_ADD, "{\"credId\":-1,\"userId\":" + requester.getUserId() + ",\"credType\":1,"
                + "\"desc\":\"Licensed plumber\",\"cert\":\"PL-1\",\"status\":1,\"lvl\":0,\"modDt\":" + gson.toJson(new Date()) + "}");
        profile(requester, reqLoc);
        requestAndAssign(fromNow(DAY));
        servicerAccepts();
        SvcAssignExt job = requestAndAssign(servicer, svcLoc, fromNow(2 * DAY), 0, requester);
        accept(requester, job.getSvcReq().getSvcReqId());
        SvcPhoto photo = new SvcPhoto();
        photo.setSvcPhotoId(System.currentTimeMillis());
        photo.setSvcUserId(requester.getUserId());
        photo.setReqUserId(servicer.getUserId());
        photo.setSvcReqId(job.getSvcReq().getSvcReqId());
        photo.setRsrcType(9);
        photo.setFileName("job.jpg");
        photo.setPhoto(new byte[] { 1, 2, 3 });
        photo.setThumbPhoto(new byte[] { 1, 2 });
        photo.setPhotoSize(3);
        photo.setThumbSize(2);
        photo.setCrtDt(new Date());
        ServiceHttpClient.getInstance().uploadPhoto(Endpoints.UPLOAD_PHOTO, photo);

        newDevice();
        signIn();
        waitFor(() -> UserService.getInstance().getAppState() != null);
        Uri[] kinds = { SwiftProviderContract.UserCred2.selUri, SwiftProviderContract.UserLocView.uri, SwiftProviderContract.UserInfo2.selUri,
                SwiftProviderContract.SvcPf2.selUri };
        for (Uri kind : kinds) {
            assertEquals(kind.toString(), 1, count(kind, null));
        }
        assertEquals(1, count(SwiftProviderContract.UserPhoto2.selUri, "length(Photo) > 0 and length(ThumbPhoto) > 0"));
        // The request with its status and its assignment, with the servicer's thumbnail.
        assertEquals(1, count(SwiftProviderContract.SvcReqView.uri, "ReqStatus = 11 and SvcName = 'Sam' and ThumbSize > 0"));
        // The accepted job with the requester's thumbnail, and its photo.
        assertEquals(1, count(SwiftProviderContract.ReqSvcView.uri, "ReqStatus = 11 and ThumbSize > 0 and SvcPhotoCnt = 1"));
        assertEquals(1, count(SwiftProviderContract.SvcPhotoView.uri, "length(Photo) = 3"));
        assertEquals(count(SwiftProviderContract.Zone2.selUri, null), local().getAvailZone());
        assertEquals(gson.fromJson(post(Endpoints.USER_APP_STATE, gson.toJson(UserService.getInstance().createUserReq())), UserAppState.class),
                local());
    }
}
