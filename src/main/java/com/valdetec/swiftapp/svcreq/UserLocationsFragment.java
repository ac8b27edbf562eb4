/*
 * Lists the user's saved locations from a content provider view and lets the user open a dialog to
 * add one. onCreate starts a loader whose id is the USER_LOC_VW view code; the loader manager
 * calls onCreateLoader to build a CursorLoader for that id, then onLoadFinished, which hands the
 * cursor to populateLocations to fill the list and show or hide a setup hint. onAttach must run
 * before the menu is built, since it keeps the activity, action bar, a drawable and the UiCallback
 * host used for navigation. The title leads to HELP_SUPPORT, the home item to SA_MAIN, and the add
 * item opens a location edit dialog only when none is already present.
 */
package com.valdetec.swiftapp.svcreq;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valdetec.lib.mapper.UserLocMapper;
import com.valdetec.lib.model.UserLoc;
import com.valdetec.lib.util.Codes;
import com.valdetec.lib.util.SwiftProviderContract;
import com.valdetec.swiftapp.R;
import com.valdetec.swiftapp.adapter.UserLocAdapter;
import com.valdetec.swiftapp.dialog.UserLocEditDialog;
import com.valdetec.swiftapp.handlers.PressStateListener;
import com.valdetec.swiftapp.handlers.ShowUserLocEditDialogHandler;
import com.valdetec.swiftapp.handlers.UiCallback;

import java.util.List;

public class UserLocationsFragment extends Fragment implements LoaderManager.LoaderCallbacks {
    /**
     * Static, so all instances share it; each constructor call overwrites it with the runtime
     * class's simple name.
     */
    private static String logTag;

    private Activity activity;
    private ActionBar actionBar;
    private Drawable buttonBackground;
    private UiCallback listener;

    private LinearLayout setupHintLayout;
    private ListView locationsList;

    public UserLocationsFragment() {
        UserLocationsFragment.logTag = getClass().getSimpleName();
    }

    public static UserLocationsFragment newInstance() {
        return new UserLocationsFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity) {
            this.activity = (Activity) context;
            this.actionBar = activity.getActionBar();
            this.buttonBackground = activity.getDrawable(R.drawable.sa_border_std_btn_down);

            try {
                // The host must implement UiCallback; a failed cast is logged and rethrown with a
                // message naming the activity, so attaching fails.
                this.listener = (UiCallback) activity;
            } catch (ClassCastException ccx) {
                Log.i("SwiftApp", logTag + ".onAttach(Activity activity)--->CCX<" + ccx.getMessage() + ">");
                throw new ClassCastException(activity.toString() + " missing implementation!");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //--Init loader--
        Bundle args = new Bundle();
        args.putInt("ActType_Key", Codes.ActionType.ADD.getCode());
        // The USER_LOC_VW code is used as the loader id; onCreateLoader and populateLocations turn
        // it back into a ViewType with fromCode to select their case.
        getLoaderManager().initLoader(Codes.ViewType.USER_LOC_VW.getCode(), null, this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        //--Setup menu--
        menu.clear();
        // Clearing before inflating keeps earlier menu items from remaining beside the new ones.
        menuInflater.inflate(R.menu.sa_all_ab_mn,menu);
        //--Remove Title--
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        //--Set Icon--
        actionBar.setIcon(R.mipmap.ic_sa_location);
        //--Set Title--
        View customView = activity.getLayoutInflater().inflate(R.layout.action_bar, null);
        TextView customViewText =(TextView)customView.findViewById(R.id.actionBarTitleTv);
        customViewText.setText(R.string.titleLocations);
        // The title reacts to touch with the drawable loaded in onAttach and, when released, asks
        // the host to navigate to the HELP_SUPPORT screen with an empty Bundle.
        customViewText.setOnTouchListener(new PressStateListener(null, buttonBackground, new PressStateListener.ReleaseCallback() {
            @Override
            public void onRelease() {
                listener.onNavigate(Codes.ScreenId.HELP_SUPPORT, new Bundle());
            }
        }));
        //--Show Bar--
        actionBar.setCustomView(customView);
        //--Home--
        MenuItem abMenuItem=menu.findItem(R.id.abMnHomeItem);
        View buttonView=abMenuItem.getActionView();
        // The home item asks the host to navigate to the SA_MAIN screen, passing an empty Bundle.
        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onNavigate(Codes.ScreenId.SA_MAIN,new Bundle());
            }
        });
        abMenuItem.setVisible(true);
        //--Add User location menu--
        MenuItem addCredentialMenuItem = menu.findItem(R.id.userPfDfltAbMnAddItem);
        View addCredentialMenuItemView = addCredentialMenuItem.getActionView();
        addCredentialMenuItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAddLocationDialog();
            }
        });
        addCredentialMenuItem.setVisible(true);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        //--Create View--
        View v = inflater.inflate(R.layout.user_loc_frag, container, false);
        //--Hint Layout--
        this.setupHintLayout=(LinearLayout) v.findViewById(R.id.userLocFragSetupHintLl);
        //--Location List--
        this.locationsList=(ListView) v.findViewById(R.id.userLocFragLocLv);
        //--Setup menu--
        this.setHasOptionsMenu(true);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores a true flag under Dismiss_Key in the saved state after the base class has saved
        // its own state.
        outState.putBoolean("Dismiss_Key", true);
    }

    private void openAddLocationDialog() {
        // Looks up any UserLocEditDialog already in the activity's fragment manager under its
        // simple class name as the tag.
        Fragment previousDialog = activity.getFragmentManager().findFragmentByTag(UserLocEditDialog.class.getSimpleName());

        // A new dialog is posted only when no dialog with that tag exists, so repeated taps while
        // one is open do nothing.
        if (previousDialog == null) {
            //++Init New Dialog++
            Bundle params = new Bundle();
            // The dialog gets the ADD action code and a localized new-location title as its
            // arguments.
            params.putInt("ActType_Key", Codes.ActionType.ADD.getCode());
            params.putString("Title_Key", getString(R.string.titleNewLocation));
            //++Show Dialog++
            Message.obtain(new ShowUserLocEditDialogHandler(activity, UserLocEditDialog.newInstance(params))).sendToTarget();
        }
    }

    /**
     * Handles each finished load: for the USER_LOC_VW id it maps all rows into UserLoc objects and
     * sets a new UserLocAdapter on the list, replacing the previous one.
     */
    public void populateLocations(Loader<Cursor> loader, Cursor data) {
        List<UserLoc> locs;
        // Moves the cursor before the first row so reading begins at row one regardless of where
        // it was left.
        data.moveToPosition(-1);

        switch (Codes.ViewType.fromCode(loader.getId())) {
            case USER_LOC_VW:
                locs = new UserLocMapper().readUserLocList(data);
                locationsList.setAdapter(new UserLocAdapter(activity, locs));

                // With 0 rows the setup hint is shown; with any rows it is hidden.
                if (data.getCount() == 0) {
                    setupHintLayout.setVisibility(View.VISIBLE);
                } else {
                    setupHintLayout.setVisibility(View.GONE);
                }
                break;
            default:
                Log.i("SwiftApp", logTag + ".onLoadFinished(....)--->DFLT");
        }
    }

    //********************************************************************************************
    //**                             onLoaderCallbacks implementation
    //********************************************************************************************
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;

        switch (Codes.ViewType.fromCode(id)) {
            case USER_LOC_VW:
                // Rows with a higher IsDflt come first, then higher Status, then the newest ModDt
                // as passed through dateTime().
                loader = new CursorLoader(activity, SwiftProviderContract.UserLocView.uri, SwiftProviderContract.UserLocView.projection, null, null, "IsDflt DESC,Status DESC, dateTime(ModDt) DESC");
                break;
            default:
                Log.i("SwiftApp", logTag + ".onCreateLoader(....)--->DFLT");
        }

        // Remains null for any id other than the USER_LOC_VW code.
        return loader;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The raw callback type delivers the result as an Object, so it is cast to the Cursor that
        // the CursorLoader returns.
        populateLocations(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        //--Do Nothing--
    }
}
