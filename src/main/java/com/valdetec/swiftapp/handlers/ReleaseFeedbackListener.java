package com.valdetec.swiftapp.handlers;

import android.view.MotionEvent;
import android.view.View;

public class ReleaseFeedbackListener implements View.OnTouchListener
{
	public interface ReleaseAction
	{
		/**
		 * Callback for when a view has been released
		 * after being pressed
		 */
		public void onRelease();
	}
	
	private ReleaseAction pressListener;
	
	/**
	 * Constructor.
	 * 
	 * @param _pressedListener Callback for when a view has been released.
	 */
	public ReleaseFeedbackListener(ReleaseAction _pressedListener)
	{
		pressListener = _pressedListener;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// No background is swapped here; invalidate() only requests a redraw so the view's own
		// drawable state can show.
		switch(event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			v.invalidate();
			break;
			
		case MotionEvent.ACTION_CANCEL:
			v.invalidate();
			break;
			
		case MotionEvent.ACTION_UP:
			// Fires on every ACTION_UP, even outside the view, and before the redraw request.
			pressListener.onRelease();			
			v.invalidate();			
		}
		// Consuming all events keeps ACTION_UP arriving, but the view's own click handling is
		// never reached.
		return true;
	}
}
