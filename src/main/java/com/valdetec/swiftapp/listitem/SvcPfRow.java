/*
 * Fills one row of a service-profile list from a SvcPf and the user's saved locations. The
 * category resolved in the constructor supplies the icon, the category label and the choice of
 * editor screen. Binding shows the schedule, rate, duration, range, the location found by id, and
 * the flag checkboxes. Tapping the row builds a Bundle with the serialized profile and update
 * codes and asks the UiCallback to navigate to the editor screen for that category.
 */
package com.valdetec.swiftapp.listitem;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.valdetec.lib.model.SvcPf;
import com.valdetec.lib.model.UserLoc;
import com.valdetec.lib.util.AppConfig;
import com.valdetec.lib.util.Codes;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.swiftapp.R;
import com.valdetec.swiftapp.anim.ServiceResources;
import com.valdetec.swiftapp.handlers.PressDrawableListener;
import com.valdetec.swiftapp.handlers.UiCallback;

import java.util.List;

public class SvcPfRow {
	private static Gson gson = SaUtil.createGson();
	private static ServiceResources categoryHelper = ServiceResources
			.getInstance();
	private Activity activity;
	private View rootView;
	private UiCallback actionListener;
	private SvcPf profile;
	/**
	 * Shown as is in the number field; this class does not compute it.
	 */
	private int count;
	private List<UserLoc> locs;
	private Codes.ServiceCategory rsrcType;

	public SvcPfRow(Activity activity, View rootView,
			UiCallback actionListener, SvcPf profile, int count,
			List<UserLoc> locs) {
		this.activity = activity;
		this.rootView = rootView;
		this.actionListener = actionListener;
		this.profile = profile;
		this.count = count;
		this.locs = locs;
		// Resolved once before bindView, because both the icon and openEditor's screen choice
		// depend on it.
		this.rsrcType = Codes.ServiceCategory.fromCode(profile.getRsrcType());
		bindView();
	}

	/**
	 * Linear search that returns the first location with a matching id, or null when none matches;
	 * in that case bindView leaves the location views unchanged.
	 */
	private UserLoc findLocById(long locId) {
		for (UserLoc loc : this.locs) {
			if (loc.getLocId() == locId) {
				return loc;
			}
		}
		return null;
	}

	private String formatStreetAddress(UserLoc loc) {
		String strVal = "";
		strVal += loc.getAddr1();
		// addr2 is appended only when it is non-null and non-empty; for example, addr1 "A" and
		// addr2 "B" give "A, B", and a blank addr2 gives "A".
		if (loc.getAddr2() != null && !loc.getAddr2().isEmpty()) {
			strVal += ", " + loc.getAddr2();
		}
		return strVal;
	}

	/**
	 * The bundle carries the update sync operation, the profile screen as action source, the UPD
	 * action type, the raw category code and the profile as JSON.
	 */
	private void openEditor() {
		Bundle bund = new Bundle();
		bund.putInt("SvcType_Key", Codes.SyncOperation.SVC_PF_UPD.getCode());
		bund.putInt("ActSrc_Key", Codes.UiScreen.SVC_PF.getCode());
		bund.putInt("ActType_Key", Codes.ActionType.UPD.getCode());
		bund.putInt("RsrcType_Key", this.profile.getRsrcType());
		bund.putString("Content_Key", gson.toJson(this.profile));
		Codes.ScreenId nextScreen = null;
		switch (this.rsrcType) {
		case PET_CARE:
			nextScreen = Codes.ScreenId.SVC_PF_PET_CARE;
			break;
		case TUTORING:
			nextScreen = Codes.ScreenId.SVC_PF_TUTORING;
			break;
		case CLEANER:
			nextScreen = Codes.ScreenId.SVC_PF_CLEANER;
			break;
		case LANDSCAPE:
			nextScreen = Codes.ScreenId.SVC_PF_LANDSCAPE;
			break;
		case CHILD_CARE:
			nextScreen = Codes.ScreenId.SVC_PF_CHILD_CARE;
			break;
		case HELPER:
			nextScreen = Codes.ScreenId.SVC_PF_HELPER;
			break;
		case HANDYMAN:
			nextScreen = Codes.ScreenId.SVC_PF_HANDYMAN;
			break;
		case ELECTRICIAN:
			nextScreen = Codes.ScreenId.SVC_PF_ELECTRICIAN;
			break;
		case PLUMBER:
			nextScreen = Codes.ScreenId.SVC_PF_PLUMBER;
			break;
		// Any category not listed above falls back to the pet-care editor screen.
		default:
			nextScreen = Codes.ScreenId.SVC_PF_PET_CARE;
		}
		this.actionListener.onNavigate(nextScreen, bund);
	}

	/**
	 * Builds "city, state zip" from the three fields, with no null checks.
	 */
	private String formatCityLine(UserLoc loc) {
		return loc.getCity() + ", " + loc.getState() + " " + loc.getZip();
	}

	private void bindView() {
		Drawable selectBack = this.activity
				.getDrawable(R.drawable.sa_border_ll_down_btnblue);
		this.rootView.setBackground(this.activity
				.getDrawable(R.drawable.sa_comp_bg_1));
		LinearLayout linearLayout = this.rootView
				.findViewById(R.id.svcPfLvLl);
		linearLayout
				.setOnTouchListener(new PressDrawableListener(
						null, selectBack,
						new PressDrawableListener.ReleaseAction() {
							@Override
							public void onRelease() {
								openEditor();
							}
						}));
		ImageView rsrcImg = this.rootView
				.findViewById(R.id.svcPfLvRsrcTypeImg);
		rsrcImg.setImageDrawable(categoryHelper.getIcon(this.rsrcType));
		TextView rsrcTv = this.rootView
				.findViewById(R.id.svcPfLvRsrcTypeTv);
		rsrcTv.setText(Codes.ServiceCategory
				.nameFromCode(this.rsrcType.getCode()));
		TextView catdTv = this.rootView
				.findViewById(R.id.svcPfLvCatTv);
		catdTv.setText(String.format(this.activity
				.getString(R.string.valDashStr), categoryHelper
				.getCategoryName(this.rsrcType, this.profile.getCat1(),
						this.profile.getCat2())));
		TextView nbrTv = this.rootView.findViewById(R.id.svcPfLvNbrTv);
		nbrTv.setText(String.valueOf(this.count));
		TextView dowTv = this.rootView
				.findViewById(R.id.svcPfLvAvailDowTv);
		dowTv.setText(SaUtil.weekdayBitsToNames(this.profile.getDow()));
		TextView frTv = this.rootView
				.findViewById(R.id.svcPfLvAvailTmFromTv);
		frTv.setText(this.profile.getTmFrm());
		TextView toTv = this.rootView.findViewById(R.id.svcPfLvAvailTmToTv);
		toTv.setText(this.profile.getTmTo());
		String rtSuf = this.activity.getString(R.string.lblPerHr);
		String durSuf = this.activity.getString(R.string.lblMinDuration2);
		// A rate type of 1 switches both suffixes to per-day; any other value keeps the hourly
		// ones.
		if (this.profile.getRateType() == 1) {
			// daily rate
			rtSuf = this.activity.getString(R.string.lblPerDay);
			durSuf = this.activity.getString(R.string.lblMinDurationDay1);
		}
		TextView rtTv = this.rootView
				.findViewById(R.id.svcPfLvMinRateTv);
		rtTv.setText(String.format(
				this.activity.getString(R.string.valDollarAmt),
				AppConfig.intFormat.format(this.profile.getRate()) + rtSuf));
		TextView durTv = this.rootView
				.findViewById(R.id.svcPfLvMinDurTv);
		durTv.setText(AppConfig.intFormat.format(this.profile.getDur()));
		TextView durSufTv = this.rootView
				.findViewById(R.id.svcPfLvDurTypeTv);
		durSufTv.setText(durSuf);
		TextView rngTv = this.rootView
				.findViewById(R.id.svcPfLvLocRangeTv);
		rngTv.setText(String.valueOf(this.profile.getRngFrm()));
		TextView locNameTv = this.rootView
				.findViewById(R.id.svcPfLvLocNameTv);
		TextView locAddrTv = this.rootView
				.findViewById(R.id.svcPfLvLocAddrTv);
		UserLoc loc = findLocById(this.profile.getLocId());
		if (loc != null) {
			String locText = loc.getLoc();
			// Names longer than 20 characters are cut to their first 20 plus "...", so a
			// 25-character name shows as 23 characters.
			if (locText.length() > 20) {
				locText = locText.substring(0, 20) + "...";
			}
			locNameTv.setText(locText);
			locAddrTv.setText(String.format(this.activity.getString(R.string.valLoc1Loc2), 
				formatStreetAddress(loc), formatCityLine(loc)));
		}
		CheckBox childCb = this.rootView
				.findViewById(R.id.svcPfLvKidsOkCb);
		// Each flag is an int, and only the value 1 checks its box.
		childCb.setChecked(this.profile.getKidsOk() == 1);
		CheckBox petCb = this.rootView
				.findViewById(R.id.svcPfLvPetsOkCb);
		petCb.setChecked(this.profile.getPetsOk() == 1);
		CheckBox certCb = this.rootView
				.findViewById(R.id.svcPfLvCertLicCb);
		certCb.setChecked(this.profile.getCert() == 1);
		TextView descTv = this.rootView
				.findViewById(R.id.svcPfLvDescTv);
		descTv.setText(this.profile.getDesc());
		CheckBox actCb = this.rootView
				.findViewById(R.id.svcPfLvStatusCb);
		actCb.setChecked(this.profile.getStatus() == 1);
	}
}
