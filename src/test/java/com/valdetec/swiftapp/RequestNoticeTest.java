/*
 * Drives the servicer's notice list under Robolectric. Requests assigned to the signed-in servicer
 * arrive as notices, either pushed after another user's assignment or inserted straight into the
 * local store, and the list marks notices whose times clash. The first test accepts one notice and
 * declines the other, then checks the device's active jobs and the notices the server keeps. The
 * second checks which of five hand-made notices are flagged. The private helpers read the list and
 * dashboard of whichever screen is shown.
 */
package com.valdetec.swiftapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.database.Cursor;
import android.view.View;

import com.valdetec.lib.model.ReqNotice;
import com.valdetec.lib.util.SwiftProviderContract;
import com.valdetec.lib.util.net.Endpoints;
import com.valdetec.swiftapp.dialog.InfoDialog;
import com.valdetec.swiftapp.dialog.SvcAcceptDialog;
import com.valdetec.swiftapp.dialog.SvcDeclineDialog;
import com.valdetec.swiftapp.service.ReqNoticeService;
import com.valdetec.swiftapp.service.UserService;
import com.valdetec.swiftapp.svcreq.NoticeListFragment;

import org.junit.Test;

/**
 * The notices of requests assigned to the servicer, their schedule conflicts, and accepting
 * or declining each.
 */
public class RequestNoticeTest extends ServicerTestBase {

    @Test
    public void assignedRequestsArriveAsNoticesToAcceptOrDecline() throws Exception {
        Requester rosa = requester("rosa.n@example.com", "Rosa Lim");
        servicer("sam.n@example.com", "Sam Ito", 9);
        // Notices arrive by push, so the listener must be registered before requests are assigned.
        waitFor(() -> pushListener != null);
        // Two plumber requests on the same day at 10:00 and 11:00, each with dur 2, so their times
        // overlap.
        assignedRequest(rosa, "Plumber", 9, 0, "2030-01-02 10:00", 2);
        assignedRequest(rosa, "Plumber", 9, 0, "2030-01-02 11:00", 2);
        // The queued pushes are delivered only now, after both assignments.
        pushListener.deliverPending();

        dashboard();
        // The dashboard counter shows both pending notices.
        waitFor(() -> "2".equals(text(R.id.mainFragReqSvcNoticeCntTv)));
        tap(shownIn(act).getView().findViewById(R.id.mainFragSvcNoticeLl));
        // Also waits for the first row's action buttons, which show only once the row is bound.
        waitFor(() -> shownIn(act) instanceof NoticeListFragment && rows() == 2
                && row(0).findViewById(R.id.reqNoticeLvActionLl).getVisibility() == View.VISIBLE);
        assertEquals("Rosa", text(row(0), R.id.reqNoticeLvReqUserNameTv));
        // The second notice is flagged as clashing with the first.
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.reqNoticeLvSchdConflictLl).getVisibility());
        tap(row(0).findViewById(R.id.reqNoticeLvReqDtLl));
        // Tapping the date opens an info dialog tagged Alert.
        assertTrue(dialog("Alert") instanceof InfoDialog);
        dialog("Alert").dismiss();

        tap(row(0).findViewById(R.id.reqNoticeLvAcceptTv));
        DialogFragment accept = dialog(SvcAcceptDialog.class.getSimpleName());
        // The accept dialog warns of the clash too.
        assertEquals(View.VISIBLE, accept.getView().findViewById(R.id.svcAcceptDlgSchdConflictTv).getVisibility());
        accept.getView().findViewById(R.id.svcAcceptDlgOkBtn).performClick();
        // Accepting moves the notice out of the list and into the device's active jobs.
        waitFor(() -> rows() == 1 && activeJobs() == 1);
        // With the other notice no longer pending, the remaining one is not flagged.
        assertEquals(View.GONE, row(0).findViewById(R.id.reqNoticeLvSchdConflictLl).getVisibility());

        tap(row(0).findViewById(R.id.reqNoticeLvDeclineTv));
        dialog(SvcDeclineDialog.class.getSimpleName()).getView().findViewById(R.id.svcDeclineDlgOkBtn).performClick();
        // Declining the last notice leaves the notice screen.
        waitFor(() -> !(shownIn(act) instanceof NoticeListFragment));
        String stored = post(Endpoints.reqNotice, "{\"userId\":" + UserService.getInstance().getUserId() + "}");
        // The server keeps both notices, one with each outcome's status; the stored text is the
        // failure message.
        assertTrue(stored, stored.contains("\"status\":11") && stored.contains("\"status\":12"));
    }

    @Test
    public void onlyOverlappingJobsConflictAndOvernightPetCareNeverClashesWithHourlyPetCare() throws Exception {
        // Only a signed-in servicer is needed; the notices are written to the local store, with no
        // server request behind them.
        signInVerified("sol.c@example.com", "Sol Chen", "Honolulu", "HI", "96813");
        View dash = dashboard().getView();
        long me = UserService.getInstance().getUserId();
        // Columns: rsrcType, cat1, durType and rateType, reqDt, dur, refId. Times are UTC: 20:00
        // +0000 is 10:00 AM in Honolulu, matching the refId.
        String[][] notices = {
                { "9", "0", "0", "2030-01-02T20:00:00.000+0000", "2", "Plumber_Wed_Jan02_10:00AM30R" },
                { "9", "0", "0", "2030-01-02T22:00:00.000+0000", "1", "Plumber_Wed_Jan02_12:00PM30R" },
                { "2", "2", "1", "2030-01-06T19:00:00.000+0000", "2", "PetCare_Sun_Jan06_09:00AM30R" },
                { "2", "0", "0", "2030-01-07T20:00:00.000+0000", "1", "PetCare_Mon_Jan07_10:00AM30R" },
                { "9", "0", "0", "2030-01-09T20:00:00.000+0000", "1", "Plumber_Wed_Jan09_10:00AM30R" } };
        for (int i = 0; i < notices.length; i++) {
            String[] n = notices[i];
            // Each notice gets its own reqNoticeId and svcReqId and status 10, the open status
            // notice() in the requester fixtures also looks for.
            ReqNoticeService.getInstance(app).insertNotice(gson.fromJson("{\"reqNoticeId\":" + (i + 1) + ",\"svcReqId\":" + (i + 11)
                    + ",\"reqUserId\":78,\"reqPhotoId\":-1,\"svcUserId\":" + me + ",\"status\":10,\"rsrcType\":" + n[0] + ",\"cat1\":" + n[1]
                    + ",\"durType\":" + n[2] + ",\"rateType\":" + n[2] + ",\"reqDt\":\"" + n[3] + "\",\"dur\":" + n[4]
                    + ",\"rate\":40,\"reqName\":\"Kim\",\"locP1\":\"1 Beach Rd\",\"locP2\":\"Honolulu, HI 96813\",\"desc\":\"\","
                    + "\"expDt\":\"" + n[3] + "\",\"crtDt\":\"" + n[3] + "\",\"refId\":\"" + n[5] + "\"}", ReqNotice.class));
        }
        tap(dash.findViewById(R.id.mainFragSvcNoticeLl));
        waitFor(() -> shownIn(act) instanceof NoticeListFragment && rows() == 5);
        // Only the two same-day plumber jobs are flagged; the pet care pair, whose first entry has
        // durType 1, and the lone plumber job a week later are not.
        int[] conflict = { View.VISIBLE, View.VISIBLE, View.GONE, View.GONE, View.GONE };
        for (int i = 0; i < conflict.length; i++) {
            assertEquals("notice " + i, conflict[i], row(i).findViewById(R.id.reqNoticeLvSchdConflictLl).getVisibility());
        }
    }

    /** The accepted jobs the device lists among the active services. */
    private int activeJobs() {
        // Counts the rows the provider's request-service view returns; try-with-resources closes
        // the cursor.
        try (Cursor c = app.getContentResolver().query(SwiftProviderContract.ReqSvcView.uri, SwiftProviderContract.ReqSvcView.projection,
                null, null, null)) {
            return c.getCount();
        }
    }

    private String text(int id) {
        return text(shownIn(act).getView(), id);
    }

    private int rows() {
        return count(R.id.reqSvcNoticeFragLv);
    }

    private View row(int i) {
        return item(R.id.reqSvcNoticeFragLv, i);
    }
}
