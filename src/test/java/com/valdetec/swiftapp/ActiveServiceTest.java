/*
 * Runs the servicer's side of accepted jobs end to end against the replacement server.
 * twoAcceptedJobs books one requester's plumbing job on 2 January 2030 and cleaning job on 3
 * January, and has the servicer accept both. It then runs an optional step and moves to a new
 * device, so the job list fills only from the server. Each test drives taps on the active-jobs
 * screen and checks rows, dialogs, the device's photo table and the server's records. The fields
 * leak and clean carry the request ids from setup to the checks; status and photosOnServer read
 * the server back through secure posts.
 */
package com.valdetec.swiftapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.NumberPicker;

import com.google.gson.reflect.TypeToken;
import com.valdetec.lib.model.ReqSvcStatus;
import com.valdetec.lib.model.SvcPhoto;
import com.valdetec.lib.model.SvcPhotoLimited;
import com.valdetec.lib.model.UserLoc;
import com.valdetec.lib.util.ServiceHttpClient;
import com.valdetec.lib.util.SwiftProviderContract;
import com.valdetec.lib.util.net.Endpoints;
import com.valdetec.swiftapp.dialog.ExpandPhotoDialog;
import com.valdetec.swiftapp.dialog.MessageDialog;
import com.valdetec.swiftapp.dialog.PhotoDeleteDialog;
import com.valdetec.swiftapp.dialog.PhotoViewDialog;
import com.valdetec.swiftapp.dialog.RenderDialog;
import com.valdetec.swiftapp.service.UserService;
import com.valdetec.swiftapp.svcreq.ReqSvcMgtFragment;
import com.valdetec.swiftapp.svcreq.ServicePhotoFragment;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import stubserver.ReplacementServer;

/**
 * The servicer's accepted jobs: the list with its counts, filters and map; job
 * photos taken, viewed, enlarged and deleted; and marking a job rendered, with the amount it
 * comes to.
 */
public class ActiveServiceTest extends ServicerTestBase {
    /**
     * Id of the plumbing request, set during setup and read by the checks and lambdas.
     */
    private long leak;
    /**
     * Id of the cleaning request; renderAmountIsTheDurationRenderedTimesTheRate sets it on its
     * own.
     */
    private long clean;

    /** Two accepted jobs of Rita's, a plumbing one and a cleaning one the day after, on Stan's new device. */
    private void twoAcceptedJobs(String tag, Runnable before) throws Exception {
        // The tag keeps each test's accounts apart, since the server started once for the class
        // keeps them between tests.
        Requester rita = requester("rita." + tag + "@example.com", "Rita Ames");
        servicer("stan." + tag + "@example.com", "Stan Ode", 9, 6);
        leak = assignedRequest(rita, "Plumber", 9, 0, "2030-01-02 10:00", 2);
        clean = assignedRequest(rita, "Cleaner", 6, 0, "2030-01-03 09:00", 3);
        accept(leak);
        accept(clean);
        // Runs on the first device after both accepts, so anything it uploads must reach the new
        // device from the server.
        before.run();
        onNewDevice();
    }

    /** The servicer's jobs on a new device, on the screen of active jobs. */
    private void onNewDevice() throws Exception {
        newDevice();
        signIn();
        tap(dashboard().getView().findViewById(R.id.mainFragReqSvcActiveImg));
        // The local database was deleted, so two rows show that both jobs came down from the
        // server.
        waitFor(() -> shownIn(act) instanceof ReqSvcMgtFragment && rows() == 2);
    }

    @Test
    public void activeJobsAreCountedFilteredMappedAndPhotographed() throws Exception {
        twoAcceptedJobs("a", () -> { });
        View v = shownIn(act).getView();
        // Each filter label carries the number of jobs it matches.
        assertEquals("All (2)", text(v, R.id.reqSvcMgtFragAllTv));
        assertEquals("Plumber (1)", text(v, R.id.reqSvcMgtFragPlumberTv));
        assertEquals("Cleaner (1)", text(v, R.id.reqSvcMgtFragCleanerTv));
        assertEquals("Rita", text(row(0), R.id.reqSvcMgtLvReqUserTv));
        tap(v.findViewById(R.id.reqSvcMgtFragCleanerFl));
        waitFor(() -> rows() == 1 && text(row(0), R.id.reqSvcMgtLvRefTv).startsWith("Cleaner_"));
        tap(v.findViewById(R.id.reqSvcMgtFragTodayLl));
        // Both jobs fall in 2030, so the Today filter empties the list and the setup hint shows.
        waitFor(() -> rows() == 0);
        assertEquals(View.VISIBLE, v.findViewById(R.id.reqSvcMgtFragSetupHintLv).getVisibility());
        tap(v.findViewById(R.id.reqSvcMgtFragAllFl));
        waitFor(() -> rows() == 2);

        ComponentName maps = new ComponentName("com.google.android.apps.maps", "Maps");
        // Registers a maps activity that answers geo view intents, so the tap on the distance
        // resolves and starts it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(maps);
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addDataScheme("geo");
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(maps, geo);
        tap(row(0).findViewById(R.id.reqSvcMgtLvDistanceTv));
        // The address goes as the query of a geo URI at 0,0, with spaces turned into plus signs.
        assertEquals("geo:0,0?q=5+Beach+Rd,Honolulu,+HI+96813", shadowOf(act).getNextStartedActivity().getDataString());
        tap(row(0).findViewById(R.id.reqSvcMgtLvReqUserImg));
        waitFor(() -> dialog(ExpandPhotoDialog.class.getSimpleName()) != null);
        dialog(ExpandPhotoDialog.class.getSimpleName()).dismiss();

        for (int shot = 1; shot <= 2; shot++) {
            // Each shot waits until the provider holds one more photo, so the second capture
            // starts only after the first is stored.
            photograph(1000, 1250);
            final int taken = shot;
            waitFor(() -> photosOnDevice() == taken);
        }
        // Both photos belong to the plumbing job, the Jan02 row that photograph taps.
        assertEquals(2, photosOnServer(leak));
    }

    @Test
    @Config(qualifiers = "+land")
    public void aJobPhotoTakenInLandscapeIsStored() throws Exception {
        twoAcceptedJobs("l", () -> { });
        // In the landscape configuration the picture is wider than it is tall, 2000 by 1500.
        photograph(2000, 1500);
        waitFor(() -> photosOnDevice() == 1);
    }

    @Test
    public void aJobPhotoRefusedAfterTheScreenIsLeftIsReported() throws Exception {
        twoAcceptedJobs("f", () -> { });
        // With the server stopped, the photo upload is refused.
        ReplacementServer.stop();
        try {
            // Holding the client singleton's monitor makes any code that locks the same object
            // wait until the screen has been left, so the refusal comes after back().
            synchronized (ServiceHttpClient.getInstance()) {
                photograph(1000, 1250);
                back(act);
            }
            // The refusal must still be reported in a message dialog on the activity.
            waitFor(() -> dialog(MessageDialog.class.getSimpleName()) != null);
        } finally {
            ReplacementServer.start();
        }
    }

    /** A photo of the plumbing job, of the size given, from the device's camera app. */
    private void photograph(int width, int height) throws Exception {
        ComponentName camera = new ComponentName("com.example.camera", "Camera");
        // Registers a camera activity for image capture, so the camera tap resolves and the
        // started intent is recorded.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter shoot = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        shoot.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, shoot);
        tap(job("Jan02").findViewById(R.id.reqSvcMgtLvCameraTv));
        Intent capture = shadowOf(act).getNextStartedActivityForResult().intent;
        // Writes a JPEG of the given size to the file named by the output URI, as the camera app
        // would.
        Files.write(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), jpeg(width, height));
        // The result comes with request code 111 and no data intent, so the photo can reach the
        // fragment only through the file at the output URI.
        shownIn(act).onActivityResult(111, Activity.RESULT_OK, null);
    }

    @Test
    public void jobPhotosAreEnlargedAndDeleted() throws Exception {
        twoAcceptedJobs("p", () -> {
            // Both photos are uploaded from the first device, so the gallery on the new one must
            // load them from the server.
            upload(leak, 1);
            upload(leak, 2);
        });
        tap(job("Jan02").findViewById(R.id.reqSvcMgtLvPhotoGalleryTv));
        assertTrue(shownIn(act) instanceof ServicePhotoFragment);
        // Thumbnails load asynchronously; thumbs counts zero until the gallery screen is shown.
        waitFor(() -> thumbs() == 2);
        assertTrue(text(shownIn(act).getView(), R.id.svcPhotoFragRefTv).startsWith("Plumber_"));

        tap(thumb(0).findViewById(R.id.svcPhotoFragGvThumbImg));
        // Deleting from the enlarged view asks for confirmation in a dialog tagged Cfm.
        tap(dialog(PhotoViewDialog.class.getSimpleName()).getView().findViewById(R.id.svcPhotoVwDlgDelImg));
        dialog("Cfm").getView().findViewById(R.id.svcPhotoDelDlgConfirmBtn).performClick();
        waitFor(() -> thumbs() == 1 && photosOnServer(leak) == 1);
        // Once the photo is deleted, the enlarged view is dismissed too.
        assertEquals(null, dialog(PhotoViewDialog.class.getSimpleName()));

        // The gallery's own delete icon opens the same kind of confirmation.
        tap(thumb(0).findViewById(R.id.svcPhotoFragGvDelImg));
        assertTrue(dialog("Cfm") instanceof PhotoDeleteDialog);
        dialog("Cfm").getView().findViewById(R.id.svcPhotoDelDlgConfirmBtn).performClick();
        // Deleting the last photo returns the screen to the job list.
        waitFor(() -> shownIn(act) instanceof ReqSvcMgtFragment && photosOnServer(leak) == 0);
    }

    @Test
    public void jobIsRenderedForTheDurationPicked() throws Exception {
        twoAcceptedJobs("r", () -> { });
        tap(job("Jan02").findViewById(R.id.reqSvcMgtLvSvcRenderedTv));
        RenderDialog render = (RenderDialog) dialog(RenderDialog.class.getSimpleName());
        // The duration field starts at the booked 2 hours.
        assertEquals("2.0", text(render.getView(), R.id.svcRenderDlgSvcDurationEt));
        render.getView().findViewById(R.id.svcRenderDlgSvcDurationEt).performClick();
        NumberPicker hours = (NumberPicker) dialog("Cfm").getView().findViewById(R.id.nbrPkrDlgNbrPkr);
        // Index 2 shows 3.0 and index 6 shows 5.0, so the hours go in half-hour steps.
        assertEquals("5.0", hours.getDisplayedValues()[6]);
        ((NumberPicker.OnValueChangeListener) dialog("Cfm")).onValueChange(hours, 0, 2);
        dialog("Cfm").dismiss();
        // Running the looper after the dismissal lets the picked value reach the render dialog's
        // field.
        shownIn(act);
        assertEquals("3.0", text(render.getView(), R.id.svcRenderDlgSvcDurationEt));
        render.getView().findViewById(R.id.svcRenderDlgOkBtn).performClick();
        // The row is looked up afresh on each pass, as the list is rebuilt after rendering, until
        // its duration line shows.
        waitFor(() -> job("Jan02") != null && job("Jan02").findViewById(R.id.reqSvcMgtLvSvcDurationLl).getVisibility() == View.VISIBLE);
        assertEquals("3.0", text(job("Jan02"), R.id.reqSvcMgtLvSvcDurationTv));
        ReqSvcStatus done = status(leak);
        // The server holds the picked 3.0 hours and an amount of 3.0 × 40 = 120.
        assertTrue(done.getStatus() == 13 && done.getSvcDur() == 3.0 && done.getPmtEst() == 120.0);
    }

    @Test
    public void renderAmountIsTheDurationRenderedTimesTheRate() throws Exception {
        Requester rita = requester("rita.m@example.com", "Rita Ames");
        // This servicer also gets a profile; its 60 is the rate the pet-care amount is checked
        // against.
        UserLoc home = servicer("stan.m@example.com", "Stan Ode", 6);
        profile(home, 2, 2, 60, 1);
        clean = assignedRequest(rita, "Cleaner", 6, 0, "2030-01-03 09:00", 3);
        // A pet-care job booked at 2 on 4 January, next to the 3-hour cleaning job on the 3rd.
        long stay = assignedRequest(rita, "PetCare", 2, 2, "2030-01-04 09:00", 2, 1);
        accept(clean);
        accept(stay);
        onNewDevice();

        tap(job("Jan03").findViewById(R.id.reqSvcMgtLvSvcRenderedTv));
        // OK without changing the duration renders the booked 3 hours.
        dialog(RenderDialog.class.getSimpleName()).getView().findViewById(R.id.svcRenderDlgOkBtn).performClick();
        waitFor(() -> status(clean).getStatus() == 13);
        // 3.0 hours at 40 comes to 120.
        assertTrue(status(clean).getSvcDur() == 3.0 && status(clean).getPmtEst() == 3 * 40.0);
        // The next dialog is found by the same tag, so the first must be gone before the next tap.
        waitFor(() -> act.getFragmentManager().findFragmentByTag(RenderDialog.class.getSimpleName()) == null);

        tap(job("Jan04").findViewById(R.id.reqSvcMgtLvSvcRenderedTv));
        View render = dialog(RenderDialog.class.getSimpleName()).getView();
        // This job's duration is shown with two decimals.
        assertEquals("2.00", text(render, R.id.svcRenderDlgSvcDurationEt));
        render.findViewById(R.id.svcRenderDlgSvcDurationEt).performClick();
        NumberPicker days = (NumberPicker) dialog("Cfm").getView().findViewById(R.id.nbrPkrDlgNbrPkr);
        // Index 4 shows 3.00 from a start of 2.00, so the values go in quarter steps, and index 1
        // picks 2.25.
        assertEquals("3.00", days.getDisplayedValues()[4]);
        ((NumberPicker.OnValueChangeListener) dialog("Cfm")).onValueChange(days, 0, 1);
        dialog("Cfm").dismiss();
        shownIn(act);
        render.findViewById(R.id.svcRenderDlgOkBtn).performClick();
        waitFor(() -> status(stay).getStatus() == 13);
        // 2.25 at 60 comes to 135.
        assertTrue(status(stay).getSvcDur() == 2.25 && status(stay).getPmtEst() == 2.25 * 60);
    }

    /** A photo of the job as the app uploads it. */
    private void upload(long svcReqId, int n) {
        SvcPhoto p = new SvcPhoto();
        // The id is built from the request and the photo number: request 5 with n = 2 gives 9000 +
        // 2 + 500 = 9502.
        p.setSvcPhotoId(9000 + n + 100 * svcReqId);
        p.setSvcUserId(UserService.getInstance().getUserId());
        p.setSvcReqId(svcReqId);
        p.setRsrcType(9);
        p.setFileName("job" + n + ".jpg");
        // jpeg throws checked exceptions, which the Runnable given to setup cannot throw, so they
        // are rethrown unchecked.
        try {
            p.setPhoto(jpeg(40, 50));
            p.setThumbPhoto(jpeg(8, 10));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // The sizes are taken from the byte arrays just set.
        p.setPhotoSize(p.getPhoto().length);
        p.setThumbSize(p.getThumbPhoto().length);
        p.setIsPublic(1);
        p.setCrtDt(new Date());
        // The photo goes straight through the client, not through the app's screens.
        ServiceHttpClient.getInstance().uploadPhoto(Endpoints.UPLOAD_PHOTO, p);
    }

    private ReqSvcStatus status(long svcReqId) {
        // Reads every request status of the current user and returns the one for this request; if
        // none matches, the test fails.
        List<ReqSvcStatus> all = gson.fromJson(post(Endpoints.reqSvcStatus, "{\"userId\":" + UserService.getInstance().getUserId() + "}"),
                new TypeToken<List<ReqSvcStatus>>() { }.getType());
        for (ReqSvcStatus s : all) {
            if (s.getSvcReqId() == svcReqId) {
                return s;
            }
        }
        throw new AssertionError("no status of request " + svcReqId);
    }

    private int photosOnServer(long svcReqId) {
        List<SvcPhotoLimited> all = gson.fromJson(post(Endpoints.SVC_PHOTO, "{\"userId\":" + UserService.getInstance().getUserId() + "}"),
                new TypeToken<List<SvcPhotoLimited>>() { }.getType());
        // Counts only this request's photos among all of the user's.
        return (int) all.stream().filter(p -> p.getSvcReqId() == svcReqId).count();
    }

    private int photosOnDevice() {
        // Counts every row of the device's photo table; try-with-resources closes the cursor.
        try (Cursor c = app.getContentResolver().query(SwiftProviderContract.SvcPhoto2.selUri, null, null, null, null)) {
            return c.getCount();
        }
    }

    private int rows() {
        return count(R.id.reqSvcMgtFragFragLv);
    }

    private View row(int i) {
        return item(R.id.reqSvcMgtFragFragLv, i);
    }

    private View job(String day) {
        // Finds the row whose ref text holds the day, such as Jan02, since the RefId carries the
        // booked month and day.
        return itemOn(R.id.reqSvcMgtFragFragLv, R.id.reqSvcMgtLvRefTv, day);
    }

    private int thumbs() {
        // Returns zero while another screen is shown, so waits on the thumbnail count never read
        // the wrong grid.
        return shownIn(act) instanceof ServicePhotoFragment ? count(R.id.svcPhotoFragGv) : 0;
    }

    private View thumb(int i) {
        return item(R.id.svcPhotoFragGv, i);
    }
}
