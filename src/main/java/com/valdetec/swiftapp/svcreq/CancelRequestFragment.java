/*
 * Shows the cancel-service-request screen. onCreateView inflates a fixed layout and turns on the
 * options menu. onCreateOptionsMenu then empties the menu and replaces the action bar title with a
 * custom view that has a fixed caption and a cancel icon. The activity and its action bar both
 * come from onAttach, so that callback must have run before the menu is built.
 */
package com.valdetec.swiftapp.svcreq;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdetec.swiftapp.R;

public class CancelRequestFragment extends Fragment {
	/**
	 * Static, so every instance shares one value; each constructor call resets it to the runtime
	 * class's simple name.
	 */
	private static String TAG;

    public static CancelRequestFragment newInstance(Bundle arguments) {
    	CancelRequestFragment instance = new CancelRequestFragment();
    	
    	instance.arguments = arguments;
		
		return instance;
    }
		
	private ActionBar actionBar;
	private Activity activity;
	private Bundle arguments;
	private int layoutRes = R.layout.req_cancel_frag;

    public CancelRequestFragment() {
    	TAG = this.getClass().getSimpleName();
    }
    
    @Override
	public void onAttach(Context ctx) {
        super.onAttach(ctx);

        // Only an Activity context is kept, and onCreateOptionsMenu uses actionBar and activity
        // without checking them for null.
        if (ctx instanceof Activity){
            this.activity = (Activity) ctx;
        	actionBar = activity.getActionBar();
        }
    }
    
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		
		// Removes items left by the activity or earlier fragments; this screen adds none of its
		// own.
		menu.clear();
		/*
		 * Setup action bar
		 */
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setIcon(R.mipmap.ic_sa_cancel);
		
		LayoutInflater li = activity.getLayoutInflater();
		View v = li.inflate(R.layout.action_bar, null);
		TextView tv = (TextView) v.findViewById(R.id.actionBarTitleTv);
		tv.setText("Cancel Service Request(s)");
		tv.setTextColor(getResources().getColor(R.color.black));
		actionBar.setCustomView(v);
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle icicle) {
		View v = inflater.inflate(layoutRes, container, false);
		
		setHasOptionsMenu(true);
		
		return (v);
	}
	
	@Override
	public void onSaveInstanceState(Bundle icicle) {
		super.onSaveInstanceState(icicle);
	}
}
