package com.valdetec.swiftapp.anim;

import android.Manifest;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.valdetec.lib.util.Codes;

/**
 * Constants and small builders shared by the screens: the run-time permissions the app asks for
 * at start, the fading animation of the notice indicators and the unread-message selection.
 */
public class AppConstants {

	public static final class Permissions {
		/**
		 * Accounts for sign-in and the ID token, the phone number for the device check, the
		 * camera for the self and job photos.
		 */
		public static final String[] PERMISSIONS = {
				Manifest.permission.GET_ACCOUNTS,
				Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.READ_PHONE_NUMBERS,
				Manifest.permission.CAMERA };
	}

	/**
	 * A new fading animation each call, so every indicator runs its own.
	 */
	public static Animation getFadeAnimation() {
		Animation fade = new AlphaAnimation(1.0f, 0.2f);
		fade.setDuration(800);
		fade.setRepeatMode(Animation.REVERSE);
		fade.setRepeatCount(Animation.INFINITE);
		return fade;
	}

	/**
	 * Selection of the user's unread instant messages that the other side sent: on the user's
	 * requests from servicers, and on the user's services from requesters. The user is the
	 * signed-in row of the User table, so the selection needs no arguments.
	 */
	public static String buildLocationFilter(long userId) {
		return "HasRead = 0 and ((ReqUserId = (select UserId from User) and MsgType = " + Codes.ActorRole.SVC.getCode()
				+ ") or (SvcUserId = (select UserId from User) and MsgType = " + Codes.ActorRole.REQ.getCode() + "))";
	}
}
