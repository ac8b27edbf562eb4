package com.valdetec.swiftapp.handlers;

import android.app.Activity;
import android.app.Fragment;
import android.os.Handler;
import android.os.Message;

/**
 * Handles the removal of the current fragment and returning to the previous fragment.
 */
public class FragmentDismissHandler extends Handler
{
	private Activity activity;
	private Fragment fragment;
	
	/**
	 * Constructor.
	 *  
	 * @param _activity Calling Activity.
	 * @param _fragment Fragment to be removed.
	 */
	public FragmentDismissHandler(Activity _activity, Fragment _fragment)
	{
		activity = _activity;
		fragment = _fragment;
	}
	
	/**
	 * This method will remove the current fragment only when it detects the response code of -1.
	 * 
	 * @param msg Contains the response code from another component.
	 */
	@Override
	public void handleMessage(Message msg)
	{
		// Only a what of -1 removes the fragment; every other message is ignored.
		if (msg.what == -1)
		{
			// commit() only schedules the removal. It throws IllegalStateException if the activity
			// has already saved its state.
			activity.getFragmentManager().beginTransaction().remove(fragment).commit(); // Removes the fragment
			// Pops the top back stack entry synchronously, returning to the previous fragment.
			activity.getFragmentManager().popBackStackImmediate();	// Returns to the previous back stack entry
		}
	}
}
