/*
 * Gives a view press feedback by swapping its background. It uses the pressed drawable on touch
 * down and the normal one on up or cancel, and fires the release callback on up.
 */
package com.valdetec.swiftapp.handlers;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

public class PressDrawableListener implements View.OnTouchListener {

    public static interface ReleaseAction {

        public void onRelease();
    }

    private ReleaseAction listener;
    private Drawable pressedBg, normalBg;

    public PressDrawableListener(Drawable normalBg, Drawable pressedBg, ReleaseAction listener) {
        this.listener = listener;
        this.normalBg = normalBg;
        this.pressedBg = pressedBg;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_UP:
            listener.onRelease();
            v.setBackground(normalBg);
            v.invalidate();
            break;
        case MotionEvent.ACTION_DOWN:
            v.setBackground(pressedBg);
            v.invalidate();
            break;
        case MotionEvent.ACTION_CANCEL:
            v.setBackground(normalBg);
            v.invalidate();
            break;
        }
        // Returning true consumes every event, so the view's own onTouchEvent, and its click
        // handling, never runs for these touches.
        return true;
    }
}
