/*
 * Tests the servicer's profile list and the form of each service category. Most tests go through
 * newProfile. That helper signs in a fresh verified servicer, opens the list from the dashboard
 * and taps the category's add icon. It then runs the test's own Step, fills the fields every form
 * shares and saves. Finally it compares the profile read back through the content provider with
 * the server's copy. Form field ids are resolved by name under a per-category prefix that
 * newProfile sets, so v() and form() work only after that call. The list test instead seeds
 * profiles with stored(). pick and act.onNotify deliver a picker's result bundle straight to the
 * activity instead of driving the picker's widgets.
 */
package com.valdetec.swiftapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.app.Fragment;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.valdetec.lib.mapper.SvcPfMapper;
import com.valdetec.lib.model.SvcPf;
import com.valdetec.lib.model.UserLoc;
import com.valdetec.lib.util.Codes;
import com.valdetec.lib.util.SwiftProviderContract;
import com.valdetec.lib.util.net.Endpoints;
import com.valdetec.swiftapp.anim.ContentMapper;
import com.valdetec.swiftapp.dialog.FailAlertDialog;
import com.valdetec.swiftapp.service.UserService;
import com.valdetec.swiftapp.svcreq.ElectricianProfileFragment;
import com.valdetec.swiftapp.svcreq.HandymanProfileFragment;
import com.valdetec.swiftapp.svcreq.PetCareProfileFragment;
import com.valdetec.swiftapp.svcreq.ServiceProfileChildCareFragment;
import com.valdetec.swiftapp.svcreq.ServiceProfileEditFragment;
import com.valdetec.swiftapp.svcreq.ServiceProfileFragment;
import com.valdetec.swiftapp.svcreq.ServiceProfileFragment2;
import com.valdetec.swiftapp.svcreq.SvcPfCleanerFragment;
import com.valdetec.swiftapp.svcreq.SvcPfLandscapeFragment;
import com.valdetec.swiftapp.svcreq.TutoringProfileFragment;

import org.junit.Test;

import java.util.List;

/**
 * The servicer's service profiles: the list with its tiles and filters, and the form of
 * each category, which all take the same shape (days, hours, range and location pickers, saved on
 * the server and on the device) and differ in their categories, units, defaults and checks.
 */
public class ServiceProfileTest extends ServicerTestBase {
    /**
     * The billing location returned at sign-in; its id and name are compared with saved profiles
     * and list rows.
     */
    private UserLoc home;
    /**
     * Set by newProfile and read by v(), e.g. "svcPfPlumberFrag".
     */
    private String prefix;

    @Test
    public void profilesAreListedByCategoryAndSubCategory() throws Exception {
        home = signInVerified("lia.p@example.com", "Lia Park", "Honolulu", "HI", "96813");
        // Two profiles of type 9 and one of type 6; the tab counts below place the type 9 ones
        // under Plumber and the type 6 one under Cleaner.
        stored(9, 0);
        stored(9, 1);
        stored(6, 2);
        ServiceProfileFragment list = profiles();
        View v = list.getView();
        // With profiles present, the setup hint is expected to be hidden.
        assertEquals(View.GONE, v.findViewById(R.id.svcPfFragSetupHintLl).getVisibility());
        assertEquals("All (3)", text(v, R.id.svcPfFragAllTv));
        assertEquals("Plumber (2)", text(v, R.id.svcPfFragPlumberTv));
        assertEquals("Cleaner (1)", text(v, R.id.svcPfFragCleanerTv));
        assertEquals(3, rows());
        assertEquals(home.getLoc(), text(row(1), R.id.svcPfLvLocNameTv));
        // stored() saves dow as "0111110", which the row shows as Mon to Fri: the first and last
        // positions, Sunday and Saturday, are off.
        assertEquals("Mon,Tue,Wed,Thu,Fri", text(row(1), R.id.svcPfLvAvailDowTv));

        tap(v.findViewById(R.id.svcPfFragPlumberLl));
        waitFor(() -> rows() == 2);
        // Choosing a category tab reveals its sub-category bar.
        assertEquals(View.VISIBLE, v.findViewById(R.id.svcPfCatLl).getVisibility());
        tap(v.findViewById(R.id.svcPfCat1V1Ll));
        waitFor(() -> rows() == 1);
        // The sub-category filter toggles: the first tap leaves the one Plumber profile with cat1
        // 1, and the second tap restores both.
        tap(v.findViewById(R.id.svcPfCat1V1Ll));
        waitFor(() -> rows() == 2);
        tap(v.findViewById(R.id.svcPfFragAllFl));
        waitFor(() -> rows() == 3);

        // Row 0 is the Cleaner profile, so its form opens in update mode.
        tap(row(0).findViewById(R.id.svcPfLvLl));
        assertTrue(shownIn(act) instanceof SvcPfCleanerFragment);
        assertEquals("Update Cleaner Profile", title());
    }

    @Test
    public void plumberProfileIsMadeAndThenChanged() throws Exception {
        Requester rex = requester("rex.p@example.com", "Rex Park");
        // The Plumber category uses ServiceProfileFragment2, but its ids still use the
        // "svcPfPlumberFrag" prefix.
        SvcPf made = newProfile("PlumberProfile", "Plumber", R.id.svcPfFragPlumberAddImg, ServiceProfileFragment2.class);
        assertEquals(Codes.ServiceCategory.PLUMBER.getCode(), made.getRsrcType());
        tap(row(0).findViewById(R.id.svcPfLvLl));
        assertEquals("Update Plumber Profile", title());
        // The days saved by newProfile come back when the profile is reopened.
        assertEquals("Mon,Tue,Wed,Thu,Fri", text(form(), v("AvailDowEt")));
        ((RadioButton) form().findViewById(v("Cat1V3Rb"))).setChecked(true);
        // Moved to the billing address, which a request there matches.
        form().findViewById(v("LocEt")).performClick();
        // The picker lists the billing address and the one stored location.
        waitFor(() -> dialogRows() == 2);
        tap(dialogRow(0).findViewById(R.id.userLocLvDlgMgrLl));
        tap(form().findViewById(v("SaveBtnFl")));
        // Choosing row 0, the billing address, stores locId -1, unlike the home location's own id
        // picked in newProfile.
        waitFor(() -> shownIn(act) instanceof ServiceProfileFragment && local().get(0).getCat1() == 3 && local().get(0).getLocId() == -1);
        // The same pfId shows the save updated the profile rather than adding one.
        assertEquals(made.getPfId(), local().get(0).getPfId());
        assertTrue(onServer().get(0).getCat1() == 3 && onServer().size() == 1);
        // The request uses type 9 and cat1 3, matching the profile as it now stands.
        assignedRequest(rex, "Plumber", 9, 3, "2030-01-07 10:00", 1);
    }

    @Test
    public void petCareOvernightIsBilledPerDay() throws Exception {
        SvcPf made = newProfile("PetCareProfile", "PetCare", R.id.svcPfFragPetCareAddImg, PetCareProfileFragment.class, () -> {
            ((RadioButton) form().findViewById(v("Cat1V2Rb"))).setChecked(true);
            // Choosing the second category value switches the rate label to per day.
            assertEquals(act.getString(R.string.lblPerDay), text(form(), v("RateTypeTv")));
            form().findViewById(v("MinDurEt")).performClick();
            // For this category the minimum-duration picker tops out at 7.
            assertEquals(7, ((NumberPicker) dialog("Cfm").getView().findViewById(R.id.nbrPkrDlgNbrPkr)).getMaxValue());
            dialog("Cfm").dismiss();
        });
        assertEquals(2, made.getCat1());
        // rateType and durType are not set by the shared steps, so both values of 1 come from the
        // category chosen above.
        assertTrue(made.getRateType() == 1 && made.getDurType() == 1);
    }

    @Test
    public void tutoringTakesMusicLessonsFromTheirOwnList() throws Exception {
        SvcPf made = newProfile("TutoringProfile", "Tutoring", R.id.svcPfFragTutoringAddImg, TutoringProfileFragment.class, () -> {
            ((Spinner) form().findViewById(v("Cat1LvlSpn"))).setSelection(3);
            shownIn(act);
            // The music type spinner shows only once the level spinner is at position 3.
            assertEquals(View.VISIBLE, form().findViewById(v("Cat2MusicTypeSpn")).getVisibility());
            ((Spinner) form().findViewById(v("Cat2MusicTypeSpn"))).setSelection(1);
        });
        // The saved values equal the spinner positions chosen: 3 and 1.
        assertTrue(made.getCat1() == 3 && made.getCat2() == 1);
    }

    @Test
    public void cleanerProfileKeepsItsCategory() throws Exception {
        SvcPf made = newProfile("CleanerProfile", "Cleaner", R.id.svcPfFragCleanerAddImg, SvcPfCleanerFragment.class, () -> {
            // Each category has its own default end hour; the shared steps change only the start
            // hour, not this one.
            assertEquals("08:00 PM", text(form(), v("AvailTmToEt")));
            ((RadioButton) form().findViewById(v("Cat1V2Rb"))).setChecked(true);
        });
        assertEquals(2, made.getCat1());
    }

    @Test
    public void landscapeProfileHasItsOwnHours() throws Exception {
        SvcPf made = newProfile("LandscapeProfile", "Landscape", R.id.svcPfFragLandscapeAddImg, SvcPfLandscapeFragment.class, () -> {
            assertEquals("06:00 PM", text(form(), v("AvailTmToEt")));
            ((RadioButton) form().findViewById(v("Cat1V1Rb"))).setChecked(true);
        });
        assertEquals(1, made.getCat1());
    }

    @Test
    public void childCareProfileStartsEarlyWithLongerMinimum() throws Exception {
        SvcPf made = newProfile("ChildCareProfile", "ChildCare", R.id.svcPfFragChildCareAddImg, ServiceProfileChildCareFragment.class, () -> {
            // The start hour checked here is overwritten to 07:00 AM by the shared steps, while
            // the minimum duration of 4 is left as is.
            assertEquals("06:00 AM", text(form(), v("AvailTmFromEt")));
            assertEquals("4", text(form(), v("MinDurEt")));
            ((RadioButton) form().findViewById(v("Cat1V3Rb"))).setChecked(true);
        });
        assertTrue(made.getCat1() == 3 && made.getDur() == 4);
    }

    @Test
    public void helperProfileWithoutDaysIsRefusedUntilDaysArePicked() throws Exception {
        SvcPf made = newProfile("HelperProfile", "Helper", R.id.svcPfFragHelperAddImg, ServiceProfileEditFragment.class, () -> {
            // An all-zero mask clears every day before the save is tried.
            pick(v("AvailDowEt"), "0000000");
            tap(form().findViewById(v("SaveBtnFl")));
            // refusal() puts the days back to "0111110", so the shared steps that follow can still
            // save.
            assertEquals("No Available Days selected", refusal());
        });
        assertEquals(Codes.ServiceCategory.HELPER.getCode(), made.getRsrcType());
    }

    @Test
    public void handymanRateUnderTheMinimumIsRefusedUntilRaised() throws Exception {
        SvcPf made = newProfile("HandymanProfile", "Handyman", R.id.svcPfFragHandymanAddImg, HandymanProfileFragment.class, () -> {
            ((TextView) form().findViewById(v("MinRateEt"))).setText("12");
            tap(form().findViewById(v("SaveBtnFl")));
            // 12 is below the $15 floor; 25 passes.
            assertEquals("Rate must be $15 or more", refusal());
            ((TextView) form().findViewById(v("MinRateEt"))).setText("25");
        });
        assertEquals(25.0, made.getRate(), 0);
    }

    @Test
    public void electricianProfileNamesBothMistakesAtOnce() throws Exception {
        SvcPf made = newProfile("ElectricianProfile", "Electrician", R.id.svcPfFragElectricianAddImg, ElectricianProfileFragment.class, () -> {
            // A form that can't be read, with no rate, is refused too.
            ((TextView) form().findViewById(v("MinRateEt"))).setText("");
            tap(form().findViewById(v("SaveBtnFl")));
            // An empty rate yields the general add-failure message rather than the rate rule.
            assertEquals(act.getString(R.string.msgServiceProfileAddFail), refusal());
            // Needed again because refusal() reset the days after the first refusal.
            pick(v("AvailDowEt"), "0000000");
            ((TextView) form().findViewById(v("MinRateEt"))).setText("9");
            tap(form().findViewById(v("SaveBtnFl")));
            // Both failed checks are joined into one message, with the rate rule lower-cased after
            // the comma.
            assertEquals("No Available Days selected, rate must be $15 or more", refusal());
            ((TextView) form().findViewById(v("MinRateEt"))).setText("70");
        });
        assertEquals(70.0, made.getRate(), 0);
    }

    /**
     * The shape every form shares: opened new from the list, its days, start hour, range and
     * location picked, then saved; returns the profile as the device stored it, after checking
     * the server holds the same.
     */
    private SvcPf newProfile(String account, String category, int addImg, Class<? extends Fragment> screen) throws Exception {
        // Categories with nothing of their own pass an empty step.
        return newProfile(account, category, addImg, screen, () -> { });
    }

    private SvcPf newProfile(String account, String category, int addImg, Class<? extends Fragment> screen, Step differs) throws Exception {
        home = signInVerified(account.toLowerCase() + "@example.com", "Max " + account, "Honolulu", "HI", "96813");
        // For category "Plumber" this gives "svcPfPlumberFrag", so v("AvailDowEt") resolves the id
        // svcPfPlumberFragAvailDowEt.
        prefix = "svcPf" + category + "Frag";
        tap(profiles().getView().findViewById(addImg));
        assertTrue(screen.isInstance(shownIn(act)));
        assertTrue(title().startsWith("New ") && title().endsWith(" Profile"));
        // The step runs before the shared fields, so any field it sets that they also set is
        // overwritten, as with the start hour.
        differs.run();

        form().findViewById(v("AvailDowEt")).performClick();
        DialogFragment days = dialog("Cfm");
        ((CheckBox) days.getView().findViewById(R.id.dowPkrDlgSunCb)).setChecked(false);
        ((CheckBox) days.getView().findViewById(R.id.dowPkrDlgSatCb)).setChecked(false);
        // Dismissing the day picker is what applies the unchecked Sunday and Saturday, leaving
        // "0111110".
        days.dismiss();
        shownIn(act);
        assertEquals("Mon,Tue,Wed,Thu,Fri", text(form(), v("AvailDowEt")));
        Bundle time = new Bundle();
        // The activity routes the result by the source screen's simple name and the target field
        // id.
        time.putString("ActSrc_Key", screen.getSimpleName());
        time.putInt("Target_Key", v("AvailTmFromEt"));
        time.putString("Result_Key", "07:00 AM");
        act.onNotify(time);
        form().findViewById(v("LocRangeEt")).performClick();
        NumberPicker miles = (NumberPicker) dialog("Cfm").getView().findViewById(R.id.nbrPkrDlgNbrPkr);
        ((NumberPicker.OnValueChangeListener) dialog("Cfm")).onValueChange(miles, miles.getValue(), 10);
        dialog("Cfm").dismiss();
        form().findViewById(v("LocEt")).performClick();
        waitFor(() -> dialogRows() == 2);
        // Row 1 is the home location, so its locId is saved rather than the -1 of the billing
        // address.
        tap(dialogRow(1).findViewById(R.id.userLocLvDlgMgrLl));
        assertEquals(home.getLoc(), text(form(), v("LocEt")));

        tap(form().findViewById(v("SaveBtnFl")));
        // Saving returns to the list, which for a new servicer has this one row.
        waitFor(() -> shownIn(act) instanceof ServiceProfileFragment && rows() == 1);
        SvcPf made = local().get(0);
        assertTrue(made.getDow().equals("0111110") && made.getTmFrm().equals("07:00 AM") && made.getRngFrm() == 10
                && made.getLocId() == home.getLocId());
        SvcPf kept = onServer().get(0);
        // getRate is compared with equals, as an object rather than a primitive.
        assertTrue(kept.getPfId() == made.getPfId() && kept.getDow().equals(made.getDow()) && kept.getCat1() == made.getCat1()
                && kept.getCat2() == made.getCat2() && kept.getRate().equals(made.getRate()));
        return made;
    }

    /**
     * Unlike Runnable, this lets a step's body throw checked exceptions such as those from tap.
     */
    interface Step {
        void run() throws Exception;
    }

    /** A profile on the server and on the device, as a download would leave it. */
    private void stored(int rsrcType, int cat1) {
        // pfId -1 asks the server to add the profile; the reply, not the request, is what goes
        // into the provider, so the device row carries the server's values.
        String json = post(Endpoints.SVC_PF_ADD, "{\"pfId\":-1,\"rsrcType\":" + rsrcType + ",\"userId\":" + UserService.getInstance().getUserId()
                + ",\"cat1\":" + cat1 + ",\"cat2\":0,\"cert\":0,\"status\":1,\"desc\":\"\",\"locId\":" + home.getLocId()
                + ",\"kidsOk\":1,\"petsOk\":1,\"dur\":2,\"tmFrm\":\"08:00 AM\",\"tmTo\":\"05:00 PM\",\"dow\":\"0111110\",\"rate\":30.0,"
                + "\"rateType\":0,\"rngFrm\":5,\"durType\":0,\"modDt\":\"2020-01-01T00:00:00.000-1000\"}");
        app.getContentResolver().insert(SwiftProviderContract.SvcPf2.insUri, ContentMapper.getInstance().svcPfToValues(gson.fromJson(json, SvcPf.class)));
    }

    private ServiceProfileFragment profiles() throws Exception {
        tap(dashboard().getView().findViewById(R.id.mainFragSvcPfImg));
        // The cast holds only if tapping the icon shows the profile list.
        return (ServiceProfileFragment) shownIn(act);
    }

    private List<SvcPf> local() {
        // Reads every stored profile with no selection; the cursor is closed when the block exits.
        try (Cursor c = app.getContentResolver().query(SwiftProviderContract.SvcPf2.selUri, SwiftProviderContract.SvcPf2.projection, null, null, null)) {
            return new SvcPfMapper().readSvcPfList(c);
        }
    }

    private List<SvcPf> onServer() {
        // Fetches the profiles the server holds for the current user.
        return gson.fromJson(post(Endpoints.SVC_PF, "{\"userId\":" + UserService.getInstance().getUserId() + "}"),
                new TypeToken<List<SvcPf>>() { }.getType());
    }

    /** The day mask picked in the day picker, as it reports it. */
    private void pick(int field, String mask) {
        Bundle b = new Bundle();
        // Uses the shown fragment's class name as the source, so the result reaches the open form.
        b.putString("ActSrc_Key", shownIn(act).getClass().getSimpleName());
        b.putInt("Target_Key", field);
        b.putString("Result_Key", mask);
        act.onNotify(b);
    }

    /** The refusal's message; the refusal is closed. */
    private String refusal() {
        DialogFragment alert = dialog(FailAlertDialog.class.getSimpleName());
        String msg = text(alert.getView(), R.id.failAlertDlgMsgTv);
        // Pressing OK closes the alert; the next lines check it is gone and the form, not the
        // list, is still shown.
        alert.getView().findViewById(R.id.failAlertDlgOkBtn).performClick();
        shownIn(act);
        assertNull(dialog(FailAlertDialog.class.getSimpleName()));
        assertFalse(shownIn(act) instanceof ServiceProfileFragment);
        // Every caller gets its days reset to "0111110", so a later save passes the day check.
        pick(v("AvailDowEt"), "0111110");
        return msg;
    }

    private View form() {
        return shownIn(act).getView();
    }

    private int v(String name) {
        // getIdentifier returns 0 when no id has that name, so a wrong prefix or name makes
        // lookups fail.
        return app.getResources().getIdentifier(prefix + name, "id", app.getPackageName());
    }

    private String title() {
        // The title is read from the action bar's custom view.
        return text(act.getActionBar().getCustomView(), R.id.actionBarTitleTv);
    }

    private int rows() {
        return count(R.id.svcPfFragLv);
    }

    private View row(int i) {
        return item(R.id.svcPfFragLv, i);
    }

    private int dialogRows() {
        ListView lv = (ListView) dialog("UserLocListDialog").getView().findViewById(R.id.userLocDlgLv);
        // Returns 0 until the adapter is set, so waitFor keeps polling until the locations load.
        return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount();
    }

    /** A row of the location picker: the billing address first, then the stored locations. */
    private View dialogRow(int i) {
        // A ListView has child views only after layout, hence laidOut before getChildAt.
        return laidOut((ListView) dialog("UserLocListDialog").getView().findViewById(R.id.userLocDlgLv)).getChildAt(i);
    }
}
