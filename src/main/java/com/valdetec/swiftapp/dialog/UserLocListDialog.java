package com.valdetec.swiftapp.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.valdetec.lib.mapper.UserLocMapper;
import com.valdetec.lib.model.UserLoc;
import com.valdetec.lib.util.Codes.ActionType;
import com.valdetec.lib.util.Codes.ViewType;
import com.valdetec.lib.util.SwiftProviderContract.UserLocView;
import com.valdetec.swiftapp.R;
import com.valdetec.swiftapp.adapter.UserLocDlgAdapter;
import com.valdetec.swiftapp.handlers.PressStateListener;
import com.valdetec.swiftapp.handlers.ShowUserLocEditDialogHandler;
import com.valdetec.swiftapp.handlers.UiCallback;
import com.valdetec.swiftapp.service.UserService;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class UserLocListDialog implements the dialog that displays the list of
 * {@link UserLoc} instances for the current user.
 * 
 */
public class UserLocListDialog extends DialogFragment implements
		LoaderManager.LoaderCallbacks {

	/** The class name. */
	private static String className;

	/** The user service. */
	private static UserService session = com.valdetec.swiftapp.service.UserService
			.getInstance();

	/** The {@link Activity} managing the {@link DialogFragment}. */
	private Activity activity;

	/** The interface used to callback the {@link Activity}. */
	private UiCallback listener;

	/** The dialog arguments {@link Bundle}. */
	private Bundle args;

	/** The value indicating whether the {@link DialogFragment} has been disposed. */
	private boolean dismissed = false;

	/** The action source indicator. */
	private String actionSource;

	/** The returned value field id. */
	private int targetId;

	/** The location list view. */
	private ListView listView;

	/**
	 * Instantiates a new user location list dialog.
	 */
	public UserLocListDialog() {
		// className is static, so every construction overwrites the shared value.
		className = getClass().getSimpleName();
	}

	/**
	 * Creates a new instance of a {@link UserLocListDialog}.
	 * 
	 * @param args
	 *            the arguments {@link Bundle}.
	 * @return the {@link UserLocListDialog} instance.
	 */
	public static UserLocListDialog newInstance(Bundle args) {
		UserLocListDialog fragment = new UserLocListDialog();
		fragment.args = args;
		return fragment;
	}

	/**
	 * Opens the {@link UserLocEditDialog} to add a new {@link UserLoc}
	 * instance.
	 */
	private void openNewLocation() {
		// An edit dialog is opened only when none tagged with UserLocEditDialog's simple name is
		// already attached, so repeated taps do not stack copies.
		Fragment prevLocEditFragment = activity.getFragmentManager()
				.findFragmentByTag(UserLocEditDialog.class.getSimpleName());
		if (prevLocEditFragment == null) {
			Bundle args = new Bundle();

			args.putString("Title_Key",
					getString(R.string.titleNewLocation));
			args.putInt("ActType_Key", ActionType.ADD.getCode());
			// The new dialog is handed over as a Message to ShowUserLocEditDialogHandler rather than being
			// shown directly here.
			Message message = Message.obtain(new ShowUserLocEditDialogHandler(activity,
					UserLocEditDialog.newInstance(args)));
			message.sendToTarget();
		}
	}

	/**
	 * Populates the list view with {@link UserLoc} rows.
	 * 
	 * @param loader
	 *            {@link Loader}.
	 * @param cursor
	 *            {@link Cursor}.
	 */
	public void populateList(Loader<Cursor> loader, Cursor cursor) {
		//
		// Reset cursor.
		//
		cursor.moveToPosition(-1);
		// The loader id is the ViewType code registered in onCreate; any other id is only logged.
		switch (ViewType.fromCode(loader.getId())) {
		case USER_LOC_VW:
			//
			// Read cursor to get array list of UserLoc instances.
			//
			List<UserLoc> locList = new ArrayList<UserLoc>();
			// The session's billing location always comes first, ahead of the stored rows in
			// cursor order.
			locList.add(session.getBillingLocation());
			locList.addAll((new UserLocMapper()).readUserLocList(cursor));
			listView.setAdapter(new UserLocDlgAdapter(activity, listener, this,
					locList, actionSource, targetId));
			break;
		default:
			Log.i("SwiftApp",
					className + ".onLoadFinished(....)--->DFLT");
			break;
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof Activity) {
			activity = (Activity) context;
			try {
				// The host Activity must implement UiCallback; otherwise attaching fails with a
				// ClassCastException.
				listener = (UiCallback) activity;
			} catch (ClassCastException e) {
				Log.i("SwiftApp", className + ".onAttach(Activity activity)--->CCX<" + e.getMessage() + ">");
				throw new ClassCastException(activity.toString()
						+ " missing implementation!");
			}
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// Only Title_Key is rebuilt into args on re-creation; the action source and target id
			// are restored into fields.
			args = new Bundle();
			args.putString("Title_Key",
					savedInstanceState.getString("Title_Key"));
			dismissed = savedInstanceState.getBoolean("Dismiss_Key");
			actionSource = savedInstanceState.getString("ActSrc_Key");
			targetId = savedInstanceState.getInt("Target_Key");
		} else {
			actionSource = args.getString("ActSrc_Key");
			targetId = args.getInt("Target_Key");
		}
		// This id has to match the USER_LOC_VW case in onCreateLoader and populateList.
		getLoaderManager().initLoader(ViewType.USER_LOC_VW.getCode(), null,
				this);
		dismissed = false;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader loader = null;
		switch (com.valdetec.lib.util.Codes.ViewType.fromCode(id)) {
		case USER_LOC_VW:
			//
			// Fetch cursor of UserLocView records.
			//
			loader = new CursorLoader(activity, UserLocView.uri,
					UserLocView.projection, null, null,
					"IsDflt DESC,Status DESC, dateTime(ModDt) DESC");
			break;
		default:
			Log.i("SwiftApp", className + ".onCreateLoader(....)--->DFLT");
			break;
		}
		return loader;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		//
		// Remove title bar from this window.
		//
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		View root = activity.getLayoutInflater()
				.inflate(R.layout.user_loc_lv_dlg, null);

		//
		// Set up the list view and the new location button.
		//
		listView = (ListView) root.findViewById(R.id.userLocDlgLv);
		Drawable pressed = activity.getDrawable(R.drawable.sa_border_std_btn_down_dr);
		LinearLayout newLocBtn = (LinearLayout) root
				.findViewById(R.id.userLocLvDlgNewLl);
		newLocBtn.setVisibility(View.VISIBLE);
		// Releasing the press on the new-location row opens the edit dialog in ADD mode.
		newLocBtn.setOnTouchListener(new PressStateListener(null, pressed,
				new PressStateListener.ReleaseCallback() {

					@Override
					public void onRelease() {
						openNewLocation();
					}
				}));

		return root;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		dismissed = true;
	}

	@Override
	public void onLoaderReset(Loader loader) {
	}

	@Override
	public void onLoadFinished(Loader loader, Object cursor) {
		populateList(loader, (Cursor) cursor);
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		bundle.putBoolean("Dismiss_Key", dismissed);
		bundle.putString("Title_Key",
				args.getString("Title_Key"));
		bundle.putString("ActSrc_Key", actionSource);
		bundle.putInt("Target_Key", targetId);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

}
