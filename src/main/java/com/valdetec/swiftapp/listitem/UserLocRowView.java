/*
 * Fills one location row from a UserLoc: the location name, a two-part address line, the row
 * number, and two check boxes for status and default. It also puts a touch listener on the inner
 * layout. On release, the listener packs a title, the location as JSON and the update action code
 * into a Bundle. It then posts a message whose handler shows an edit dialog built from those
 * arguments. Binding happens once, in the constructor, so showing another location needs a new
 * instance.
 */
package com.valdetec.swiftapp.listitem;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.valdetec.lib.model.UserLoc;
import com.valdetec.lib.util.Codes.ActionType;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.swiftapp.R;
import com.valdetec.swiftapp.dialog.UserLocEditDialog;
import com.valdetec.swiftapp.handlers.PressDrawableListener;
import com.valdetec.swiftapp.handlers.ShowUserLocEditDialogHandler;

/**
 * Binds one row of the user's location list. Tapping the row opens the location in
 * UserLocEditDialog for update.
 */
public class UserLocRowView
{
   /**
    * Shared by every row; the location is turned into JSON only when a row is released, not when
    * it is bound.
    */
   private static Gson gson = SaUtil.createGson();

   private Activity activity;
   private UserLoc userLoc;
   private View itemView;
   private int rowNumber;

   public UserLocRowView(Activity activity, View v, UserLoc userLoc, int rowNumber)
   {
      this.activity = activity;
      this.itemView = v;
      this.userLoc = userLoc;
      this.rowNumber = rowNumber;
      bind();
   }

   private void bind()
   {
      Drawable normal = activity.getDrawable(R.drawable.sa_comp_bg_2);
      Drawable pressed = activity.getDrawable(R.drawable.sa_border_ll_down_btnblue);
      // The row starts on the normal drawable, and the same normal drawable is handed to the press
      // listener along with the pressed one.
      itemView.setBackground(normal);

      LinearLayout valuesLl = itemView.findViewById(R.id.userLocLvLl);

      valuesLl.setOnTouchListener(new PressDrawableListener(normal, pressed,
            new PressDrawableListener.ReleaseAction()
      {
         @Override
         public void onRelease()
         {
            Bundle args = new Bundle();
            args.putString("Title_Key",
                  activity.getResources().getString(R.string.titleLocations));
            // The JSON is taken from the userLoc field at release time, so it carries that
            // object's state when tapped.
            args.putString("Content_Key", gson.toJson(userLoc));
            args.putInt("ActType_Key", ActionType.UPD.getCode());
            // The dialog is shown from a posted message, after the current touch event.
            Message.obtain(new ShowUserLocEditDialogHandler(activity,
                  UserLocEditDialog.newInstance(args)), null).sendToTarget();
         }
      }));

      TextView locTv = itemView.findViewById(R.id.userLocLvLocTv);
      locTv.setText(userLoc.getLoc());

      // Street lines, then city, state and zip, e.g. "12 Oak St, Apt 4, Springfield, IL 62701".
      String address = userLoc.getAddr1();
      // A null or empty second line is left out, so no trailing ", " appears; addr1 "5 Elm Rd"
      // with addr2 "" stays "5 Elm Rd".
      if (userLoc.getAddr2() != null && !userLoc.getAddr2().isEmpty())
      {
         address += ", " + userLoc.getAddr2();
      }
      TextView addrTv = itemView.findViewById(R.id.userLocLvAddrTv);
      // valLoc1Loc2 gets two values: the street part, then city, state and zip joined as "City, ST
      // 12345".
      addrTv.setText(String.format(activity.getString(R.string.valLoc1Loc2), address,
            userLoc.getCity() + ", " + userLoc.getState() + " " + userLoc.getZip()));

      TextView rowNbrTv = itemView.findViewById(R.id.userLocLvRowNbrTv);
      rowNbrTv.setText(String.valueOf(rowNumber));

      CheckBox statusCb = itemView.findViewById(R.id.userLocLvStatusCb);
      // Status and default are numbers; any value above zero checks the box, so zero or a negative
      // value shows unchecked.
      statusCb.setChecked(userLoc.getStatus() > 0);

      CheckBox isDfltCb = itemView.findViewById(R.id.userLocLvIsDfltCb);
      isDfltCb.setChecked(userLoc.getIsDflt() > 0);
   }
}
