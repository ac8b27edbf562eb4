/*
 * Runs two parties, a requester and a servicer, through a request that is assigned and accepted,
 * then tests instant messages about it. In the first two tests one side sends from a request
 * screen with send. The other side answers through reply, which posts straight to the message
 * endpoint from its own session. deliver then waits until the answer shows in the open thread and
 * no message is left unread. Once the request is cancelled or paid, its history row must reopen
 * the thread without an input row. The last test follows one thread across the threads screen's
 * tabs and its active and history lists.
 */
package com.valdetec.swiftapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.ContentValues;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valdetec.lib.model.UserAppState;
import com.valdetec.lib.util.SwiftProviderContract.InstMsg2;
import com.valdetec.lib.util.SwiftProviderContract.InstMsgReqView;
import com.valdetec.lib.util.SwiftProviderContract.ReqNotice2;
import com.valdetec.lib.util.SwiftProviderContract.ReqSvcStatus2;
import com.valdetec.lib.util.SwiftProviderContract.SvcReq2;
import com.valdetec.lib.util.SwiftProviderContract.SvcReqStatus2;
import com.valdetec.lib.util.net.Endpoints;
import com.valdetec.swiftapp.activity.MainAct;
import com.valdetec.swiftapp.service.UserService;
import com.valdetec.swiftapp.svcreq.InstMsgFragment;
import com.valdetec.swiftapp.svcreq.MainFragment;
import com.valdetec.swiftapp.svcreq.ReqSvcMgtFragment;
import com.valdetec.swiftapp.svcreq.RequestHistoryFragment;
import com.valdetec.swiftapp.svcreq.SvcReqHistFragment;
import com.valdetec.swiftapp.svcreq.SvcReqMgtFragment;

import org.junit.Test;

/**
 * A message about a request sent from each screen that offers it, the other side's reply
 * arriving in the open thread and marked read; the threads screen, its two tabs with their
 * active and history lists.
 */
public class InstantMessageTest extends TwoPartyTestBase {
    /** Opens the message dialog from the row's message icon and sends the text. */
    private View send(MainAct act, View messageIcon, String text) throws Exception {
        // The icon opens the dialog tagged InstMsgDialog; its view is returned so the caller can
        // keep watching the thread.
        tap(messageIcon);
        View thread = dialog(act, "InstMsgDialog");
        ((EditText) thread.findViewById(R.id.instMsgDlgMsgEt)).setText(text);
        // The wait ends once the text is echoed in the thread, so the own message is there before
        // any reply is posted.
        tap(thread.findViewById(R.id.instMsgDlgMsgImg));
        waitFor(() -> shown(thread).contains(text));
        return thread;
    }

    /**
     * The whole thread is one TextView, so the checks use contains on its text.
     */
    private String shown(View thread) {
        return ((TextView) thread.findViewById(R.id.instMsgDlgMsgTv)).getText().toString();
    }

    /** The other party's message about the assigned request, sent from its own session. */
    private void reply(UserService from, int msgType, String text) {
        // instMsgId -1 posts a new message; ids, refId and request date come from the assigned
        // request, so the message joins that thread. msgType picks the sender side: the servicer
        // replies with 1 and the requester with 0, shown with S: and R: prefixes. text is placed
        // in the JSON as is, so it must hold no quote or backslash.
        post(from, Endpoints.instMsgAdd, "{\"instMsgId\":-1,\"reqUserId\":" + requester.getUserId() + ",\"svcUserId\":"
                + servicer.getUserId() + ",\"svcReqId\":" + assigned.getSvcReq().getSvcReqId() + ",\"rsrcType\":9,\"refId\":\""
                + assigned.getSvcReq().getRefId() + "\",\"msgType\":" + msgType + ",\"msg\":\"" + text + "\",\"reqName\":\"Rae\","
                + "\"svcName\":\"Sam\",\"hasRead\":0,\"reqDt\":" + gson.toJson(assigned.getSvcReq().getReqDt()) + "}");
    }

    /**
     * The main looper is run until idle so the dismissal has taken effect before the next screen
     * is touched.
     */
    private void dismiss(MainAct act) {
        ((DialogFragment) act.getFragmentManager().findFragmentByTag("InstMsgDialog")).dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void requesterMessagesFromTheRequestScreens() throws Exception {
        servicerSignsInWithProfile();
        requesterSignsIn();
        // The request is made for one day ahead and assigned to the servicer, who then accepts it.
        requestAndAssign(fromNow(DAY));
        servicerAccepts();
        // The activity is started only once a notification exists.
        deliver(() -> notification() != null);
        MainAct act = startMainAct().get();
        waitFor(() -> shownIn(act) instanceof MainFragment);
        tap(shownIn(act).getView().findViewById(R.id.mainFragActSvcReqCntImg));
        // Row 0 of the active request list is the accepted request.
        View thread = send(act, row(act, SvcReqMgtFragment.class, R.id.svcReqMgtFragLv, 0).findViewById(R.id.svcReqMgtLvMsgImg), "Is 10 ok?");
        reply(servicer, 1, "Yes, see you then");
        // Both conditions must hold: the reply is in the open thread, and with the thread open no
        // message row remains with HasRead 0.
        deliver(() -> shown(thread).contains("S: Yes, see you then") && count(InstMsg2.selUri, "HasRead = 0") == 0);
        // The latest notification carries the instant message text, so the reply also raised a
        // notification.
        assertEquals(app.getString(R.string.gcmInstMsg), shadowOf(notification()).getContentText());

        // The threads screen keeps the thread on its active list through a refresh.
        dismiss(act);
        shadowOf(act).getOptionsMenu().findItem(R.id.mainActAbMnMsgItem).getActionView().performClick();
        // The result is unused; the call makes sure the thread is listed before the refresh.
        row(act, InstMsgFragment.class, R.id.instMsgFragReqLv, 0);
        shadowOf(act).getOptionsMenu().findItem(R.id.mainActAbMnRefreshItem).getActionView().performClick();
        // Waits until the requester's cached svcAssign equals what the app state endpoint now
        // returns, so the refresh has been applied.
        waitFor(() -> requester.getAppState().getSvcAssign() == gson.fromJson(post(Endpoints.USER_APP_STATE,
                gson.toJson(requester.createUserReq())), UserAppState.class).getSvcAssign());
        // Two rows of the message-request view have status 11 after the refresh.
        assertEquals(2, count(InstMsgReqView.uri, "Status = 11"));
        back(act);

        // The request is cancelled: its history row opens the thread, which takes no reply.
        cancel();
        // The local request and its status row for the assigned id are set to status 16 directly
        // through the content provider.
        ContentValues cancelled = new ContentValues();
        cancelled.put("Status", 16);
        String[] id = { Long.toString(assigned.getSvcReq().getSvcReqId()) };
        app.getContentResolver().update(SvcReq2.updUri, cancelled, "SvcReqId = ?", id);
        app.getContentResolver().update(SvcReqStatus2.updUri, cancelled, "SvcReqId = ?", id);
        back(act);
        tap(shownIn(act).getView().findViewById(R.id.mainFragSvcReqHistImg));
        // The history row's message icon opens the thread of the cancelled request.
        tap(row(act, SvcReqHistFragment.class, R.id.svcReqHistFragLv, 0).findViewById(R.id.svcReqHistLvMsgImg));
        View history = dialog(act, "InstMsgDialog");
        waitFor(() -> shown(history).contains("Is 10 ok?") && shown(history).contains("Yes, see you then"));
        // The input row is GONE, so the thread of a closed request takes no reply.
        assertEquals(View.GONE, history.findViewById(R.id.instMsgDlgMsgEtLl).getVisibility());
    }

    @Test
    public void servicerMessagesFromTheJobScreens() throws Exception {
        requesterSignsIn();
        // Here the requester uploads a photo before the servicer signs in, and the servicer
        // accepts on screen, which returns the activity used below.
        uploadPhoto();
        servicerSignsInWithProfile();
        requestAndAssign(fromNow(DAY));
        MainAct act = acceptOnScreen();
        waitFor(() -> shownIn(act) instanceof MainFragment);
        tap(shownIn(act).getView().findViewById(R.id.mainFragReqSvcActiveImg));
        View thread = send(act, row(act, ReqSvcMgtFragment.class, R.id.reqSvcMgtFragFragLv, 0).findViewById(R.id.reqSvcMgtLvMsgImg), "On my way");
        reply(requester, 0, "Door code 42");
        // The requester's reply, sent with msgType 0, shows with the R: prefix.
        deliver(() -> shown(thread).contains("R: Door code 42") && count(InstMsg2.selUri, "HasRead = 0") == 0);

        // The job is paid: its history row opens the thread, which takes no reply.
        dismiss(act);
        pay(0);
        // Payment is confirmed through the local job status reaching 14 before the history screen
        // is opened.
        deliver(() -> count(ReqSvcStatus2.selUri, "Status = 14") == 1);
        back(act);
        tap(shownIn(act).getView().findViewById(R.id.mainFragReqSvcHistImg));
        tap(row(act, RequestHistoryFragment.class, R.id.reqSvcHistFragLv, 0).findViewById(R.id.reqSvcHistLvMsgImg));
        View history = dialog(act, "InstMsgDialog");
        waitFor(() -> shown(history).contains("On my way") && shown(history).contains("Door code 42"));
        // As with the cancelled request, a paid job's thread hides its input row.
        assertEquals(View.GONE, history.findViewById(R.id.instMsgDlgMsgEtLl).getVisibility());
    }

    @Test
    public void threadsShowByTabAndFollowTheirJobIntoHistory() throws Exception {
        requesterSignsIn();
        servicerSignsInWithProfile();
        requestAndAssign(fromNow(DAY));
        // The notice must reach the local table before the servicer accepts.
        deliver(() -> count(ReqNotice2.selUri, null) == 1);
        servicerAccepts();
        reply(requester, 0, "Door code 42");
        // Exactly one message row, the requester's reply, is stored locally before the activity
        // starts.
        deliver(() -> count(InstMsg2.selUri, null) == 1);
        MainAct act = startMainAct().get();
        waitFor(() -> shownIn(act) instanceof MainFragment);
        shadowOf(act).getOptionsMenu().findItem(R.id.mainActAbMnMsgItem).getActionView().performClick();
        waitFor(() -> shownIn(act) instanceof InstMsgFragment && shownIn(act).getView() != null);
        View screen = shownIn(act).getView();
        // The servicer's jobs are on the second tab: the active thread with its unread message.
        waitFor(() -> ((TextView) screen.findViewById(R.id.instMsgFragReqNewCntTv)).getText().toString().equals("1 new"));
        // After the ReqActive button the thread is row 0 of instMsgFragSvcLv; after the SvcActive
        // button instMsgFragReqLv must be empty.
        screen.findViewById(R.id.instMsgFragReqActiveBtn).performClick();
        row(act, InstMsgFragment.class, R.id.instMsgFragSvcLv, 0);
        screen.findViewById(R.id.instMsgFragSvcActiveBtn).performClick();
        waitFor(() -> ((ListView) screen.findViewById(R.id.instMsgFragReqLv)).getAdapter() != null
                && ((ListView) screen.findViewById(R.id.instMsgFragReqLv)).getAdapter().getCount() == 0);

        // The requester pays; the refresh on this screen moves the thread into the history list.
        pay(0);
        // Switching back to the list that holds the thread and refreshing loads the payment on
        // this screen.
        screen.findViewById(R.id.instMsgFragReqActiveBtn).performClick();
        shadowOf(act).getOptionsMenu().findItem(R.id.mainActAbMnRefreshItem).getActionView().performClick();
        // After the refresh the active list is empty.
        waitFor(() -> ((ListView) screen.findViewById(R.id.instMsgFragSvcLv)).getAdapter().getCount() == 0);
        screen.findViewById(R.id.instMsgFragReqHistBtn).performClick();
        // Row 0 of instMsgFragSvcHistLv is the paid job's thread; tapping its layout opens the
        // thread.
        tap(row(act, InstMsgFragment.class, R.id.instMsgFragSvcHistLv, 0).findViewById(R.id.instMsgSvcLvLl));
        View thread = dialog(act, "InstMsgDialog");
        // Opening the thread from history marks the reply read, leaving exactly one row with
        // HasRead 1.
        waitFor(() -> shown(thread).contains("Door code 42") && count(InstMsg2.selUri, "HasRead = 1") == 1);
    }
}
