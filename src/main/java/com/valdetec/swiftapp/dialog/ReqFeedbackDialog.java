/*
 * Displays a requester's name, a star rating and feedback text in a titleless, read-only dialog.
 * The three values come from the bundle given to newInstance. onSaveInstanceState copies them with
 * the dismissed flag, and onCreate rebuilds args from them so that onCreateView can fill the views
 * again after recreation.
 */
package com.valdetec.swiftapp.dialog;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RatingBar;
import android.widget.TextView;

import com.valdetec.swiftapp.R;

public class ReqFeedbackDialog extends DialogFragment {
    /**
     * Static, so each constructed instance sets it to the simple class name.
     */
    private static String TAG;

    public ReqFeedbackDialog() {
        TAG = getClass().getSimpleName();
    }

    private Bundle args;
    private boolean dismissed = false;

    public static ReqFeedbackDialog newInstance(Bundle args) {
        ReqFeedbackDialog frag = new ReqFeedbackDialog();
        frag.args = args;
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        if (savedInstance != null) {
            dismissed = savedInstance.getBoolean("Dismiss_Key");

            args = new Bundle();
            args.putString("Requester_Key", savedInstance.getString("Requester_Key"));
            args.putFloat("Rating_Key", savedInstance.getFloat("Rating_Key"));
            args.putString("Feedback_Key", savedInstance.getString("Feedback_Key"));
        }
        // A dialog that was dismissed before recreation is closed at once instead of being shown
        // again.
        if (dismissed) dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        // The title bar is removed before the layout is inflated and attached.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View v = inflater.inflate(R.layout.req_feedback_dlg, container, false);

        ((TextView)v.findViewById(R.id.reqFeedbackDlgReqTv)).setText(args.getString("Requester_Key"));
        ((RatingBar)v.findViewById(R.id.reqFeedbackDlgRatingRb)).setRating(args.getFloat("Rating_Key"));
        ((TextView)v.findViewById(R.id.reqFeedbackDlgFeedbackTv)).setText(args.getString("Feedback_Key"));
        return v;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Saved with the state so that a dismissed dialog stays closed after recreation.
        dismissed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle saveDlg) {
        super.onSaveInstanceState(saveDlg);

        saveDlg.putBoolean("Dismiss_Key", dismissed);
        saveDlg.putString("Requester_Key", args.getString("Requester_Key"));
        // The rating is stored as a float, matching the value that RatingBar.setRating takes in
        // onCreateView.
        saveDlg.putFloat("Rating_Key", args.getFloat("Rating_Key"));
        saveDlg.putString("Feedback_Key", args.getString("Feedback_Key"));
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
