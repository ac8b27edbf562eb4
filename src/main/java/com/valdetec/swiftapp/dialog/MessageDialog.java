package com.valdetec.swiftapp.dialog;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.valdetec.lib.util.Codes.ActionType;
import com.valdetec.swiftapp.R;

/**
 * The Class MessageDialog implements a message dialog with a single "OK" button
 * used to dismiss the dialog.
 * 
 */
public class MessageDialog extends DialogFragment {

	/** The action type to be performed. */
	private ActionType actionType;

	/** The alert message. */
	private String message;

	/** The value indicating whether the {@link DialogFragment} has been disposed. */
	private boolean dismissed = false;

	/**
	 * Creates a new instance of a {@link MessageDialog}.
	 * 
	 * @param type
	 *            the action {@link ActionType}.
	 * @param msg
	 *            the message to display.
	 * @return the MessageDialog instance.
	 */
	public static MessageDialog newInstance(ActionType type, String msg) {
		MessageDialog fragment = new MessageDialog();
		Bundle args = new Bundle();
		args.putInt("ActType_Key", type.getCode());
		// Type and message are set directly on the fields; after re-creation they come only from
		// the state saved in onSaveInstanceState.
		fragment.actionType = type;
		fragment.message = msg;
		return fragment;
	}

	public MessageDialog() {
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		if (savedState != null) {
			// Restores the type, message and dismissed flag written by onSaveInstanceState.
			actionType = ActionType.fromCode(savedState
					.getInt("ActType_Key"));
			message = savedState.getString("Msg_Key");
			dismissed = savedState.getBoolean("Dismiss_Key");
		}
		// A dialog flagged as dismissed closes itself right after re-creation.
		if (dismissed) {
			this.dismiss();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		//
		// Remove title bar from this window.
		//
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		View root = inflater.inflate(R.layout.alert_dlg, container, false);
		TextView msg = (TextView) root.findViewById(R.id.alertDlgMsgTv);
		msg.setText(message);
		Button okButton = (Button) root.findViewById(R.id.alertDlgOkBtn);

		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		return root;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		dismissed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// actionType must be non-null here; newInstance and the restore path in onCreate both set
		// it.
		savedInstanceState.putInt("ActType_Key",
				actionType.getCode());
		savedInstanceState.putString("Msg_Key", message);
		savedInstanceState.putBoolean("Dismiss_Key", dismissed);
	}

}
