/*
 * Shows the instant-message thread of one service request, to either the requester or the service
 * provider, and lets that user reply while the request is accepted or rendered. newInstance
 * decodes the JSON content into a requester view or a provider view, chosen by the user role.
 * onCreateDialog binds the layout, and onResume starts a CursorLoader whose rows are rendered as
 * coloured HTML and then marked read. Each reply or read update runs InstMsgSyncTask on its own
 * thread: it encrypts the message, posts it to the server, decrypts the reply and writes the
 * result to the content provider. onSaveInstanceState and onCreate carry the content, roles and
 * dismissed flag across recreation.
 */
package com.valdetec.swiftapp.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.valdetec.lib.mapper.InstMsgMapper;
import com.valdetec.lib.model.InstMsg;
import com.valdetec.lib.model.InstMsgReqVw;
import com.valdetec.lib.model.InstMsgSvcVw;
import com.valdetec.lib.model.SecMsgReq;
import com.valdetec.lib.model.SecMsgResp;
import com.valdetec.lib.model.UserAppState;
import com.valdetec.lib.util.Codes;
import com.valdetec.lib.util.CryptoHelper;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.lib.util.ServiceHttpClient;
import com.valdetec.lib.util.SwiftProviderContract;
import com.valdetec.lib.util.net.Endpoints;
import com.valdetec.swiftapp.R;
import com.valdetec.swiftapp.anim.ContentMapper;
import com.valdetec.swiftapp.anim.ServiceResources;
import com.valdetec.swiftapp.handlers.NotifListenerWithHandler;
import com.valdetec.swiftapp.handlers.PressStateListener;
import com.valdetec.swiftapp.service.UserService;

import java.util.Date;
import java.util.List;

public class InstMsgDialog extends DialogFragment implements LoaderManager.LoaderCallbacks, NotifListenerWithHandler {

    /**
     * Static, but overwritten with the class's simple name by every constructor call. It only
     * prefixes log lines.
     */
    private static String TAG;

    private static Gson gson = SaUtil.createGson();

    private static ContentMapper mapper = ContentMapper.getInstance();

    private static UserService session = UserService.getInstance();

    private static CryptoHelper secureCodec = CryptoHelper.getInstance();

    private static Codes.RequestStatus validStatus = Codes.RequestStatus.VALID;

    /**
     * Passed as the last argument to buildRequest for both add and update requests.
     */
    private static int activeCode = Codes.RequestStatus.ACTIVE.getCode();

    private static ServiceResources resources = ServiceResources.getInstance();

    private Activity activity;

    private ContentResolver resolver;

    private ServiceHttpClient apiClient = ServiceHttpClient.getInstance();

    /**
     * Kept so onSaveInstanceState can copy the ActSrc, SvcType and ActType values back out, so it
     * must be set before state is saved.
     */
    private Bundle args;

    /**
     * Derived from the parsed view's resource type. It picks the header icon and the category
     * name.
     */
    private Codes.ServiceCategory rsrcType;

    private boolean dismissed = false;

    /**
     * Decides which of reqView and svcView is filled. Every role branch checks only REQ and SVC,
     * so any other role leaves both views null.
     */
    private Codes.ActorRole userType;

    private InstMsgReqVw reqView;

    private InstMsgSvcVw svcView;

    /**
     * Copied from the parsed view. It is the only filter of the loader query, so it picks whose
     * messages are shown.
     */
    private long svcReqId;

    // Service request details
    private TextView typeLblTv;

    private TextView svcOrReqNameTv;

    private LinearLayout rsNmLl;

    private LinearLayout locLl;

    private TextView locTv;

    private TextView refTv;

    private TextView catTv;

    // Instant messages
    private TextView msgTv;

    private EditText msgEt;

    // Service-side specific additional labels/data
    private LinearLayout svcInfoLl;

    private TextView svcAgeTv;

    private TextView svcGenderTv;

    private TextView svcFromTv;

    private LinearLayout msgEtLl;

    private LinearLayout durLl;

    private TextView durLblTv;

    private TextView durTv;

    /**
     * The constructor records the tag here because it is an instance call that resolves to the
     * concrete class name.
     */
    public InstMsgDialog() {
        TAG = getClass().getSimpleName();
    }

    /**
     * Records the new message id in the user's app state before inserting the row through the
     * provider. Returns the provider's URI for the inserted row.
     */
    private Uri insertMsg(InstMsg msg) {
        // Update the application state for the new user message
        UserAppState state = session.getAppState();
        state.setInstMsg(msg.getInstMsgId());
        session.updateAppState(state);

        return resolver.insert(SwiftProviderContract.InstMsg2.insUri, mapper.instMsgToValues(msg));
    }

    /**
     * The bundle must hold UserType_Key and Content_Key. The content is parsed here, so the role,
     * view, request id and resource type are ready before onCreateDialog and onCreateLoader run.
     */
    public static InstMsgDialog newInstance(Bundle args) {
        InstMsgDialog dialog = new InstMsgDialog();
        dialog.args = args;
        dialog.userType = Codes.ActorRole.fromCode(args.getInt("UserType_Key"));

        String content = args.getString("Content_Key");

        dialog.parseContent(content);

        return dialog;
    }

    /**
     * Only REQ and SVC are handled. For any other role, svcReqId stays 0 and rsrcType stays null.
     */
    private void parseContent(String content) {
        // Deserialize the content
        if (userType == Codes.ActorRole.REQ) {
            reqView = gson.fromJson(content, InstMsgReqVw.class);
            svcReqId = reqView.getSvcReqId();

            rsrcType = Codes.ServiceCategory.fromCode(reqView.getRsrcType());
        }
        else if (userType == Codes.ActorRole.SVC) {
            svcView = gson.fromJson(content, InstMsgSvcVw.class);
            svcReqId = svcView.getSvcReqId();

            rsrcType = Codes.ServiceCategory.fromCode(svcView.getRsrcType());
        }
    }

    /**
     * A message counts as unread for this user only if it came from the other side. For a
     * requester that means SVC or SYS_REQ messages; for a provider, REQ or SYS_SVC messages. Each
     * match is flagged in memory and gets its own sync thread. The thread later writes the read
     * flag from the server's reply.
     */
    private void markRead(List<InstMsg> msgs) {
        if (userType == Codes.ActorRole.REQ) {
            for (InstMsg msg : msgs) {
                Codes.ActorRole msgRole = Codes.ActorRole.fromCode(msg.getMsgType());
                if ((msg.getHasRead() == 0) &&
                        ((msgRole == Codes.ActorRole.SVC) || (msgRole == Codes.ActorRole.SYS_REQ))) {
                    msg.setHasRead(Codes.BooleanFlag.TRUE.getCode());

                    // Update locally and external endpoint
                    new Thread(new InstMsgSyncTask(msg, Codes.ActionType.UPD)).start();
                }
            }
        }
        else if (userType == Codes.ActorRole.SVC) {
            for (InstMsg msg : msgs) {
                Codes.ActorRole msgRole = Codes.ActorRole.fromCode(msg.getMsgType());
                if ((msg.getHasRead() == 0) &&
                        ((msgRole == Codes.ActorRole.REQ) || (msgRole == Codes.ActorRole.SYS_SVC))) {
                    msg.setHasRead(Codes.BooleanFlag.TRUE.getCode());

                    // Update locally and external endpoint
                    new Thread(new InstMsgSyncTask(msg, Codes.ActionType.UPD)).start();
                }
            }
        }
    }

    /**
     * Applies the server's read flag to every unread row of the same request up to this message's
     * id. For example, message 42 of request 7 updates the unread rows of request 7 with ids 1 to
     * 42, leaving later ones untouched. Returns the number of rows changed.
     */
    private int updateReadFlag(InstMsg msg) {
        ContentValues values = new ContentValues();
        values.put(SwiftProviderContract.InstMsg2.HAS_READ, msg.getHasRead());

        String where = SwiftProviderContract.InstMsg2.INST_MSG_ID + " <= ?" + " and "
                + SwiftProviderContract.InstMsg2.SVC_REQ_ID + " = ?" + " and "
                + SwiftProviderContract.InstMsg2.HAS_READ + " = ?";
        String[] params = new String[] {Long.toString(msg.getInstMsgId()),
                Long.toString(msg.getSvcReqId()),
                Integer.toString(Codes.BooleanFlag.FALSE.getCode())};

        // Update the read flag on all the locally unread messages prior to this
        return resolver.update(SwiftProviderContract.InstMsg2.updUri, values, where, params);
    }

    /**
     * The -1 limit keeps trailing empty lines, so a final newline still yields a break. For
     * example, "a\nb" becomes "a<br>&nbsp;&nbsp;b". Each line is escaped so characters like "<"
     * display as typed.
     */
    private static String textToHtml(String text) {
        String[] lines = text.split("(\r\n|\n)", -1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                sb.append("<br>&nbsp;&nbsp;");
            }
            sb.append(Html.escapeHtml(lines[i]));
        }
        return sb.toString();
    }

    /**
     * Builds one line per message: date, "&gt;", then coloured text. This user's messages are
     * navy, the other party's are crimson behind a bold initial, and all other types are dark
     * green. An empty list gives "".
     */
    private String buildHtml(List<InstMsg> msgs) {
        String html = "";
        // Each message appends a 4-character "<br>", which is cut once after the loop. Three
        // messages therefore end up separated by two breaks with none at the end.
        if (msgs.size() != 0) {
            if (userType == Codes.ActorRole.REQ) {
                // The actor is a requester, so service-side messages carry the servicer's initial
                for (InstMsg msg : msgs) {
                    int msgType = msg.getMsgType();

                    String userLbl;
                    String color;
                    if (msgType == Codes.ActorRole.REQ.getCode()) {
                        userLbl = "";
                        color = "#000080"; // navy
                    }
                    else if (msgType == Codes.ActorRole.SVC.getCode()) {
                        // Takes the first character of the name, so an empty name would throw. The
                        // initial is escaped so a character such as "<" shows as typed.
                        userLbl = "<b>" + Html.escapeHtml(String.valueOf(msg.getSvcName().charAt(0))) + ": </b>";
                        color = "#DC143C";  // crimson red
                    }
                    else {
                        userLbl = "";
                        color = "#669900";  // dark green
                    }

                    // Date/Time > Name: Preceding LF >> two spaces after split and concat LF
                    html += SaUtil.formatDateTime(msg.getCrtDt(), Codes.DateFormatPattern.DT_M_TM_A)
                            + "&gt;&nbsp;<font color=" + color + ">" + userLbl
                            + textToHtml(msg.getMsg())
                            + "</font>" + "<br>";
                }
            }
            else if (userType == Codes.ActorRole.SVC) {
                // The actor is a service-provider, so requester messages carry the requester's initial
                for (InstMsg msg : msgs) {
                    int msgType = msg.getMsgType();

                    String userLbl;
                    String color;
                    if (msgType == Codes.ActorRole.REQ.getCode()) {
                        userLbl = "<b>" + Html.escapeHtml(String.valueOf(msg.getReqName().charAt(0))) + ": </b>";
                        color = "#DC143C";  // crimson red
                    }
                    else if (msgType == Codes.ActorRole.SVC.getCode()) {
                        userLbl = "";
                        color = "#000080"; // navy
                    }
                    else {
                        userLbl = "";
                        color = "#669900";  // dark green
                    }

                    // Date/Time > Name: Preceding LF >> two spaces after split and concat LF
                    html += SaUtil.formatDateTime(msg.getCrtDt(), Codes.DateFormatPattern.DT_M_TM_A)
                            + "&gt;&nbsp;<font color=" + color + ">" + userLbl
                            + textToHtml(msg.getMsg())
                            + "</font>" + "<br>";
                }
            }

            // Strip the trailing line break
            html = html.length() > 4 ? html.substring(0, html.length() - 4) : html;
        }

        return html;
    }

    private void bindDetails() {
        // Stays ASSIGNED for roles other than REQ and SVC, which keeps the reply row hidden.
        Codes.RequestStatus status = Codes.RequestStatus.ASSIGNED;

        if (userType == Codes.ActorRole.REQ) {
            // Remove the main background on this view
            rsNmLl.setBackground(null);

            // Make the service info and associated fields visible
            svcInfoLl.setVisibility(View.VISIBLE);

            // Hide location field
            locLl.setVisibility(View.GONE);

            typeLblTv.setText(R.string.lblServicer1);
            svcOrReqNameTv.setText(reqView.getSvcName());

            svcAgeTv.setText(String.valueOf(reqView.getSvcAge()));
            // The gender code is used as an index into the labels list.
            svcGenderTv.setText(Codes.Gender.getLabels().get(reqView.getSvcSex()).getName());
            svcFromTv.setText(reqView.getSvcLoc());

            refTv.setText(reqView.getRefId());

            String catName = resources.getCategoryName(rsrcType, reqView.getCat1(), reqView.getCat2());
            // The category name is placed into the valDashStr format string.
            catTv.setText(String.format(activity.getString(R.string.valDashStr), catName));

            status = Codes.RequestStatus.fromCode(reqView.getStatus());
        }
        else if (userType == Codes.ActorRole.SVC) {
            // Hide the service info and associated fields
            svcInfoLl.setVisibility(View.GONE);

            // Set the requested service and related fields
            // Set the fill shade for this view
            rsNmLl.setBackground(activity.getDrawable(R.drawable.sa_bg_shade_blue));

            typeLblTv.setText(R.string.lblRequester1);
            svcOrReqNameTv.setText(svcView.getReqName());

            locTv.setText(String.format(activity.getString(R.string.valLoc1Loc2), svcView.getLocP1(), svcView.getLocP2()));
            locLl.setVisibility(View.VISIBLE);

            refTv.setText(svcView.getRefId());

            String catName = resources.getCategoryName(rsrcType, svcView.getCat1(), svcView.getCat2());
            catTv.setText(String.format(activity.getString(R.string.valDashStr), catName));

            // Set the duration field
            if (svcView.getDurType() == Codes.BillingUnit.DAY.getCode()) {
                durLblTv.setText(activity.getString(R.string.lblDurDay1));
            }
            else {
                durLblTv.setText(activity.getString(R.string.lblDurHr1));
            }
            durTv.setText(String.valueOf(svcView.getDur()));
            durLl.setVisibility(View.VISIBLE);

            status = Codes.RequestStatus.fromCode(svcView.getStatus());
        }

        // Show/hide the reply and send fields
        if ((status == Codes.RequestStatus.ACCEPT) || (status == Codes.RequestStatus.RENDERED)) {
            // Show the send option
            msgEtLl.setVisibility(View.VISIBLE);
        }
        else {
            // Hide the send option
            msgEtLl.setVisibility(View.GONE);
        }
    }

    /**
     * Whitespace-only input is ignored. The sender and receiver fields are filled from the role's
     * view and the session user, so the message names both parties. The row stored locally takes
     * its id from the server's decrypted reply, not the -1 set here. The input is cleared at once,
     * before the background send finishes.
     */
    private void sendReply() {
        String msgStr = msgEt.getText().toString();

        if (!msgStr.trim().isEmpty()) {
            InstMsg msg = new InstMsg();
            msg.setInstMsgId(-1);

            long userId = session.getUserId();

            if (userType == Codes.ActorRole.REQ) {
                msg.setReqUserId(userId);
                msg.setReqName(session.getUser().getFname());
                msg.setSvcUserId(reqView.getSvcUserId());
                msg.setSvcName(reqView.getSvcName());
                msg.setMsgType(Codes.ActorRole.REQ.getCode());
                msg.setSvcReqId(reqView.getSvcReqId());
                msg.setRsrcType(reqView.getRsrcType());
                msg.setRefId(reqView.getRefId());
                msg.setReqDt(reqView.getReqDt());
            }
            else if (userType == Codes.ActorRole.SVC) {
                msg.setReqUserId(svcView.getReqUserId());
                msg.setReqName(svcView.getReqName());
                msg.setSvcUserId(userId);
                msg.setSvcName(session.getUser().getFname());
                msg.setMsgType(Codes.ActorRole.SVC.getCode());
                msg.setSvcReqId(svcView.getSvcReqId());
                msg.setRsrcType(svcView.getRsrcType());
                msg.setRefId(svcView.getRefId());
                msg.setReqDt(svcView.getReqDt());
            }

            // Common content fields
            msg.setMsg(msgStr);
            msg.setCrtDt(new Date());
            msg.setHasRead(Codes.BooleanFlag.FALSE.getCode());

            new Thread(new InstMsgSyncTask(msg, Codes.ActionType.ADD)).start();

            msgEt.setText("");
        }
    }

    /**
     * The cursor is rewound to before the first row so the mapper reads every row regardless of
     * where the loader left it. An empty cursor leaves the thread text as it was. Loader ids other
     * than INST_MSG_VW are only logged.
     */
    public void loadMessages(Loader<Cursor> loader, Cursor cursor) {
        cursor.moveToPosition(-1);

        switch (Codes.ViewType.fromCode(loader.getId())) {
            case INST_MSG_VW:

                if (cursor.getCount() > 0) {
                    List<InstMsg> msgs = new InstMsgMapper().fromCursor(cursor);

                    msgTv.setText(Html.fromHtml(buildHtml(msgs)));
                    // Makes the thread text view scrollable on its own.
                    msgTv.setMovementMethod(new ScrollingMovementMethod());

                    // Mark the unread messages
                    markRead(msgs);

                }
                break;

            default:

                Log.i("SwiftApp", TAG + ".onLoadFinished(....)--->DFLT");
                break;
        }
    }

    /**
     * On SUCCESS, passes the message text to the handler under Desc_Key and then closes the
     * dialog. Runtime exceptions from that path are logged and swallowed. Any other status shows a
     * MessageDialog with the message text.
     */
    @Override
    public void onNotifUpdateWithHandler(Handler handler, Codes.SyncOperation operation, String refId, String param1, Codes.RequestStatus status, String message) {
        if (status == Codes.RequestStatus.SUCCESS) {
            try {
                operation.ordinal();

                // Exercise the handler
                Message hMsg = Message.obtain(handler);

                Bundle data = new Bundle();
                data.putString("Desc_Key", message);

                hMsg.setData(data);
                hMsg.sendToTarget();

                // Dismiss the dialog
                dismiss();

            } catch (RuntimeException rnx) {

                Log.i("SwiftApp", TAG + ".run()--->RNX<" + rnx.getMessage() + ">");
            }
        }
        else {
            // Alert the failure
            MessageDialog.newInstance(Codes.ActionType.ADD, message)
                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
        }

    }

    /**
     * ADD posts to instMsgAdd and inserts the returned message. UPD posts to instMsgUpd and
     * applies the returned read flag. Both replace msg with the server's decrypted copy before
     * touching local storage, and only a VALID response status is accepted.
     */
    private class InstMsgSyncTask implements Runnable {

        private Codes.ActionType action;

        private InstMsg msg;

        InstMsgSyncTask(InstMsg msg, Codes.ActionType action) {
            this.msg = msg;
            this.action = action;
        }

        @Override
        public void run() {
            // Process the request
            try {
                SecMsgReq secureMsg;
                SecMsgResp secureResp;
                String plainTextResp;

                switch (action) {
                    case ADD:

                        // 1. Encrypt the information for the server
                        secureMsg = secureCodec.buildRequest(0,
                                session.getServerPublicKey(), gson.toJson(msg), activeCode);

                        // 2. Send to the server
                        secureResp = gson.fromJson(apiClient.postJson(Endpoints.instMsgAdd, gson.toJson(secureMsg)),
                                SecMsgResp.class);

                        // Gson yields null when the client returns no body, so a missing response
                        // takes the failure branch instead of throwing.
                        if ((secureResp != null) &&
                                (Codes.RequestStatus.fromCode(secureResp.getStatus()) == validStatus)) {
                            // Decrypt the response
                            plainTextResp = secureCodec.decryptResponse(session.getPrivateKey(), secureResp);
                            msg = gson.fromJson(plainTextResp, InstMsg.class);

                            // Insert into the device datastore
                            insertMsg(msg);
                        }
                        else {
                            MessageDialog.newInstance(Codes.ActionType.ADD, activity.getString(R.string.msgInstMsgAddFail))
                                    .show(activity.getFragmentManager(), MessageDialog.class.getSimpleName());
                        }
                        break;

                    case UPD:

                        // 1. Encrypt the information for the server
                        secureMsg = secureCodec.buildRequest(0,
                                session.getServerPublicKey(), gson.toJson(msg), activeCode);

                        // 2. Send to the server
                        secureResp = gson.fromJson(apiClient.postJson(Endpoints.instMsgUpd, gson.toJson(secureMsg)),
                                SecMsgResp.class);

                        // The update uses the decrypted message, so the read flag stored locally
                        // is the one the server confirmed.
                        if ((secureResp != null) &&
                                (Codes.RequestStatus.fromCode(secureResp.getStatus()) == validStatus)) {
                            // Decrypt the response
                            plainTextResp = secureCodec.decryptResponse(session.getPrivateKey(), secureResp);
                            msg = gson.fromJson(plainTextResp, InstMsg.class);

                            // Update the device datastore
                            updateReadFlag(msg);
                        }
                        else {
                            MessageDialog.newInstance(Codes.ActionType.ADD, activity.getString(R.string.msgInstMsgUpdFail))
                                    .show(activity.getFragmentManager(), MessageDialog.class.getSimpleName());
                        }
                        break;

                    default:
                        break;
                }

            } catch (RuntimeException rnx) {

                Log.i("SwiftApp", TAG + ".run()---->RNX<" + rnx.getMessage() + ">");

                // Only failed adds are shown to the user, and only through the UI thread.
                // Read-flag update failures are just logged.
                if (action == Codes.ActionType.ADD) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MessageDialog.newInstance(Codes.ActionType.ADD, activity.getString(R.string.msgInstMsgAddFail))
                                    .show(activity.getFragmentManager(), MessageDialog.class.getSimpleName());
                        }
                    });
                }
            }
        }
    }

    /**
     * The content resolver is taken from the attached Activity here. Both the sync tasks and the
     * message insert and update depend on it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            this.activity = (Activity) context;
            resolver = activity.getContentResolver();
        }
    }

    /**
     * Rebuilds args from the saved state and parses the saved content again, which restores the
     * view and svcReqId. The resource type read just before is then reset from the content itself.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            args = new Bundle();

            args.putString("Content_Key",
                    savedInstanceState.getString("Content_Key"));
            args.putInt("SvcType_Key",
                    savedInstanceState.getInt("SvcType_Key"));
            args.putString("ActSrc_Key",
                    savedInstanceState.getString("ActSrc_Key"));
            args.putInt("ActType_Key",
                    savedInstanceState.getInt("ActType_Key"));

            dismissed = savedInstanceState.getBoolean("Dismiss_Key");
            userType = Codes.ActorRole.fromCode(savedInstanceState.getInt("UserType_Key"));
            rsrcType = Codes.ServiceCategory.fromCode(savedInstanceState.getInt("RsrcType_Key"));

            parseContent(savedInstanceState.getString("Content_Key"));
        }

        if (dismissed) {
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // rsrcType must already be set because the icon is chosen from it. All view lookups must
        // come before bindDetails, which writes into those fields.
        View resourceLayout = activity.getLayoutInflater().inflate(R.layout.inst_msg_dlg, null);

        Drawable lightShade = activity.getDrawable(R.drawable.sa_border_std_btn_down_dr);

        ImageView rsrcIv = resourceLayout.findViewById(R.id.instMsgDlgRsrcTypeImg);
        rsrcIv.setImageDrawable(resources.getIcon(rsrcType));

        // Bind the service and request details
        typeLblTv = resourceLayout.findViewById(R.id.instMsgDlgTypeLblTv);
        svcOrReqNameTv = resourceLayout.findViewById(R.id.instMsgDlgSvcOrReqNameTv);
        rsNmLl = resourceLayout.findViewById(R.id.instMsgDlgRSNmLl);
        locLl = resourceLayout.findViewById(R.id.instMsgDlgLocLl);
        locTv = resourceLayout.findViewById(R.id.instMsgDlgLocTv);

        refTv = resourceLayout.findViewById(R.id.instMsgDlgRefTv);
        catTv = resourceLayout.findViewById(R.id.instMsgDlgCatTv);

        // Bind the messaging elements
        msgTv = resourceLayout.findViewById(R.id.instMsgDlgMsgTv);

        // Send the reply on release
        ImageView msgSendIv = resourceLayout.findViewById(R.id.instMsgDlgMsgImg);
        // sendReply runs from the press listener's release callback, not from a click listener.
        msgSendIv.setOnTouchListener(new PressStateListener(null, lightShade,
                new PressStateListener.ReleaseCallback() {
                    @Override
                    public void onRelease() {
                        sendReply();
                    }
                }));

        // service-side specific labels/data
        svcInfoLl = resourceLayout.findViewById(R.id.instMsgDlgSvcInfoLl);
        svcAgeTv = resourceLayout.findViewById(R.id.instMsgDlgSvcAgeTv);
        svcGenderTv = resourceLayout.findViewById(R.id.instMsgDlgSvcGenderTv);
        svcFromTv = resourceLayout.findViewById(R.id.instMsgDlgSvcFromTv);
        durLl = resourceLayout.findViewById(R.id.instMsgDlgDurLl);
        durLblTv = resourceLayout.findViewById(R.id.instMsgDlgDurLblTv);
        durTv = resourceLayout.findViewById(R.id.instMsgDlgDurTv);

        // Message elements
        msgEtLl = resourceLayout.findViewById(R.id.instMsgDlgMsgEtLl);
        msgEt = resourceLayout.findViewById(R.id.instMsgDlgMsgEt);

        // Bind all details
        bindDetails();

        return new android.app.AlertDialog
                .Builder(activity)
                .setView(resourceLayout).create();
    }

    /**
     * Selects every message of this request, ordered by message id so the thread reads oldest
     * first. An unknown loader id returns null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;

        switch (Codes.ViewType.fromCode(id)) {
            case INST_MSG_VW:

                // Projection, selection and selection criteria, and sort order
                String criteria = SwiftProviderContract.InstMsg2.SVC_REQ_ID + " = ?";
                String[] params = new String[] {Long.toString(svcReqId)};
                // Ordering by id rather than by date also gives updateReadFlag's "id <=" rule its
                // meaning of "earlier messages".
                String order = SwiftProviderContract.InstMsg2.INST_MSG_ID;

                loader = new CursorLoader(activity, SwiftProviderContract.InstMsg2.selUri,
                        SwiftProviderContract.InstMsg2.projection, criteria, params, order);
                break;

            default:

                Log.i("SwiftApp", TAG + ".onCreateLoader(....)--->DFLT");
                break;
        }

        return loader;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        dismissed = true;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        loadMessages(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // DO NOTHING
    }

    /**
     * initLoader reuses an existing loader with the same id. On each resume, the last cursor is
     * delivered again instead of starting a new query.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Initialize the loader
        getLoaderManager().initLoader(Codes.ViewType.INST_MSG_VW.getCode(), null, this);
    }

    /**
     * Saves the content re-serialised from the parsed view rather than the original string.
     * userType, rsrcType and args must be non-null here, since each is read without a check.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (userType == Codes.ActorRole.REQ) {
            outState.putString("Content_Key", gson.toJson(reqView));
        }
        else if (userType == Codes.ActorRole.SVC) {
            outState.putString("Content_Key", gson.toJson(svcView));
        }
        outState.putString("ActSrc_Key",
                args.getString("ActSrc_Key"));
        outState.putInt("SvcType_Key",
                args.getInt("SvcType_Key"));
        outState.putInt("ActType_Key",
                args.getInt("ActType_Key"));

        outState.putBoolean("Dismiss_Key", dismissed);
        outState.putInt("UserType_Key", userType.getCode());
        outState.putInt("RsrcType_Key", rsrcType.getCode());
    }
}
