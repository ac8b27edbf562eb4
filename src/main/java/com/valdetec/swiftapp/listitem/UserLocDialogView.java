package com.valdetec.swiftapp.listitem;

import android.app.Activity;
import android.app.DialogFragment;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.valdetec.lib.model.UserLoc;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.swiftapp.R;
import com.valdetec.swiftapp.handlers.PressStateListener;
import com.valdetec.swiftapp.handlers.UiCallback;

/**
 * Binds one row of the location picker in UserLocListDialog. Tapping the row returns the location
 * as JSON under Result_Key to the form that opened the picker, then dismisses the picker.
 */
public class UserLocDialogView
{
   private static Gson gson = SaUtil.createGson();

   private Activity activity;
   private View itemView;
   private UiCallback callback;
   private DialogFragment dialog;
   private UserLoc userLoc;
   private int rowNumber;
   private String actionSource;
   private int targetId;

   /**
    * actionSource and targetId are the picker's ActSrc_Key (the tag of the calling fragment) and
    * Target_Key (the id of its location field); UserLocDlgAdapter hands them on as title and mode.
    */
   public UserLocDialogView(Activity activity, View v, UiCallback callback, DialogFragment dialog,
         UserLoc userLoc, int rowNumber, int total, String actionSource, int targetId)
   {
      this.activity = activity;
      this.itemView = v;
      this.callback = callback;
      this.dialog = dialog;
      this.userLoc = userLoc;
      this.rowNumber = rowNumber;
      this.actionSource = actionSource;
      this.targetId = targetId;
      bind();
   }

   private void bind()
   {
      Drawable pressed = activity.getDrawable(R.drawable.sa_border_std_btn_down_dr);
      LinearLayout locLl = itemView.findViewById(R.id.userLocLvDlgMgrLl);

      locLl.setOnTouchListener(new PressStateListener(null, pressed,
            new PressStateListener.ReleaseCallback()
      {
         @Override
         public void onRelease()
         {
            Bundle result = new Bundle();
            result.putString("ActSrc_Key", actionSource);
            result.putInt("Target_Key", targetId);
            result.putString("Result_Key", gson.toJson(userLoc));
            callback.onNotify(result);
            dialog.dismiss();
         }
      }));

      TextView locTv = itemView.findViewById(R.id.userLocLvDlgMgrLocTv);
      locTv.setText(userLoc.getLoc());

      String address = userLoc.getAddr1();
      if (userLoc.getAddr2() != null && !userLoc.getAddr2().isEmpty())
      {
         address += ", " + userLoc.getAddr2();
      }
      TextView addrTv = itemView.findViewById(R.id.userLocLvDlgMgrAddrTv);
      addrTv.setText(String.format(activity.getString(R.string.valLoc1Loc2), address,
            userLoc.getCity() + ", " + userLoc.getState() + " " + userLoc.getZip()));

      TextView rowNbrTv = itemView.findViewById(R.id.userLocLvDlgMgrRowNbrTv);
      rowNbrTv.setText(String.valueOf(rowNumber));
   }
}
