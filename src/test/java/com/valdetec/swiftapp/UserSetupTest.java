/*
 * Drives the user-info setup screen end to end. Each test adds a Google account, signs in, and
 * waits for the form fragment. It then fills the form, produces a camera photo by writing the file
 * the capture intent names, and taps Next. The first test shows that only a RESULT_OK payment
 * result carrying a nonce leads to a verified user record on the server and in the local provider.
 * The second collects the validation dialog's messages and the photo-failure dialog. Every helper
 * works on the same fragment and reads the dialogs through its fragment manager by tag.
 */
package com.valdetec.swiftapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.braintreepayments.api.models.PaymentMethodNonce;
import com.google.gson.Gson;
import com.valdetec.lib.mapper.UserInfoMapper;
import com.valdetec.lib.model.UserInfo;
import com.valdetec.lib.model.UserPhoto;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.lib.util.net.Endpoints;
import com.valdetec.swiftapp.service.UserService;
import com.valdetec.lib.util.Codes;
import com.valdetec.lib.util.SwiftProviderContract.UserInfo2;
import com.valdetec.lib.util.SwiftProviderContract.UserPhoto2;
import com.valdetec.swiftapp.activity.MainAct;
import com.valdetec.swiftapp.dialog.FailAlertDialog;
import com.valdetec.swiftapp.dialog.MessageDialog;
import com.valdetec.swiftapp.svcreq.UserInfoFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import javax.imageio.ImageIO;

/**
 * The user setup: date of birth, sex and address, the self-photo from the camera, and the
 * payment method whose nonce saves the user info; with the age, address and photo rules.
 */
public class UserSetupTest extends AppTestBase {
    /**
     * Turns the JSON that post returns for the user-info and photo endpoints into model objects; a
     * record the server does not hold parses to null.
     */
    private final Gson gson = SaUtil.createGson();

    @Test
    public void setupWithPhotoAndPaymentMethodSavesTheUserInfo() throws Exception {
        // openSetup returns only once the form's view exists, so findViewById is safe from here
        // on.
        UserInfoFragment setup = openSetup("amy@example.com", "Amy Lin");
        View form = setup.getView();
        assertEquals("amy@example.com", ((TextView) form.findViewById(R.id.userInfoFragEmailTv)).getText().toString());

        form.findViewById(R.id.userInfoFragDobEt).performClick();
        shownIn((MainAct) setup.getActivity());
        // The date dialog is found by the tag "Cfm". DatePicker months count from zero, so month 4
        // is May and the field later shows 05 as its month.
        DialogFragment picker = (DialogFragment) setup.getFragmentManager().findFragmentByTag("Cfm");
        ((DatePicker) picker.getView().findViewById(R.id.dtDlgDtPkr)).updateDate(1990, 4, 1);
        picker.dismiss();
        shownIn((MainAct) setup.getActivity());
        // The field shows the picked date as month/day/year with zero-padded two-digit month and
        // day.
        assertEquals("05/01/1990", ((EditText) form.findViewById(R.id.userInfoFragDobEt)).getText().toString());
        ((Spinner) form.findViewById(R.id.userInfoFragSexSpn)).setSelection(1);
        // The state is typed in lower case; the saved record checked below is expected to hold it
        // in upper case.
        fill(form, "1 Polk St", "San Francisco", "ca", "94109");

        // takePhoto returns only after the success toast and the form's image are in place, so
        // exactly one photo row is already in the local provider.
        takePhoto(setup, true);
        try (Cursor photo = app.getContentResolver().query(UserPhoto2.selUri, UserPhoto2.projection, null, null, null)) {
            assertEquals(1, photo.getCount());
        }

        // Next asks the server for a client token and opens the payment screen, whose stand-in
        // answers unpaid: nothing is saved. Only a payment method delivered here saves the info.
        String me = "{\"userId\":" + UserService.getInstance().getUserId() + "}";
        // waitFor polls with peekNextStartedActivity until the launched intent names the payment
        // screen, which is only launched after the client token comes back.
        tap(form.findViewById(R.id.userInfoFragNextFl));
        waitFor(() -> "com.braintreepayments.api.dropin.PaymentActivity".equals(nextStarted(setup)));
        // Request code 101 with RESULT_CANCELED is what the stubbed payment screen answers; the
        // save spinner must be hidden and the server must still hold no user info.
        setup.onActivityResult(101, Activity.RESULT_CANCELED, null);
        assertEquals(View.GONE, form.findViewById(R.id.userInfoSavePgr).getVisibility());
        assertNull(gson.fromJson(post(Endpoints.USER_INFO, me), UserInfo.class));
        // Removes the first payment launch from the queue. Without it, the next waitFor would see
        // the old intent at the head through peek and pass before the second launch.
        shadowOf(setup.getActivity()).getNextStartedActivity();
        tap(form.findViewById(R.id.userInfoFragNextFl));
        waitFor(() -> "com.braintreepayments.api.dropin.PaymentActivity".equals(nextStarted(setup)));
        Intent paid = new Intent().putExtra("com.braintreepayments.api.dropin.EXTRA_PAYMENT_METHOD_NONCE",
                new PaymentMethodNonce("nonce-amy", "Visa", "ending in 11"));
        // The nonce travels as a Parcelable extra under the drop-in's key, read by the fragment's
        // result handler.
        setup.onActivityResult(101, Activity.RESULT_OK, paid);
        waitFor(() -> getString(R.string.msgUserInfoAddSuccess).equals(ShadowToast.getTextOfLatestToast()));

        // The server verified the payment method; its copy is the one stored on the device.
        UserInfo saved = gson.fromJson(post(Endpoints.USER_INFO, me), UserInfo.class);
        // Sex 1 comes from spinner position 1 and the payment label from the nonce's type label.
        // The joined string checks six fields in one assertion.
        assertEquals("1 Polk St|San Francisco|CA|94109|1|Visa", saved.getAddr1() + "|" + saved.getCity() + "|" + saved.getState()
                + "|" + saved.getZip() + "|" + saved.getSex() + "|" + saved.getPmtLbl());
        // The server marks the payment method verified; the local row below must carry the same
        // status code.
        assertEquals(Codes.VerificationStatus.VERIFIED.getCode(), saved.getStatus());
        try (Cursor info = app.getContentResolver().query(UserInfo2.selUri, UserInfo2.projection, null, null, null)) {
            // The mapper turns the cursor's rows into UserInfo objects; the first is the device's
            // copy.
            UserInfo local = new UserInfoMapper().readUserInfoList(info).get(0);
            assertEquals(Codes.VerificationStatus.VERIFIED.getCode(), local.getStatus());
            // The date of birth is stored as a date value; formatting it with DT_FMT must give
            // back the text the date field showed.
            assertEquals("05/01/1990", SaUtil.formatDate(local.getDob(), Codes.DateTimeFormat.DT_FMT));
        }
        // The photo from takePhoto was uploaded as well as stored locally.
        assertNotNull(gson.fromJson(post(Endpoints.USER_PHOTO, me), UserPhoto.class));
        // The form shows the nonce's type label and description joined by one space.
        assertEquals("Visa ending in 11", ((TextView) form.findViewById(R.id.userInfoFragPmtTv)).getText().toString());
    }

    @Test
    public void nextRefusesAYoungAgeAnUnknownAddressAndAMissingPhoto() throws Exception {
        UserInfoFragment setup = openSetup("bo@example.com", "Bo Diaz");
        View form = setup.getView();
        // A birth date exactly twelve years before today, formatted month/day/year like the field,
        // so the age rule rejects it.
        Calendar twelve = Calendar.getInstance();
        twelve.add(Calendar.YEAR, -12);
        ((EditText) form.findViewById(R.id.userInfoFragDobEt)).setText(String.format("%1$tm/%1$td/%1$tY", twelve));
        // An empty first address line fails the address check even though city, state and zip are
        // set.
        fill(form, "", "San Francisco", "CA", "94109");
        // With no photo taken yet, all three checks fail and the message names them
        // comma-separated in this order.
        assertEquals("Invalid Age, Address, Self-Photo", refusal(setup));

        // A picture the camera left unreadable (the decoder refuses it, as a device's does) is
        // reported, not uploaded.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // With invalid image data refused by the bitmap decoder, the written text bytes cannot be
        // decoded. takePhoto does not wait for a toast here.
        takePhoto(setup, false);
        // The failure dialog is tagged with its simple class name; its OK button closes it before
        // the form is used again.
        MessageDialog failed = (MessageDialog) setup.getFragmentManager().findFragmentByTag(MessageDialog.class.getSimpleName());
        assertEquals(getString(R.string.msgUserPhotoAddFail), ((TextView) failed.getView().findViewById(R.id.alertDlgMsgTv)).getText().toString());
        failed.getView().findViewById(R.id.alertDlgOkBtn).performClick();

        ((EditText) form.findViewById(R.id.userInfoFragDobEt)).setText("05/01/1990");
        // The city does not match the given state and zip. With a valid age and a readable photo
        // in place, only the address check is left to fail.
        fill(form, "1 Polk St", "Seattle", "CA", "94109");
        takePhoto(setup, true);
        assertEquals("Invalid Address", refusal(setup));
    }

    private UserInfoFragment openSetup(String account, String name) throws Exception {
        addAccount(account, name);
        final MainAct act = signIn();
        // The signed-in activity may show other fragments first, and getView is null until the
        // fragment's view is created, so both conditions are awaited.
        waitFor(() -> shownIn(act) instanceof UserInfoFragment && shownIn(act).getView() != null);
        return (UserInfoFragment) shownIn(act);
    }

    /**
     * Writes the four address fields; an empty string leaves a field blank for the validation.
     */
    private void fill(View form, String addr1, String city, String state, String zip) {
        ((EditText) form.findViewById(R.id.userInfoFragAddress1Et)).setText(addr1);
        ((EditText) form.findViewById(R.id.userInfoFragCityEt)).setText(city);
        ((EditText) form.findViewById(R.id.userVerifStateEt)).setText(state);
        ((EditText) form.findViewById(R.id.userInfoFragZipEt)).setText(zip);
    }

    /** Next on the form; the failed-validation dialog's message, closed with its OK button. */
    private String refusal(UserInfoFragment setup) {
        tap(setup.getView().findViewById(R.id.userInfoFragNextFl));
        // Assumes Next produced the validation dialog; if validation passed, no dialog is found
        // under this tag.
        FailAlertDialog alert = (FailAlertDialog) setup.getFragmentManager().findFragmentByTag(FailAlertDialog.class.getSimpleName());
        assertEquals(getString(R.string.titleFailedValidation), ((TextView) alert.getView().findViewById(R.id.failAlertDlgTitleTv)).getText().toString());
        String msg = ((TextView) alert.getView().findViewById(R.id.failAlertDlgMsgTv)).getText().toString();
        alert.getView().findViewById(R.id.failAlertDlgOkBtn).performClick();
        shownIn((MainAct) setup.getActivity());
        // Asserting the dialog is gone ensures a later call finds a new dialog rather than this
        // closed one.
        assertNull(setup.getFragmentManager().findFragmentByTag(FailAlertDialog.class.getSimpleName()));
        return msg;
    }

    /**
     * The camera app is the host's part: it is installed, started by the camera icon, and writes
     * its picture (readable or not) to the file it was handed; the host then reports back.
     */
    private void takePhoto(UserInfoFragment setup, boolean readable) throws Exception {
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        // Registers an activity for ACTION_IMAGE_CAPTURE with the shadow package manager, so the
        // capture intent resolves as it would on a device with a camera app.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(capture, camera);

        tap(setup.getView().findViewById(R.id.userInfoFragCameraImg));
        // Takes the capture intent off the started-activity queue, so it does not linger ahead of
        // later launches.
        Intent started = shadowOf(setup.getActivity()).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.getAction());
        // EXTRA_OUTPUT holds a file Uri; its path is where the fragment expects the picture.
        File out = new File(((Uri) started.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        if (readable) {
            // A blank 480 by 600 RGB image written as JPEG, which the decoder accepts.
            ImageIO.write(new BufferedImage(480, 600, BufferedImage.TYPE_INT_RGB), "jpg", out);
        } else {
            Files.write(out.toPath(), "not a picture".getBytes());
        }
        // Request code 111 with no result data: as with EXTRA_OUTPUT on a device, the fragment
        // must read the picture from the file it handed out.
        setup.onActivityResult(111, Activity.RESULT_OK, null);
        shownIn((MainAct) setup.getActivity());
        if (readable) {
            // uploaded, stored, and shown on the form from the stored copy
            ImageView photo = (ImageView) setup.getView().findViewById(R.id.userInfoFragUserImg);
            // The toast alone is not enough; the wait also covers the image being loaded into the
            // form's ImageView.
            waitFor(() -> getString(R.string.msgUserPhotoAddSuccess).equals(ShadowToast.getTextOfLatestToast())
                    && photo.getDrawable() != null);
        }
    }

    private String nextStarted(UserInfoFragment setup) {
        // Peeks without removing, so repeated polling in waitFor sees the same intent. An empty
        // queue or an intent without an explicit component gives null.
        Intent next = shadowOf(setup.getActivity()).peekNextStartedActivity();
        return next == null || next.getComponent() == null ? null : next.getComponent().getClassName();
    }

    private String getString(int id) {
        // Resolves string resources through the test application, matching the text the app shows.
        return app.getString(id);
    }
}
