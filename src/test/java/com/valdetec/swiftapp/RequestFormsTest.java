/*
 * Opens each category's request form through its add icon, fills it in the way a user would, taps
 * search, and checks two things: the dialog or match list the app shows, and the request the
 * replacement server stored. The stored request is read back from requestsOnServer as a SvcReq.
 * Form finds views by prefix plus suffix, so the same steps serve every category's layout, and
 * open also checks the default date and time. Whether the match screen lists names or the app
 * answers "No Servicer available" depends on the servicers created before the requester. The last
 * two tests hand picked values to MainAct.onNotify and switch locations to test the lead-time
 * rule, then toggle the certified box to test the server's filtering and order.
 */
package com.valdetec.swiftapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.valdetec.lib.model.SvcReq;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.swiftapp.activity.MainAct;
import com.valdetec.swiftapp.dialog.AgeRangePickerDialog;
import com.valdetec.swiftapp.dialog.DatePickerDialogFragment;
import com.valdetec.swiftapp.dialog.DurationPickerDialog;
import com.valdetec.swiftapp.dialog.FailAlertDialog;
import com.valdetec.swiftapp.dialog.MessageDialog;
import com.valdetec.swiftapp.dialog.NumberPickerDialog;
import com.valdetec.swiftapp.dialog.TimePickerDialog;
import com.valdetec.swiftapp.svcreq.ChildCareFragment;
import com.valdetec.swiftapp.svcreq.HandymanRequestFragment;
import com.valdetec.swiftapp.svcreq.ServiceMatchFragment;
import com.valdetec.swiftapp.svcreq.SvcReqElectricianFragment;
import com.valdetec.swiftapp.svcreq.SvcReqHelperFragment;
import com.valdetec.swiftapp.svcreq.SvcReqLandscapeFragment;
import com.valdetec.swiftapp.svcreq.SvcReqPetCareFragment;
import com.valdetec.swiftapp.svcreq.SvcReqPlumberFragment;
import com.valdetec.swiftapp.svcreq.TutoringRequestFragment;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import stubserver.ReplacementServer;

/**
 * A request in each category from its "+" icon on the request management screen, with
 * the form's defaults, pickers and checks, sent to the server, which answers with the matching
 * servicers or with none (the cleaner's form, which adds and updates through its own endpoints,
 * is in RequestManagementTest with its edit). Then the rules they rest on: the lead time
 * in the location's zone and the matching the server does from what the form sends.
 */
public class RequestFormsTest extends RequesterTestBase {

    /** A form as a user meets it: its views by the suffix of their ids, and its search button. */
    private class Form {
        final MainAct act;
        final View view;
        final String prefix;
        /**
         * A raw view id rather than a suffix, since some search buttons' ids do not start with the
         * form's prefix (the pet care form's prefix is svcReqPetCareFrag, its button
         * svcPetCareFragSearchBtnFl).
         */
        final int search;

        Form(MainAct act, View view, String prefix, int search) {
            this.act = act;
            this.view = view;
            this.prefix = prefix;
            this.search = search;
        }

        View get(String suffix) {
            // The id is looked up by name at run time; a mistyped suffix resolves to 0 instead of
            // failing at compile time.
            return view.findViewById(app.getResources().getIdentifier(prefix + suffix, "id", app.getPackageName()));
        }

        String text(String suffix) {
            return ((TextView) get(suffix)).getText().toString();
        }

        /** The field tapped: the picker it opens, of the type expected. */
        DialogFragment picker(String field, Class<? extends DialogFragment> type) throws Exception {
            get(field).performClick();
            DialogFragment picker = dialog(act, "Cfm");
            // A field that opens the wrong kind of picker fails here rather than at a later cast.
            assertTrue(type.isInstance(picker));
            return picker;
        }

        void search(String description) {
            ((EditText) get("DescEt")).setText(description);
            // The description is set before the tap, because the form rejects an empty one without
            // sending anything.
            tap(view.findViewById(search));
        }
    }

    /** The category's form from its "+" icon, dated tomorrow at the category's default time. */
    private Form open(MainAct act, int addIcon, Class<? extends Fragment> type, String prefix, int search, String time) throws Exception {
        Form form = new Form(act, openForm(act, addIcon, type), prefix, search);
        // Every form opens dated tomorrow; only the default time differs by category.
        assertEquals(inDays(1), form.text("DtEt"));
        assertEquals(time, form.text("TmEt"));
        return form;
    }

    /** The device's date in that many days. */
    private static String inDays(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, days);
        // The US-locale pattern matches the date field's text, so the two compare as strings.
        return new SimpleDateFormat("E, MMM dd, yyyy", Locale.US).format(day.getTime());
    }

    private static String inSanFrancisco(String pattern, Date at) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        // Stored request dates are read as wall time in the requester's San Francisco location,
        // whatever the device's own zone is.
        f.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));
        return f.format(at);
    }

    /** A user turning a picker's wheel to the value. */
    private static void turn(NumberPicker wheel, int value) {
        int old = wheel.getValue();
        // setValue does not notify the picker's listener, so the shadow's listener is called with
        // the old and new value as a real turn would.
        wheel.setValue(value);
        shadowOf(wheel).getOnValueChangeListener().onValueChange(wheel, old, value);
    }

    /** The last request the server stored for this requester. */
    private SvcReq lastRequest() {
        // The server keeps the requests as JSON strings in arrival order, and the last one is
        // parsed with the app's own Gson setup; an empty list fails here.
        return SaUtil.createGson().fromJson(requestsOnServer().get(requestsOnServer().size() - 1), SvcReq.class);
    }

    private String answer(MainAct act) throws Exception {
        return text(dialog(act, MessageDialog.class).getView(), R.id.alertDlgMsgTv);
    }

    /** The servicers the match screen lists, in order. */
    private List<String> matchedNames(final MainAct act) throws Exception {
        // Both the match fragment and its adapter must exist before the rows can be read.
        waitFor(() -> shownIn(act) instanceof ServiceMatchFragment
                && ((ListView) shownIn(act).getView().findViewById(R.id.svcMatchRsFragLv)).getAdapter() != null);
        ListView list = shownIn(act).getView().findViewById(R.id.svcMatchRsFragLv);
        List<String> names = new ArrayList<>();
        // Names are collected in adapter order, so the assertions also check the ranking.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(text(row(list, i), R.id.svcMatchRsLvSvcNameTv));
        }
        return names;
    }

    @Test
    public void plumberRequestWithAPickedTimeFindsNoServicer() throws Exception {
        MainAct act = requester("rita@example.com", "Rita Quinn", "San Francisco", "CA", "94109");
        Form form = open(act, R.id.svcReqMgtFragPlumberAddImg, SvcReqPlumberFragment.class, "svcReqPlumberFrag",
                R.id.svcReqPlumberFragSearchBtnFl, "08:00 AM");
        assertEquals("2.0", form.text("DurationEt"));
        assertEquals("15 - 70", form.text("MinAgeEt"));
        assertEquals("1 Main St, San Francisco, CA 94109", form.text("AddressTv"));
        DialogFragment picker = form.picker("TmEt", TimePickerDialog.class);
        TimePicker clock = picker.getDialog().findViewById(R.id.tmDlgTmPkr);
        clock.setHour(10);
        // Minute 2 is set, yet the stored request below reads 10:30, so the form does not keep the
        // picked minute as is.
        clock.setMinute(2);
        close(picker);
        tap(form.get("Cat1V2Rb"));
        // Tapping the second choice and then the first leaves cat1 at 1, so the last tap wins.
        tap(form.get("Cat1V1Rb"));

        // An empty description brings up the failure alert, and nothing is sent.
        form.search("");
        assertEquals("Missing description", text(dialog(act, FailAlertDialog.class).getView(), R.id.failAlertDlgMsgTv));
        form.search("Leaking sink");
        assertEquals("No Servicer available", answer(act));
        SvcReq stored = lastRequest();
        assertEquals(9, stored.getRsrcType());
        assertEquals(1, stored.getCat1());
        assertEquals("Leaking sink", stored.getDesc());
        // The reference id has to hold the category, the day and the adjusted 10:30AM time; the id
        // is passed as the failure message.
        assertTrue(stored.getRefId(), stored.getRefId().matches("Plumber_\\w{3}_\\w{3}\\d\\d_10:30AM\\d\\dR"));
        assertEquals(form.text("DtEt") + " 10:30", inSanFrancisco("E, MMM dd, yyyy HH:mm", stored.getReqDt()));
    }

    @Test
    public void petCareOffersOneTimeRecurringAndMultiDayRequests() throws Exception {
        MainAct act = requester("pia@example.com", "Pia Lund", "San Francisco", "CA", "94109");
        Form form = open(act, R.id.svcReqMgtFragPetCareAddImg, SvcReqPetCareFragment.class, "svcReqPetCareFrag",
                R.id.svcPetCareFragSearchBtnFl, "08:00 AM");
        // Category 1's default shows hour durations; the day-count field stays hidden.
        assertEquals(View.VISIBLE, form.get("DurHrLl").getVisibility());
        assertEquals(View.GONE, form.get("DurDayLl").getVisibility());

        form.get("Cat1V1Rb").performClick();
        form.get("MonCb").performClick();
        // Monday and Wednesday become rptDow "0101000": seven flags with Monday at index 1 and
        // Wednesday at index 3.
        form.get("WedCb").performClick();
        DialogFragment hours = form.picker("DurHrEt", DurationPickerDialog.class);
        turn(hours.getDialog().findViewById(R.id.durationPkrDlgHr), 2);
        // Hour wheel 2 with minute-wheel value 1 stores 2.5, so that wheel value counts as half an
        // hour.
        turn(hours.getDialog().findViewById(R.id.durationPkrDlgMin), 1);
        close(hours);
        form.search("Walk the dog");
        assertEquals("No Servicer available", answer(act));
        SvcReq recurring = lastRequest();
        assertEquals(1, recurring.getCat1());
        assertEquals(2.5, recurring.getDur(), 0);
        assertEquals(0, recurring.getDurType());
        assertEquals("0101000", recurring.getRptDow());
        assertEquals(1, recurring.getRptType());
        // The answer dialog is closed so the second search can be made on the same form.
        close(dialog(act, MessageDialog.class));

        // Category 2 switches to a day count and hides the weekday row.
        form.get("Cat1V2Rb").performClick();
        assertEquals(View.VISIBLE, form.get("DurDayLl").getVisibility());
        assertEquals(View.GONE, form.get("RptDowLl").getVisibility());
        DialogFragment days = form.picker("DurDayEt", NumberPickerDialog.class);
        // Three days becomes dur 3 with durType 1. The request repeats on no weekday even though
        // Monday and Wednesday are still ticked, since the row is hidden.
        turn(days.getDialog().findViewById(R.id.nbrPkrDlgNbrPkr), 3);
        close(days);
        form.search("Walk the dog");
        // No answer dialog is awaited here, so the test waits for the server to hold a second
        // request.
        waitFor(() -> requestsOnServer().size() == 2);
        SvcReq multiDay = lastRequest();
        assertEquals(2, multiDay.getCat1());
        assertEquals(3, multiDay.getDur(), 0);
        assertEquals(1, multiDay.getDurType());
        assertEquals("0000000", multiDay.getRptDow());
        assertEquals(0, multiDay.getRptType());
    }

    @Test
    public void tutoringLevelChoosesTheSubjectListAndFindsAMusicTutor() throws Exception {
        // This servicer's profile sets cat1 3 and cat2 1, the same values the tutoring form stores
        // below, which makes it the one match.
        servicer("tom@example.com", "Tom Key", "94103", 11, ",\"cat1\":3,\"cat2\":1");
        MainAct act = requester("tia@example.com", "Tia Moss", "San Francisco", "CA", "94109");
        Form form = open(act, R.id.svcReqMgtFragTutoringAddImg, TutoringRequestFragment.class, "svcReqTutoringFrag",
                R.id.svcReqTutoringFragSearchBtnFl, "08:00 AM");
        assertEquals(View.GONE, form.get("Cat2MusicTypeSpn").getVisibility());
        ((Spinner) form.get("Cat1LvlSpn")).setSelection(3);
        waitFor(() -> form.get("Cat2MusicTypeSpn").getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, form.get("Cat2TypeSpn").getVisibility());
        ((Spinner) form.get("Cat2MusicTypeSpn")).setSelection(1);
        form.search("First guitar lesson");

        assertEquals(Arrays.asList("Tom"), matchedNames(act));
        // The match screen's subcategory line reflects the music type picked.
        assertEquals("- Music, Guitar", text(shownIn(act).getView(), R.id.svcMatchRsFragSubCatTv));
        assertEquals(3, lastRequest().getCat1());
        assertEquals(1, lastRequest().getCat2());
    }

    @Test
    public void childCareStartsEarlyWithKidsOkAndTakesAPickedDate() throws Exception {
        MainAct act = requester("cam@example.com", "Cam Hart", "San Francisco", "CA", "94109");
        Form form = open(act, R.id.svcReqMgtFragChildCareAddImg, ChildCareFragment.class, "svcReqChildCareFrag",
                R.id.svcReqChildCareFragSearchBtnFl, "06:00 AM");
        // Child-care defaults differ from the plumber's: four hours, ages 13 to 70, with kids and
        // pets both allowed.
        assertEquals("4.0", form.text("DurationEt"));
        assertEquals("13 - 70", form.text("MinAgeEt"));
        assertTrue(((CheckBox) form.get("KidsOkCb")).isChecked());
        assertTrue(((CheckBox) form.get("PetsOkCb")).isChecked());
        // Unticking pets sends petsOk 0 while kidsOk stays 1.
        form.get("PetsOkCb").performClick();
        Calendar in3 = Calendar.getInstance();
        in3.add(Calendar.DATE, 3);
        DialogFragment picker = form.picker("DtEt", DatePickerDialogFragment.class);
        ((DatePicker) picker.getDialog().findViewById(R.id.dtDlgDtPkr)).updateDate(in3.get(Calendar.YEAR), in3.get(Calendar.MONTH),
                in3.get(Calendar.DAY_OF_MONTH));
        close(picker);
        assertEquals(inDays(3), form.text("DtEt"));
        form.search("Two kids after school");
        assertEquals("No Servicer available", answer(act));

        SvcReq stored = lastRequest();
        assertEquals(1, stored.getKidsOk());
        assertEquals(0, stored.getPetsOk());
        assertEquals(4, stored.getDur(), 0);
        // The picked date keeps the category's 6 AM default time.
        assertEquals(form.text("DtEt") + " 06:00 AM", inSanFrancisco("E, MMM dd, yyyy hh:mm a", stored.getReqDt()));

        // With the server out of reach the search comes back, to be tried again.
        ReplacementServer.stop();
        try {
            form.search("Two kids after school");
            // Once the search button is enabled again, the form is back and ready for a retry.
            waitFor(() -> form.view.findViewById(form.search).isEnabled());
        } finally {
            // The server is restarted even if the wait fails, so later tests still have it.
            ReplacementServer.start();
        }
    }

    @Test
    public void helperRequestGoesToAPickedLocation() throws Exception {
        MainAct act = requester("hal@example.com", "Hal Ives", "San Francisco", "CA", "94109");
        // A second location gives the picker something other than the home address to choose.
        addLocation("Seattle", "WA", "98101", "9 Pine St");
        Form form = open(act, R.id.svcReqMgtFragHelperAddImg, SvcReqHelperFragment.class, "svcReqHelperFrag",
                R.id.svcReqHelperFragSearchBtnFl, "08:00 AM");
        form.get("LocEt").performClick();
        pickLocation(act, "98101");
        // The address line follows the location picked by zip, and so do the zip and addr1 the
        // server stores.
        assertEquals("9 Pine St, Seattle, WA 98101", form.text("AddressTv"));
        form.search("Help moving boxes");
        assertEquals("No Servicer available", answer(act));
        assertEquals("98101", lastRequest().getZip());
        assertEquals("9 Pine St", lastRequest().getAddr1());
    }

    @Test
    public void landscapeRequestFindsTheGardener() throws Exception {
        servicer("lea@example.com", "Lea Green", "94110", 5, "");
        MainAct act = requester("lou@example.com", "Lou Park", "San Francisco", "CA", "94109");
        open(act, R.id.svcReqMgtFragLandscapeAddImg, SvcReqLandscapeFragment.class, "svcReqLandscapeFrag",
                R.id.svcLandscapeFragSearchBtnFl, "08:00 AM").search("Mow the lawn");
        assertEquals(Arrays.asList("Lea"), matchedNames(act));
        assertEquals("Landscape", text(shownIn(act).getView(), R.id.svcMatchRsFragRsrcTypeTv));
        // Landscape requests are stored with resource type 5.
        assertEquals(5, lastRequest().getRsrcType());
    }

    @Test
    public void electricianRequestTakesAPickedDuration() throws Exception {
        MainAct act = requester("eli@example.com", "Eli Watt", "San Francisco", "CA", "94109");
        Form form = open(act, R.id.svcReqMgtFragElectricianAddImg, SvcReqElectricianFragment.class, "svcReqElectricianFrag",
                R.id.svcReqElectricianFragSearchBtnFl, "08:00 AM");
        DialogFragment hours = form.picker("DurationEt", DurationPickerDialog.class);
        // Only the hour wheel is turned, so the duration is a whole 5.0.
        turn(hours.getDialog().findViewById(R.id.durationPkrDlgHr), 5);
        close(hours);
        assertEquals("5.0", form.text("DurationEt"));
        form.search("New outlets");
        assertEquals("No Servicer available", answer(act));
        assertEquals(5, lastRequest().getDur(), 0);
    }

    @Test
    public void handymanRequestTakesAPickedAgeRange() throws Exception {
        MainAct act = requester("han@example.com", "Han Cole", "San Francisco", "CA", "94109");
        Form form = open(act, R.id.svcReqMgtFragHandymanAddImg, HandymanRequestFragment.class, "svcReqHandymanFrag",
                R.id.svcReqHandymanFragSearchBtnFl, "08:00 AM");
        DialogFragment ages = form.picker("MinAgeEt", AgeRangePickerDialog.class);
        turn(ages.getDialog().findViewById(R.id.ageRangePkrDlgMin), 25);
        // The minimum and maximum come from separate wheels and are stored as minAge and maxAge.
        turn(ages.getDialog().findViewById(R.id.ageRangePkrDlgMax), 50);
        close(ages);
        assertEquals("25 - 50", form.text("MinAgeEt"));
        form.search("Fix the fence");
        assertEquals("No Servicer available", answer(act));
        assertEquals(25, lastRequest().getMinAge());
        assertEquals(50, lastRequest().getMaxAge());
    }

    /**
     * The same wall-clock time is read in the zone of the location picked: two hours ahead in San
     * Francisco is already past in New York.
     */
    @Test
    public void leadTimeIsCheckedInTheLocationsTimeZone() throws Exception {
        MainAct act = requester("nia@example.com", "Nia Ford", "San Francisco", "CA", "94109");
        addLocation("New York", "NY", "10001", "5 W 31st St");
        Form form = open(act, R.id.svcReqMgtFragPlumberAddImg, SvcReqPlumberFragment.class, "svcReqPlumberFrag",
                R.id.svcReqPlumberFragSearchBtnFl, "08:00 AM");
        // Current time is floored to a 15-minute boundary (900000 ms) and nine steps are added.
        // For example, 10:07 becomes 10:00 and then 12:15, so the result is always between two
        // hours and two and a quarter hours ahead, on a time the time field can show exactly.
        Date at = new Date((System.currentTimeMillis() / 900000 + 9) * 900000);
        // Date and time are given as San Francisco wall time, whatever zone the device is in.
        pick(act, R.id.svcReqPlumberFragDtEt, inSanFrancisco("E, MMM dd, yyyy", at));
        pick(act, R.id.svcReqPlumberFragTmEt, inSanFrancisco("hh:mm a", at));
        form.get("LocEt").performClick();
        pickLocation(act, "10001");
        form.search("Burst pipe");
        assertEquals("Request date/time must be at least 30 minutes from current time at selected location",
                text(dialog(act, FailAlertDialog.class).getView(), R.id.failAlertDlgMsgTv));
        // The rejected request never reaches the server.
        assertEquals(0, requestsOnServer().size());

        close(dialog(act, FailAlertDialog.class));
        form.get("LocEt").performClick();
        // With the home location picked again, the same wall time lies far enough ahead there.
        pickLocation(act, "94109");
        form.search("Burst pipe");
        assertEquals("No Servicer available", answer(act));
        // The stored date equals the computed instant exactly, so the San Francisco wall time was
        // read in that zone.
        assertEquals(at, lastRequest().getReqDt());
    }

    /** What the pickers hand MainAct for the plumber form's field when they close. */
    private void pick(MainAct act, int field, String value) {
        Bundle result = new Bundle();
        // The fragment's simple class name and the field id tell MainAct which form and which
        // field the value is for, so no picker dialog needs to open.
        result.putString("ActSrc_Key", SvcReqPlumberFragment.class.getSimpleName());
        result.putInt("Target_Key", field);
        result.putString("Result_Key", value);
        act.onNotify(result);
    }

    /**
     * The server offers the profiles that meet what the form sent (here the certified flag), the
     * nearest first.
     */
    @Test
    public void serverMatchesTheProfilesThatMeetTheRequest() throws Exception {
        // Abe's profile leaves cert unset, while Bea's sets cert 0, so only Abe passes the
        // certified check.
        servicer("abe@example.com", "Abe Volt", "94110", 8, "");
        servicer("bea@example.com", "Bea Amp", "94103", 8, ",\"cert\":0");
        MainAct act = requester("max@example.com", "Max Reed", "San Francisco", "CA", "94109");
        Form form = open(act, R.id.svcReqMgtFragElectricianAddImg, SvcReqElectricianFragment.class, "svcReqElectricianFrag",
                R.id.svcReqElectricianFragSearchBtnFl, "08:00 AM");
        // Ticking certified sends the flag that leaves Bea out.
        form.get("CertifiedCb").performClick();
        form.search("Panel check");
        assertEquals(Arrays.asList("Abe"), matchedNames(act));

        back(act);
        // After going back, the form is wrapped anew around the view now shown, keeping the old
        // prefix and button id.
        Form again = new Form(act, shownIn(act).getView(), form.prefix, form.search);
        ((CheckBox) again.get("CertifiedCb")).setChecked(false);
        again.search("Panel check");
        // Without the certified flag both servicers match, and Bea is listed ahead of Abe.
        assertEquals(Arrays.asList("Bea", "Abe"), matchedNames(act));
    }
}
