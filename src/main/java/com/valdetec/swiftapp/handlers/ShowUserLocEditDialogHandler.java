/*
 * On every message, whatever it holds, displays the location-edit dialog passed to the
 * constructor.
 */
package com.valdetec.swiftapp.handlers;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Handler;
import android.os.Message;

import com.valdetec.swiftapp.dialog.UserLocEditDialog;

public class ShowUserLocEditDialogHandler extends Handler {
	private UserLocEditDialog dialog; 
	private Activity activity; 
	
	public ShowUserLocEditDialogHandler(Activity activity, UserLocEditDialog dialog){
		this.activity = activity; 
		this.dialog = dialog;		
	}
	
	@Override
	public void handleMessage(Message msg) { 

		String dialogTag = UserLocEditDialog.class.getSimpleName();
		FragmentManager fm = activity.getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Looking up the tag first and removing any match in this transaction keeps a second copy
        // of the dialog from piling on top of an earlier one.
        Fragment prev = fm.findFragmentByTag(dialogTag);
        if (prev != null) {
            ft.remove(prev);
        }
        dialog.show(ft, dialogTag);
	} 
}
