/*
 * Closes out a finished service request: the dialog shows the request's reference, category, rate
 * and durations, lets the user tick up to seven related requests whose service durations are added
 * to the billed total, and collects a rating and feedback. The host activity must implement both
 * UiCallback and BtPmtTransListener, which onAttach casts it to. Pressing the payment button
 * reports the view state to the host, builds a pending BtPmtTrans and sends an encrypted token
 * request on a background thread through HttpsWsRun. PaymentHandler then decrypts the reply and
 * launches the Braintree payment screen. The request, related list and view state live in fields
 * set by newInstance and are carried across recreation as Gson JSON in the saved-state Bundle.
 */
package com.valdetec.swiftapp.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.braintreepayments.api.PaymentRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valdetec.lib.model.BasicPairIntInt;
import com.valdetec.lib.model.BtPmtTrans;
import com.valdetec.lib.model.BtToken;
import com.valdetec.lib.model.SecMsgReq;
import com.valdetec.lib.model.SecMsgResp;
import com.valdetec.lib.model.SvcReqRel;
import com.valdetec.lib.model.SvcReqVw;
import com.valdetec.lib.util.AppConfig;
import com.valdetec.lib.util.CryptoHelper;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.lib.util.Codes.BillingUnit;
import com.valdetec.lib.util.Codes.EncodingType;
import com.valdetec.lib.util.Codes.EscrowStatus;
import com.valdetec.lib.util.Codes.PaymentStatus;
import com.valdetec.lib.util.Codes.RequestStatus;
import com.valdetec.lib.util.Codes.ResourceKind;
import com.valdetec.lib.util.Codes.ServiceCategory;
import com.valdetec.lib.util.net.Endpoints;
import com.valdetec.swiftapp.R;
import com.valdetec.swiftapp.anim.ServiceResources;
import com.valdetec.swiftapp.handlers.UiCallback;
import com.valdetec.swiftapp.runnable.HttpsWsRun;
import com.valdetec.swiftapp.service.UserService;
import com.valdetec.swiftapp.svcreq.BtPmtTransListener;
import com.valdetec.swiftapp.svcreq.BundleActionListener;
import com.valdetec.swiftapp.svcreq.SvcReqMgtFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ServiceCompletionDialog extends DialogFragment implements BundleActionListener {
    /**
     * Static, so it is reassigned by every constructor call and onCreate; the static
     * PaymentHandler reads it when logging.
     */
    private static String logTag;
    private static Gson gson = SaUtil.createGson();
    private static UserService userSession = UserService.getInstance();
    private static CryptoHelper secureMessenger = CryptoHelper.getInstance();
    /**
     * Status code passed with every token request built in submitPayment.
     */
    private static int activeStatus = RequestStatus.ACTIVE.getCode();
    private static ServiceResources resourceFormatter = ServiceResources.getInstance();
    private Activity activity;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private UiCallback host;
    private BtPmtTransListener paymentCallback;
    /**
     * Restored in onCreate, which dismisses the dialog at once when it is true; onDismiss resets
     * it to false.
     */
    private boolean dismissRequested = false;
    private View rootView;
    private ScrollView scrollView;
    private RadioGroup ratingGroup;
    /**
     * Checkbox slots are fixed by position: relCheckN always stands for relatedRequests.get(N), so
     * only the first seven related entries can be shown or billed.
     */
    private CheckBox relCheck0;
    private CheckBox relCheck1;
    private CheckBox relCheck2;
    private CheckBox relCheck3;
    private CheckBox relCheck4;
    private CheckBox relCheck5;
    private CheckBox relCheck6;
    private TextView totalView;
    private SvcReqVw svcRequest;
    private List<SvcReqRel> relatedRequests;
    /**
     * Ids of the ticked related requests, rebuilt from scratch on each updateTotal; null until the
     * first call.
     */
    private List<Long> refIds;
    /**
     * Service duration of the main request, the base that related durations are added to.
     */
    private double svcDuration = 0d;
    /**
     * Last total computed by updateTotal; submitPayment sends this value as the transaction
     * amount.
     */
    private double totalAmount = 0d;
    /**
     * Text placed into the feedback field when the view is built and written to the saved state.
     */
    private String feedback;
    /**
     * Pair sent to the host as JSON; cancel sets its value to 1 before sending it.
     */
    private BasicPairIntInt viewState;
    private TextView feedbackField;

    /**
     * Android recreates fragments through this no-arg constructor, so the data fields must then
     * come from the saved-state Bundle in onCreate.
     */
    public ServiceCompletionDialog() {
        logTag = this.getClass().getSimpleName();
        refIds = null;
    }

    /**
     * Fields are set directly rather than through an arguments Bundle, so after recreation they
     * exist only if onSaveInstanceState ran. svcRequest must not be null, since its duration is
     * read here.
     */
    public static ServiceCompletionDialog newInstance(SvcReqVw svcRequest, List<SvcReqRel> relatedRequests, BasicPairIntInt viewState) {
        ServiceCompletionDialog dlg = new ServiceCompletionDialog();
        dlg.svcRequest = svcRequest;
        dlg.relatedRequests = relatedRequests;
        dlg.svcDuration = svcRequest.getSvcDur();
        dlg.viewState = viewState;
        return dlg;
    }

    /**
     * Notifies the host with this fragment's source key and a view state whose value is 1, then
     * closes the dialog; host must already be set by onAttach.
     */
    private void cancel() {
        Bundle results = new Bundle();
        results.putString("ActSrc_Key", SvcReqMgtFragment.class.getSimpleName());
        viewState.setVal(1);
        results.putString("VwState_Key", gson.toJson(viewState));
        host.onNotify(results);
        this.dismiss();
    }

    /**
     * Recomputes the bill from the checkbox states and is called by every checkbox listener.
     * Example: rate 40, main service duration 2.5, related durations 1.0 and 0.5 both ticked gives
     * 4.0 × 40 = 160.00 and two refIds; unticking the second gives 3.5 × 40 = 140.00. Entries past
     * index 6 have no checkbox and are never added.
     */
    private void updateTotal() {
        refIds = new ArrayList<>();
        double pmtDuration = svcDuration;
        for (int i = 0; i < relatedRequests.size(); i++) {
            SvcReqRel rel = relatedRequests.get(i);
            if (i == 0 && relCheck0.isChecked()) {
                refIds.add(rel.getSvcReqId());
                pmtDuration = pmtDuration + rel.getSvcDur();
            }
            if (i == 1 && relCheck1.isChecked()) {
                refIds.add(rel.getSvcReqId());
                pmtDuration = pmtDuration + rel.getSvcDur();
            }
            if (i == 2 && relCheck2.isChecked()) {
                refIds.add(rel.getSvcReqId());
                pmtDuration = pmtDuration + rel.getSvcDur();
            }
            if (i == 3 && relCheck3.isChecked()) {
                refIds.add(rel.getSvcReqId());
                pmtDuration = pmtDuration + rel.getSvcDur();
            }
            if (i == 4 && relCheck4.isChecked()) {
                refIds.add(rel.getSvcReqId());
                pmtDuration = pmtDuration + rel.getSvcDur();
            }
            if (i == 5 && relCheck5.isChecked()) {
                refIds.add(rel.getSvcReqId());
                pmtDuration = pmtDuration + rel.getSvcDur();
            }
            if (i == 6 && relCheck6.isChecked()) {
                refIds.add(rel.getSvcReqId());
                pmtDuration = pmtDuration + rel.getSvcDur();
            }
        }
        // Rate is multiplied by the summed duration, whether the billing unit is a day or an hour.
        totalAmount = svcRequest.getRate() * pmtDuration;
        totalView.setText(String.format(activity.getString(R.string.valDollarAmt), AppConfig.twoDecimalFormat.format(totalAmount)));
    }

    /**
     * The host is notified with viewState unchanged, unlike cancel, which sets its value to 1.
     */
    private void submitPayment() {
        //Report view state to host//
        Bundle results = new Bundle();
        results.putString("ActSrc_Key", SvcReqMgtFragment.class.getSimpleName());
        results.putString("VwState_Key", gson.toJson(viewState));
        host.onNotify(results);
        //Build BtPmtTrans//
        BtPmtTrans transaction = new BtPmtTrans();
        // -1 is sent as the transaction id; the pending and hold-pending codes mark it as not yet
        // paid.
        transaction.setBtPmtTransId(-1L);
        transaction.setUserId(userSession.getUserId());
        transaction.setCrtDt(new Date());
        transaction.setSvcReqId(svcRequest.getSvcReqId());
        transaction.setAmount(Double.parseDouble(AppConfig.twoDecimalFormat.format(svcRequest.getSvcDur() * svcRequest.getRate())));
        transaction.setPmtStatus(PaymentStatus.PENDING.getCode());
        transaction.setRsrcType(svcRequest.getRsrcType());
        transaction.setSvcUserId(svcRequest.getSvcUserId());
        transaction.setSvcName(svcRequest.getSvcName());
        transaction.setRefId(svcRequest.getRefId());
        transaction.setReqDt(svcRequest.getReqDt());
        transaction.setSvcRate(svcRequest.getRate());
        transaction.setDur(svcRequest.getDur());
        transaction.setSvcDur(svcRequest.getSvcDur());
        transaction.setEscrowStatus(EscrowStatus.HOLD_PENDING.getCode());
        transaction.setReceipt("");
        //Create Token//
        BtToken pmtReq = new BtToken();
        pmtReq.setUserId(userSession.getUserId());
        pmtReq.setSvcReqId(svcRequest.getSvcReqId());
        pmtReq.setCrtDt(new Date());
        //Add feedback, rating and totals to BtPmtTrans//
        transaction.setFeedback(feedbackField.getText().toString().trim());
        transaction.setRating(selectedRating());
        transaction.setDur(svcDuration);
        transaction.setAmount(totalAmount);
        // Carries the ids gathered by the latest updateTotal, so the server gets the same related
        // requests that the shown total counted.
        transaction.setRefIds(refIds);
        //Create Token Request Message//
        SecMsgReq request = secureMessenger.buildRequest(0, userSession.getServerPublicKey(), gson.toJson(pmtReq), activeStatus);
        // "Token" is the same key PaymentHandler reads the reply under. The handler keeps only the
        // activity, callback and transaction, so the reply can still be handled after the click
        // listener dismisses this dialog. It is created on the click's thread, so handleMessage
        // runs there.
        Thread thread = new Thread(new HttpsWsRun(new PaymentHandler(activity, paymentCallback, transaction), ResourceKind.TOKEN, Endpoints.TOKEN_ENDPOINT, "Token", EncodingType.STRING, gson.toJson(request)));
        thread.start();
    }

    /**
     * Maps the checked radio button to 1 through 5; with no button checked the id matches no case,
     * the default branch logs, and the rating stays 5.
     */
    private int selectedRating() {
        int rating = 5;
        switch (ratingGroup.getCheckedRadioButtonId()) {
            case R.id.svcCompDlgRb1:
                rating = 1;
                break;
            case R.id.svcCompDlgRb2:
                rating = 2;
                break;
            case R.id.svcCompDlgRb3:
                rating = 3;
                break;
            case R.id.svcCompDlgRb4:
                rating = 4;
                break;
            case R.id.svcCompDlgRb5:
                rating = 5;
                break;
            default:
                Log.i("SwiftApp", logTag + ".onCreateDialog(Bundle savedInstanceState))--->rating-->Default");
                break;
        }
        return rating;
    }

    /**
     * Empty: the primary action does nothing in this dialog.
     */
    @Override
    public void onPrimaryAction(Bundle actionContext) {

    }

    /**
     * The secondary action closes the dialog without notifying the host.
     */
    @Override
    public void onSecondaryAction(Bundle actionContext) {
        dismiss();
    }

    /**
     * Only an Activity context sets the fields; both interfaces are cast, callback first, and a
     * failed cast is logged and rethrown naming the host.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            activity = (Activity)context;
            try {
                paymentCallback = (BtPmtTransListener)activity;
                host = (UiCallback)activity;
            } catch (ClassCastException ccx) {
                Log.i("SwiftApp", logTag + ".onAttach(Activity activity)--->CCX<" + ccx.getMessage() + ">");
                throw new ClassCastException(activity.toString() + " missing implementation!");
            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    /**
     * On recreation the request, related list and view state are rebuilt from JSON, and
     * svcDuration is recomputed from the restored request before any view code reads it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logTag = this.getClass().getSimpleName();
        if (savedInstanceState != null) {
            dismissRequested = savedInstanceState.getBoolean("Dismiss_Key");
            feedback = savedInstanceState.getString("Feedback_Key");
            svcRequest = gson.fromJson(savedInstanceState.getString("SvcReqExt_Key"), SvcReqVw.class);
            // A TypeToken is needed because the generic element type of List is erased at runtime
            // and Gson would otherwise not build SvcReqRel objects.
            relatedRequests = gson.fromJson(savedInstanceState.getString("SvcReqRel_Key"), new TypeToken<List<SvcReqRel>>() {}.getType());
            svcDuration = svcRequest.getSvcDur();
            viewState = gson.fromJson(savedInstanceState.getString("VwState_Key"), BasicPairIntInt.class);
        }
        // Runs after restore so a dialog saved as dismissed closes immediately.
        if (dismissRequested) this.dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Dialog dialog = this.getDialog();
        // The title feature must be requested before the content view is added, so it comes before
        // the dialog shows the returned view.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        rootView = inflater.inflate(R.layout.svc_comp_dlg, container, false);
        // The category code picks both the icon and the sub-category name shown below.
        ServiceCategory cat = ServiceCategory.fromCode(svcRequest.getRsrcType());
        ImageView resource = (ImageView)rootView.findViewById(R.id.svcCompDlgRsrcTypeImg);
        resource.setImageDrawable(resourceFormatter.getIcon(cat));
        TextView textView = (TextView)rootView.findViewById(R.id.svcCompDlgRefTv);
        textView.setText(svcRequest.getRefId());
        textView = (TextView)rootView.findViewById(R.id.svcCompDlgSubCatTv);
        textView.setText(resourceFormatter.getCategoryName(cat, svcRequest.getCat1(), svcRequest.getCat2()));
        textView = (TextView)rootView.findViewById(R.id.svcCompDlgSvcNameTv);
        textView.setText(svcRequest.getSvcName());
        TextView rateView = (TextView)rootView.findViewById(R.id.svcCompDlgRateTv);
        TextView durTypeView = (TextView)rootView.findViewById(R.id.svcCompDlgDurTypeLblTv);
        TextView svcDurTypeView = (TextView)rootView.findViewById(R.id.svcCompDlgSvcDurTypeLblTv);
        TextView durationView = (TextView)rootView.findViewById(R.id.svcCompDlgDurationTv);
        TextView svcDurationView = (TextView)rootView.findViewById(R.id.svcCompDlgSvcDurationTv);
        // Day billing shows whole-number requested days and a two-decimal service duration; every
        // other unit is treated as hours with one decimal.
        if (svcRequest.getDurType() == BillingUnit.DAY.getCode()) {
            rateView.setText(String.format(activity.getString(R.string.valRateDay), AppConfig.intFormat.format(svcRequest.getRate())));
            durTypeView.setText(activity.getString(R.string.lblReqDurDay1));
            durationView.setText(AppConfig.intFormat.format(svcRequest.getDur()));
            svcDurTypeView.setText(activity.getString(R.string.lblSvcDurDay));
            svcDurationView.setText(AppConfig.twoDecimalFormat.format(svcRequest.getSvcDur()));
        } else {
            rateView.setText(String.format(activity.getString(R.string.valRateHr), AppConfig.intFormat.format(svcRequest.getRate())));
            durTypeView.setText(activity.getString(R.string.lblReqDurHr1));
            durationView.setText(AppConfig.oneDecimalFormat.format(svcRequest.getDur()));
            svcDurTypeView.setText(activity.getString(R.string.lblSvcDurHr));
            svcDurationView.setText(AppConfig.oneDecimalFormat.format(svcRequest.getSvcDur()));
        }
        // Must be assigned before the related loop below, because setChecked fires the listeners,
        // which call updateTotal and write to this view.
        totalView = (TextView)rootView.findViewById(R.id.svcCompDlgTotalTv);
        LinearLayout rpt0Ll = (LinearLayout)rootView.findViewById(R.id.svcCompDlgRpt0Ll);
        LinearLayout rpt1Ll = (LinearLayout)rootView.findViewById(R.id.svcCompDlgRpt1Ll);
        LinearLayout rpt2Ll = (LinearLayout)rootView.findViewById(R.id.svcCompDlgRpt2Ll);
        LinearLayout rpt3Ll = (LinearLayout)rootView.findViewById(R.id.svcCompDlgRpt3Ll);
        LinearLayout rpt4Ll = (LinearLayout)rootView.findViewById(R.id.svcCompDlgRpt4Ll);
        LinearLayout rpt5Ll = (LinearLayout)rootView.findViewById(R.id.svcCompDlgRpt5Ll);
        LinearLayout rpt6Ll = (LinearLayout)rootView.findViewById(R.id.svcCompDlgRpt6Ll);
        // All seven checkboxes get listeners before any is checked, so each setChecked(true) in
        // the loop triggers a recompute with every slot field already set.
        relCheck0 = (CheckBox)rootView.findViewById(R.id.svcCompDlgRpt0Cb);
        relCheck0.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateTotal();
            }
        });
        relCheck1 = (CheckBox)rootView.findViewById(R.id.svcCompDlgRpt1Cb);
        relCheck1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateTotal();
            }
        });
        relCheck2 = (CheckBox)rootView.findViewById(R.id.svcCompDlgRpt2Cb);
        relCheck2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateTotal();
            }
        });
        relCheck3 = (CheckBox)rootView.findViewById(R.id.svcCompDlgRpt3Cb);
        relCheck3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateTotal();
            }
        });
        relCheck4 = (CheckBox)rootView.findViewById(R.id.svcCompDlgRpt4Cb);
        relCheck4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateTotal();
            }
        });
        relCheck5 = (CheckBox)rootView.findViewById(R.id.svcCompDlgRpt5Cb);
        relCheck5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateTotal();
            }
        });
        relCheck6 = (CheckBox)rootView.findViewById(R.id.svcCompDlgRpt6Cb);
        relCheck6.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateTotal();
            }
        });
        TextView rpt0Tv = (TextView)rootView.findViewById(R.id.svcCompDlgRpt0Tv);
        TextView rpt1Tv = (TextView)rootView.findViewById(R.id.svcCompDlgRpt1Tv);
        TextView rpt2Tv = (TextView)rootView.findViewById(R.id.svcCompDlgRpt2Tv);
        TextView rpt3Tv = (TextView)rootView.findViewById(R.id.svcCompDlgRpt3Tv);
        TextView rpt4Tv = (TextView)rootView.findViewById(R.id.svcCompDlgRpt4Tv);
        TextView rpt5Tv = (TextView)rootView.findViewById(R.id.svcCompDlgRpt5Tv);
        TextView rpt6Tv = (TextView)rootView.findViewById(R.id.svcCompDlgRpt6Tv);
        // Rows are made visible only for existing entries, and each starts checked, so the first
        // total counts every shown related request.
        if (relatedRequests.size() > 0) {
            LinearLayout relReq = (LinearLayout)rootView.findViewById(R.id.svcCompDlgRelReqLl);
            SvcReqRel rel;
            for (int i = 0; i < relatedRequests.size(); i++) {
                rel = relatedRequests.get(i);
                if (i == 0) {
                    rpt0Ll.setVisibility(View.VISIBLE);
                    relCheck0.setText(rel.getRefId());
                    relCheck0.setChecked(true);
                    rpt0Tv.setText(AppConfig.oneDecimalFormat.format(rel.getSvcDur()));
                }
                if (i == 1) {
                    rpt1Ll.setVisibility(View.VISIBLE);
                    relCheck1.setText(rel.getRefId());
                    relCheck1.setChecked(true);
                    rpt1Tv.setText(AppConfig.oneDecimalFormat.format(rel.getSvcDur()));
                }
                if (i == 2) {
                    rpt2Ll.setVisibility(View.VISIBLE);
                    relCheck2.setText(rel.getRefId());
                    relCheck2.setChecked(true);
                    rpt2Tv.setText(AppConfig.oneDecimalFormat.format(rel.getSvcDur()));
                }
                if (i == 3) {
                    rpt3Ll.setVisibility(View.VISIBLE);
                    relCheck3.setText(rel.getRefId());
                    relCheck3.setChecked(true);
                    rpt3Tv.setText(AppConfig.oneDecimalFormat.format(rel.getSvcDur()));
                }
                if (i == 4) {
                    rpt4Ll.setVisibility(View.VISIBLE);
                    relCheck4.setText(rel.getRefId());
                    relCheck4.setChecked(true);
                    rpt4Tv.setText(AppConfig.oneDecimalFormat.format(rel.getSvcDur()));
                }
                if (i == 5) {
                    rpt5Ll.setVisibility(View.VISIBLE);
                    relCheck5.setText(rel.getRefId());
                    relCheck5.setChecked(true);
                    rpt5Tv.setText(AppConfig.oneDecimalFormat.format(rel.getSvcDur()));
                }
                if (i == 6) {
                    rpt6Ll.setVisibility(View.VISIBLE);
                    relCheck6.setText(rel.getRefId());
                    relCheck6.setChecked(true);
                    rpt6Tv.setText(AppConfig.oneDecimalFormat.format(rel.getSvcDur()));
                }
            }
            relReq.setVisibility(View.VISIBLE);
        }
        // Needed when the list is empty, since no listener then fires; the total is just rate ×
        // svcDuration.
        updateTotal();
        feedbackField = (TextView)rootView.findViewById(R.id.svcCompDlgFeedbackEt);
        // On first creation feedback is null, and setText(null) leaves the field empty.
        feedbackField.setText(feedback);
        feedbackField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, final boolean hasFocus) {
            }
        });
        ratingGroup = (RadioGroup)rootView.findViewById(R.id.svcCompDlgFeedbackRg);
        scrollView = (ScrollView)rootView.findViewById(R.id.svcCompDlgSv);
        // Detects the soft keyboard by comparing the root view height with the visible window
        // frame. Example: root 1920 px and visible frame 1100 px give 820 px, over 80, so the view
        // scrolls to the bottom. fullScroll is posted so it runs after the current layout pass.
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect bufferRect = new Rect();
                rootView.getWindowVisibleDisplayFrame(bufferRect);
                int heightDiff = rootView.getRootView().getHeight() - (bufferRect.bottom - bufferRect.top);
                // Soft keyboard shown: scroll to the bottom
                if (heightDiff > 80) {
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(View.FOCUS_DOWN);
                        }
                    });
                }
            }
        };
        // Removed again in onDismiss.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        Button button = (Button)rootView.findViewById(R.id.svcCompDlgCancelBtn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel();
            }
        });
        // Submits, then dismisses at once; the token reply is handled by PaymentHandler without
        // this dialog.
        button = (Button)rootView.findViewById(R.id.svcCompDlgPaymentBtn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPayment();
                dismiss();
            }
        });
        return rootView;
    }

    /**
     * Unregisters the layout listener added in onCreateView so the observer stops calling into a
     * closed dialog.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        dismissRequested = false;
    }

    /**
     * The request and related list are stored as Gson JSON under the same keys that onCreate reads
     * back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("Dismiss_Key", dismissRequested);
        outState.putString("Feedback_Key", feedback);
        outState.putInt("Rating_Key", selectedRating());
        outState.putString("SvcReqRel_Key", gson.toJson(relatedRequests));
        outState.putString("SvcReqExt_Key", gson.toJson(svcRequest));
        outState.putString("VwState_Key", gson.toJson(viewState));
    }

    /**
     * Adds nothing to the default start behaviour.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Static nested class, so it holds no implicit reference to the dialog; everything it needs is
     * passed in at construction.
     */
    private static class PaymentHandler extends Handler {
        private Activity activity;
        private BtPmtTrans transaction;
        private BtPmtTransListener callback;

        PaymentHandler(Activity activity, BtPmtTransListener callback, BtPmtTrans transaction) {
            this.activity = activity;
            this.callback = callback;
            this.transaction = transaction;
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                String data = msg.getData().getString("Token");
                String decryptedJson;
                SecMsgResp response = gson.fromJson(data, SecMsgResp.class);
                decryptedJson = secureMessenger.decryptResponse(userSession.getPrivateKey(), response);
                BtToken pmtReqResp = gson.fromJson(decryptedJson, BtToken.class);
                transaction.setBtTokenId(pmtReqResp.getBtTokenId());
                transaction.setBtClientToken(pmtReqResp.getClientToken());
                // Example: an amount of 160 becomes "$160.00" on the payment screen.
                String amount = AppConfig.twoDecimalFormat.format(transaction.getAmount());
                PaymentRequest request = new PaymentRequest()
                        .primaryDescription("Payment Total:")
                        .secondaryDescription("RefId:" + transaction.getRefId())
                        .amount("$" + amount)
                        .submitButtonText("Submit Payment")
                        .actionBarTitle(ServiceCategory.nameFromCode(transaction.getRsrcType()) + " Payment: " + transaction.getRefId())
                        .clientToken(transaction.getBtClientToken());
                // The host receives the transaction before the payment activity starts, so it
                // already holds it when the result for request code 100 comes back.
                callback.onBtPmtTransSelected(transaction);
                activity.startActivityForResult(request.getIntent(activity), 100);
            } catch (RuntimeException rx) {
                Log.i("SwiftApp", logTag + ".handleMessage(String json)--->RNX<" + rx.getMessage() + ">");
                Toast.makeText(activity, R.string.msgPaymentAddFail, Toast.LENGTH_LONG).show();
            }
        }
    }
}
