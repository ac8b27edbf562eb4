package com.valdetec.swiftapp;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdetec.swiftapp.activity.MainAct;
import com.valdetec.swiftapp.svcreq.MainFragment;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

/**
 * The start: MainAct on a device that passes its checks, signed in with the device's account,
 * against the replacement server (this run's, or one already running on its port). The account,
 * display name and phone number are the settings start.account, start.name and start.phone. The
 * visible texts and a screenshot of the dashboard when it shows (dashboard.txt, .png), and of the
 * screen reached once it settles (screen.txt, .png), go to target/start/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        addAccount(System.getProperty("start.account", "pat@example.com"), System.getProperty("start.name", "Pat Doe"));
        setPhoneNumber(System.getProperty("start.phone", "4155550123"));
        final MainAct act = startMainAct().get();
        Thread.sleep(200);
        if (act.findViewById(R.id.mainActSignInBtn).isEnabled()) {
            act.findViewById(R.id.mainActSignInBtn).performClick();
        }
        // Task by task, so the dashboard is caught as it shows, before it may move on.
        long end = System.currentTimeMillis() + 20000;
        while (!(act.getFragmentManager().findFragmentById(R.id.mainActCont) instanceof MainFragment)
                && System.currentTimeMillis() < end) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                hostServices();
                Thread.sleep(20);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        save(act, "dashboard");
        // Let the screen settle: the first download and any move the dashboard makes.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            hostServices();
            Thread.sleep(50);
        }
        save(act, "screen");
    }

    private void save(MainAct act, String name) throws Exception {
        File dir = new File("target/start");
        dir.mkdirs();
        View root = act.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        try (PrintWriter out = new PrintWriter(new File(dir, name + ".txt"), "UTF-8")) {
            out.println(act.getFragmentManager().findFragmentById(R.id.mainActCont).getClass().getSimpleName());
            writeTexts(root, out);
        }
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream png = new FileOutputStream(new File(dir, name + ".png"))) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }

    private static void writeTexts(View v, PrintWriter out) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.println(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                writeTexts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
