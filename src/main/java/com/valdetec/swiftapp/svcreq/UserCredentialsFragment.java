/*
 * Lists the user's stored credentials from a content provider and lets the user open a dialog to
 * add one. onCreate starts a loader whose id is the USER_CRED view code; the loader manager then
 * calls onCreateLoader to build a CursorLoader for that id and, once the query returns,
 * onLoadFinished, which passes the cursor to populateCredentials to fill the list and toggle a
 * setup hint. onAttach must run first: it keeps the activity, action bar, a drawable and the
 * UiCallback host that the menu handlers use for navigation. The title leads to the HELP_SUPPORT
 * screen, the home item to SA_MAIN, and the add item to a new-credential dialog.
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

import com.valdetec.lib.mapper.UserCredMapper;
import com.valdetec.lib.util.Codes;
import com.valdetec.lib.util.SwiftProviderContract;
import com.valdetec.swiftapp.R;
import com.valdetec.swiftapp.adapter.UserCredAdapter;
import com.valdetec.swiftapp.dialog.UserCredDialog;
import com.valdetec.swiftapp.handlers.PressStateListener;
import com.valdetec.swiftapp.handlers.ShowUserCredDialogHandler;
import com.valdetec.swiftapp.handlers.UiCallback;

public class UserCredentialsFragment extends Fragment implements LoaderManager.LoaderCallbacks {
    /**
     * Static, so all instances share it; each constructor call sets it to the runtime class's
     * simple name.
     */
    private static String logTag;

    private Activity activity;
    private ActionBar actionBar;
    private Drawable buttonBackground;
    private UiCallback listener;

    private LinearLayout setupHintLayout;
    private ListView credentialsList;

    public UserCredentialsFragment() {
        UserCredentialsFragment.logTag = getClass().getSimpleName();
    }

    public static UserCredentialsFragment newInstance() {
        return new UserCredentialsFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity) {
            this.activity = (Activity) context;
            this.actionBar = activity.getActionBar();
            this.buttonBackground = activity.getDrawable(R.drawable.sa_border_std_btn_down);

            try {
                // The host must implement UiCallback; if it does not, the cast failure is logged
                // and rethrown with a message naming the activity, which aborts the attach.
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
        // The ViewType code doubles as the loader id; onCreateLoader and populateCredentials map
        // it back through fromCode to pick their case.
        getLoaderManager().initLoader(Codes.ViewType.USER_CRED.getCode(), null, this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        //--Setup menu--
        menu.clear();
        // Cleared before inflating so earlier items do not remain next to the newly inflated ones.
        menuInflater.inflate(R.menu.sa_all_ab_mn,menu);
        //--Remove Title--
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        //--Set Icon--
        actionBar.setIcon(R.mipmap.ic_sa_credential);
        //--Set Title--
        View customView = activity.getLayoutInflater().inflate(R.layout.action_bar, null);
        TextView customViewText =(TextView)customView.findViewById(R.id.actionBarTitleTv);
        customViewText.setText(R.string.titleCredentials);
        // Touching the title uses the drawable loaded in onAttach and, on release, asks the host
        // to navigate to the HELP_SUPPORT screen with an empty Bundle.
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
        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onNavigate(Codes.ScreenId.SA_MAIN,new Bundle());
            }
        });
        abMenuItem.setVisible(true);
        //--Add User Credential menu--
        MenuItem addCredentialMenuItem = menu.findItem(R.id.userPfDfltAbMnAddItem);
        View addCredentialMenuItemView = addCredentialMenuItem.getActionView();
        addCredentialMenuItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAddCredentialScreen();
            }
        });
        addCredentialMenuItem.setVisible(true);

        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        //--Create view
        View v = inflater.inflate(R.layout.user_cred_frag, container, false);
        //++Hint Layout++
        this.setupHintLayout=(LinearLayout) v.findViewById(R.id.userCredFragSetupHintLl);
        //++Credential List++
        this.credentialsList=(ListView) v.findViewById(R.id.userCredFragLv);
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
        // Adds a true flag under Dismiss_Key to the saved state, next to whatever the base class
        // saves.
        outState.putBoolean("Dismiss_Key", true);
    }

    /**
     * Builds the dialog arguments, a localized title and the ADD action code, and posts them to a
     * handler that shows a new UserCredDialog built from them.
     */
    private void openAddCredentialScreen() {
        Bundle params = new Bundle();
        params.putString("Title_Key", activity.getResources().getString(R.string.titleNewCredential));
        params.putInt("ActType_Key", Codes.ActionType.ADD.getCode());
        //++Show dialog++
        Message.obtain(new ShowUserCredDialogHandler(activity, UserCredDialog.newInstance(params)), null).sendToTarget();
    }

    /**
     * Runs on each finished load: for the USER_CRED id it maps every row through UserCredMapper
     * and replaces the list's adapter with a new one, so the list shows the latest cursor.
     */
    public synchronized void populateCredentials(Loader<Cursor> loader, Cursor data) {
        // Puts the cursor before the first row so reading starts at row one, wherever an earlier
        // pass left it.
        data.moveToPosition(-1);

        switch (Codes.ViewType.fromCode(loader.getId())) {
            case USER_CRED:
                credentialsList.setAdapter(new UserCredAdapter(activity, new UserCredMapper().readUserCredList(data)));

                // A count of 0 shows the setup hint in place of an empty list; one or more rows
                // hide it.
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
            case USER_CRED:
                // Orders rows by Status descending, then by ModDt through dateTime() newest first,
                // with UserCredId descending breaking ties; two rows with equal status and date
                // list the larger id first.
                loader = new CursorLoader(activity, SwiftProviderContract.UserCred2.selUri, SwiftProviderContract.UserCred2.projection, null, null, "Status DESC, dateTime(ModDt) DESC,UserCredId DESC");
                break;
            default:
                Log.i("SwiftApp", logTag + ".onCreateLoader(....)--->DFLT");
        }

        // Stays null for any id other than the USER_CRED code.
        return loader;
    }


    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The raw LoaderCallbacks type hands the result over as an Object, so it is cast back to
        // the Cursor the CursorLoader produced.
        populateCredentials(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        //Do Nothing
    }
}
