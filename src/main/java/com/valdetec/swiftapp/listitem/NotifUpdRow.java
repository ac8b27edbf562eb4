/*
 * Binds one notification-update row: the constructor stores its inputs and calls bind, which shows
 * the creation time with a trailing ">" and the message text, alternating the text colour by row
 * number.
 */
package com.valdetec.swiftapp.listitem;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.valdetec.lib.model.NotifUpd;
import com.valdetec.lib.util.Codes;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.swiftapp.R;

public class NotifUpdRow {
    private Activity activity;
    private View view;
    private NotifUpd notifUpd;
    private int rowNumber;
    private static Gson gson = SaUtil.createGson();

    public NotifUpdRow(Activity act, View row, NotifUpd msg, int rNbr) {
        this.activity = act;
        this.view = row;
        this.notifUpd = msg;
        this.rowNumber = rNbr;
        bind();
    }

    private void bind() {
        TextView dtTv = (TextView) view.findViewById(R.id.notifUpdLvDtTv);
        String dt = SaUtil.formatDateTime(notifUpd.getCrtDt(), Codes.DateFormatPattern.DT_M_TM_A) + ">";
        dtTv.setText(dt);
        TextView messageTv = (TextView) view.findViewById(R.id.notifUpdLvMsgTv);
        messageTv.setText(notifUpd.getMsg());
        // Odd rows are dark red and even rows dark blue, e.g. row 3 is red and row 4 is blue.
        if (rowNumber % 2 == 1) {
            messageTv.setTextColor(activity.getResources().getColor(R.color.darkred));
        } else {
            messageTv.setTextColor(activity.getResources().getColor(R.color.darkblue));
        }
    }
}
