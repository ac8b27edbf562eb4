/*
 * Lists the user's service requests and lets them narrow the list by service category, by a
 * today-only calendar filter and by one of four status filters, with per-category and per-status
 * counts shown above the list. Six cursor loaders feed the screen. onResume starts them,
 * onCreateLoader turns the current filter fields into a SQL selection and argument array, and
 * handleCursor routes each finished cursor by loader id to the counting, badge or list code. Touch
 * handlers on the category frames, summary rows, today row and sort buttons change those filter
 * fields and then restart only the loaders whose queries read them. Filter fields survive
 * recreation through the instance-state bundle, while the list position and message count are
 * static.
 */
package com.valdetec.swiftapp.svcreq;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Scroller;
import android.widget.TextView;

import com.google.gson.Gson;
import com.valdetec.lib.mapper.CountMapper;
import com.valdetec.lib.mapper.DashboardCntMapper;
import com.valdetec.lib.mapper.SvcReqVwMapper;
import com.valdetec.lib.model.BasicPairIntInt;
import com.valdetec.lib.model.DashboardCntVw;
import com.valdetec.lib.model.SvcReqVw;
import com.valdetec.lib.model.UserInfo;
import com.valdetec.lib.model.Zone;
import com.valdetec.lib.util.AppConfig;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.lib.util.SwiftProviderContract;
import com.valdetec.lib.util.Codes.ActionType;
import com.valdetec.lib.util.Codes.RequestStatus;
import com.valdetec.lib.util.Codes.ScreenId;
import com.valdetec.lib.util.Codes.ServiceCategory;
import com.valdetec.lib.util.Codes.SyncOperation;
import com.valdetec.lib.util.Codes.UpdateKind;
import com.valdetec.lib.util.Codes.VerificationStatus;
import com.valdetec.lib.util.Codes.ViewType;
import com.valdetec.swiftapp.R;
import com.valdetec.swiftapp.adapter.SvcReqMgtAdapter;
import com.valdetec.swiftapp.dialog.InfoDialog;
import com.valdetec.swiftapp.handlers.PressDrawableListener;
import com.valdetec.swiftapp.handlers.PressStateListener;
import com.valdetec.swiftapp.handlers.PressThreeStateListener;
import com.valdetec.swiftapp.handlers.ReleaseFeedbackListener;
import com.valdetec.swiftapp.handlers.UiCallback;
import com.valdetec.swiftapp.service.UserService;
import com.valdetec.swiftapp.anim.AppConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides listing of the service requests and additional filters by service category and other conditions.
 */
public class SvcReqMgtFragment
	extends Fragment
		implements
			LoaderManager.LoaderCallbacks,
				BundleActionListener {
	/**
	 * Static and overwritten by every constructor with the runtime class's simple name, which
	 * prefixes each log message.
	 */
	private static String logTag;
	/**
	 * One shared Gson instance, used only by onPrimaryAction to parse the view-state pair passed
	 * in a bundle.
	 */
	private static Gson gson = SaUtil.createGson();

	/**
	 * Assigned in onAttach only when the context is an Activity; onCreate, the loaders and the
	 * adapter all dereference it, so it must be set before they run.
	 */
	private Activity activity;
	private UserService userService;
	/**
	 * The host activity cast to UiCallback; every screen change and the sync alert from the All
	 * button go through it.
	 */
	private UiCallback navigator;

	private ActionBar actionBar;

	/**
	 * The All frame is not in buttonViews; its release clears every filter instead of selecting a
	 * category.
	 */
	private FrameLayout allFrame;
	/**
	 * Each category frame acts as a filter button whose release calls applyRsrcFilter with its own
	 * frame id and category code.
	 */
	private FrameLayout petCareFrame;
	private FrameLayout tutoringFrame;
	private FrameLayout cleanerFrame;
	private FrameLayout landscapeFrame;
	private FrameLayout helperFrame;
	private FrameLayout handymanFrame;
	private FrameLayout electricianFrame;
	private FrameLayout plumberFrame;
	private FrameLayout childCareFrame;

	/**
	 * Add icons open the add screen for their category, and updateCategoryIcons shows one only
	 * when a zone offers that category and the account is verified or active.
	 */
	private ImageView petCareAddIcon;
	private ImageView tutoringAddIcon;
	private ImageView cleanerAddIcon;
	private ImageView landscapeAddIcon;
	private ImageView helperAddIcon;
	private ImageView handymanAddIcon;
	private ImageView electricianAddIcon;
	private ImageView plumberAddIcon;
	private ImageView childCareAddIcon;

	/**
	 * Count labels that showCounts resets to the bare label and then rewrites with a count for
	 * each category present in the results.
	 */
	private TextView allCountText;
	private TextView petCareCountText;
	private TextView tutoringCountText;
	private TextView cleanerCountText;
	private TextView landscapeCountText;
	private TextView helperCountText;
	private TextView handymanCountText;
	private TextView electricianCountText;
	private TextView plumberCountText;
	private TextView childCareCountText;
	/**
	 * Lives in the action bar's message item, so it stays null until onCreateOptionsMenu runs;
	 * updateInstMsgBadge checks for that.
	 */
	private TextView instMsgCountText;

	/**
	 * The today row toggles the calendar filter; its text shows the count from the
	 * SVC_REQ_VW_STATS_TODAY loader.
	 */
	private LinearLayout todayLayout;
	private TextView todayCountText;

	/**
	 * The four summary rows double as status filters at indices 0 to 3 of filterStates, and their
	 * texts are filled by showStatusCounts.
	 */
	private LinearLayout assignedLayout;
	private TextView assignedText;
	private LinearLayout acceptedLayout;
	private TextView acceptedText;
	private LinearLayout declinedExpLayout;
	private TextView declinedExpText;
	private LinearLayout renderedLayout;
	private TextView renderedText;

	/**
	 * Null until the menu is created; updateNoticeIcon skips its work while it is null, and
	 * noticeIndicator is set alongside it.
	 */
	private MenuItem noticeMenuItem;

	private LinearLayout navLayout;
	/**
	 * Shown in place of an empty list and hidden once the list load returns at least one row.
	 */
	private LinearLayout setupHintLayout;
	private ListView svcReqList;

	/**
	 * -1 means every category; any other value is a service category code that onCreateLoader
	 * binds as the first query argument.
	 */
	private int selectedRsrcType = -1;

	/**
	 * Defaults to the All frame; onResume reselects it only when a category frame was chosen.
	 */
	private int selectedBtnId = R.id.svcReqMgtFragAllFl;
	/**
	 * -1 means no calendar filter and 0 means today only; onCreateLoader builds a date clause only
	 * for index 0.
	 */
	private int calFilterBtnId = -1;
	/**
	 * 1 while the calendar filter is shown pressed, 0 otherwise; saved and restored with the other
	 * filter fields.
	 */
	private int calFilterState = 0;
	/**
	 * One slot, for the today row; selectCalFilter keeps at most one slot nonzero.
	 */
	private ArrayList<Integer> calFilterStates = new ArrayList<Integer>(Arrays.asList(0));
	/**
	 * -1 means no status filter; 0 to 3 select assigned, accepted, declined or expired, and
	 * rendered, matching the cases in onCreateLoader.
	 */
	private int filterBtnId = -1;
	private int filterState = 0;
	/**
	 * Four slots, one per summary row; selectFilter keeps at most one of them at 1.
	 */
	private ArrayList<Integer> filterStates = new ArrayList<Integer>(Arrays.asList(0, 0, 0, 0));

	/**
	 * Static, so the position outlives the fragment instance; it is written in onPause and
	 * reapplied after every list load.
	 */
	private static int savedListPosition = 0;
	/**
	 * Static count of rows from the message loader, kept so the badge can be redrawn when the menu
	 * is rebuilt.
	 */
	private static int instMsgCount = 0;
	/**
	 * Cached from the dashboard loader so a rebuilt menu can restore the notice indicator without
	 * waiting for a reload.
	 */
	private boolean hasNotice;
	private ImageView noticeIndicator;
	/**
	 * Held per fragment instance. It is refilled in each onCreateView, and put
	 * replaces the views stored under the same ids.
	 */
	private Map<Integer, View> buttonViews = new HashMap<Integer, View>();
	/**
	 * One pair per list row, rebuilt on every list load and handed to the adapter; onPrimaryAction
	 * changes them in place, so it relies on a list load having run first.
	 */
	private List<BasicPairIntInt> vwStates;
	private SvcReqMgtAdapter reqSvcAdapter;

	/**
	 * Row count of the last list load; flings hide or show the nav panel only when it is above 4.
	 */
	private int requestCount = 0;
	/**
	 * Used only by onShowPress to stop any running scroll; the gesture listener keeps its own
	 * scroller.
	 */
	private Scroller scroller;
	/**
	 * Drawables are loaded once in onAttach, which runs before onCreateView, so the touch
	 * listeners built there receive loaded instances.
	 */
	private Drawable btnUpStd2Drawable;
	private Drawable llDownDrawable;
	private Drawable btnUpDbDrawable;
	private Drawable btnDownDrawable;
	private Drawable btnUpDrDrawable;
	private Drawable btnUpLb3Drawable;
	private Drawable btnDownDr3Drawable;
	private Drawable btnUpDr3Drawable;
	private Drawable btnDownDr3SelDrawable;
	private Drawable btnDownStdDrawable;

	public SvcReqMgtFragment() {
		super();
		// Every new instance rewrites the shared static tag.
		logTag = this.getClass().getSimpleName();
	}
	
	/**
	 * Provides Fragment instance
	 * @return Fragment instance
	 */
	public static SvcReqMgtFragment newInstance() {
		// No arguments are needed; all state comes from the saved bundle or the defaults in the
		// field initializers.
		return new SvcReqMgtFragment();
	}
	
	/**
	 * @param num Number of items to generate
	 * @return List of paired integers
	 */
	private List<BasicPairIntInt> buildPairs(int num) {
		// Builds one pair per row whose first value is the row index and second value is 1; for
		// num 3 the result is (0,1), (1,1), (2,1), and for 0 it is empty.
		List<BasicPairIntInt> result = new ArrayList<BasicPairIntInt>();
		for (int i = 0; i < num; ++i) {
			result.add(new BasicPairIntInt(i, 1));
		}
		return result;
	}

	/**
	 * @param frameId View id for category, e.g. R.id.svcReqMgtFragPetCareFl
	 * @param rsrcType Code indicating category
	 */
	private void applyRsrcFilter(int frameId, int rsrcType) {
		// Paints the chosen frame as selected before the new data arrives, so the press shows at
		// once.
		selectButton(frameId);

		// Generate filtered records on each change.
		selectedRsrcType = rsrcType;
		// Only these three loaders read selectedRsrcType; SVC_REQ_VW_STATS ignores it, so the
		// category counts keep showing every category.
		getLoaderManager().restartLoader(ViewType.SVC_REQ_VW_STATS_TODAY.getCode(), null, this);
		getLoaderManager().restartLoader(ViewType.SVC_REQ_VW_STATS_FILTERS.getCode(), null, this);
		getLoaderManager().restartLoader(ViewType.SVC_REQ_VW.getCode(), null, this);
	}

	/**
	 * Navigate to the add screen for the category indicated.
	 * 
	 * @param rsrcType Code indicating category
	 * @param screenId ScreenId identifying fragment to switch to
	 */
	private void openAddRecord(int rsrcType, ScreenId screenId) {
		// The add screen reads the category from RsrcType_Key and the ADD action code from
		// ActType_Key.
		Bundle bundle = new Bundle();
		bundle.putInt("RsrcType_Key", rsrcType);
		bundle.putInt("ActType_Key", ActionType.ADD.getCode());
		// screenId chooses the fragment to switch to, and the bundle carries the category and
		// action.
		navigator.onNavigate(screenId, bundle);
	}

	/**
	 * Count requests by category for summary layout in screen body.
	 * 
	 * @param reqList SvcReqVw records
	 */
	private void countByRsrcType(List<SvcReqVw> reqList) {
		// Tallies rows per category code; for rows with codes 2, 2 and 5 the map ends as {2=2,
		// 5=1}, and an empty list gives an empty map.
		Map<Integer, Integer> rsrcTypes = new HashMap<Integer, Integer>();
		Integer rsrcType;
		for (SvcReqVw req : reqList) {
			rsrcType = req.getRsrcType();
			if (rsrcTypes.containsKey(rsrcType)) {
				rsrcTypes.put(rsrcType, rsrcTypes.get(rsrcType) + 1);
			} else {
				rsrcTypes.put(rsrcType, 1);
			}
		}
		// The input comes from the SVC_REQ_VW_STATS loader, so these counts cover all active
		// requests whatever filters are set.
		showCounts(rsrcTypes);
	}

	/**
	 * Formats summary shown to indicate how many requests of each type are being shown.
	 * 
	 * @param regTypes Map of category and number of rows in results
	 */
	private void showCounts(Map<Integer, Integer> regTypes) {
		// Every label is first reset to its bare text, so a category missing from the map shows no
		// stale count from an earlier load.
		petCareCountText.setText(getString(R.string.lblPetCare));
		tutoringCountText.setText(getString(R.string.lblTutoring));
		cleanerCountText.setText(getString(R.string.lblCleaner));
		landscapeCountText.setText(getString(R.string.lblLandscape));
		helperCountText.setText(getString(R.string.lblAssistant));
		handymanCountText.setText(getString(R.string.lblHandyman));
		electricianCountText.setText(getString(R.string.lblElectrician));
		plumberCountText.setText(getString(R.string.lblPlumber));
		childCareCountText.setText(getString(R.string.lblChildCare));

		// Running total of all entries for the All label; for {PET_CARE=2, CLEANER=3} it reaches
		// 5.
		int i = 0;
		for (Map.Entry<Integer, Integer> entry : regTypes.entrySet()) {
			final int regType = entry.getValue();
			i += entry.getValue();
			// A code that matches no case here still adds to the All total but updates no category
			// label.
			switch (ServiceCategory.fromCode(entry.getKey())) {
				case CHILD_CARE: {
					childCareCountText.setText(entry.getValue() > 0 ? String.format(getString(R.string.valStrInt),
							getString(R.string.lblChildCare), entry.getValue()) : getString(R.string.lblChildCare));
					break;
				}
				case CLEANER: {
					cleanerCountText.setText(entry.getValue() > 0 ? String.format(getString(R.string.valStrInt),
							getString(R.string.lblCleaner), regType) : getString(R.string.lblCleaner));
					break;
				}
				case ELECTRICIAN: {
					electricianCountText.setText(entry.getValue() > 0 ? String.format(getString(R.string.valStrInt),
							getString(R.string.lblElectrician), regType) : getString(R.string.lblElectrician));
					break;
				}
				case HANDYMAN: {
					handymanCountText.setText(entry.getValue() > 0 ? String.format(getString(R.string.valStrInt),
							getString(R.string.lblHandyman), regType) : getString(R.string.lblHandyman));
					break;
				}
				case HELPER: {
					helperCountText.setText(entry.getValue() > 0 ? String.format(getString(R.string.valStrInt),
							getString(R.string.lblAssistant), regType) : getString(R.string.lblAssistant));
					break;
				}
				case LANDSCAPE: {
					landscapeCountText.setText(entry.getValue() > 0 ? String.format(getString(R.string.valStrInt),
							getString(R.string.lblLandscape), regType) : getString(R.string.lblLandscape));
					break;
				}
				case PET_CARE: {
					petCareCountText.setText(entry.getValue() > 0 ? String.format(getString(R.string.valStrInt),
							getString(R.string.lblPetCare), regType) : getString(R.string.lblPetCare));
					break;
				}
				case PLUMBER: {
					plumberCountText.setText(entry.getValue() > 0 ? String.format(getString(R.string.valStrInt),
							getString(R.string.lblPlumber), regType) : getString(R.string.lblPlumber));
					break;
				}
				case TUTORING: {
					tutoringCountText.setText(entry.getValue() > 0 ? String.format(getString(R.string.valStrInt),
							getString(R.string.lblTutoring), regType) : getString(R.string.lblTutoring));
					break;
				}
				default:
					break;
			}
		}

		// A zero total, as from an empty map, leaves the All label without a count.
		allCountText.setText(i > 0 ? String.format(getString(R.string.valStrInt), getString(R.string.lblAll), i)
				: getString(R.string.lblAll));
	}

	/**
	 * Show category icons for allowed categories
	 * 
	 * @param isVerified Indicator of whether account is verified or active
	 */
	private void updateCategoryIcons(boolean isVerified) {
		// Merges the available-category flags of all the user's zones: a category counts as
		// available if any zone marks it.
		List<Zone> zones = userService.getZones();
		// Eleven slots, each starting as '0'; position i stands for the category whose code is i +
		// 1, and each zone string must fit within these slots.
		final char[] RSRC_CHAR = "00000000000".toCharArray();
		for (Zone zone : zones) {
			for (int i = 0; i < zone.getAvailRsrc().length(); i++) {
				// Only '1' sets a slot and nothing clears one, so zone strings "0100" and "0010"
				// together set slots 1 and 2 while the rest stay '0'.
				if (zone.getAvailRsrc().charAt(i) == '1') {
					RSRC_CHAR[i] = '1';
				}
			}
		}
		// Category codes start at 1, hence the minus one; an unverified account hides every add
		// icon whatever the zones allow.
		if (RSRC_CHAR[ServiceCategory.PET_CARE.getCode() - 1] == '1' && isVerified) {
			petCareAddIcon.setVisibility(View.VISIBLE);
		} else {
			petCareAddIcon.setVisibility(View.GONE);
		}
		if (RSRC_CHAR[ServiceCategory.TUTORING.getCode() - 1] == '1' && isVerified) {
			tutoringAddIcon.setVisibility(View.VISIBLE);
		} else {
			tutoringAddIcon.setVisibility(View.GONE);
		}
		if (RSRC_CHAR[ServiceCategory.CLEANER.getCode() - 1] == '1' && isVerified) {
			cleanerAddIcon.setVisibility(View.VISIBLE);
		} else {
			cleanerAddIcon.setVisibility(View.GONE);
		}
		if (RSRC_CHAR[ServiceCategory.LANDSCAPE.getCode() - 1] == '1' && isVerified) {
			landscapeAddIcon.setVisibility(View.VISIBLE);
		} else {
			landscapeAddIcon.setVisibility(View.GONE);
		}
		if (RSRC_CHAR[ServiceCategory.HELPER.getCode() - 1] == '1' && isVerified) {
			helperAddIcon.setVisibility(View.VISIBLE);
		} else {
			helperAddIcon.setVisibility(View.GONE);
		}
		if (RSRC_CHAR[ServiceCategory.HANDYMAN.getCode() - 1] == '1' && isVerified) {
			handymanAddIcon.setVisibility(View.VISIBLE);
		} else {
			handymanAddIcon.setVisibility(View.GONE);
		}
		if (RSRC_CHAR[ServiceCategory.ELECTRICIAN.getCode() - 1] == '1' && isVerified) {
			electricianAddIcon.setVisibility(View.VISIBLE);
		} else {
			electricianAddIcon.setVisibility(View.GONE);
		}
		if (RSRC_CHAR[ServiceCategory.PLUMBER.getCode() - 1] == '1' && isVerified) {
			plumberAddIcon.setVisibility(View.VISIBLE);
		} else {
			plumberAddIcon.setVisibility(View.GONE);
		}
		if (RSRC_CHAR[ServiceCategory.CHILD_CARE.getCode() - 1] == '1' && isVerified) {
			childCareAddIcon.setVisibility(View.VISIBLE);
		} else {
			childCareAddIcon.setVisibility(View.GONE);
		}
	}

	/**
	 * @param id View id for selected button
	 */
	private void selectButton(int id) {
		// Remembered so onResume can restore the highlight and onSaveInstanceState can persist it.
		selectedBtnId = id;
		for (Map.Entry<Integer, View> entry : buttonViews.entrySet()) {
			// Only category frames are in the map, so passing the All frame's id matches no entry
			// and every category frame gets the unselected background.
			entry.getValue().setBackground(entry.getKey() == id ? btnUpDrDrawable : btnUpDbDrawable);
		}
		// Each frame is asked to recompute its drawable state after its background changes.
		refreshButtonStates();
	}

	/**
	 * @param filterBtnId Index of the summary filter to select, or -1 for none
	 * @param index Location of button
	 */
	private void toggleFilter(int filterBtnId, int index) {
		// With the assigned row off, a press calls toggleFilter(0, 0), giving selectFilter(0, 1)
		// and states [1,0,0,0]; a second press calls toggleFilter(-1, 0), giving selectFilter(-1,
		// 0) and all zeros.
		selectFilter(filterBtnId, filterStates.get(index) == 0 ? 1 : 0);
		// Only the list depends on the status filter; the count loaders are left alone.
		getLoaderManager().restartLoader(ViewType.SVC_REQ_VW.getCode(), null, this);
	}

	/**
	 * Show status counts for requests displayed.
	 * 
	 * @param reqList SvcReqVw records
	 */
	private void showStatusCounts(List<SvcReqVw> reqList) {
		// Tallies the rows from the SVC_REQ_VW_STATS_FILTERS loader by status; COMPLETE and
		// statuses without a case are skipped.
		int assigned = 0;
		int accepted = 0;
		int declined = 0;
		int expired = 0;
		int rendered = 0;
		for (SvcReqVw svcReq : reqList) {
			switch (RequestStatus.fromCode(svcReq.getStatus())) {
				case ACCEPT: {
					++accepted;
					break;
				}
				case ASSIGNED: {
					++assigned;
					break;
				}
				case DECLINE: {
					++declined;
					break;
				}
				case EXPIRED: {
					++expired;
					break;
				}
				case RENDERED: {
					++rendered;
					break;
				}
				case COMPLETE:
				default:
					break;
			}
		}
		// Every label is written with a count, including 0, unlike the category labels, which drop
		// a zero count.
		assignedText.setText(String.format(getString(R.string.valStrInt), getString(R.string.lblAssigned), assigned));
		acceptedText.setText(String.format(getString(R.string.valStrInt), getString(R.string.lblAccepted), accepted));
		// Declined and expired share one row, matching summary filter 2, which selects both
		// statuses.
		declinedExpText.setText(String.format(getString(R.string.valStrInt),
				getString(R.string.lblDeclinedExpired), declined + expired));
		renderedText.setText(String.format(getString(R.string.valStrInt), getString(R.string.lblRendered), rendered));
	}

	/**
	 * Show notice menu item with animated indicator if notices are pending.
	 * @param hasNotice Indicates if notices are unread
	 */
	private void updateNoticeIcon(boolean hasNotice) {
		// The loader can finish before the menu exists; hasNotice is kept in the field so
		// onCreateOptionsMenu can apply it later.
		if (noticeMenuItem != null) {
			noticeMenuItem.setVisible(hasNotice);
			// A null animation clears any fade left on the indicator from an earlier notice.
			noticeIndicator.setAnimation(hasNotice ? AppConstants.getFadeAnimation() : null);
		}
	}

	/**
	 * Show navigation panel
	 */
	private void showNavBar() {
		navLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Hide navigation panel
	 */
	private void hideNavBar() {
		navLayout.setVisibility(View.GONE);
	}

	/**
	 * Handler for a rightward swipe; currently does nothing.
	 */
	private void onSwipeLeft() {
	}

	/**
	 * Navigate to the service request history.
	 */
	private void openSvcReqHistory() {
		// Reached both from the history action item and from a leftward fling on the list.
		navigator.onNavigate(ScreenId.SVC_REQ_HIST, new Bundle());
	}

	/* (non-Javadoc)
	 * @see android.app.Fragment#onAttach(android.content.Context)
	 */
	@Override
	public void onAttach(Context context) {
		// Without an Activity context the fields below stay null, and later lifecycle calls that
		// use activity would fail.
		super.onAttach(context);
		if (context instanceof Activity){
			this.activity = (Activity) context;
			actionBar = activity.getActionBar();
			userService = UserService.getInstance(activity);
			// Loaded here so onCreateView and the selection methods can pass them to listeners and
			// backgrounds.
			btnUpStd2Drawable = activity.getDrawable(R.drawable.sa_border_std2_btn_up_db);
			llDownDrawable = activity.getDrawable(R.drawable.sa_border_ll_down_dg1);
			btnUpDbDrawable =  activity.getDrawable(R.drawable.sa_border_std_btn_up_db);
			btnDownDrawable =  activity.getDrawable(R.drawable.sa_border_std_btn_down_dr);
			btnUpDrDrawable =  activity.getDrawable(R.drawable.sa_border_std_btn_up_dr);
			btnUpLb3Drawable =  activity.getDrawable(R.drawable.sa_border_std_btn_up_lb3);
			btnDownDr3Drawable = activity.getDrawable(R.drawable.sa_border_std_btn_down_dr3);
			btnUpDr3Drawable =  activity.getDrawable(R.drawable.sa_border_std_btn_up_dr3);
			btnDownDr3SelDrawable = activity.getDrawable(R.drawable.sa_border_std_btn_down_dr3);
			btnDownStdDrawable =  activity.getDrawable(R.drawable.sa_border_std_btn_down);
			try {
				// A host that does not implement UiCallback is logged and rethrown with the
				// activity's name, so the fragment cannot attach to it.
				navigator = (UiCallback) activity;
			} catch (ClassCastException e) {
				Log.i("SwiftApp", logTag + ".onAttach(Activity activity)--->CCX<" + e.getMessage() + ">");
				throw new ClassCastException(activity.toString() + " missing implementation!");
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the soft keyboard hidden on this screen, which has no text entry.
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// The keys mirror onSaveInstanceState; a restored list replaces the default one, so it
		// must keep its size of 1 or 4 for the index loops and get calls.
		if (savedInstanceState != null) {
			selectedRsrcType = savedInstanceState.getInt("RsrcType_Key");
			selectedBtnId = savedInstanceState.getInt("SelBtn_Key");
			calFilterBtnId = savedInstanceState.getInt("CalFilterBtn_Key");
			calFilterState = savedInstanceState.getInt("CalFilterState_Key");
			calFilterStates = savedInstanceState.getIntegerArrayList("CalFilterStates_Key");
			filterBtnId = savedInstanceState.getInt("FilterBtn_Key");
			filterState = savedInstanceState.getInt("FilterState_Key");
			filterStates = savedInstanceState.getIntegerArrayList("FilterStates_Key");
		}
	}

	/* (non-Javadoc)
	 * @see android.app.LoaderManager.LoaderCallbacks#onCreateLoader(int, android.os.Bundle)
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Builds each query from the filter fields as they stand now, so every caller must update
		// those fields before calling restartLoader.
		CursorLoader loader = null;
		Uri uri;
		String[] where = null;
		String selection = null;
		String sortOrder;
		String dateClause;

		// The day bounds are computed on each call, so a loader restarted after midnight uses the
		// new day.
		Date today = new Date();
		dateClause = " and datetime(ReqDt) between datetime('" + SaUtil.formatStartOfDay(today) + "') "
				+ "and datetime('" + SaUtil.formatEndOfDay(today) + "')";
		switch (ViewType.fromCode(id)) {
			// All requests not COMPLETE, CANCELLED or OVERDUE, for any date and any category; it
			// feeds the category counts only.
			case SVC_REQ_VW_STATS: { // Active for any date
				// Status codes not in
				where = new String[]{Integer.toString(RequestStatus.COMPLETE.getCode()),
						Integer.toString(RequestStatus.CANCELLED.getCode()),
						Integer.toString(RequestStatus.OVERDUE.getCode())};
				selection = "ReqStatus not in(?, ?, ?) ";
				uri  = com.valdetec.lib.util.SwiftProviderContract.SvcReqView.uri;
				loader = new CursorLoader(activity, uri, SwiftProviderContract.SvcReqView.projection, selection, where, null);
				break;
			}
			// Same status exclusion limited to today, and it uses the count projection, whose
			// single value CountMapper reads.
			case SVC_REQ_VW_STATS_TODAY: { // Active for today only
				// Status codes not in
				where = new String[]{Integer.toString(RequestStatus.COMPLETE.getCode()),
						Integer.toString(RequestStatus.CANCELLED.getCode()),
						Integer.toString(RequestStatus.OVERDUE.getCode())};
				selection = "ReqStatus not in(?, ?, ?)" + dateClause;
				// With category 3 selected, the arguments become ["3", COMPLETE, CANCELLED,
				// OVERDUE] to match the four placeholders in that order.
				if (selectedRsrcType != -1) {
					// rsrcType becomes first parameter
					String[] rsrcWhere = new String[where.length + 1];
					rsrcWhere[0] = Integer.toString(selectedRsrcType);
					for (int i = 1; i < rsrcWhere.length; i += 1) {
						rsrcWhere[i] = where[i - 1];
					}
					selection = "RsrcType = ? and ReqStatus not in(?, ?, ?)" + dateClause;
					where = rsrcWhere;
				}
				uri  = SwiftProviderContract.SvcReqView.uri;
				loader = new CursorLoader(activity, uri, SwiftProviderContract.SvcReqView.countProjection, selection, where, null);
				break;
			}
			// Chooses among four combinations of category and calendar filter; the status filter
			// is ignored so all four summary rows keep their counts.
			case SVC_REQ_VW_STATS_FILTERS: { // For summary panel status counts
				if (selectedRsrcType == -1 && calFilterBtnId == -1) { // All for all dates
					where = new String[]{Integer.toString(RequestStatus.COMPLETE.getCode()),
							Integer.toString(RequestStatus.CANCELLED.getCode()),
							Integer.toString(RequestStatus.OVERDUE.getCode())};
					selection = "ReqStatus not in(?, ?, ?) ";
				} else if (selectedRsrcType == -1 && calFilterBtnId != -1) { // Any
																				// category
																				// for
																				// set
																				// calendar
																				// filter
					switch (calFilterBtnId) {
						// Only index 0 exists; any other calendar index would leave selection and
						// where null, and the loader would then return every row.
						case 0: { // Active for today only
							where = new String[]{Integer.toString(RequestStatus.COMPLETE.getCode()),
									Integer.toString(RequestStatus.CANCELLED.getCode()),
									Integer.toString(RequestStatus.OVERDUE.getCode())};
							selection = "ReqStatus not in(?, ?, ?)" + dateClause;
							break;
						}
					}
				} else if (selectedRsrcType != -1 && calFilterBtnId == -1) { // One
																				// category
																				// for
																				// all
																				// dates
					where = new String[]{Integer.toString(RequestStatus.COMPLETE.getCode()),
							Integer.toString(RequestStatus.CANCELLED.getCode()),
							Integer.toString(RequestStatus.OVERDUE.getCode())};
					// The category placeholder comes first, so the category code must sit at index
					// 0 of the argument array.
					selection = "RsrcType = ? and ReqStatus not in(?, ?, ?)";
					// rsrcType becomes first parameter
					String[] rsrcWhere = new String[where.length + 1];
					rsrcWhere[0] = Integer.toString(selectedRsrcType);
					for (int i = 1; i < rsrcWhere.length; i += 1) {
						rsrcWhere[i] = where[i - 1];
					}
					where = rsrcWhere;
				} else if (selectedRsrcType != -1 && calFilterBtnId != -1) { // One
																				// category
																				// for
																				// set
																				// calendar
																				// filter
					switch (calFilterBtnId) {
						case 0: { // Active for today only
							where = new String[]{Integer.toString(RequestStatus.COMPLETE.getCode()),
									Integer.toString(RequestStatus.CANCELLED.getCode()),
									Integer.toString(RequestStatus.OVERDUE.getCode())};
							// Category, status exclusion and date range together; the argument
							// order is category code followed by the three excluded statuses.
							selection = "RsrcType = ? and ReqStatus not in(?, ?, ?)" + dateClause;
							final String[] rsrcWhere = new String[where.length + 1];
							// rsrcType becomes first parameter
							rsrcWhere[0] = Integer.toString(selectedRsrcType);
							for (int i = 1; i < rsrcWhere.length; i += 1 ) {
								rsrcWhere[i] = where[i - 1];
							}
							where = rsrcWhere;
							break;
						}
					}
				}
				uri  = SwiftProviderContract.SvcReqView.uri;
				loader = new CursorLoader(activity, uri, SwiftProviderContract.SvcReqView.projection, selection, where, null);
				break;
			}
			// Covers all eight combinations of category, calendar filter and status filter, and
			// then adds a sort order chosen from the user setting.
			case SVC_REQ_VW: {
				if (selectedRsrcType == -1 && calFilterBtnId == -1 && filterBtnId == -1) { // All
																							// for
																							// all
																							// dates
					where = new String[]{Integer.toString(RequestStatus.COMPLETE.getCode()),
							Integer.toString(RequestStatus.CANCELLED.getCode()),
							Integer.toString(RequestStatus.OVERDUE.getCode())};
					selection = "ReqStatus not in(?, ?, ?) ";
				} else if (selectedRsrcType == -1 && calFilterBtnId == -1 && filterBtnId != -1) { // Any
																									// category
																									// for
																									// set
																									// summary
																									// filter
					switch (filterBtnId) {
						// A status filter replaces the exclusion list with a direct match on the
						// chosen status.
						case 0: {
							selection = "ReqStatus = ?";
							where = new String[1];
							where[0] = Integer.toString(RequestStatus.ASSIGNED.getCode());
							break;
						}
						case 1: {
							selection = "ReqStatus = ?";
							where = new String[1];
							where[0] = Integer.toString(RequestStatus.ACCEPT.getCode());
							break;
						}
						case 2: {
							// Filter 2 matches two statuses, so it needs two placeholders.
							selection = "ReqStatus in( ?, ?)";
							where = new String[2];
							where[0] = Integer.toString(RequestStatus.EXPIRED.getCode());
							where[1] = Integer.toString(RequestStatus.DECLINE.getCode());
							break;
						}
						case 3: {
							selection = "ReqStatus = ?";
							where = new String[1];
							where[0] = Integer.toString(RequestStatus.RENDERED.getCode());
							break;
						}
					}
				} else if (selectedRsrcType == -1 && calFilterBtnId != -1 && filterBtnId == -1) { // Any
																									// category
																									// for
																									// set
																									// calendar
																									// filter
					selection = "ReqStatus not in(?, ?, ?)" + dateClause;
					where = new String[]{Integer.toString(RequestStatus.COMPLETE.getCode()),
							Integer.toString(RequestStatus.CANCELLED.getCode()),
							Integer.toString(RequestStatus.OVERDUE.getCode())};
				} else if (selectedRsrcType == -1 && calFilterBtnId != -1 && filterBtnId != -1) { // Any
																									// category
																									// for
																									// set
																									// calendar
																									// and
																									// summary
																									// filters
					switch (filterBtnId) {
						case 0: {
							selection = "ReqStatus = ?";
							where = new String[1];
							where[0] = Integer.toString(RequestStatus.ASSIGNED.getCode());
							break;
						}
						case 1: {
							selection = "ReqStatus = ?";
							where = new String[1];
							where[0] = Integer.toString(RequestStatus.ACCEPT.getCode());
							break;
						}
						case 2: {
							selection = "ReqStatus in( ?, ?)";
							where = new String[2];
							where[0] = Integer.toString(RequestStatus.EXPIRED.getCode());
							where[1] = Integer.toString(RequestStatus.DECLINE.getCode());
							break;
						}
						case 3: {
							selection = "ReqStatus = ?";
							where = new String[1];
							where[0] = Integer.toString(RequestStatus.RENDERED.getCode());
							break;
						}
					}
					// The date clause is appended after the status choice; for filter 1 with today
					// set this gives ReqStatus = ? followed by the day range.
					selection = selection + dateClause;
				} else if (selectedRsrcType != -1 && calFilterBtnId == -1 && filterBtnId == -1) { // One
																									// category
																									// for
																									// all
																									// dates
																									// and
																									// statuses
					selection = "RsrcType = ? and ReqStatus not in(?, ?, ?)";
					where = new String[]{Integer.toString(RequestStatus.COMPLETE.getCode()),
							Integer.toString(RequestStatus.CANCELLED.getCode()),
							Integer.toString(RequestStatus.OVERDUE.getCode())};
					// rsrcType becomes first parameter
					String[] rsrcWhere = new String[where.length + 1];
					// The category code goes at index 0, ahead of the three excluded statuses.
					rsrcWhere[0] = Integer.toString(selectedRsrcType);
					for (int i = 1; i < rsrcWhere.length; i += 1) {
						rsrcWhere[i] = where[i - 1];
					}
					where = rsrcWhere;
				} else if (selectedRsrcType != -1 && calFilterBtnId == -1 && filterBtnId != -1) { // One
																									// category
																									// for
																									// set
																									// summary
																									// filter
					switch (filterBtnId) {
						case 0: {
							// With a category selected, the arrays are built directly with the
							// category code first and the status code after it.
							selection = "RsrcType = ? and ReqStatus = ?";
							where = new String[2];
							where[0] = Integer.toString(selectedRsrcType);
							where[1] = Integer.toString(RequestStatus.ASSIGNED.getCode());
							break;
						}
						case 1: {
							selection = "RsrcType = ? and ReqStatus = ?";
							where = new String[2];
							where[0] = Integer.toString(selectedRsrcType);
							where[1] = Integer.toString(RequestStatus.ACCEPT.getCode());
							break;
						}
						case 2: {
							selection = "RsrcType = ? and ReqStatus in(?, ?)";
							where = new String[3];
							where[0] = Integer.toString(selectedRsrcType);
							where[1] = Integer.toString(RequestStatus.EXPIRED.getCode());
							where[2] = Integer.toString(RequestStatus.DECLINE.getCode());
							break;
						}
						case 3: {
							selection = "RsrcType = ? and ReqStatus = ?";
							where = new String[2];
							where[0] = Integer.toString(selectedRsrcType);
							where[1] = Integer.toString(RequestStatus.RENDERED.getCode());
							break;
						}
					}
				} else if (selectedRsrcType != -1 && calFilterBtnId != -1 && filterBtnId == -1) { // One
																									// category
																									// for
																									// set
																									// calendar
																									// filter
					selection = "RsrcType = ? and ReqStatus not in(?, ?, ?)" + dateClause;
					where = new String[]{Integer.toString(RequestStatus.COMPLETE.getCode()),
							Integer.toString(RequestStatus.CANCELLED.getCode()),
							Integer.toString(RequestStatus.OVERDUE.getCode())};
					final String[] rsrcWhere = new String[where.length + 1];
					// rsrcType becomes first parameter
					rsrcWhere[0] = Integer.toString(selectedRsrcType);
					for (int i = 1; i < rsrcWhere.length; i += 1 ) {
						rsrcWhere[i] = where[i - 1];
					}
					where = rsrcWhere;
				} else if (selectedRsrcType != -1 && calFilterBtnId != -1 && filterBtnId != -1) { // One
																									// category
																									// for
																									// set
																									// calendar
																									// and
																									// summary
																									// filters
					switch (filterBtnId) {
						case 0: {
							selection = "RsrcType = ? and ReqStatus = ?";
							where = new String[2];
							where[0] = Integer.toString(selectedRsrcType);
							where[1] = Integer.toString(RequestStatus.ASSIGNED.getCode());
							break;
						}
						case 1: {
							selection = "RsrcType = ? and ReqStatus = ?";
							where = new String[2];
							where[0] = Integer.toString(selectedRsrcType);
							where[1] = Integer.toString(RequestStatus.ACCEPT.getCode());
							break;
						}
						case 2: {
							selection = "RsrcType = ? and ReqStatus in(?, ?)";
							where = new String[3];
							where[0] = Integer.toString(selectedRsrcType);
							where[1] = Integer.toString(RequestStatus.EXPIRED.getCode());
							where[2] = Integer.toString(RequestStatus.DECLINE.getCode());
							break;
						}
						case 3: {
							selection = "RsrcType = ? and ReqStatus = ?";
							where = new String[2];
							where[0] = Integer.toString(selectedRsrcType);
							where[1] = Integer.toString(RequestStatus.RENDERED.getCode());
							break;
						}
					}
					// The date range is appended to whichever category and status selection the
					// switch produced.
					selection = selection + dateClause;
				}
				UpdateKind sortBy;
				// Slot 0 of the user settings holds the sort choice the radio buttons write.
				sortBy = userService.getSettingEnum(0);
				// Request date ascending is the default, so DATE and any unmatched setting sort
				// this way.
				sortOrder = "dateTime(ReqDt) ASC, dateTime(ModDt) DESC";
				if (sortBy == UpdateKind.MESSAGE) {
					// MESSAGE puts the newest message first, STATUS groups by status code, and
					// UPDATES puts the latest modification first.
					sortOrder = "dateTime(MsgDt) DESC, dateTime(ReqDt) ASC";
				} else if (sortBy == UpdateKind.STATUS) {
					sortOrder = "ReqStatus, dateTime(ReqDt) ASC";
				} else if (sortBy == UpdateKind.UPDATES) {
					sortOrder = "dateTime(ModDt) DESC, dateTime(ReqDt) ASC";
				}
				uri  = SwiftProviderContract.SvcReqView.uri;
				loader = new CursorLoader(activity, uri, SwiftProviderContract.SvcReqView.projection, selection, where, sortOrder);
				break;
			}
			case INST_MSG_VW: {
				// Selects messages with a filter built from the current user's id; handleCursor
				// uses only the row count.
				long userId = userService.getUser().getUserId();
				selection = AppConstants.buildLocationFilter(userId);
				loader = new CursorLoader(activity, SwiftProviderContract.InstMsg2.selUri, SwiftProviderContract.InstMsg2.projection, selection, null, null);
				break;
			}
			case DASHBOARD_CNT: {
				// No projection, selection or order, so every column and row of the dashboard view
				// is returned; handleCursor reads the first row.
				loader = new CursorLoader(activity, SwiftProviderContract.DashBoardCountView.uri, null, null, null, null);
				break;
			}
			default:
				// An unknown id returns a null loader.
				Log.i("SwiftApp", logTag + ".onCreateLoader(....)--->DFLT");
				break;
		}
		return loader;
	}

	/* (non-Javadoc)
	 * @see android.app.Fragment#onCreateOptionsMenu(android.view.Menu, android.view.MenuInflater)
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears whatever items are already in the menu so only this screen's inflated set
		// appears.
		menu.clear();
		inflater.inflate(R.menu.sa_all_ab_mn, menu);
		actionBar.setDisplayShowTitleEnabled(false);
		// A custom view replaces the standard title; its text opens help on release.
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setIcon(R.mipmap.ic_sa_request_mgt_ab);

		LayoutInflater li = activity.getLayoutInflater();
		View actionView = li.inflate(R.layout.action_bar, null);
		TextView titleTv = (TextView) actionView.findViewById(R.id.actionBarTitleTv);
		titleTv.setText(R.string.titleRequestManagement);
		// PressStateListener draws the pressed background while the title is held.
		titleTv.setOnTouchListener(new PressStateListener(null, btnDownStdDrawable, new PressStateListener.ReleaseCallback() {

			@Override
			public void onRelease() {
				navigator.onNavigate(ScreenId.HELP_SUPPORT, new Bundle());
			}

		}));
		actionBar.setCustomView(actionView);

		MenuItem item;
		// The home item's action view gets the click listener, since the item's own click may not
		// fire for a custom action view.
		item = menu.findItem(R.id.abMnHomeItem);
		item.getActionView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				navigator.onNavigate(ScreenId.SA_MAIN, new Bundle());
			}
		});
		item.setVisible(true);

		item = menu.findItem(R.id.mainActAbMnMsgItem);
		View messageActionView = item.getActionView();
		// Fetched fresh on each menu build; updateInstMsgBadge writes instMsgCount into it below.
		instMsgCountText = (TextView) messageActionView.findViewById(R.id.saAbMnNewInstMsgCntTv);
		messageActionView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				navigator.onNavigate(ScreenId.INST_MSG_FRAG, new Bundle());
			}

		});
		item.setVisible(true);

		// Visibility of this item is left to updateNoticeIcon, unlike the others, which are forced
		// visible.
		noticeMenuItem = menu.findItem(R.id.mainActAbMnNoticeItem);
		View noticeActionView = noticeMenuItem.getActionView();
		noticeIndicator = (ImageView) noticeActionView.findViewById(R.id.saAbMnNoticeIndicatorL1Img);
		noticeActionView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				navigator.onNavigate(ScreenId.REQ_NOTICE, new Bundle());
			}

		});

		item = menu.findItem(R.id.abMnSvcReqHistItem);
		item.getActionView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openSvcReqHistory();
			}
		});
		item.setVisible(true);

		// Reapplies the latest cached loader results, which may have arrived before the menu
		// existed.
		updateInstMsgBadge();
		updateNoticeIcon(hasNotice);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	/**
	 * Update display count for unread instant messages.
	 */
	private void updateInstMsgBadge() {
		// The message loader can finish before the menu is built; the stored count is drawn once
		// the menu calls this again.
		if (instMsgCountText == null) {
			return;
		}
		instMsgCountText.setText(String.valueOf(instMsgCount));
		// A zero count hides the badge instead of showing 0.
		if (instMsgCount > 0) {
			instMsgCountText.setVisibility(View.VISIBLE);
		} else {
			instMsgCountText.setVisibility(View.GONE);
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Finds every view, then wires touch listeners that change filter fields and restart
		// loaders; views are rebuilt on each call and selections are redrawn in onResume.
		View rootView = inflater.inflate(R.layout.svc_req_mgt_frag, container, false);
		navLayout = (LinearLayout) rootView.findViewById(R.id.svcReqMgtFragNavLl);
		final ImageView refreshImg = (ImageView) rootView.findViewById(R.id.svcReqMgtFragRefreshAllImg);
		allFrame = (FrameLayout) rootView.findViewById(R.id.svcReqMgtFragAllFl);
		// The All frame uses its own drawables and, on release, resets every filter as well as
		// requesting a sync.
		allFrame.setOnTouchListener(new PressDrawableListener(btnUpStd2Drawable, btnDownDrawable, new PressDrawableListener.ReleaseAction() {

			@Override
			public void onRelease() {
				// selectButton with the All frame's id matches no category frame, so every
				// category frame is unhighlighted.
				selectButton(allFrame.getId());
				// The refresh icon spins as feedback while the sync request is sent.
				final Animation animRotate = AnimationUtils.loadAnimation(activity, R.anim.ic_sa_rotate);
				refreshImg.startAnimation(animRotate);
				Bundle alertInfo = new Bundle();
				// The host's onAlert receives a bundle whose SvcType_Key holds the sync operation
				// code for the user's app state.
				alertInfo.putInt("SvcType_Key", SyncOperation.SYNC_USER_APP_STATE.getCode());
				navigator.onAlert(alertInfo);
				// All filter fields are cleared before the restarts, because onCreateLoader reads
				// them.
				selectedRsrcType = -1;
				filterBtnId = -1;
				filterState = 0;
				calFilterBtnId = -1;
				calFilterState = 0;
				// Redraws the today row and the summary rows in their unpressed state from the
				// cleared fields.
				selectCalFilter(calFilterBtnId, calFilterState);
				selectFilter(filterBtnId, filterState);
				// SVC_REQ_VW_STATS is not restarted because its query never changes with the
				// filters.
				getLoaderManager().restartLoader(ViewType.SVC_REQ_VW_STATS_TODAY.getCode(), null, SvcReqMgtFragment.this);
				getLoaderManager().restartLoader(ViewType.SVC_REQ_VW_STATS_FILTERS.getCode(), null, SvcReqMgtFragment.this);
				getLoaderManager().restartLoader(ViewType.SVC_REQ_VW.getCode(), null, SvcReqMgtFragment.this);
			}

		}));
		allCountText = (TextView) rootView.findViewById(R.id.svcReqMgtFragAllTv);

		petCareFrame = (FrameLayout) rootView.findViewById(R.id.svcReqMgtFragPetCareFl);
		// PressThreeStateListener gets the selected, pressed and unselected drawables for the
		// frame.
		petCareFrame.setOnTouchListener(new PressThreeStateListener(btnUpDrDrawable, btnDownDrawable, btnUpDbDrawable, new PressThreeStateListener.ReleaseAction() {

			@Override
			public void onRelease() {
				// Switches the list and counts to this category; the same pattern repeats for
				// every category frame below.
				applyRsrcFilter(petCareFrame.getId(), ServiceCategory.PET_CARE.getCode());
			}

		}));
		petCareCountText = (TextView) rootView.findViewById(R.id.svcReqMgtFragPetCareTv);
		petCareAddIcon = (ImageView) rootView.findViewById(R.id.svcReqMgtFragPetCareAddImg);
		// A null first drawable and the pressed drawable give press feedback; release opens the
		// add screen for this category.
		petCareAddIcon.setOnTouchListener(new PressStateListener(null, btnDownDrawable, new PressStateListener.ReleaseCallback() {

			@Override
			public void onRelease() {
				// The category code and matching screen id are passed together; each add icon
				// below pairs its own category with its own screen.
				openAddRecord(ServiceCategory.PET_CARE.getCode(), ScreenId.SVC_REQ_PET_CARE);
			}

		}));

		tutoringFrame = (FrameLayout) rootView.findViewById(R.id.svcReqMgtFragTutoringFl);
		tutoringFrame.setOnTouchListener(new PressThreeStateListener(btnUpDrDrawable, btnDownDrawable, btnUpDbDrawable, new PressThreeStateListener.ReleaseAction() {

			@Override
			public void onRelease() {
				applyRsrcFilter(tutoringFrame.getId(), ServiceCategory.TUTORING.getCode());
			}
			
		}));
		tutoringCountText = (TextView) rootView.findViewById(R.id.svcReqMgtFragTutoringTv);
		tutoringAddIcon = (ImageView) rootView.findViewById(R.id.svcReqMgtFragTutoringAddImg);
		tutoringAddIcon.setOnTouchListener(new PressStateListener(null, btnDownDrawable, new PressStateListener.ReleaseCallback() {

			@Override
			public void onRelease() {
				openAddRecord(ServiceCategory.TUTORING.getCode(), ScreenId.SVC_REQ_TUTORING);
			}

		}));

		cleanerFrame = (FrameLayout) rootView.findViewById(R.id.svcReqMgtFragCleanerFl);
		cleanerFrame.setOnTouchListener(new PressThreeStateListener(btnUpDrDrawable, btnDownDrawable, btnUpDbDrawable, new PressThreeStateListener.ReleaseAction() {

			@Override
			public void onRelease() {
				applyRsrcFilter(cleanerFrame.getId(), ServiceCategory.CLEANER.getCode());
			}

		}));
		cleanerCountText = (TextView) rootView.findViewById(R.id.svcReqMgtFragCleanerTv);
		cleanerAddIcon = (ImageView) rootView.findViewById(R.id.svcReqMgtFragCleanerAddImg);
		cleanerAddIcon.setOnTouchListener(new PressStateListener(null, btnDownDrawable, new PressStateListener.ReleaseCallback() {

			@Override
			public void onRelease() {
				openAddRecord(ServiceCategory.CLEANER.getCode(), ScreenId.SVC_REQ_CLEANER);
			}

		}));

		landscapeFrame = (FrameLayout) rootView.findViewById(R.id.svcReqMgtFragLandscapeFl);
		landscapeFrame.setOnTouchListener(new PressThreeStateListener(btnUpDrDrawable, btnDownDrawable, btnUpDbDrawable, new PressThreeStateListener.ReleaseAction() {

			@Override
			public void onRelease() {
				applyRsrcFilter(landscapeFrame.getId(), ServiceCategory.LANDSCAPE.getCode());
			}
			
		}));
		landscapeCountText = (TextView) rootView.findViewById(R.id.svcReqMgtFragLandscapeTv);
		landscapeAddIcon = (ImageView) rootView.findViewById(R.id.svcReqMgtFragLandscapeAddImg);
		landscapeAddIcon.setOnTouchListener(new PressStateListener(null, btnDownDrawable, new PressStateListener.ReleaseCallback() {

			@Override
			public void onRelease() {
				openAddRecord(ServiceCategory.LANDSCAPE.getCode(), ScreenId.SVC_REQ_LANDSCAPE);
			}

		}));

		helperFrame = (FrameLayout) rootView.findViewById(R.id.svcReqMgtFragHelperFl);
		helperFrame.setOnTouchListener(new PressThreeStateListener(btnUpDrDrawable, btnDownDrawable, btnUpDbDrawable, new PressThreeStateListener.ReleaseAction() {

			@Override
			public void onRelease() {
				applyRsrcFilter(helperFrame.getId(), ServiceCategory.HELPER.getCode());
			}

		}));
		helperCountText = (TextView) rootView.findViewById(R.id.svcReqMgtFragHelperTv);
		helperAddIcon = (ImageView) rootView.findViewById(R.id.svcReqMgtFragHelperAddImg);
		helperAddIcon.setOnTouchListener(new PressStateListener(null, btnDownDrawable, new PressStateListener.ReleaseCallback() {

			@Override
			public void onRelease() {
				openAddRecord(ServiceCategory.HELPER.getCode(), ScreenId.SVC_REQ_HELPER);
			}

		}));

		handymanFrame = (FrameLayout) rootView.findViewById(R.id.svcReqMgtFragHandymanFl);
		handymanFrame.setOnTouchListener(new PressThreeStateListener(btnUpDrDrawable, btnDownDrawable, btnUpDbDrawable, new PressThreeStateListener.ReleaseAction() {

			@Override
			public void onRelease() {
				applyRsrcFilter(handymanFrame.getId(), ServiceCategory.HANDYMAN.getCode());
			}

		}));
		handymanCountText = (TextView) rootView.findViewById(R.id.svcReqMgtFragHandymanTv);
		handymanAddIcon = (ImageView) rootView.findViewById(R.id.svcReqMgtFragHandymanAddImg);
		handymanAddIcon.setOnTouchListener(new PressStateListener(null, btnDownDrawable, new PressStateListener.ReleaseCallback() {

			@Override
			public void onRelease() {
				openAddRecord(ServiceCategory.HANDYMAN.getCode(), ScreenId.SVC_REQ_HANDYMAN);
			}

		}));

		electricianFrame = (FrameLayout) rootView.findViewById(R.id.svcReqMgtFragElectricianFl);
		electricianFrame.setOnTouchListener(new PressThreeStateListener(btnUpDrDrawable, btnDownDrawable, btnUpDbDrawable, new PressThreeStateListener.ReleaseAction() {

			@Override
			public void onRelease() {
				applyRsrcFilter(electricianFrame.getId(), ServiceCategory.ELECTRICIAN.getCode());
			}

		}));
		electricianCountText = (TextView) rootView.findViewById(R.id.svcReqMgtFragElectricianTv);
		electricianAddIcon = (ImageView) rootView.findViewById(R.id.svcReqMgtFragElectricianAddImg);
		electricianAddIcon.setOnTouchListener(new PressStateListener(null, btnDownDrawable, new PressStateListener.ReleaseCallback() {

			@Override
			public void onRelease() {
				openAddRecord(ServiceCategory.ELECTRICIAN.getCode(), ScreenId.SVC_REQ_ELECTRICIAN);
			}

		}));

		plumberFrame = (FrameLayout) rootView.findViewById(R.id.svcReqMgtFragPlumberFl);
		plumberFrame.setOnTouchListener(new PressThreeStateListener(btnUpDrDrawable, btnDownDrawable, btnUpDbDrawable, new PressThreeStateListener.ReleaseAction() {

			@Override
			public void onRelease() {
				applyRsrcFilter(plumberFrame.getId(), ServiceCategory.PLUMBER.getCode());
			}

		}));
		plumberCountText = (TextView) rootView.findViewById(R.id.svcReqMgtFragPlumberTv);
		plumberAddIcon = (ImageView) rootView.findViewById(R.id.svcReqMgtFragPlumberAddImg);
		plumberAddIcon.setOnTouchListener(new PressStateListener(null, btnDownDrawable, new PressStateListener.ReleaseCallback() {

			@Override
			public void onRelease() {
				openAddRecord(ServiceCategory.PLUMBER.getCode(), ScreenId.SVC_REQ_PLUMBER);
			}

		}));

		childCareFrame = (FrameLayout) rootView.findViewById(R.id.svcReqMgtFragChildCareFl);
		childCareFrame.setOnTouchListener(new PressThreeStateListener(btnUpDrDrawable, btnDownDrawable, btnUpDbDrawable, new PressThreeStateListener.ReleaseAction() {

			@Override
			public void onRelease() {
				applyRsrcFilter(childCareFrame.getId(), ServiceCategory.CHILD_CARE.getCode());
			}

		}));
		childCareCountText = (TextView) rootView.findViewById(R.id.svcReqMgtFragChildCareTv);
		childCareAddIcon = (ImageView) rootView.findViewById(R.id.svcReqMgtFragChildCareAddImg);
		childCareAddIcon.setOnTouchListener(new PressStateListener(null, btnDownDrawable, new PressStateListener.ReleaseCallback() {

			@Override
			public void onRelease() {
				openAddRecord(ServiceCategory.CHILD_CARE.getCode(), ScreenId.SVC_REQ_CHILD_CARE);
			}

		}));

		final RadioGroup sortByGroup = (RadioGroup) rootView.findViewById(R.id.svcReqMgtFragSortByGrp);
		final RadioButton sortDateRb = (RadioButton) rootView.findViewById(R.id.svcReqMgtFragSortByDateRb);
		final RadioButton sortMessageRb = (RadioButton) rootView.findViewById(R.id.svcReqMgtFragSortByMessageRb);
		final RadioButton sortStatusRb = (RadioButton) rootView.findViewById(R.id.svcReqMgtFragSortByStatusRb);
		final RadioButton sortUpdatesRb = (RadioButton) rootView.findViewById(R.id.svcReqMgtFragSortByUpdatesRb);
		// Reflects the stored sort choice before the listener is attached, so this initial check
		// writes nothing and restarts no loader.
		UpdateKind sortBy = userService.getSettingEnum(0);
		if (sortBy == UpdateKind.DATE) {
			sortDateRb.setChecked(true);
		} else if (sortBy == UpdateKind.MESSAGE) {
			sortMessageRb.setChecked(true);
		} else if (sortBy == UpdateKind.STATUS) {
			sortStatusRb.setChecked(true);
		} else if (sortBy == UpdateKind.UPDATES) {
			sortUpdatesRb.setChecked(true);
		}
		// Stores the new sort choice in settings slot 0 and reloads only the list, because only
		// SVC_REQ_VW reads it.
		sortByGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				RadioButton button = (RadioButton) group.findViewById(checkedId);
				
				// A RadioGroup reports -1 when it is cleared, so that case neither changes the
				// setting nor reloads.
				if (button != null && checkedId > -1) {
					if (button.getId() == sortUpdatesRb.getId()) {
						userService.setSettingEnum(0, UpdateKind.UPDATES);
					} else if (button.getId() == sortDateRb.getId()) {
						userService.setSettingEnum(0, UpdateKind.DATE);
					} else if (button.getId() == sortMessageRb.getId()) {
						userService.setSettingEnum(0, UpdateKind.MESSAGE);
					} else if (button.getId() == sortStatusRb.getId()) {
						userService.setSettingEnum(0, UpdateKind.STATUS);
					} else {
						// An id matching none of the four buttons falls back to DATE.
						userService.setSettingEnum(0, UpdateKind.DATE);
					}
					getLoaderManager().restartLoader(ViewType.SVC_REQ_VW.getCode(), null, SvcReqMgtFragment.this);
				}
			}
			
		});

		todayLayout = (LinearLayout) rootView.findViewById(R.id.svcReqMgtFragTodayLl);
		todayCountText = (TextView) rootView.findViewById(R.id.svcReqMgtFragTodayTv);
		todayLayout.setOnTouchListener(new ReleaseFeedbackListener(new ReleaseFeedbackListener.ReleaseAction() {
			@Override
			public void onRelease() {
				int btnId = -1;
				// If today is off, index 0 with state 1 turns it on; if it is on, -1 with state 0
				// turns it off.
				btnId = calFilterStates.get(0) == 0 ? 0 : -1;
				selectCalFilter(btnId, calFilterStates.get(0) == 0 ? 1 : 0);
				// The today count itself is not restarted, since its query does not read the
				// calendar filter.
				getLoaderManager().restartLoader(ViewType.SVC_REQ_VW_STATS_FILTERS.getCode(), null, SvcReqMgtFragment.this);
				getLoaderManager().restartLoader(ViewType.SVC_REQ_VW.getCode(), null, SvcReqMgtFragment.this);
			}
		}));

		LinearLayout summaryLl = (LinearLayout) rootView.findViewById(R.id.svcReqMgtFragSumLl);
		// Pressing the summary area shows a help dialog describing the sort options and each
		// status.
		summaryLl.setOnTouchListener(new PressDrawableListener(null, llDownDrawable, new PressDrawableListener.ReleaseAction() {

			@Override
			public void onRelease() {
				InfoDialog.newInstance("<b>Sort: </b><font color=#000080>Date - Request date ascending, Message - Most recent instant message, Updates - Most recent updates</font>"
						+"<br/><b>Assigned: </b><font color=#000080>Servicer can accept or decline your request</font>"
						+"<br/><b>Accepted: </b><font color=#000080>Servicer accepted, request is scheduled</font>"
						+"<br/><b><font color=#DC143C>Declined: </font></b><font color=#000080>Assign servicer declined your request, need to re-assign to another servicer</font>"
						+"<br/><b><font color=#DC143C>Expired: </font></b><font color=#000080>Assigned servicer did not respond in time</font>"
						+"<br/><b>Rendered: </b><font color=#000080>Servicer has performed the requested service, please proceed with payment</font>").show(activity.getFragmentManager(), "Cfm");
			}

		}));

		assignedText = (TextView) rootView.findViewById(R.id.svcReqMgtFragAssignedTv);
		assignedLayout = (LinearLayout) rootView.findViewById(R.id.svcReqMgtFragAssignedLl);
		assignedLayout.setOnTouchListener(new ReleaseFeedbackListener(new ReleaseFeedbackListener.ReleaseAction() {
			@Override
			public void onRelease() {
				// Passes the row index when its filter is off and -1 when it is on, so the same
				// press toggles it; turning one row on clears the others.
				toggleFilter(filterStates.get(0) == 0 ? 0 : -1, 0);
			}
		}));

		acceptedText = (TextView) rootView.findViewById(R.id.svcReqMgtFragAcceptedTv);
		acceptedLayout = (LinearLayout) rootView.findViewById(R.id.svcReqMgtFragAcceptedLl);
		acceptedLayout.setOnTouchListener(new ReleaseFeedbackListener(new ReleaseFeedbackListener.ReleaseAction() {
			@Override
			public void onRelease() {
				// The accepted row toggles index 1, the same way the assigned row toggles index 0.
				toggleFilter(filterStates.get(1) == 0 ? 1 : -1, 1);
			}
		}));

		declinedExpText = (TextView) rootView.findViewById(R.id.svcReqMgtFragDeclinedExpTv);
		declinedExpLayout = (LinearLayout) rootView.findViewById(R.id.svcReqMgtFragDeclinedExpLl);
		declinedExpLayout.setOnTouchListener(new ReleaseFeedbackListener(new ReleaseFeedbackListener.ReleaseAction() {
			@Override
			public void onRelease() {
				// The declined and expired row toggles index 2, which the list query maps to both
				// statuses.
				toggleFilter(filterStates.get(2) == 0 ? 2 : -1, 2);
			}
		}));

		renderedText = (TextView) rootView.findViewById(R.id.svcReqMgtFragRenderedTv);
		renderedLayout = (LinearLayout) rootView.findViewById(R.id.svcReqMgtFragRenderedLl);
		renderedLayout.setOnTouchListener(new ReleaseFeedbackListener(new ReleaseFeedbackListener.ReleaseAction() {
			@Override
			public void onRelease() {
				// The rendered row toggles index 3.
				toggleFilter(filterStates.get(3) == 0 ? 3 : -1, 3);
			}
		}));

		svcReqList = (ListView) rootView.findViewById(R.id.svcReqMgtFragLv);
		// Rows are not clickable as a whole; the adapter receives the navigator to handle its own
		// actions.
		svcReqList.setClickable(false);
		svcReqList.setSmoothScrollbarEnabled(true);
		setupHintLayout = (LinearLayout) rootView.findViewById(R.id.svcReqMgtFragSetupHintLv);
		// Maps each category frame's id to its view for selectButton; the All frame is left out on
		// purpose, so its id selects none.
		buttonViews.put(R.id.svcReqMgtFragPetCareFl, petCareFrame);
		buttonViews.put(R.id.svcReqMgtFragTutoringFl, tutoringFrame);
		buttonViews.put(R.id.svcReqMgtFragCleanerFl, cleanerFrame);
		buttonViews.put(R.id.svcReqMgtFragLandscapeFl, landscapeFrame);
		buttonViews.put(R.id.svcReqMgtFragHelperFl, helperFrame);
		buttonViews.put(R.id.svcReqMgtFragHandymanFl, handymanFrame);
		buttonViews.put(R.id.svcReqMgtFragElectricianFl, electricianFrame);
		buttonViews.put(R.id.svcReqMgtFragPlumberFl, plumberFrame);
		buttonViews.put(R.id.svcReqMgtFragChildCareFl, childCareFrame);
		// Stopped in onShowPress when a press is detected.
		scroller = new Scroller(activity, null, true);
		// Detects vertical flings to hide or show the nav panel and horizontal flings to open the
		// history or call onSwipeLeft.
		final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

			Scroller gestureScroller = new Scroller(activity, null, true);

			@Override
			public boolean onDown(MotionEvent e) {
				Log.i("SwiftApp", logTag + ".onDown(MotionEvent e)");
				// A new touch stops any fling scroll still running in this listener's scroller.
				if (!gestureScroller.isFinished()) {
					gestureScroller.forceFinished(true);
				}
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				Log.i("SwiftApp", logTag + ".onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)");

				// Any exception raised while the thresholds are checked is swallowed, so the fling
				// still reaches the superclass.
				try {
					// Swipe up - hide navigation panel
					if (e1.getY() > e2.getY() && (e1.getY() - e2.getY()) > ((AppConfig.Limits) null).thumbSize
							&& Math.abs(velocityY) > ((AppConfig.Limits) null).maxRows && requestCount > 4) {
						hideNavBar();
						// Swipe down - show navigation panel
					} else if (e1.getY() < e2.getY() && (e2.getY() - e1.getY()) > ((AppConfig.Limits) null).thumbSize
							&& Math.abs(velocityY) > ((AppConfig.Limits) null).maxRows && requestCount > 4) {
						showNavBar();
					}
					// Swipe left - show service request history
					if (e1.getX() > e2.getX() && (e1.getX() - e2.getX()) > ((AppConfig.Limits) null).thumbSize
							&& Math.abs(velocityX) > ((AppConfig.Limits) null).maxRecords) {
						openSvcReqHistory();
						// Swipe right
					} else if (e1.getX() < e2.getX() && (e2.getX() - e1.getX()) > ((AppConfig.Limits) null).thumbSize
							&& Math.abs(velocityX) > ((AppConfig.Limits) null).maxRecords) {
						// A rightward fling calls onSwipeLeft, which has an empty body.
						onSwipeLeft();
					}
				} catch (Exception e) {
					// ignored
				}
				return super.onFling(e1, e2, velocityX, velocityY);
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				Log.i("SwiftApp", logTag + ".onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)");
				return super.onScroll(e1, e2, distanceX, distanceY);
			}

			@Override
			public void onShowPress(MotionEvent e) {
				// Stops the fragment-level scroller as soon as a press is recognised.
				scroller.forceFinished(true);
				Log.i("SwiftApp", logTag + ".onShowPress(MotionEvent e)");
				super.onShowPress(e);
			}

		};
		final GestureDetector gestureDetector = new GestureDetector(activity, gestureListener);
		svcReqList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Every list event is fed to the detector, and returning false lets the ListView
				// still scroll and handle taps.
				gestureDetector.onTouchEvent(event);
				return false;
			}
		});
		// Without this, onCreateOptionsMenu is never called and the action bar items and badges
		// are never set up.
		setHasOptionsMenu(true);
		return rootView;
	}

	/* (non-Javadoc)
	 * @see android.app.LoaderManager.LoaderCallbacks#onLoadFinished(android.content.Loader, java.lang.Object)
	 */
 	@Override
	public void onLoadFinished(Loader loader, Object data) {
 		// The cast is unchecked; every loader made in onCreateLoader is a CursorLoader, so the
 		// data is a Cursor.
 		handleCursor(loader, (Cursor) data);
	}

	/* (non-Javadoc)
	 * @see android.app.LoaderManager.LoaderCallbacks#onLoaderReset(android.content.Loader)
	 */
	@Override
	public void onLoaderReset(Loader loader) {
	}

	/* (non-Javadoc)
	 * @see android.app.Fragment#onPause()
	 */
	@Override
	public void onPause() {
		// Stored before pausing so the next list load can scroll back to the same first row.
		savedListPosition = svcReqList.getFirstVisiblePosition();
		super.onPause();
	}

	/* (non-Javadoc)
	 * @see android.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		// The All frame has no entry in buttonViews, so only a category choice needs repainting on
		// the freshly inflated frames.
		if (selectedBtnId != R.id.svcReqMgtFragAllFl) {
			selectButton(selectedBtnId);
		}
		// Repaints the today and summary rows from the saved fields, because onCreateView inflated
		// them in their default state.
		selectCalFilter(calFilterBtnId, calFilterState);
		selectFilter(filterBtnId, filterState);
		// initLoader reuses a loader that already exists and redelivers its last result, while the
		// handlers use restartLoader to force a new query.
		getLoaderManager().initLoader(ViewType.SVC_REQ_VW_STATS.getCode(), null, SvcReqMgtFragment.this);
		getLoaderManager().initLoader(ViewType.SVC_REQ_VW_STATS_TODAY.getCode(), null, SvcReqMgtFragment.this);
		getLoaderManager().initLoader(ViewType.SVC_REQ_VW_STATS_FILTERS.getCode(), null, SvcReqMgtFragment.this);
		getLoaderManager().initLoader(ViewType.SVC_REQ_VW.getCode(), null, SvcReqMgtFragment.this);
		getLoaderManager().initLoader(ViewType.INST_MSG_VW.getCode(), null, SvcReqMgtFragment.this);
		getLoaderManager().initLoader(ViewType.DASHBOARD_CNT.getCode(), null, SvcReqMgtFragment.this);
	}

	/* (non-Javadoc)
	 * @see android.app.Fragment#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The keys must match those read in onCreate; both lists are stored whole so every slot's
		// state is restored.
		super.onSaveInstanceState(outState);
		outState.putInt("RsrcType_Key", selectedRsrcType);
		outState.putInt("SelBtn_Key", selectedBtnId);
		outState.putInt("CalFilterBtn_Key", calFilterBtnId);
		outState.putInt("CalFilterState_Key", calFilterState);
		outState.putIntegerArrayList("CalFilterStates_Key", calFilterStates);
		outState.putInt("FilterBtn_Key", filterBtnId);
		outState.putInt("FilterState_Key", filterState);
		outState.putIntegerArrayList("FilterStates_Key", filterStates);
	}

	/* (non-Javadoc)
	 * @see com.valdetec.swiftapp.svcreq.BundleActionListener#onPrimaryAction(android.os.Bundle)
	 */
	@Override
	public void onPrimaryAction(Bundle bundle) {
		// The bundle carries a JSON BasicPairIntInt under VwState_Key; only its value is used.
		BasicPairIntInt pair = gson.fromJson(bundle.getString("VwState_Key"), BasicPairIntInt.class);
		// The same value goes to every row, not only the row that sent it, and then the adapter
		// redraws all rows.
		for (BasicPairIntInt p : vwStates) {
			p.setVal(pair.getVal());
		}
		reqSvcAdapter.notifyDataSetChanged();
	}

	/* (non-Javadoc)
	 * @see com.valdetec.swiftapp.svcreq.BundleActionListener#onSecondaryAction(android.os.Bundle)
	 */
	@Override
	public void onSecondaryAction(Bundle bundle) {
	}

	/**
	 * Updates the screen with the results of a finished loader.
	 * 
	 * @param loader Loader that finished
	 * @param cursor Loaded data
	 */
	public void handleCursor(Loader<Cursor> loader, Cursor cursor) {
		// Rewinds to before the first row, because a loader can redeliver a cursor that was
		// already read to its end.
		cursor.moveToPosition(-1);
		switch (ViewType.fromCode(loader.getId())) {
			case SVC_REQ_VW_STATS: {
				// The mapper reads the rows into SvcReqVw objects, which are counted by category.
				final List<SvcReqVw> reqList = new SvcReqVwMapper().readSvcReqVwList(cursor);
				countByRsrcType(reqList);
				break;
			}
			case SVC_REQ_VW_STATS_TODAY: {
				final CountMapper countMapper = new CountMapper();
				// The today loader uses the count projection, so a single count value is read.
				final int todayCount = countMapper.readCount(cursor);
				// The count is shown even when it is 0.
				todayCountText.setText(String.format(getString(R.string.valStrInt), getString(R.string.lblToday), todayCount));
				break;
			}
			case SVC_REQ_VW_STATS_FILTERS: {
				final List<SvcReqVw> reqList = new SvcReqVwMapper().readSvcReqVwList(cursor);
				showStatusCounts(reqList);
				break;
			}
			case SVC_REQ_VW: {
				// Stored for the fling checks, which only move the nav panel for lists of more
				// than 4 rows.
				requestCount = cursor.getCount();
				UserInfo userInfo = userService.getUserInfo();
				boolean isVerified = false;
				if (userInfo != null) {
					// VERIFIED and ACTIVE both count as verified; any other status leaves add
					// icons hidden and is passed to the adapter as unverified.
					if (userInfo.getStatus() == VerificationStatus.VERIFIED.getCode() || userInfo.getStatus() == VerificationStatus.ACTIVE.getCode()) {
						isVerified = true;
					}
					// With no user info the add icons keep their current visibility.
					updateCategoryIcons(isVerified);
				}
				final List<SvcReqVw> reqList = new SvcReqVwMapper().readSvcReqVwList(cursor);
				// An empty result shows the setup hint instead of the list.
				if (reqList.size() == 0) {
					setupHintLayout.setVisibility(View.VISIBLE);
				} else {
					setupHintLayout.setVisibility(View.GONE);
				}
				// Fresh per-row states, all set to 1, are shared with the new adapter, so
				// onPrimaryAction affects the list now shown.
				vwStates = buildPairs(reqList.size());
				reqSvcAdapter = new SvcReqMgtAdapter(activity, navigator, reqList, isVerified, vwStates);
				svcReqList.setAdapter(reqSvcAdapter);
				// Restores the position saved in onPause; it is applied after every list load,
				// including ones triggered by a filter change.
				svcReqList.setSelection(savedListPosition);
				break;
			}
			case INST_MSG_VW: {
				// The badge shows the number of message rows the loader returned.
				instMsgCount = cursor.getCount();
				updateInstMsgBadge();
				break;
			}
			case DASHBOARD_CNT:
				final DashboardCntMapper mapper = new DashboardCntMapper();
				final List<DashboardCntVw> dashboardCounts = mapper.readDashboardCntList(cursor);
				// Reads only the first dashboard row and relies on the view returning at least
				// one; any notice count above 0 turns the indicator on.
				hasNotice = dashboardCounts.get(0).getSvcNotice() > 0;
				updateNoticeIcon(hasNotice);
				break;
			default:
				Log.i("SwiftApp", logTag + ".onLoadFinished(....)--->DFLT");
				break;
		}
	}

	/**
	 * Logic for displaying calendar buttons
	 * 
	 * @param btnId Index of the calendar filter, or -1 for none
	 * @param state 1 to show the filter pressed, 0 otherwise
	 */
	private void selectCalFilter(int btnId, int state) {
		// Sets the chosen slot to state and clears all others; for btnId -1 every slot clears, so
		// the filter is off.
		calFilterBtnId = btnId;
		calFilterState = state;
		for (int i = 0; i < calFilterStates.size(); i++) {
			if (i == btnId) {
				calFilterStates.set(i, state);
			} else {
				calFilterStates.set(i, 0);
			}
		}
		// The today row's background follows slot 0: unselected when 0, selected when nonzero.
		todayLayout.setBackground(calFilterStates.get(0) == 0 ? btnUpDr3Drawable : btnDownDr3SelDrawable);
	}

	/**
	 * Logic for displaying summary filters.
	 * 
	 * @param btnId Index of the summary filter, or -1 for none
	 * @param state 1 to show the filter pressed, 0 otherwise
	 */
	private void selectFilter(int btnId, int state) {
		// Same scheme as selectCalFilter for the four summary rows, so at most one status filter
		// is active at a time.
		filterBtnId = btnId;
		filterState = state;
		for (int i = 0; i < filterStates.size(); i++) {
			if (i == btnId) {
				filterStates.set(i, state);
			} else {
				filterStates.set(i, 0);
			}
		}
		// Each row's background follows its slot; for states [0,1,0,0] only the accepted row shows
		// pressed.
		assignedLayout.setBackground(filterStates.get(0) == 0 ? btnUpLb3Drawable : btnDownDr3Drawable);
		acceptedLayout.setBackground(filterStates.get(1) == 0 ? btnUpLb3Drawable : btnDownDr3Drawable);
		declinedExpLayout.setBackground(filterStates.get(2) == 0 ? btnUpLb3Drawable : btnDownDr3Drawable);
		renderedLayout.setBackground(filterStates.get(3) == 0 ? btnUpLb3Drawable : btnDownDr3Drawable);
	}

	/**
	 * Force refresh of category button states.
	 */
	private void refreshButtonStates() {
		// Asks each category frame to recompute its drawable state after selectButton has changed
		// its background.
		petCareFrame.refreshDrawableState();
		tutoringFrame.refreshDrawableState();
		cleanerFrame.refreshDrawableState();
		landscapeFrame.refreshDrawableState();
		helperFrame.refreshDrawableState();
		handymanFrame.refreshDrawableState();
		electricianFrame.refreshDrawableState();
		plumberFrame.refreshDrawableState();
		childCareFrame.refreshDrawableState();
	}

}
