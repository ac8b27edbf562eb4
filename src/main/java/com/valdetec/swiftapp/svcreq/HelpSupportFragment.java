/*
 * Shows the help and support screen as a fragment whose action bar carries a custom title, an icon
 * and a support menu item. onAttach keeps the host activity and its action bar, and
 * onCreateOptionsMenu uses both to build the bar; it runs because onCreateView turns the options
 * menu on. A click on the support item posts a message to SupportDialogHandler, which shows a
 * fresh SupportDialog after removing any copy already shown under the same tag. onDetach clears
 * the kept references, so the menu code depends on the fragment being attached.
 */
package com.valdetec.swiftapp.svcreq;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdetec.swiftapp.R;
import com.valdetec.swiftapp.dialog.SupportDialog;

public class HelpSupportFragment extends Fragment {
    private static HelpSupportFragment instance;

    private Activity activity;
    private ActionBar actionBar;


    /**
     * Lazily builds one shared fragment on the first call and hands back that same object on every
     * later call.
     */
    public static HelpSupportFragment getInstance() {
        if (instance == null) {
            instance = new HelpSupportFragment();
        }
        return instance;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The activity and action bar are kept only when the context is an Activity;
        // onCreateOptionsMenu dereferences both, so it relies on this branch having run.
        if (context instanceof Activity) {
            this.activity = (Activity) context;
            this.actionBar = activity.getActionBar();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping both references keeps the fragment from holding on to an activity it is no
        // longer attached to.
        this.activity = null;
        this.actionBar = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater){
        //--Remove Title--
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        //--Set Icon--
        actionBar.setIcon(R.mipmap.ic_sa_help_support);
        //--Set Title--
        View customView = activity.getLayoutInflater().inflate(R.layout.action_bar, null);
        TextView customViewText =(TextView)customView.findViewById(R.id.actionBarTitleTv);
        customViewText.setText(R.string.titleHelpSupport);
        customViewText.setTextColor(getResources().getColor(R.color.black));
        //--Show Bar--
        actionBar.setCustomView(customView);
        //--Setup menu--
        menu.clear();
        // The menu is cleared first so that items from an earlier inflation are not kept alongside
        // the freshly inflated ones.
        menuInflater.inflate(R.menu.sa_all_ab_mn,menu);
        //--Get Support Dialog menu--
        MenuItem getSupportItem = menu.findItem(R.id.abMnGetSupportsItem);
        View getSupportItemView = getSupportItem.getActionView();
        getSupportItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is shown through a posted message, so it appears when the handler's
                // message is processed on this thread's looper; each click builds a new
                // SupportDialog.
                Message.obtain(new SupportDialogHandler(activity, SupportDialog.newInstance()),null).sendToTarget();
            }
        });
        getSupportItem.setVisible(true);

        super.onCreateOptionsMenu(menu,menuInflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //--Create View--
        View view = inflater.inflate(R.layout.help_support_frag, container, false);
        // Turning the options menu on here is what makes the framework call onCreateOptionsMenu
        // for this fragment.
        this.setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    /**
     * Holds one dialog and the activity whose fragment manager shows it; the dialog is displayed
     * only when a message reaches handleMessage.
     */
    private static class SupportDialogHandler extends Handler {
        //******************
        //**Private Fields**
        //******************
        private SupportDialog dialog;
        private Activity activity;

        //********************
        //**Public Interface**
        //********************
        SupportDialogHandler(Activity activity, SupportDialog dialog) {
            this.activity = activity;
            this.dialog = dialog;
        }


        //****************
        //**Public Calls**
        //****************
        @Override
        public void handleMessage(Message msg) {
            //++ Get dialog ++
            String dialogTag = SupportDialog.class.getSimpleName();
            FragmentManager fragmentManager = activity.getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            //++ Does it exist ++
            Fragment prev=fragmentManager.findFragmentByTag(dialogTag);
            // Any dialog already under this tag is removed in the same transaction that show()
            // adds and commits the new one, so at most one support dialog is on screen.
            if (prev!=null) {
                fragmentTransaction.remove(prev);
            }
            //++ Show dialog ++
            dialog.show(fragmentTransaction, dialogTag);
        }
    }
}
