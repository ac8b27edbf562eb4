/*
 * Swaps a view's background through three drawables. Pressed shows on touch down, normal shows on
 * release with the callback fired, and a separate cancel drawable shows when the gesture is
 * cancelled.
 */
package com.valdetec.swiftapp.handlers;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

public class PressThreeStateListener implements View.OnTouchListener {

    public static interface ReleaseAction {

        public void onRelease();
    }

    private ReleaseAction listener;
    private Drawable pressedBg, normalBg, cancelBg;

    public PressThreeStateListener(Drawable normalBg, Drawable pressedBg, Drawable cancelBg, ReleaseAction listener) {
        this.listener = listener;
        this.normalBg = normalBg;
        this.pressedBg = pressedBg;
        this.cancelBg = cancelBg;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            v.setBackground(pressedBg);
            v.invalidate();
            break;
        case MotionEvent.ACTION_UP:
            listener.onRelease();
            v.setBackground(normalBg);
            v.invalidate();
            break;
        case MotionEvent.ACTION_CANCEL:
            v.setBackground(cancelBg);
            v.invalidate();
            break;
        // Moves keep the pressed look even when the finger leaves the view, and a later ACTION_UP
        // still fires the callback.
        case MotionEvent.ACTION_MOVE:
            break;
        // getAction includes pointer-index bits, so pointer and other unlisted actions land here
        // and show the cancel drawable.
        default:
            v.setBackground(cancelBg);
            break;
        }
        // Consumes every event, so the view's own touch handling does not run.
        return true;
    }
}
