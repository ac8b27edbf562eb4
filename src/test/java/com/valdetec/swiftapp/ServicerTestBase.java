package com.valdetec.swiftapp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.DialogFragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valdetec.lib.model.ReqNotice;
import com.valdetec.lib.model.SvcAcceptExt;
import com.valdetec.lib.model.SvcMatchRsExt;
import com.valdetec.lib.model.SvcReqExt;
import com.valdetec.lib.model.UserLoc;
import com.valdetec.lib.model.UserPhoto;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.lib.util.ServiceHttpClient;
import com.valdetec.lib.util.net.Endpoints;
import com.valdetec.swiftapp.activity.MainAct;
import com.valdetec.swiftapp.service.UserService;
import com.valdetec.swiftapp.svcreq.MainFragment;
import com.valdetec.swiftapp.svcreq.UserInfoFragment;


import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.imageio.ImageIO;

/**
 * The servicer's side of a job: a requester who signed in on another device and keeps that
 * session, a servicer signed in on this device with a profile in Honolulu, and the requests the
 * requester assigns to the servicer from that session.
 */
public abstract class ServicerTestBase extends AppTestBase {
    protected final Gson gson = SaUtil.createGson();
    protected MainAct act;

    /** A requester's own session, kept after the requester's device is gone. */
    protected static final class Requester {
        long userId;
        UserService session;
        String name;
    }

    @Override
    protected MainAct signIn() throws Exception {
        return act = super.signIn();
    }

    /** A requester with a self-photo signs in on a device that then becomes a new, empty one. */
    protected Requester requester(String account, String name) throws Exception {
        addAccount(account, name);
        signIn();
        Requester r = new Requester();
        r.userId = UserService.getInstance().getUserId();
        r.session = UserService.getInstance();
        r.name = name.split(" ")[0];
        UserPhoto photo = new UserPhoto();
        photo.setUserId(r.userId);
        photo.setFileName("self.jpg");
        photo.setPhoto(jpeg(40, 50));
        photo.setThumbPhoto(jpeg(8, 10));
        ServiceHttpClient.getInstance().uploadUserPhoto(Endpoints.USER_PHOTO_ADD_URL, photo);
        AccountManager.get(app).removeAccountExplicitly(new Account(account, "com.google"));
        newDevice();
        return r;
    }

    /** The servicer in Honolulu with an active hourly profile at $40 for each category given. */
    protected UserLoc servicer(String account, String name, int... rsrcTypes) throws Exception {
        UserLoc loc = signInVerified(account, name, "Honolulu", "HI", "96813");
        for (int rsrcType : rsrcTypes) {
            profile(loc, rsrcType, 0, 40, 0);
        }
        return loc;
    }

    /** An active profile of the signed-in servicer; unit 0 bills hours, 1 days. */
    protected void profile(UserLoc loc, int rsrcType, int cat1, double rate, int unit) {
        post(Endpoints.SVC_PF_ADD, "{\"pfId\":-1,\"rsrcType\":" + rsrcType + ",\"userId\":" + UserService.getInstance().getUserId()
                + ",\"cat1\":" + cat1 + ",\"cat2\":0,\"cert\":0,\"status\":1,\"desc\":\"Fast\",\"locId\":" + loc.getLocId()
                + ",\"kidsOk\":1,\"petsOk\":1,\"dur\":1,\"tmFrm\":\"06:00 AM\",\"tmTo\":\"10:00 PM\",\"dow\":\"1111111\",\"rate\":" + rate
                + ",\"rateType\":" + unit + ",\"rngFrm\":5,\"durType\":" + unit + ",\"modDt\":\"2020-01-01T00:00:00.000-1000\"}");
    }

    /** The signed-in servicer accepts the request's notice; returns the acceptance's id. */
    protected long accept(long svcReqId) {
        long me = UserService.getInstance().getUserId();
        for (ReqNotice n : gson.<List<ReqNotice>>fromJson(post(Endpoints.reqNotice, "{\"userId\":" + me + "}"),
                new TypeToken<List<ReqNotice>>() { }.getType())) {
            if (n.getSvcReqId() == svcReqId) {
                String made = post(Endpoints.SVC_ACCEPT_ADD, "{\"svcReqId\":" + svcReqId + ",\"reqUserId\":" + n.getReqUserId()
                        + ",\"svcUserId\":" + me + ",\"reqNoticeId\":" + n.getReqNoticeId() + ",\"status\":11}");
                return gson.fromJson(made, SvcAcceptExt.class).getSvcAccept().getSvcAcceptId();
            }
        }
        throw new AssertionError("no notice of request " + svcReqId);
    }

    /**
     * The dashboard, once the first download has stored the user's records; the user setup it
     * moved on to while the user's info was missing is left with the Back key.
     */
    protected MainFragment dashboard() throws Exception {
        waitFor(() -> UserService.getInstance().getAppState() != null && UserService.getInstance().getUserInfo() != null);
        waitFor(() -> {
            if (shownIn(act) instanceof UserInfoFragment) {
                back(act);
            }
            return shownIn(act) instanceof MainFragment;
        });
        return (MainFragment) shownIn(act);
    }

    /**
     * The requester's request in Honolulu at the wall time given (yyyy-MM-dd HH:mm), for hours,
     * assigned to this device's servicer; returns its id.
     */
    protected long assignedRequest(Requester r, String category, int rsrcType, int cat1, String when, double hours) throws Exception {
        return assignedRequest(r, category, rsrcType, cat1, when, hours, 0);
    }

    /** As above, for a duration in the unit given: 0 hours, 1 days. */
    protected long assignedRequest(Requester r, String category, int rsrcType, int cat1, String when, double dur, int unit) throws Exception {
        SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        SimpleDateFormat ref = new SimpleDateFormat("EEE_MMMdd_hh:mmaayy", Locale.US);
        TimeZone hnl = TimeZone.getTimeZone("Pacific/Honolulu");
        in.setTimeZone(hnl);
        ref.setTimeZone(hnl);
        Date at = in.parse(when);
        String req = "{\"svcReq\":{\"svcReqId\":-1,\"refId\":\"" + category + "_" + ref.format(at) + r.name.charAt(0) + "\",\"rsrcType\":" + rsrcType
                + ",\"rptDow\":\"0000000\",\"rptType\":0,\"reqDt\":" + gson.toJson(at) + ",\"reqUserId\":" + r.userId
                + ",\"locId\":-1,\"sex\":3,\"addr1\":\"5 Beach Rd\",\"addr2\":\"\",\"city\":\"Honolulu\",\"state\":\"HI\",\"zip\":\"96813\","
                + "\"cat1\":" + cat1 + ",\"cat2\":0,\"desc\":\"Job at " + when + "\",\"cert\":0,\"edLvl\":5,\"dur\":" + dur
                + ",\"durType\":" + unit + ",\"kidsOk\":0,\"petsOk\":0,\"minAge\":0,\"maxAge\":0,\"crtDt\":" + gson.toJson(new Date()) + ",\"status\":1}}";
        SvcReqExt made = gson.fromJson(post(r.session, Endpoints.SVC_REQ_ADD, req), SvcReqExt.class);
        long me = UserService.getInstance().getUserId();
        for (SvcMatchRsExt m : made.getSvcMatchRsExts()) {
            if (m.getSvcUserId() == me) {
                post(r.session, Endpoints.SVC_ASSIGN_ADD, "{\"svcAssign\":{\"svcAssignId\":-1,\"svcMatchRsId\":" + m.getSvcMatchRsId()
                        + ",\"svcReqId\":" + made.getSvcReq().getSvcReqId() + ",\"reqUserId\":" + r.userId + ",\"svcUserId\":" + me + "}}");
                return made.getSvcReq().getSvcReqId();
            }
        }
        throw new AssertionError("the servicer is not among the matches");
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected DialogFragment dialog(String tag) {
        shownIn(act);
        return (DialogFragment) act.getFragmentManager().findFragmentByTag(tag);
    }

    /** How many items the list of the shown screen has. */
    protected int count(int listId) {
        View screen = shownIn(act).getView();
        AbsListView lv = screen == null ? null : (AbsListView) screen.findViewById(listId);
        return lv == null || lv.getAdapter() == null ? 0 : lv.getAdapter().getCount();
    }

    /** An item of the list of the shown screen, laid out. */
    protected View item(int listId, int i) {
        return laidOut((AbsListView) shownIn(act).getView().findViewById(listId)).getChildAt(i);
    }

    /**
     * The item of the shown list whose reference, in the view given, names the day such as
     * "Jan02"; null while the list has none.
     */
    protected View itemOn(int listId, int refId, String day) {
        for (int i = 0; i < count(listId); i++) {
            if (text(item(listId, i), refId).contains("_" + day + "_")) {
                return item(listId, i);
            }
        }
        return null;
    }

    /** The list with its rows made, as the screen lays it out. */
    protected static <T extends AbsListView> T laidOut(T lv) {
        lv.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 800, 4000);
        return lv;
    }

    /** A picture as a camera would write it. */
    protected static byte[] jpeg(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }
}
