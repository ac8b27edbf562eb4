/*
 * Fills one row of a user credential list and opens an update dialog when the row is tapped. The
 * constructor binds at once: bind sets the texts, then shows either the education level or the
 * certificate/licence id section, depending on the credential type. A tap builds an argument
 * bundle with the UPD action and the credential as JSON, then posts a message to a
 * DialogLaunchHandler. That handler shows the UserCredDialog later from the message queue,
 * replacing any dialog already shown under the same tag.
 */
package com.valdetec.swiftapp.listitem;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.valdetec.lib.model.UserCred;
import com.valdetec.lib.util.Codes.ActionType;
import com.valdetec.lib.util.Codes.EducationLevel;
import com.valdetec.lib.util.Codes.QualificationType;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.swiftapp.R;
import com.valdetec.swiftapp.dialog.UserCredDialog;
import com.valdetec.swiftapp.handlers.PressDrawableListener;

public class UserCredRowBinder
{
   /**
    * Shows the dialog when its message is handled rather than inside the touch callback. A Handler
    * built with the no-argument constructor uses the creating thread's Looper, which here is the
    * thread running the touch listener.
    */
   private static class DialogLaunchHandler extends Handler
   {
      private Activity activity;
      private UserCredDialog fragment;

      DialogLaunchHandler(Activity activity, UserCredDialog fragment)
      {
         this.activity = activity;
         this.fragment = fragment;
      }

      @Override
      public void handleMessage(Message inputMessage)
      {
         String tag = UserCredDialog.class.getSimpleName();
         FragmentManager fragmentManager = activity.getFragmentManager();
         FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
         Fragment prev = fragmentManager.findFragmentByTag(tag);

         // Removing an earlier fragment with the same tag in the same transaction keeps repeated
         // taps from stacking dialogs under that tag.
         if (prev != null)
         {
            fragmentTransaction.remove(prev);
         }

         fragment.show(fragmentTransaction, tag);
      }
   }

   private static Gson gson = SaUtil.createGson();

   private Activity activity;
   private UserCred userCred;
   private View itemView;
   private int rowNumber;

   public UserCredRowBinder(Activity activity, View v, UserCred userCert, int rowNumber)
   {
      this.activity = activity;
      this.itemView = v;
      this.userCred = userCert;
      this.rowNumber = rowNumber;
      bind();
   }

   private void bind()
   {
      Drawable normal = activity.getDrawable(R.drawable.sa_comp_bg_2);
      Drawable pressed = activity.getDrawable(R.drawable.sa_border_ll_down_btnblue);
      itemView.setBackground(normal);

      LinearLayout valuesLl = itemView.findViewById(R.id.userCredLvLl);

      valuesLl.setOnTouchListener(new PressDrawableListener(normal, pressed,
            new PressDrawableListener.ReleaseAction()
      {
         @Override
         public void onRelease()
         {
            Bundle args = new Bundle();
            args.putString("Title_Key",
                  activity.getResources().getString(R.string.titleUpdateCredential));
            args.putString("Content_Key", gson.toJson(userCred));
            args.putInt("ActType_Key", ActionType.UPD.getCode());
            // Message.obtain with a null payload gives an empty message whose only job is to reach
            // handleMessage on the new handler.
            Message.obtain(new DialogLaunchHandler(activity, UserCredDialog.newInstance(args)),
                  null).sendToTarget();
         }
      }));

      TextView credTypeTv = itemView.findViewById(R.id.userCredLvCredTypeTv);
      credTypeTv.setText(QualificationType.getLabels().get(userCred.getCredType()).getName());

      TextView edLvlTv = itemView.findViewById(R.id.userCredLvEdLvlTv);
      TextView certIdTv = itemView.findViewById(R.id.userCredLvCertLicIdTv);
      // The certificate id is set for every credential type, but it is shown only for CERT_LICENSE
      // below.
      certIdTv.setText(userCred.getCert());

      TextView decsTv = itemView.findViewById(R.id.userCredLvDescTv);
      decsTv.setText(userCred.getDesc());

      LinearLayout edLvlLl = itemView.findViewById(R.id.userCredLvEdLvlLl);
      LinearLayout certIdLl = itemView.findViewById(R.id.userCredLvCertLicIdLl);

      TextView rowNbrTv = itemView.findViewById(R.id.userCredLvRowNbrTv);
      rowNbrTv.setText(String.valueOf(rowNumber));

      CheckBox statusCb = itemView.findViewById(R.id.userCredLvStatusCb);

      QualificationType credType = QualificationType.fromCode(userCred.getCredType());

      // EDUCATION shows the level label looked up by the credential's level code, CERT_LICENSE
      // shows the id, and any other type hides both sections.
      switch (credType)
      {
         case EDUCATION:
            edLvlLl.setVisibility(View.VISIBLE);
            edLvlTv.setText(EducationLevel.getLabels().get(userCred.getLvl()).getName());
            certIdLl.setVisibility(View.GONE);
            break;

         case CERT_LICENSE:
            edLvlLl.setVisibility(View.GONE);
            certIdLl.setVisibility(View.VISIBLE);
            break;

         default:
            edLvlLl.setVisibility(View.GONE);
            certIdLl.setVisibility(View.GONE);
            break;
      }

      // Any status above 0 checks the box; 0 or a negative value leaves it clear.
      statusCb.setChecked(userCred.getStatus() > 0);
   }
}
