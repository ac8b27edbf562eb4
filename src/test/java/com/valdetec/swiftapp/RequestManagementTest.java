/*
 * Drives the requester's side of the app end to end under Robolectric, against a stub server that
 * is restarted before each test. Servicer fixtures are made first. Then a requester fills a form,
 * searches and assigns, while the servicers' own sessions post declines, acceptances and rendered
 * hours straight to the server. Each test then syncs or waits on the management list and checks
 * both the rows shown and what the server stores. Statuses are read through statusesOnServer,
 * which joins the request list to the status list by svcReqId so a status can be looked up by the
 * reference a row shows.
 */
package com.valdetec.swiftapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.braintreepayments.api.models.PaymentMethodNonce;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valdetec.lib.util.Codes;
import com.valdetec.lib.util.Codes.UpdateKind;
import com.valdetec.lib.util.net.Endpoints;
import com.valdetec.swiftapp.activity.MainAct;
import com.valdetec.swiftapp.dialog.MessageDialog;
import com.valdetec.swiftapp.dialog.ReqCancelDialog;
import com.valdetec.swiftapp.dialog.ServiceCompletionDialog;
import com.valdetec.swiftapp.service.UserService;
import com.valdetec.swiftapp.svcreq.CancelRequestFragment;
import com.valdetec.swiftapp.svcreq.HandymanRequestFragment;
import com.valdetec.swiftapp.svcreq.SvcReqCleanerFragment;
import com.valdetec.swiftapp.svcreq.SvcReqHistFragment;
import com.valdetec.swiftapp.svcreq.SvcReqPlumberFragment;

import org.junit.Test;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Managing the active requests; editing a declined one with the cleaner's form,
 * which adds and updates through its own endpoints; cancelling a request and
 * its repeats; completing, rating and paying; the history and repeating a past request;
 * the cancel-requests screen. Then the rule of the payment total with related requests.
 */
public class RequestManagementTest extends RequesterTestBase {

    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, since Calendar numbers Sunday 1 and Saturday 7;
     * each entry is the middle part of a weekday checkbox id such as svcReqPlumberFragSatCb.
     */
    private static final String[] DAYS = { "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat" };

    /**
     * Set by plumberAssignedToSam so a test can later post as this servicer; stays null in tests
     * that never call it.
     */
    private Servicer sam;

    /**
     * A plumber request for tomorrow at 8, described and searched; with repeats, it also repeats
     * on the two days after.
     */
    private void searchPlumber(MainAct act, boolean repeats) throws Exception {
        View form = openForm(act, R.id.svcReqMgtFragPlumberAddImg, SvcReqPlumberFragment.class);
        ((EditText) form.findViewById(R.id.svcReqPlumberFragDescEt)).setText("Leaking sink");
        // Counted in the Los Angeles zone rather than the device default, so the weekday names
        // follow the calendar day of the San Francisco location.
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("America/Los_Angeles"));
        // Tomorrow, the first occurrence; the loop moves on from here, so the repeat days never
        // include it.
        day.add(Calendar.DATE, 1);
        // Without repeats the condition fails at once and no weekday is checked. With repeats each
        // pass first steps a day, then clicks that weekday: if tomorrow is a Friday, Sat
        // (DAY_OF_WEEK 7, index 6) and then Sun (DAY_OF_WEEK 1, index 0) are checked.
        for (int i = 0; repeats && i < 2; i++) {
            day.add(Calendar.DATE, 1);
            // The checkbox id is looked up by name at run time because the weekday is only known
            // then.
            form.findViewById(app.getResources().getIdentifier("svcReqPlumberFrag" + DAYS[day.get(Calendar.DAY_OF_WEEK) - 1] + "Cb",
                    "id", app.getPackageName())).performClick();
        }
        tap(form.findViewById(R.id.svcReqPlumberFragSearchBtnFl));
    }

    /** Sam, a plumber nearby, and Ann's plumber request assigned to him; Ann on her requests. */
    private MainAct plumberAssignedToSam(boolean repeats) throws Exception {
        // The servicer is created first because servicer() resets the device afterwards; signing
        // the requester in after it leaves Ann as the current user for the rest of the test.
        sam = servicer("sam@example.com", "Sam Pipe", "94103", 9, "");
        MainAct act = requester("ann@example.com", "Ann Vale", "San Francisco", "CA", "94109");
        searchPlumber(act, repeats);
        // Leaves the app back on the management screen with the request assigned, which every
        // caller relies on.
        assign(act, "Sam");
        return act;
    }

    /**
     * Reads the id from the nested svcAccept object; the same works for the acceptance accept()
     * returns and for each entry of its svcAcceptRpts array.
     */
    private static long acceptanceId(JsonObject acceptance) {
        return acceptance.getAsJsonObject("svcAccept").get("svcAcceptId").getAsLong();
    }

    private void searchCleaner(MainAct act) throws Exception {
        View form = openForm(act, R.id.svcReqMgtFragCleanerAddImg, SvcReqCleanerFragment.class);
        ((EditText) form.findViewById(R.id.svcReqCleanerFragDescEt)).setText("Kitchen");
        tap(form.findViewById(R.id.svcReqCleanerFragSearchBtnFl));
    }

    /**
     * The first request the server lists; the tests with repeats also take this entry as the
     * parent whose notice Sam accepts.
     */
    private long firstRequestId() {
        return requestsOnServer().get(0).getAsJsonObject().get("svcReqId").getAsLong();
    }

    /** The requests' statuses as the server keeps them, by reference. */
    private Map<String, JsonObject> statusesOnServer() {
        // First pass maps each svcReqId to its refId, because rows are found by reference while
        // status entries are matched by svcReqId.
        Map<Long, String> refs = new HashMap<>();
        for (JsonElement r : requestsOnServer()) {
            refs.put(r.getAsJsonObject().get("svcReqId").getAsLong(), r.getAsJsonObject().get("refId").getAsString());
        }
        Map<String, JsonObject> out = new HashMap<>();
        // A status whose svcReqId is not among the requests would be stored under a null key.
        for (JsonElement s : JsonParser.parseString(post(Endpoints.SVC_REQ_STATUS, "{\"userId\":" + UserService.getInstance().getUserId()
                + ",\"refId\":-1}")).getAsJsonArray()) {
            out.put(refs.get(s.getAsJsonObject().get("svcReqId").getAsLong()), s.getAsJsonObject());
        }
        return out;
    }

    private static int status(Map<String, JsonObject> statuses, String refId) {
        // Throws NullPointerException when no status came back for the reference, so a missing
        // request fails the test instead of comparing.
        return statuses.get(refId).get("status").getAsInt();
    }

    @Test
    public void activeRequestsAreCountedFilteredAndSorted() throws Exception {
        // Cleo, a cleaner (category 6), is created before plumberAssignedToSam so that the
        // requester it signs in stays current.
        servicer("cleo@example.com", "Cleo Shine", "94110", 6, "");
        MainAct act = plumberAssignedToSam(false);
        searchCleaner(act);
        assign(act, "Cleo");

        // Two requests, one per category, both assigned and none due today, as the plumber one is
        // for tomorrow.
        managed(act, l -> l.getAdapter().getCount() == 2);
        View screen = shownIn(act).getView();
        assertEquals("All (2)", text(screen, R.id.svcReqMgtFragAllTv));
        assertEquals("Plumber (1)", text(screen, R.id.svcReqMgtFragPlumberTv));
        assertEquals("Cleaner (1)", text(screen, R.id.svcReqMgtFragCleanerTv));
        assertEquals("Assigned (2)", text(screen, R.id.svcReqMgtFragAssignedTv));
        assertEquals("Today (0)", text(screen, R.id.svcReqMgtFragTodayTv));

        // press instead of tap puts the touch on the tile and not on its "+" icon; this filters
        // the list to plumber requests.
        press(screen.findViewById(R.id.svcReqMgtFragPlumberFl));
        ListView plumber = managed(act, l -> l.getAdapter().getCount() == 1);
        assertTrue(text(row(plumber, 0), R.id.svcReqMgtLvRefTv).startsWith("Plumber_"));
        // Neither servicer has accepted yet, so the Accepted filter empties the list.
        press(screen.findViewById(R.id.svcReqMgtFragAcceptedLl));
        managed(act, l -> l.getAdapter().getCount() == 0);
        press(screen.findViewById(R.id.svcReqMgtFragTodayLl));
        // Checked after switching filters, so the tile counts must not depend on the filter in
        // force.
        assertEquals("Accepted (0)", text(screen, R.id.svcReqMgtFragAcceptedTv));
        // Choosing sort by status stores the choice in the user's settings at index 0, which the
        // next line reads back.
        screen.findViewById(R.id.svcReqMgtFragSortByStatusRb).performClick();
        assertEquals(UpdateKind.STATUS, UserService.getInstance().getSettingEnum(0));
        // The All tile drops the filter again, so both requests come back.
        syncAll(act);
        managed(act, l -> l.getAdapter().getCount() == 2);
    }

    @Test
    public void aDeclinedCleanerRequestIsEditedThroughTheUpdateEndpointAndReassigned() throws Exception {
        // Two cleaners, so Cora is still offered after Cleo declines.
        Servicer cleo = servicer("cleo@example.com", "Cleo Shine", "94103", 6, "");
        servicer("cora@example.com", "Cora Dust", "94110", 6, "");
        MainAct act = requester("ann@example.com", "Ann Vale", "San Francisco", "CA", "94109");
        searchCleaner(act);
        assign(act, "Cleo");
        long id = firstRequestId();
        // Cleo declines through her own session with her open notice for the request, as her app
        // would.
        post(cleo.session, Endpoints.SVC_DECLINE_ADD, "{\"svcReqId\":" + id + ",\"svcUserId\":" + cleo.id + ",\"reqNoticeId\":"
                + notice(cleo, id).get("reqNoticeId").getAsLong() + "}");

        syncAll(act);
        // After the sync the row reads Servicer Declined and shows its update link.
        View declined = row(managed(act, l -> text(row(l, 0), R.id.svcReqMgtLvStatusTv).equals("Servicer Declined")), 0);
        assertEquals(View.VISIBLE, declined.findViewById(R.id.svcReqMgtLvUpdTv).getVisibility());
        tap(declined.findViewById(R.id.svcReqMgtLvUpdTv));
        waitFor(() -> shownIn(act) instanceof SvcReqCleanerFragment);
        View edit = shownIn(act).getView();
        // The form opens prefilled with the stored description.
        assertEquals("Kitchen", text(edit, R.id.svcReqCleanerFragDescEt));
        ((EditText) edit.findViewById(R.id.svcReqCleanerFragDescEt)).setText("Kitchen and bath");
        tap(edit.findViewById(R.id.svcReqCleanerFragSearchBtnFl));
        assign(act, "Cora");

        View reassigned = row(managed(act, l -> text(row(l, 0), R.id.svcReqMgtLvStatusTv).equals("Assigned")), 0);
        assertEquals("Cora", text(reassigned, R.id.svcReqMgtLvSvcNameTv));
        assertEquals("Kitchen and bath", text(reassigned, R.id.svcReqMgtLvDescTv));
        // Exactly one request with the original id: the edit changed the existing request instead
        // of adding one.
        JsonArray onServer = requestsOnServer();
        assertEquals(1, onServer.size());
        assertEquals(id, onServer.get(0).getAsJsonObject().get("svcReqId").getAsLong());
        assertEquals("Kitchen and bath", onServer.get(0).getAsJsonObject().get("desc").getAsString());
    }

    /** On a device in UTC, a Boston request opens for editing at its 08:00 AM and is saved at it unchanged. */
    @Test
    public void editingARequestKeepsItsTimeInTheLocationsZone() throws Exception {
        TimeZone device = TimeZone.getDefault();
        // The device zone is made UTC so it differs from Boston's; the finally block restores it
        // so later tests keep their zone even if this one fails.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            Servicer hal = servicer("hal@example.com", "Hal Fix", "02108", 10, "");
            MainAct act = requester("ann@example.com", "Ann Vale", "Boston", "MA", "02108");
            View form = openForm(act, R.id.svcReqMgtFragHandymanAddImg, HandymanRequestFragment.class);
            ((EditText) form.findViewById(R.id.svcReqHandymanFragDescEt)).setText("Fix the fence");
            ((Spinner) form.findViewById(R.id.svcReqHandymanFragGenderSpn)).setSelection(Codes.Gender.FEMALE.ordinal());
            tap(form.findViewById(R.id.svcReqHandymanFragSearchBtnFl));
            assign(act, "Hal");
            // Kept to compare reqDt and refId after the round trip through the edit form.
            JsonObject stored = requestsOnServer().get(0).getAsJsonObject();
            long id = stored.get("svcReqId").getAsLong();
            post(hal.session, Endpoints.SVC_DECLINE_ADD, "{\"svcReqId\":" + id + ",\"svcUserId\":" + hal.id + ",\"reqNoticeId\":"
                    + notice(hal, id).get("reqNoticeId").getAsLong() + "}");

            syncAll(act);
            tap(row(managed(act, l -> text(row(l, 0), R.id.svcReqMgtLvStatusTv).equals("Servicer Declined")), 0)
                    .findViewById(R.id.svcReqMgtLvUpdTv));
            waitFor(() -> shownIn(act) instanceof HandymanRequestFragment);
            View edit = shownIn(act).getView();
            // The time reads 08:00 AM, the request's hour at its location, not shifted to the UTC
            // device clock.
            assertEquals("08:00 AM", text(edit, R.id.svcReqHandymanFragTmEt));
            // Resubmitted unchanged; only reaching the match list is awaited, as no reassignment
            // follows.
            tap(edit.findViewById(R.id.svcReqHandymanFragSearchBtnFl));
            matchRow(act, "Hal");
            // Compared as stored JSON, so any zone shift on the way through the form changes reqDt
            // and fails here.
            assertEquals(stored.get("reqDt"), requestsOnServer().get(0).getAsJsonObject().get("reqDt"));
            assertEquals(stored.get("refId"), requestsOnServer().get(0).getAsJsonObject().get("refId"));
            assertEquals(Codes.Gender.FEMALE.ordinal(), requestsOnServer().get(0).getAsJsonObject().get("sex").getAsInt());
        } finally {
            TimeZone.setDefault(device);
        }
    }

    @Test
    public void cancellingARequestAlsoCancelsTheRepeatsChosen() throws Exception {
        // One parent and two repeats; after Sam accepts the parent and the app syncs, all three
        // rows are listed.
        MainAct act = plumberAssignedToSam(true);
        accept(sam, firstRequestId());
        syncAll(act);
        ListView accepted = managed(act, l -> l.getAdapter().getCount() == 3);
        String parentRef = requestsOnServer().get(0).getAsJsonObject().get("refId").getAsString();

        // Cancelling the parent opens a dialog listing its repeats: two checkboxes show and the
        // third slot is hidden.
        tap(rowOf(accepted, parentRef).findViewById(R.id.svcReqMgtLvCancelTv));
        Dialog cancel = dialog(act, ReqCancelDialog.class).getDialog();
        assertEquals("Confirm Request Cancellations", text(cancel.getWindow().getDecorView(), R.id.reqCancelDlgTitleTv));
        CheckBox first = cancel.findViewById(R.id.reqCancelDlgRpt0Cb);
        // The label is the repeat's reference, used below to find its status on the server.
        String firstRepeat = first.getText().toString();
        assertEquals(View.VISIBLE, cancel.findViewById(R.id.reqCancelDlgRpt1Cb).getVisibility());
        assertEquals(View.GONE, cancel.findViewById(R.id.reqCancelDlgRpt2Cb).getVisibility());
        // Only the first repeat is checked, so the second should stay active.
        first.performClick();
        cancel.findViewById(R.id.cancelReqDlgNoLongerReqCb).performClick();
        cancel.findViewById(R.id.cancelReqDlgConfirmBtn).performClick();

        // Only the unchecked repeat remains listed.
        ListView left = managed(act, l -> l.getAdapter().getCount() == 1);
        String secondRepeat = text(row(left, 0), R.id.svcReqMgtLvRefTv);
        Map<String, JsonObject> onServer = statusesOnServer();
        // The parent and the checked repeat share one status code, while the unchecked repeat
        // keeps another.
        assertEquals(16, status(onServer, parentRef));
        assertEquals(16, status(onServer, firstRepeat));
        assertEquals(11, status(onServer, secondRepeat));
    }

    /** The servicer rendered the job before the list heard of it: the server refuses, and says so. */
    @Test
    public void aCancellationTheServerRefusesIsReported() throws Exception {
        MainAct act = plumberAssignedToSam(false);
        // The row is bound before the render, so it still offers cancelling although the server
        // has moved on.
        View assigned = row(managed(act, l -> l.getAdapter().getCount() == 1), 0);
        // Sam accepts and reports the job rendered, status 13, with no sync on the requester's
        // side.
        render(sam, acceptanceId(accept(sam, firstRequestId())), 1);

        tap(assigned.findViewById(R.id.svcReqMgtLvCancelTv));
        // close idles the main looper, so the refusal is handled before the message dialog is
        // looked for.
        close(dialog(act, ReqCancelDialog.class), R.id.cancelReqDlgConfirmBtn);
        assertEquals("Request could not be cancelled", text(dialog(act, MessageDialog.class).getView(), R.id.alertDlgMsgTv));
        // The request stays at 13, the status render set.
        assertEquals(13, status(statusesOnServer(), text(assigned, R.id.svcReqMgtLvRefTv)));
    }

    @Test
    public void aRenderedServiceIsRatedAndPaid() throws Exception {
        MainAct act = plumberAssignedToSam(false);
        // 2.5 hours at the profile rate of 40 give the $100.00 total checked below.
        render(sam, acceptanceId(accept(sam, firstRequestId())), 2.5);
        syncAll(act);
        // Waits until a sync has brought both the complete link and the reported duration.
        View rendered = row(managed(act, l -> row(l, 0).findViewById(R.id.svcReqMgtLvCompleteTv).getVisibility() == View.VISIBLE
                && text(row(l, 0), R.id.svcReqMgtLvSvcDurationTv).equals("2.5")), 0);

        tap(rendered.findViewById(R.id.svcReqMgtLvCompleteTv));
        Dialog complete = dialog(act, ServiceCompletionDialog.class).getDialog();
        assertEquals("$100.00", text(complete.getWindow().getDecorView(), R.id.svcCompDlgTotalTv));
        // Four stars; the rating and feedback are checked from Sam's side at the end.
        complete.findViewById(R.id.svcCompDlgRb4).performClick();
        ((EditText) complete.findViewById(R.id.svcCompDlgFeedbackEt)).setText("Tidy work");
        complete.findViewById(R.id.svcCompDlgPaymentBtn).performClick();
        Intent payment = paymentScreen(act);
        assertEquals("$100.00", payment.getStringExtra("amount"));

        String refId = text(rendered, R.id.svcReqMgtLvRefTv);
        // A cancelled payment screen, with the request code pay also uses, leaves the request at
        // status 13.
        act.onActivityResult(100, Activity.RESULT_CANCELED, null);
        assertEquals(13, status(statusesOnServer(), refId));
        // Once paid, the request leaves the active list and both its status and payment status
        // change on the server.
        pay(act);
        managed(act, l -> l.getAdapter().getCount() == 0);
        JsonObject paid = statusesOnServer().get(refId);
        assertEquals(14, paid.get("status").getAsInt());
        assertEquals(1, paid.get("pmtStatus").getAsInt());
        // Sam's feedback list, read through his session, holds the rating just given.
        JsonObject feedback = JsonParser.parseString(post(sam.session, Endpoints.feedback, "{\"userId\":" + sam.id + ",\"refId\":-1}"))
                .getAsJsonArray().get(0).getAsJsonObject();
        assertEquals(4, feedback.get("rating").getAsInt());
        assertEquals("Tidy work", feedback.get("feedback").getAsString());
    }

    /** The payment screen MainAct started for its result, with the Braintree drop-in's extras. */
    private Intent paymentScreen(MainAct act) throws Exception {
        // If the next activity started for a result lacks the amount extra, the second branch pops
        // it off the queue and the wait goes on, since the pop returns it rather than null; the
        // wait ends only at an intent carrying amount.
        waitFor(() -> shadowOf(act).peekNextStartedActivityForResult() != null
                && (shadowOf(act).peekNextStartedActivityForResult().intent.hasExtra("amount")
                        || shadowOf(act).getNextStartedActivityForResult() == null));
        // Pops the intent that ended the wait, so a later call sees the next one.
        return shadowOf(act).getNextStartedActivityForResult().intent;
    }

    /** What the payment screen hands back once the user paid. */
    private void pay(MainAct act) {
        Intent paid = new Intent();
        // The nonce goes under the drop-in's result extra key, as the payment screen would return
        // it.
        paid.putExtra("com.braintreepayments.api.dropin.EXTRA_PAYMENT_METHOD_NONCE", new PaymentMethodNonce("nonce-1", "Visa", "ending in 11"));
        // Delivered directly with request code 100, the code these tests use for the payment
        // screen.
        act.onActivityResult(100, Activity.RESULT_OK, paid);
    }

    @Test
    public void historyListsAPastRequestAndRepeatsIt() throws Exception {
        MainAct act = plumberAssignedToSam(false);
        // Cancelling the only request moves it from the active list into history.
        tap(row(managed(act, l -> l.getAdapter().getCount() == 1), 0).findViewById(R.id.svcReqMgtLvCancelTv));
        dialog(act, ReqCancelDialog.class).getDialog().findViewById(R.id.cancelReqDlgConfirmBtn).performClick();
        managed(act, l -> l.getAdapter().getCount() == 0);

        // The history item is clicked through its action view.
        shadowOf(act).getOptionsMenu().findItem(R.id.abMnSvcReqHistItem).getActionView().performClick();
        waitFor(() -> shownIn(act) instanceof SvcReqHistFragment);
        ListView history = shownIn(act).getView().findViewById(R.id.svcReqHistFragLv);
        // Waits for the adapter, which is set only once the history has loaded.
        waitFor(() -> history.getAdapter() != null && history.getAdapter().getCount() == 1);
        View past = row(history, 0);
        assertEquals("Cancelled", text(past, R.id.svcReqHistLvStatusTv));
        tap(past.findViewById(R.id.svcReqHistLvCopyTv));
        waitFor(() -> shownIn(act) instanceof SvcReqPlumberFragment);
        View copy = shownIn(act).getView();
        assertEquals("Leaking sink", text(copy, R.id.svcReqPlumberFragDescEt));
        // The copy keeps the past request's description and its time.
        assertEquals("08:00 AM", text(copy, R.id.svcReqPlumberFragTmEt));
        tap(copy.findViewById(R.id.svcReqPlumberFragSearchBtnFl));
        assign(act, "Sam");
        managed(act, l -> l.getAdapter().getCount() == 1);
        // Repeating adds a new request on the server beside the cancelled one.
        assertEquals(2, requestsOnServer().size());
    }

    @Test
    public void theTestTileOpensTheCancelRequestsScreen() throws Exception {
        MainAct act = requester("ann@example.com", "Ann Vale", "San Francisco", "CA", "94109");
        // The dashboard's test tile opens the cancel-requests screen and sets the action bar
        // title.
        tap(shownIn(act).getView().findViewById(R.id.mainFragTestImg));
        assertTrue(shownIn(act) instanceof CancelRequestFragment);
        assertEquals("Cancel Service Request(s)", text(act.getActionBar().getCustomView(), R.id.actionBarTitleTv));
    }

    /**
     * The total counts the rendered repeats checked with the request, and the payment covers
     * just those.
     */
    @Test
    public void paymentTotalCountsTheCheckedRepeats() throws Exception {
        // Rendered hours: parent 2.5, repeats 2 and 1.5, all at the rate of 40.
        MainAct act = plumberAssignedToSam(true);
        JsonObject accepted = accept(sam, firstRequestId());
        render(sam, acceptanceId(accepted), 2.5);
        // In the order svcAcceptRpts lists the repeats.
        double[] hours = { 2, 1.5 };
        JsonArray repeats = accepted.getAsJsonArray("svcAcceptRpts");
        for (int i = 0; i < 2; i++) {
            render(sam, acceptanceId(repeats.get(i).getAsJsonObject()), hours[i]);
        }
        syncAll(act);
        String parentRef = requestsOnServer().get(0).getAsJsonObject().get("refId").getAsString();
        // Waits for all three rows and for the parent's complete link, which needs the sync to
        // have brought the rendered status.
        ListView list = managed(act, l -> l.getAdapter().getCount() == 3
                && rowOf(l, parentRef).findViewById(R.id.svcReqMgtLvCompleteTv).getVisibility() == View.VISIBLE);

        tap(rowOf(list, parentRef).findViewById(R.id.svcReqMgtLvCompleteTv));
        Dialog complete = dialog(act, ServiceCompletionDialog.class).getDialog();
        // All rendered repeats start checked: (2.5 + 2 + 1.5) × 40 = 240.
        assertEquals("$240.00", text(complete.getWindow().getDecorView(), R.id.svcCompDlgTotalTv));
        CheckBox second = complete.findViewById(R.id.svcCompDlgRpt1Cb);
        String unpaid = second.getText().toString();
        // Unchecking the second repeat drops its 1.5 hours: (2.5 + 2) × 40 = 180.
        second.performClick();
        assertEquals("$180.00", text(complete.getWindow().getDecorView(), R.id.svcCompDlgTotalTv));
        complete.findViewById(R.id.svcCompDlgPaymentBtn).performClick();
        assertEquals("$180.00", paymentScreen(act).getStringExtra("amount"));
        pay(act);

        // Paid requests leave the list; only the unchecked repeat remains.
        ListView left = managed(act, l -> l.getAdapter().getCount() == 1);
        assertEquals(unpaid, text(row(left, 0), R.id.svcReqMgtLvRefTv));
        Map<String, JsonObject> onServer = statusesOnServer();
        assertEquals(14, status(onServer, parentRef));
        // The first repeat's checkbox label is its reference, read from the dialog view still
        // held.
        assertEquals(14, status(onServer, text(complete.getWindow().getDecorView(), R.id.svcCompDlgRpt0Cb)));
        assertEquals(13, status(onServer, unpaid));
    }
}
