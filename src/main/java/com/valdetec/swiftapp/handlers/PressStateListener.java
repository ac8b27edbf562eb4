package com.valdetec.swiftapp.handlers;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

/**
 * The purpose of this listener is to call a release callback when a view has been pressed and released.
 * This is also handles the swapping of background images.
 */
public class PressStateListener implements View.OnTouchListener
{
	public interface ReleaseCallback
	{
		/**
		 * Callback method for when a component has been pressed and then released.
		 */
		void onRelease();
	}

	private Drawable normalBackground;
	private Drawable pressedBackground;
	private ReleaseCallback releaseCallback;
	
	/**
	 * Constructor.
	 * 
	 * @param _normalBackground Background to use on normal state.
	 * @param _pressedBackground Background to use while pressed.
	 * @param _releaseCallback Callback to call when a view is released.
	 */
	public PressStateListener(Drawable _normalBackground, Drawable _pressedBackground, ReleaseCallback _releaseCallback)
	{
		normalBackground = _normalBackground;
		pressedBackground = _pressedBackground;
		releaseCallback = _releaseCallback;
	}
	
	/**
	 * Handles changing of the background image when the view is pressed.
	 * Also handles calling the referenced release callback when the view is released.
	 * 
	 * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// getAction() is compared as is, so ACTION_MOVE and multi-pointer actions match no case
		// and leave the background unchanged.
		switch(event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			v.setBackground(pressedBackground);
			v.invalidate();
			break;
			
		case MotionEvent.ACTION_CANCEL:
			v.setBackground(normalBackground);
			v.invalidate();
			break;
			
		// Fires on every ACTION_UP, even if the finger moved off the view. The callback runs
		// before the normal background is restored.
		case MotionEvent.ACTION_UP:
			releaseCallback.onRelease();			
			v.setBackground(normalBackground);
			v.invalidate();			
		}
		// Returning true consumes every event. This keeps ACTION_UP arriving after ACTION_DOWN,
		// but the view's own click handling is never reached.
		return true;
	}
}
