package com.valdetec.swiftapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.Messenger;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;

import com.google.gson.Gson;
import com.valdetec.lib.model.SecMsgReq;
import com.valdetec.lib.model.SecMsgResp;
import com.valdetec.lib.model.UserInfo;
import com.valdetec.lib.model.UserLoc;
import com.valdetec.lib.util.CryptoHelper;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.lib.util.ServiceHttpClient;
import com.valdetec.lib.util.SwiftProviderContract;
import com.valdetec.lib.util.net.Endpoints;
import com.valdetec.swiftapp.activity.MainAct;
import com.valdetec.swiftapp.anim.ContentMapper;
import com.valdetec.swiftapp.contentprovider.SACP;
import com.valdetec.swiftapp.service.GcmRegIntentSvc;
import com.valdetec.swiftapp.service.MainSvc;
import com.valdetec.swiftapp.service.PushListenerSvc;
import com.valdetec.swiftapp.service.UserInfoService;
import com.valdetec.swiftapp.service.UserService;
import com.valdetec.swiftapp.svcreq.MainFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.net.BindException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import sun.misc.Unsafe;

import stubserver.ReplacementServer;

/**
 * A device that passes MainAct's checks (a Google account, a phone number, a screen 800 px wide,
 * the run-time permissions granted), against the replacement server started in-process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
public abstract class AppTestBase {

    protected Application app;
    protected ServiceController<MainSvc> mainSvc;
    protected PushListenerSvc pushListener;

    /** This run's replacement server, unless one already serves on its port. */
    @BeforeClass
    public static void startServer() throws Exception {
        try {
            ReplacementServer.start();
        } catch (BindException alreadyServing) {
            // the standalone server of the README serves instead
        }
    }

    @Before
    public void setUpDevice() throws Exception {
        app = RuntimeEnvironment.getApplication();
        resetAppStatics();
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.CAMERA);
        setPhoneNumber("4155550100");
        mainSvc = Robolectric.buildService(MainSvc.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MainSvc.class),
                mainSvc.get().onBind(null));
    }

    /** The app's workers finish first: one still running would write into the next test's, or the new device's, provider. */
    @After
    public void letWorkersFinish() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && Thread.getAllStackTraces().entrySet().stream().anyMatch(e ->
                e.getKey() != Thread.currentThread() && java.util.Arrays.toString(e.getValue()).contains("com.valdetec."))) {
            Thread.sleep(50);
        }
    }

    /**
     * Robolectric keeps the app's classes loaded from one test to the next, so the singletons made
     * for an earlier test's application are dropped, and the services' captured UserService
     * points at the one made for this test.
     */
    private void resetAppStatics() throws Exception {
        ClassLoader loader = getClass().getClassLoader();
        Method findLoaded = ClassLoader.class.getDeclaredMethod("findLoadedClass", String.class);
        findLoaded.setAccessible(true);
        List<Class<?>> loaded = new ArrayList<>();
        Path classes = Paths.get("target", "classes");
        try (Stream<Path> files = Files.walk(classes.resolve("com/valdetec/swiftapp"))) {
            for (Path f : (Iterable<Path>) files.filter(x -> x.toString().endsWith(".class"))::iterator) {
                String name = classes.relativize(f).toString().replace('/', '.').replaceAll("\\.class$", "");
                Class<?> c = (Class<?>) findLoaded.invoke(loader, name);
                if (c != null) {
                    loaded.add(c);
                }
            }
        }
        Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Unsafe unsafe = (Unsafe) theUnsafe.get(null);
        for (Class<?> c : loaded) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())
                        && (f.getName().equals("instance") || f.getType() == Messenger.class)) {
                    unsafe.putObject(unsafe.staticFieldBase(f), unsafe.staticFieldOffset(f), null);
                }
            }
        }
        UserService session = UserService.getInstance(app);
        for (Class<?> c : loaded) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == UserService.class) {
                    unsafe.putObject(unsafe.staticFieldBase(f), unsafe.staticFieldOffset(f), session);
                }
            }
        }
    }

    /** A Google account on the device, with the display name the sign-in stand-in reads. */
    protected void addAccount(String name, String displayName) {
        Account account = new Account(name, "com.google");
        shadowOf(AccountManager.get(app)).addAccount(account);
        AccountManager.get(app).setUserData(account, "displayName", displayName);
        AccountManager.get(app).setUserData(account, "givenName", displayName.split(" ")[0]);
        AccountManager.get(app).setUserData(account, "familyName", displayName.substring(displayName.indexOf(' ') + 1));
    }

    protected void setPhoneNumber(String number) {
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number(number);
    }

    protected ActivityController<MainAct> startMainAct() {
        return Robolectric.buildActivity(MainAct.class).setup();
    }

    /**
     * The host's part: MainSvc exists so that binding hands MainAct its messenger, and a started
     * service gets its start command.
     */
    protected void hostServices() {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            String name = started.getComponent() == null ? "" : started.getComponent().getClassName();
            if (name.equals(MainSvc.class.getName())) {
                mainSvc.startCommand(0, 0);
            } else if (name.equals(GcmRegIntentSvc.class.getName())) {
                Robolectric.buildService(GcmRegIntentSvc.class, started).create().startCommand(0, 0);
            } else if (name.equals(PushListenerSvc.class.getName()) && pushListener == null) {
                pushListener = Robolectric.buildService(PushListenerSvc.class, started).create().get();
            }
        }
    }

    /** Signs the device's account in through MainAct and waits for the dashboard. */
    protected MainAct signIn() throws Exception {
        final MainAct act = startMainAct().get();
        waitFor(() -> act.getFragmentManager().findFragmentByTag(MainFragment.class.getSimpleName()) != null);
        return act;
    }

    /**
     * A signed-in user who has done the account setup, as the precondition of the requester and
     * servicer jobs: the user info with a payment method the server verified, and one location,
     * each sent to the server and stored as the app's own dialogs do. Returns the location.
     */
    protected UserLoc signInVerified(String account, String name, String city, String state, String zip) throws Exception {
        addAccount(account, name);
        signIn();
        waitFor(() -> UserService.getInstance().getAppState() != null);
        UserService session = UserService.getInstance();
        String[] where = { city, state };
        Gson gson = SaUtil.createGson();
        String info = "{\"userId\":" + session.getUserId() + ",\"dob\":\"1990-05-01T00:00:00.000+0000\",\"sex\":1,\"addr1\":\"1 Main St\","
                + "\"city\":\"" + where[0] + "\",\"state\":\"" + where[1] + "\",\"zip\":\"" + zip + "\",\"btNonce\":\"nonce-" + account + "\","
                + "\"pmtLbl\":\"Visa\",\"pmtDesc\":\"ending in 11\",\"pmtStatus\":3,\"acceptTerms\":1,\"rcvEAddr\":\"" + account + "\","
                + "\"custId\":\"-1\",\"merchId\":\"-1\",\"status\":0,\"dfltLocId\":-1,\"crtDt\":\"2020-01-01T00:00:00.000+0000\","
                + "\"modDt\":\"2020-01-01T00:00:00.000+0000\"}";
        UserInfo stored = gson.fromJson(post(Endpoints.USER_INFO_ADD_URL, info), UserInfo.class);
        UserInfoService.getInstance(app).insertUserInfo(stored);
        String loc = "{\"locId\":-1,\"userId\":" + session.getUserId() + ",\"loc\":\"" + where[1] + zip + "_1MainSt\",\"addr1\":\"1 Main St\","
                + "\"addr2\":\"\",\"city\":\"" + where[0] + "\",\"state\":\"" + where[1] + "\",\"zip\":\"" + zip + "\",\"status\":1,\"isDflt\":1,"
                + "\"modDt\":\"2020-01-01T00:00:00.000+0000\"}";
        UserLoc location = gson.fromJson(post(Endpoints.USER_LOC_ADD, loc), UserLoc.class);
        app.getContentResolver().insert(SwiftProviderContract.UserLoc2.insUri, ContentMapper.getInstance().userLocToValues(location));
        return location;
    }

    /** One secure request as the app sends it; the decrypted reply of a VALID answer. */
    protected String post(String url, String json) {
        return post(UserService.getInstance(), url, json);
    }

    /** The same from a user's own session, also one kept after the device moved on. */
    protected String post(UserService session, String url, String json) {
        Gson gson = SaUtil.createGson();
        SecMsgReq req = CryptoHelper.getInstance().buildRequest(0, session.getServerPublicKey(), json, 1);
        SecMsgResp resp = gson.fromJson(ServiceHttpClient.getInstance().postJson(url, gson.toJson(req)), SecMsgResp.class);
        if (resp.getStatus() != 4) {
            throw new AssertionError(url + " answered " + resp.getStatus() + ": " + resp.getMsg());
        }
        return CryptoHelper.getInstance().decryptResponse(session.getPrivateKey(), resp);
    }

    /**
     * The device's user goes on to a new device, once the first download on this one is done:
     * the app starts again with nothing stored and new services.
     */
    protected void newDevice() throws Exception {
        waitFor(() -> UserService.getInstance().getAppState() != null);
        letWorkersFinish();
        mainSvc.destroy();
        new File(app.getApplicationInfo().dataDir, "swiftDb.db").delete();
        Robolectric.setupContentProvider(SACP.class, "com.valdetec.swiftapp.contentprovider");
        setUpDevice();
        pushListener = null;
    }

    /** A finger pressing and lifting on the view, as its touch listeners expect. */
    protected void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The Back key over MainAct's screens: the last screen comes off the back stack. */
    protected void back(MainAct act) {
        act.getFragmentManager().popBackStackImmediate();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The fragment shown in MainAct's content area, once the looper has run. */
    protected Fragment shownIn(MainAct act) {
        shadowOf(Looper.getMainLooper()).idle();
        return act.getFragmentManager().findFragmentById(R.id.mainActCont);
    }

    /** Runs the main looper until the condition holds, while the workers talk to the server. */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            hostServices();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("condition not met in time");
    }
}
