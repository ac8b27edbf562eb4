/*
 * Fills one instant-message list row from an InstMsgSvcVw. The constructor stores the activity,
 * row view, message and row number, then calls bind at once, so the view is fully populated when
 * construction returns. bind sets the icon, requester, location, reference, category and duration
 * texts. It then builds one HTML message line from earlier responses, a timestamp and the styled
 * message, and buildMsgHtml colours non-system messages by author role. Releasing a touch on the
 * row layout opens InstMsgDialog, and the arrow image turns red while a requester or SYS_SVC
 * message is unread.
 */
package com.valdetec.swiftapp.listitem;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.valdetec.lib.model.InstMsgSvcVw;
import com.valdetec.lib.util.Codes;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.swiftapp.R;
import com.valdetec.swiftapp.anim.BundleBuilder;
import com.valdetec.swiftapp.anim.ServiceResources;
import com.valdetec.swiftapp.dialog.InstMsgDialog;
import com.valdetec.swiftapp.handlers.PressDrawableListener;

public class InstMsgRow  {
    private Activity activity;
    private View view;
    private InstMsgSvcVw instMsg;
    private int rowNumber;
    /**
     * Static, so one ServiceResources and one Gson serve every row.
     */
    private static ServiceResources serviceResources = ServiceResources.getInstance();
    private static Gson gson = SaUtil.createGson();

    public InstMsgRow(Activity act, View row, InstMsgSvcVw msg, int rNbr) {
        this.activity = act;
        this.view = row;
        this.instMsg = msg;
        this.rowNumber = rNbr;
        bind();
    }

    private void bind() {
        Drawable backgroundPlain = activity.getDrawable(R.drawable.sa_comp_bg_2);
        view.setBackground(backgroundPlain);
        Drawable touchBorder = activity.getDrawable(R.drawable.sa_border_ll_down_btnblue);
        Drawable border = activity.getDrawable(R.drawable.sa_border_red);
        ImageView rTypeImg = (ImageView) view.findViewById(R.id.instMsgSvcLvRsrcTypeImg);
        // The same category value drives both the icon here and the category name further down.
        Codes.ServiceCategory cat = Codes.ServiceCategory.fromCode(instMsg.getRsrcType());
        rTypeImg.setImageDrawable(serviceResources.getIcon(cat));
        TextView requesterTv = (TextView) view.findViewById(R.id.instMsgSvcLvReqNameTv);
        requesterTv.setText(instMsg.getReqName());
        TextView rowNumberTv = (TextView) view.findViewById(R.id.instMsgSvcLvRowNbrTv);
        rowNumberTv.setText(String.valueOf(rowNumber));
        TextView locTv = (TextView) view.findViewById(R.id.instMsgSvcLvLocTv);
        // Location is the valLoc1Loc2 format string filled with the two location parts in that
        // order.
        String loc = String.format(activity.getString(R.string.valLoc1Loc2),instMsg.getLocP1(), instMsg.getLocP2());
        locTv.setText(loc);
        TextView refIdTv = (TextView) view.findViewById(R.id.instMsgSvcLvRefTv);
        refIdTv.setText(instMsg.getRefId());
        TextView categoryTv = (TextView) view.findViewById(R.id.instMsgSvcLvCatTv);
        String xCat = serviceResources.getCategoryName(cat, instMsg.getCat1(), instMsg.getCat2());
        categoryTv.setText(String.format(activity.getString(R.string.valDashStr), xCat));
        TextView durationLblTv = (TextView) view.findViewById(R.id.instMsgSvcLvDurLblTv);
        // Only the DAY billing code picks the day label; every other duration type falls back to
        // the hour label.
        if (instMsg.getDurType() == Codes.BillingUnit.DAY.getCode()) {
            durationLblTv.setText(activity.getString(R.string.lblDurDay1));
        } else {
            durationLblTv.setText(activity.getString(R.string.lblDurHr1));
        }
        TextView durationTv = (TextView) view.findViewById(R.id.instMsgSvcLvDurTv);
        durationTv.setText(String.valueOf(instMsg.getDur()));
        // Earlier responses come first. When present they get a trailing "<br>" so the new line
        // starts below them, e.g. "ok" becomes "ok<br>", while null or "" becomes "" and adds
        // nothing.
        String resp = instMsg.getAllResp();
        if (resp == null || resp.equals("")) {
            resp = "";
        } else {
            resp = resp + "<br>";
        }
        TextView messageTv = (TextView) view.findViewById(R.id.instMsgSvcLvMsgTv);
        // The timestamp prefix is always black and ends in "&gt;&nbsp;", so it renders as "time> "
        // before the message body.
        String dt = "<font color=#000000>" + SaUtil.formatDateTime(instMsg.getCrtDt(), Codes.DateFormatPattern.E_TM_FMT)
                        + "&gt;&nbsp;" + "</font>";
        // SYS_REQ and SYS_SVC messages skip buildMsgHtml, so they get no author prefix and are
        // shown whole in green right after the timestamp.
        if (instMsg.getMsgType() == Codes.ActorRole.SYS_REQ.getCode() ||
            instMsg.getMsgType() == Codes.ActorRole.SYS_SVC.getCode()) {
            String html = dt + "<font color=#669900>" + instMsg.getMsg() + "</font>";
            messageTv.setText(Html.fromHtml(resp + html));
        } else {
            messageTv.setText(Html.fromHtml(resp + dt + buildMsgHtml()));
        }
        LinearLayout layout = (LinearLayout) view.findViewById(R.id.instMsgSvcLvLl);
        // The press listener gets touchBorder and no normal drawable, and its release action opens
        // the add-message dialog.
        PressDrawableListener listener = new PressDrawableListener(null, touchBorder,
                new PressDrawableListener.ReleaseAction() {
                    @Override
                    public void onRelease() {
                        showAddMsgDialog();
                    }
                });
        layout.setOnTouchListener(listener);
        ImageView dirImg = (ImageView) view.findViewById(R.id.instMsgSvcLvMsgImg);
        Codes.ActorRole role = Codes.ActorRole.fromCode(instMsg.getMsgType());
        // The red arrow appears only when hasRead is 0 and the author role is REQ or SYS_SVC; read
        // messages and messages from any other role get the other arrow.
        if (instMsg.getHasRead() == 0 &&
            (role == Codes.ActorRole.REQ || role == Codes.ActorRole.SYS_SVC)) {
            dirImg.setImageDrawable(activity.getDrawable(R.drawable.ic_arrow_right_red));
        } else {
            dirImg.setImageDrawable(activity.getDrawable(R.drawable.ic_arrow_right_upd));
        }
    }

    /**
     * Returns the font-wrapped HTML for a non-system message. The colour and an optional author
     * prefix are chosen from the message role, the body is HTML-encoded, and line breaks become
     * <br> tags.
     */
    private String buildMsgHtml() {
        String color = "#000080";
        Codes.ActorRole role = Codes.ActorRole.fromCode(instMsg.getMsgType());
        String author = "";
        // SVC keeps the navy default with no author prefix. REQ becomes crimson and is prefixed
        // with the requester name's first character in bold, e.g. "Ann" gives "<b>A: </b>", which
        // needs a non-empty requester name because charAt(0) is taken. Every other role is green.
        if (role == Codes.ActorRole.SVC) {
            // Blue
        } else if (role == Codes.ActorRole.REQ) {
            // Red
            author = "<b>" + TextUtils.htmlEncode(String.valueOf(instMsg.getReqName().charAt(0))) + ": </b>";
            color = "#DC143C";
        } else if (role == Codes.ActorRole.SYS_SVC) {
            // Green
            color = "#669900";
        } else {
            // Green
            color = "#669900";
        }
        String html = "<font color="+ color + ">" + author;
        String msg = TextUtils.htmlEncode(instMsg.getMsg());
        // Encoding comes before this replacement so the inserted <br> tags are not escaped. Each
        // CRLF or LF becomes a break plus two non-breaking spaces, e.g. "a\nb" becomes
        // "a<br>&nbsp;&nbsp;b".
        msg = msg.replaceAll("(\r\n|\n)", "<br>&nbsp;&nbsp;");
        html = html + msg + "</font>";
        return html;
    }

    /**
     * Serializes the whole message to JSON and opens InstMsgDialog for an INST_MSG_ADD operation
     * as the SVC role from MAIN_FRAG; the dialog is tagged with its simple class name.
     */
    private void showAddMsgDialog() {
        InstMsgDialog dialog = InstMsgDialog.newInstance(BundleBuilder.buildServiceBundle(
                Codes.SyncOperation.INST_MSG_ADD, gson.toJson(instMsg),
                Codes.UiScreen.MAIN_FRAG, Codes.ActionType.MSG, Codes.ActorRole.SVC));
        dialog.show(activity.getFragmentManager(), InstMsgDialog.class.getSimpleName());
    }

}
