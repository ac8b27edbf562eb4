/*
 * Drives the servicer's job history end to end. finishedJobs creates one requester and one
 * servicer, makes three assigned requests through the server, sends a status update for two of
 * them, pays both and cancels the third. It then signs in again on a new device and opens the
 * history list from the dashboard. Each test starts from that list and checks one of these: the
 * filter tab counts with a row's total and status, the servicer's rating dialog that posts
 * feedback to the server, or the dialog showing the requester's rating. The tag argument gives
 * each test its own email addresses.
 */
package com.valdetec.swiftapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RatingBar;

import com.google.gson.reflect.TypeToken;
import com.valdetec.lib.model.SvcFeedback;
import com.valdetec.lib.util.net.Endpoints;
import com.valdetec.swiftapp.dialog.FeedbackDialog;
import com.valdetec.swiftapp.dialog.ReqFeedbackDialog;
import com.valdetec.swiftapp.service.UserService;
import com.valdetec.swiftapp.svcreq.RequestHistoryFragment;

import org.junit.Test;

import java.util.List;

/**
 * The servicer's finished jobs with their payments, the servicer's rating of the
 * requester, and the requester's rating of the servicer.
 */
public class ServiceHistoryTest extends ServicerTestBase {

    /**
     * Rita paid for two of Stan's jobs, rating the first 4 of 5, and cancelled a third; Stan
     * looks at them on a new device.
     */
    private void finishedJobs(String tag) throws Exception {
        Requester rita = requester("rita." + tag + "@example.com", "Rita Ames");
        servicer("stan." + tag + "@example.com", "Stan Ode", 9, 6);
        // Each call returns the new request's id, which is sent below as svcReqId.
        long leak = assignedRequest(rita, "Plumber", 9, 0, "2030-01-02 10:00", 2);
        long clean = assignedRequest(rita, "Cleaner", 6, 0, "2030-01-03 09:00", 3);
        long drain = assignedRequest(rita, "Plumber", 9, 0, "2030-01-05 14:00", 1);
        // Read after servicer(...), this is the id that the status updates and pay() send as
        // svcUserId.
        long me = UserService.getInstance().getUserId();
        for (long job : new long[] { leak, clean }) {
            // accept(job) supplies the svcAcceptId, so only the two jobs in this loop get both an
            // acceptance and a status update with a duration of 2.0.
            post(Endpoints.reqSvcStatusUpdUrl, "{\"svcAcceptId\":" + accept(job) + ",\"svcUserId\":" + me + ",\"svcReqId\":" + job
                    + ",\"svcDur\":2.0,\"status\":13}");
        }
        // The third job is accepted but gets no status update; its cancellation follows the
        // payments.
        accept(drain);
        pay(rita, leak, 80, 4, "Quick and tidy");
        // The second payment carries rating 0 and empty feedback.
        pay(rita, clean, 80, 0, "");
        post(rita.session, Endpoints.REQ_CANCEL_ADD, "[{\"svcReqId\":" + drain + ",\"reqUserId\":" + rita.userId + ",\"reason\":\"Fixed it\"}]");
        newDevice();
        signIn();
        tap(dashboard().getView().findViewById(R.id.mainFragReqSvcHistImg));
        // Three rows are expected: the two paid jobs and the cancelled one.
        waitFor(() -> shownIn(act) instanceof RequestHistoryFragment && rows() == 3);
    }

    /**
     * The payment is posted under the requester's session, but svcUserId comes from UserService,
     * so this must run while the servicer's id is the current one. Feedback is placed into the
     * JSON as is, so it must hold no quote or backslash.
     */
    private void pay(Requester r, long svcReqId, double amount, int rating, String feedback) {
        post(r.session, Endpoints.PMT_ADD_URL, "{\"btPmtTransId\":-1,\"svcReqId\":" + svcReqId + ",\"userId\":" + r.userId + ",\"svcUserId\":"
                + UserService.getInstance().getUserId() + ",\"nonce\":\"n\",\"amount\":" + amount + ",\"rsrcType\":9,\"rating\":" + rating
                + ",\"feedback\":\"" + feedback + "\",\"svcName\":\"Stan\"}");
    }

    @Test
    public void finishedJobsShowTheirPaymentsAndCancellations() throws Exception {
        finishedJobs("h");
        View v = shownIn(act).getView();
        // Both paid jobs count as needing feedback, and the servicer's rating in the next test
        // lowers that count; the cancelled job is not counted.
        assertEquals("Pending Settlement (2)", text(v, R.id.reqSvcHistFragPendingTv));
        assertEquals("Cancelled (1)", text(v, R.id.reqSvcHistFragCancelTv));
        assertEquals("Need Feedback (2)", text(v, R.id.reqSvcHistFragFeedbackTv));
        // The amount 80 passed to pay() shows as "$80.00" on the row for January 2.
        assertEquals("$80.00", text(job("Jan02"), R.id.reqSvcHistLvPmtEstTotalTv));
        assertEquals("Cancelled", text(job("Jan05"), R.id.reqSvcHistLvStatusTv));
        tap(v.findViewById(R.id.reqSvcHistFragCancelLl));
        waitFor(() -> rows() == 1);
        // The one cancelled row has its action area hidden.
        assertEquals(View.GONE, row(0).findViewById(R.id.reqSvcHistLvActLl).getVisibility());
        tap(v.findViewById(R.id.reqSvcHistFragPendingLl));
        waitFor(() -> rows() == 2);
        // A second tap on the same tab clears the filter and brings back all three rows.
        tap(v.findViewById(R.id.reqSvcHistFragPendingLl));
        waitFor(() -> rows() == 3);
    }

    @Test
    public void servicerRatesTheRequester() throws Exception {
        finishedJobs("f");
        tap(job("Jan02").findViewById(R.id.reqSvcHistLvFeedbackTvIc));
        View form = dialog(FeedbackDialog.class.getSimpleName()).getView();
        assertEquals("Rita", text(form, R.id.svcFeedbackDlgReqUserTv));
        ((RadioButton) form.findViewById(R.id.svcFeedbackDlgRating3Rb)).setChecked(true);
        ((EditText) form.findViewById(R.id.svcFeedbackDlgFeedbackEt)).setText("Paid on time");
        form.findViewById(R.id.svcFeedbackDlgSubmitBtn).performClick();
        // The wait ends when the Need Feedback count drops from 2 to 1.
        waitFor(() -> text(shownIn(act).getView(), R.id.reqSvcHistFragFeedbackTv).equals("Need Feedback (1)"));
        List<SvcFeedback> all = gson.fromJson(post(Endpoints.feedback, "{\"userId\":" + UserService.getInstance().getUserId() + "}"),
                new TypeToken<List<SvcFeedback>>() { }.getType());
        // The server's feedback list for the servicer's id must now hold an entry of type 1 with
        // the chosen rating 3 and the typed text.
        assertTrue(all.stream().anyMatch(f -> f.getFeedbackType() == 1 && f.getRating() == 3 && "Paid on time".equals(f.getFeedback())));
    }

    @Test
    public void servicerSeesTheRequestersRating() throws Exception {
        finishedJobs("r");
        tap(job("Jan02").findViewById(R.id.reqSvcHistLvRatingLl));
        View shown = dialog(ReqFeedbackDialog.class.getSimpleName()).getView();
        assertEquals("Rita", text(shown, R.id.reqFeedbackDlgReqTv));
        // The RatingBar reports a float, so the 4 given in pay() is compared as 4.0f with no
        // tolerance.
        assertEquals(4.0f, ((RatingBar) shown.findViewById(R.id.reqFeedbackDlgRatingRb)).getRating(), 0);
        assertEquals("Quick and tidy", text(shown, R.id.reqFeedbackDlgFeedbackTv));
    }

    private int rows() {
        return count(R.id.reqSvcHistFragLv);
    }

    private View row(int i) {
        return item(R.id.reqSvcHistFragLv, i);
    }

    private View job(String day) {
        // Picks the row whose reference field matches day; the tests pass "Jan02" and "Jan05" for
        // the jobs booked on 2030-01-02 and 2030-01-05.
        return itemOn(R.id.reqSvcHistFragLv, R.id.reqSvcHistLvRefTv, day);
    }
}
