/*
 * Shows a list of service feedback entries with their average rating in a rating bar. newInstance
 * receives the entries as a JSON array, and onCreateView parses it into SvcFeedback objects,
 * averages their ratings and hands the list to an SvcFeedbackAdapter. The JSON text and the
 * dismissed flag are saved and restored across recreation, and a dialog that was already closed
 * dismisses itself again in onCreate.
 */
package com.valdetec.swiftapp.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.RatingBar;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valdetec.lib.model.SvcFeedback;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.swiftapp.R;
import com.valdetec.swiftapp.adapter.SvcFeedbackAdapter;

import java.lang.reflect.Type;
import java.util.List;

public class FeedbackListDialog extends DialogFragment {

    //Helpers
    private static Gson gson = SaUtil.createGson();
    private static String className;

    //View elements
    private Activity activity;

    //Runtime
    private String content;
    private boolean dismissed = false;

    public FeedbackListDialog(){
        className = getClass().getSimpleName();
    }

    /**
     * Stores the raw JSON array text; parsing waits until onCreateView.
     */
    public static FeedbackListDialog newInstance(String content){

        FeedbackListDialog dlg = new FeedbackListDialog();
        dlg.content = content;
        return dlg;
    }

    @Override
    public void onAttach(Context ctx){
        super.onAttach(ctx);

        if(ctx instanceof Activity){
            activity = (Activity)ctx;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        className = getClass().getSimpleName();

        if(savedInstanceState != null) {

            // Reads the same two keys that onSaveInstanceState writes.
            content = savedInstanceState.getString("Content_Key");
            dismissed = savedInstanceState.getBoolean("Dismiss_Key");
        }

        //Set dialog state
        if(dismissed){
            this.dismiss();
        }
    }

    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        //Set view properties
        this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View root = inflater.inflate(R.layout.svc_feedback_lv_dlg, container, false);

        //Set view properties
        RatingBar viewRating = (RatingBar)root.findViewById(R.id.svcFeedbackLvDlgRatingRb);
        // A parse error or a missing list throws inside this block and is only logged, which
        // leaves the rating bar and list unset while the view is still returned.
        try {
            Type type = new TypeToken<List<SvcFeedback>>(){}.getType();
            List<SvcFeedback> feedback = gson.fromJson(content, type);

            //Compute average rating
            int cumulativeRating = 0;
            // Ratings are summed as ints and then divided as floats so the mean keeps its
            // fraction: ratings 4 and 5 give 9 / 2 = 4.5, not 4.
            for(SvcFeedback f:feedback){
                cumulativeRating += f.getRating();
            }
            int numEntries = feedback.size();
            float rating = 0;
            // An empty list leaves the rating at 0 instead of the NaN that a float 0/0 would give.
            if(numEntries > 0){
                rating = (float)cumulativeRating / (float)numEntries;
            }
            viewRating.setRating(rating);

            //Adapt feedback to list
            ListView viewFb = (ListView)root.findViewById(R.id.svcFeedbackLvDlgFeedbackLv);
            // The adapter receives the same list that produced the average.
            SvcFeedbackAdapter fbAdapter = new SvcFeedbackAdapter(activity, feedback);
            viewFb.setAdapter(fbAdapter);

        }catch(RuntimeException rx) {
            Log.i("SwiftApp", className + ".handleMessage(Message msg)--->RNX<" + rx.getMessage() + ">");
        }

        return root;
    }

    @Override
    public void onDismiss(DialogInterface dialog){

        super.onDismiss(dialog);

        //Change state
        dismissed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle state){
        super.onSaveInstanceState(state);

        state.putString("Content_Key", content);
        state.putBoolean("Dismiss_Key", dismissed);
    }
}
