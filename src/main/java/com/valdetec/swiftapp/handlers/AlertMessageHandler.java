package com.valdetec.swiftapp.handlers;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.valdetec.lib.util.Codes.ActionType;
import com.valdetec.lib.util.Codes.DefaultKind;
import com.valdetec.lib.util.Codes.RequestStatus;
import com.valdetec.lib.util.Codes.Scope;
import com.valdetec.lib.util.Codes.ScreenId;
import com.valdetec.lib.util.Codes.SyncOperation;
import com.valdetec.swiftapp.dialog.MessageDialog;

/**
 * For incoming sync operation messages that the UI then processes
 */
public class AlertMessageHandler extends Handler implements StatusProvider
{
	private static final ActionType addAction = ActionType.ADD, updateAction = ActionType.UPD, deleteAction = ActionType.DEL;
	private static final RequestStatus successStatus = RequestStatus.SUCCESS;
	/**
	 * Static but assigned in each constructor; every instance writes the same simple class name.
	 */
	private static String logTag;
	
	/**
	 * Neither field is changed in this class, so the getters always return DFLT and ALL.
	 */
	private DefaultKind priority = DefaultKind.DFLT;
	private Scope scope = Scope.ALL;
	
	private Context appContext;
	private Activity activity;
	private UiCallback listener;

	public AlertMessageHandler(Activity _activity, UiCallback _listener)
	{
		this.logTag = this.getClass().getSimpleName();
		
		activity = _activity;
		// Toasts use the application context; dialogs go through the activity's FragmentManager.
		appContext = _activity.getApplicationContext();
		listener = _listener;
	}
	
	@Override
	public DefaultKind getPrimaryStatus()
	{
		return priority;
	}

	@Override
	public Scope getSecondaryStatus()
	{
		return scope;
	}
	
	@Override
	public void handleMessage(Message msg)
	{		
		FragmentManager fm = activity.getFragmentManager();
		Bundle data = msg.getData();
		// Keys must match the sender's Bundle. A missing "Status_Key" reads as 0 and a missing
		// "Desc_Key" gives a null description.
		RequestStatus status = RequestStatus.fromCode(data.getInt("Status_Key"));
		String description = data.getString("Desc_Key");
			
		// msg.what must be a SyncOperation code. If fromCode yields null, switching on it throws
		// NullPointerException.
		SyncOperation syncType = SyncOperation.fromCode(msg.what);
		switch(syncType)
		{
		// Common pattern: on success, show a long toast with the description; otherwise show a
		// dialog whose ActionType matches the operation's ADD, UPD or DEL suffix.
		case USER_INFO_ADD :
			if (status == successStatus)
			{
				// Let user know that the request was pushed successfully
				Toast.makeText(appContext, description, Toast.LENGTH_LONG).show();
			}
			else
			{
				// Every failure dialog in this switch uses the same "Alert" fragment tag.
				MessageDialog.newInstance(addAction, description).show(fm, "Alert");
			}
			
			break;
			
		case USER_INFO_UPD :
			if (status == successStatus)
			{
				// Let user know that the request was pushed successfully
				Toast.makeText(appContext, description, Toast.LENGTH_LONG).show();
			}
			else
			{
				MessageDialog.newInstance(updateAction, description).show(fm, "Alert");
			}
			
			break;
			
		case USER_CRED_ADD :
			if (status == successStatus)
			{
				// Let user know that the request was pushed successfully
				Toast.makeText(appContext, description, Toast.LENGTH_LONG).show();
			}
			else
			{
				MessageDialog.newInstance(addAction, description).show(fm, "Alert");
			}
			
			break;
			
		case USER_CRED_UPD :
			if (status == successStatus)
			{
				// Let user know that the request was pushed successfully
				Toast.makeText(appContext, description, Toast.LENGTH_LONG).show();
			}
			else
			{
				MessageDialog.newInstance(updateAction, description).show(fm, "Alert");
			}

			break;
			
		case USER_CRED_DEL :
			if (status == successStatus)
			{
				// Let user know that the request was pushed successfully
				Toast.makeText(appContext, description, Toast.LENGTH_LONG).show();
			}
			else
			{
				MessageDialog.newInstance(deleteAction, description).show(fm, "Alert");
			}
			
			break;
			
		case USER_LOC_ADD :
			if (status == successStatus)
			{
				// Let user know that the request was pushed successfully
				Toast.makeText(appContext, description, Toast.LENGTH_LONG).show();
			}
			else
			{
				MessageDialog.newInstance(addAction, description).show(fm, "Alert");
			}
			
			break;
			
		case USER_LOC_UPD :
			if (status == successStatus)
			{
				// Let user know that the request was pushed successfully
				Toast.makeText(appContext, description, Toast.LENGTH_LONG).show();
			}
			else
			{
				MessageDialog.newInstance(updateAction, description).show(fm, "Alert");
			}
			
			break;
			
		case USER_LOC_DEL :			
			if (status == successStatus)
			{
				// Let user know that the request was pushed successfully
				Toast.makeText(appContext, description, Toast.LENGTH_LONG).show();
			}
			else
			{
				MessageDialog.newInstance(deleteAction, description).show(fm, "Alert");
			}
			
			break;
			
		// Navigates whatever the status is, and passes an empty Bundle to the request management
		// screen.
		case SVC_REQ_ADD :	
			// Must automatically navigate to request status screen
			listener.onNavigate(ScreenId.SVC_REQ_MGT, new Bundle());
			
			break;
			
		case SVC_ASSIGN_ADD :		
			if (status == successStatus)
			{
				// Let user know that the request was pushed successfully
				Toast.makeText(appContext, description, Toast.LENGTH_LONG).show();
			}
			else
			{
				MessageDialog.newInstance(addAction, description).show(fm, "Alert");
			}

			break;
			
		// Empty cases are listed so these operations are silently accepted instead of reaching the
		// logging default.
		case SVC_ASSIGN_UPD :
			
			break;
			
		case SVC_ASSIGN_DEL :
		
			break;
			
		case SVC_MATCH_RS_EXT_ADD :
		
			break;
			
		case SVC_MATCH_RS_EXT_UPD :
		
			break;
			
		case SVC_MATCH_RS_EXT_DEL :
		
			break;
			
		case SVC_REQ_NOTICE_ADD :
		
			break;
			
		case SVC_REQ_NOTICE_UPD :
		
			break;
			
		case SVC_REQ_NOTICE_DEL :
		
			break;
			
		case SVC_ACCEPT_ADD :			
			if (status == successStatus)
			{
				// Let user know that the request was pushed successfully
				Toast.makeText(appContext, description, Toast.LENGTH_LONG).show();
			}
			else
			{
				MessageDialog.newInstance(addAction, description).show(fm, "Alert");
			}
			
			break;
			
		case SVC_ACCEPT_UPD :		
		
			break;
		
		case SVC_ACCEPT_DEL :	
									
			break;
			
		case SVC_DECLINE_ADD :		
			if (status == successStatus)
			{
				// Let user know that the request was pushed successfully
				Toast.makeText(appContext, description, Toast.LENGTH_LONG).show();
			}
			else
			{
				MessageDialog.newInstance(addAction, description).show(fm, "Alert");
			}
			
			
			break;
			
		case SVC_DECLINE_UPD :			
		
			break;
		case SVC_DECLINE_DEL :	
									
			break;
			
		case REQ_SVC_STATUS_UPD :
			
			break;	
			
		case SVC_COMP_PMT_ADD :
			if(status == successStatus)
			{
				// Let user know that the request was pushed successfully
				Toast.makeText(appContext, description, Toast.LENGTH_LONG).show();
			}
			else
			{
				MessageDialog.newInstance(addAction, description).show(fm, "Alert");
			}	
			
			break;
			
		case INST_MSG_ADD :
			
			break;
			
		case USER_PHOTO_ADD :
			if (status == successStatus)
			{
				// Let user know that the request was pushed successfully
				Toast.makeText(appContext, description, Toast.LENGTH_LONG).show();
			}
			else
			{
				MessageDialog.newInstance(addAction, description).show(fm, "Alert");
			}
			
			break;
			
		case SVC_REQ_CANCEL_ADD :
			if (status == successStatus)
			{
				// Let user know that the request was pushed successfully
				Toast.makeText(appContext, description, Toast.LENGTH_LONG).show();
			}
			else
			{
				MessageDialog.newInstance(addAction, description).show(fm, "Alert");
			}
			
			break;
			
		// Success gives no feedback; only a failure shows a dialog, and that dialog is built with
		// addAction.
		case INST_MSG_UPD :
			if (status != successStatus)
				MessageDialog.newInstance(addAction, description).show(fm, "Alert");
			
			break;
			
		case SVC_PF_ADD :
			if (status == successStatus)
			{
				// Let user know that the request was pushed successfully
				Toast.makeText(appContext, description, Toast.LENGTH_LONG).show();
			}
			else
			{
				MessageDialog.newInstance(addAction, description).show(fm, "Alert");
			}
			
			break;
			
		case SVC_PF_UPD :
			if (status == successStatus)
			{
				// Let user know that the request was pushed successfully
				Toast.makeText(appContext, description, Toast.LENGTH_LONG).show();
			}
			else
			{
				MessageDialog.newInstance(updateAction, description).show(fm, "Alert");
			}
			
			break;
			
		// Success gives no feedback; only a failure shows a dialog.
		case REQ_SVC_FEEDBACK_ADD:
			if (status != successStatus)
				MessageDialog.newInstance(addAction, description).show(fm, "Alert");
			break;	
			
		case HELP_SUPPORT_ADD:
			if (status == successStatus)
			{
				// Let user know that the request was pushed successfully
				Toast.makeText(appContext, description, Toast.LENGTH_LONG).show();
			}
			else
			{
				MessageDialog.newInstance(addAction, description).show(fm, "Alert");
			}
			
			break;
			
		// Ignores status and description and shows a fixed short toast.
		case TEST :
			String testMsg = "TEST........from client!";
			Toast.makeText(appContext, testMsg, Toast.LENGTH_SHORT).show();
			break;
			
		// Handler's default handling runs first, then the unmatched operation is logged under the
		// "SwiftApp" tag.
		default :
			super.handleMessage(msg);
			Log.i("SwiftApp", logTag + ".handleMessage(Message msg)--->DEFAULT! NEED FIXING <" + syncType + ">");
			break;
		}
	}

}
