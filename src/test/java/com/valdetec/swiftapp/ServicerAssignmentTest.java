/*
 * Exercises the requester's match list for a plumber search. Servicers and the requester come from
 * the base class, and searchPlumber fills the plumber form and starts the search. The first test
 * gives only Sam a photo and checks each row's rate, distance and thumbnail. It then assigns Sue
 * through the confirm dialog and checks both the requester's managed list and each servicer's
 * notices on the server. The second test posts two feedback entries for Sam and checks the average
 * shown in his row and in the feedback dialog.
 */
package com.valdetec.swiftapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.valdetec.lib.model.UserPhoto;
import com.valdetec.lib.util.ServiceHttpClient;
import com.valdetec.lib.util.net.Endpoints;
import com.valdetec.swiftapp.activity.MainAct;
import com.valdetec.swiftapp.dialog.FeedbackListDialog;
import com.valdetec.swiftapp.dialog.SvcAssignDialog;
import com.valdetec.swiftapp.service.UserService;
import com.valdetec.swiftapp.svcreq.SvcReqPlumberFragment;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

/**
 * The servicers the server matched, with their thumbnails, and the one chosen assigned to the
 * request on both sides. A servicer's ratings and feedback from the match list.
 */
public class ServicerAssignmentTest extends RequesterTestBase {

    /** The plumber form, described and searched. */
    private void searchPlumber(MainAct act) throws Exception {
        View form = openForm(act, R.id.svcReqMgtFragPlumberAddImg, SvcReqPlumberFragment.class);
        ((EditText) form.findViewById(R.id.svcReqPlumberFragDescEt)).setText("Leaking sink");
        tap(form.findViewById(R.id.svcReqPlumberFragSearchBtnFl));
    }

    private static Bitmap thumbnail(View matchRow) {
        // Casts assume the row's image is a BitmapDrawable; the test expects a bitmap only for the
        // servicer with an uploaded photo.
        return ((BitmapDrawable) ((ImageView) matchRow.findViewById(R.id.svcMatchRsLvSvcImg)).getDrawable()).getBitmap();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void twoMatchesAreOfferedAndTheChosenOneIsAssignedOnBothSides() throws Exception {
        // The empty last argument leaves Sam on the default rate, shown below as $40/hr; Sue's
        // argument adds a rate of 55.0 to her profile.
        Servicer sam = servicer("sam@example.com", "Sam Pipe", "94103", 9, "");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8 by 8 RGB image, written as PNG, serves as both photo and thumbnail.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        UserPhoto photo = new UserPhoto();
        photo.setUserId(sam.id);
        photo.setFileName("sam.png");
        photo.setPhoto(png.toByteArray());
        photo.setThumbPhoto(png.toByteArray());
        // Only Sam gets a photo, so Sue's row has no thumbnail.
        ServiceHttpClient.getInstance().uploadUserPhoto(Endpoints.USER_PHOTO_ADD_URL, photo);
        Servicer sue = servicer("sue@example.com", "Sue Tap", "94110", 9, ",\"rate\":55.0");
        MainAct act = requester("rob@example.com", "Rob Lane", "San Francisco", "CA", "94109");
        searchPlumber(act);

        View samRow = matchRow(act, "Sam");
        View sueRow = matchRow(act, "Sue");
        assertEquals("$40/hr", text(samRow, R.id.svcMatchRsLvRateTv));
        assertEquals("$55/hr", text(sueRow, R.id.svcMatchRsLvRateTv));
        // Sam's ZIP 94103 is expected 1.3 mi from the requester's 94109.
        assertEquals("1.3 mi", text(samRow, R.id.svcMatchRsLvDistanceTv));
        assertNotNull(thumbnail(samRow));
        assertNull(thumbnail(sueRow));

        tap(sueRow.findViewById(R.id.svcMatchRsLvLl));
        DialogFragment confirm = dialog(act, SvcAssignDialog.class);
        assertEquals("Sue", text(confirm.getDialog().getWindow().getDecorView(), R.id.svcAssignDlgServicerTv));
        assertEquals("$55/hr", text(confirm.getDialog().getWindow().getDecorView(), R.id.svcAssignDlgRateTv));
        // Confirming the dialog assigns Sue to the request.
        confirm.getDialog().findViewById(R.id.svcAssignDlgOkBtn).performClick();

        // Waits until the managed list holds the one assigned request.
        ListView list = managed(act, l -> l.getAdapter().getCount() == 1);
        View assigned = row(list, 0);
        assertEquals("Assigned", text(assigned, R.id.svcReqMgtLvStatusTv));
        assertEquals("Sue", text(assigned, R.id.svcReqMgtLvSvcNameTv));
        JsonArray notices = JsonParser.parseString(post(sue.session, Endpoints.reqNotice, "{\"userId\":" + sue.id + ",\"refId\":-1}")).getAsJsonArray();
        assertEquals(1, notices.size());
        // Sue's single notice refers to the request shown in the managed row.
        assertEquals(text(assigned, R.id.svcReqMgtLvRefTv), notices.get(0).getAsJsonObject().get("refId").getAsString());
        // Sam, who was not chosen, receives no notice.
        assertEquals(0, JsonParser.parseString(post(sam.session, Endpoints.reqNotice, "{\"userId\":" + sam.id + ",\"refId\":-1}"))
                .getAsJsonArray().size());
    }

    @Test
    public void aServicersRatingsAndFeedbackOpenFromTheMatchList() throws Exception {
        Servicer sam = servicer("sam@example.com", "Sam Pipe", "94103", 9, "");
        MainAct act = requester("rob@example.com", "Rob Lane", "San Francisco", "CA", "94109");
        for (String[] fb : new String[][] { { "4", "Quick and tidy" }, { "2", "Came late" } }) {
            // Posts ratings 4 and 2 for Sam with svcReqId -1; their average, (4 + 2) / 2 = 3, is
            // what the row and dialog show.
            post(Endpoints.SVC_FEEDBACK_ADD, "{\"reqUserId\":" + UserService.getInstance().getUserId() + ",\"reqName\":\"Rob\",\"svcUserId\":"
                    + sam.id + ",\"svcName\":\"Sam\",\"svcReqId\":-1,\"feedbackType\":0,\"rsrcType\":9,\"rating\":" + fb[0]
                    + ",\"feedback\":\"" + fb[1] + "\"}");
        }
        searchPlumber(act);

        View samRow = matchRow(act, "Sam");
        assertEquals(3f, ((RatingBar) samRow.findViewById(R.id.svcMatchRsLvSvcRatingRb)).getRating(), 0);
        tap(samRow.findViewById(R.id.svcMatchRsLvSvcRatingLl));
        DialogFragment ratings = dialog(act, FeedbackListDialog.class);
        assertEquals(3f, ((RatingBar) ratings.getDialog().findViewById(R.id.svcFeedbackLvDlgRatingRb)).getRating(), 0);
        ListView feedback = ratings.getDialog().findViewById(R.id.svcFeedbackLvDlgFeedbackLv);
        assertEquals(2, feedback.getAdapter().getCount());
        // Row 1 is the second entry posted, with rating 2.
        assertEquals("Came late", text(row(feedback, 1), R.id.svcFeedbackDlgLvFeedbacksTv));
    }
}
