/*
 * Darkens an ImageView's drawable while a finger is down and restores it on lift or cancel,
 * calling the supplied callback on lift. Every view it is attached to must be an ImageView that
 * has a drawable.
 */
package com.valdetec.swiftapp.handlers;

import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/***
 * 
 * Used for image buttons that need a brief animation before being clicked. 
 *
 */
public class ColorFilterTouchListener implements View.OnTouchListener { 
	private ReleaseCallback callback; 
	public ColorFilterTouchListener(ReleaseCallback callback){ 
		this.callback = callback; 
	}
	
	public static interface ReleaseCallback { 
		public void onRelease(); 
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
        
			case MotionEvent.ACTION_DOWN:
				//Darken the image while pressed
                ((ImageView)v).getDrawable().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                // invalidate makes the view redraw so the filter change shows at once.
                v.invalidate();
                break;
            
			// The callback runs before the filter is cleared, so the image is still dark while it
			// executes; ACTION_CANCEL clears the filter without calling it.
			case MotionEvent.ACTION_UP:
				callback.onRelease();
                
				//Change the image back to normal
                ((ImageView)v).getDrawable().clearColorFilter();
                v.invalidate();
                break;
                
            case MotionEvent.ACTION_CANCEL:  {
                
                ((ImageView)v).getDrawable().clearColorFilter();
                v.invalidate();
                break;
            }
        }            
        
        // Returning true consumes every event, which keeps later events such as UP arriving after
        // DOWN and keeps the view's own click handling from running.
        return true;
	}

}
