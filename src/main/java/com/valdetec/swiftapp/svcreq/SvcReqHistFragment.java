/*
 * Shows a history of service requests whose status is complete, cancelled or overdue, with
 * category filter buttons, a today toggle, sort choices and action bar shortcuts. Five cursor
 * loaders feed processLoaderResult: one counts requests per category, one counts today's requests,
 * one fills the list, and two drive the message badge and the notice indicator. onCreateLoader
 * reads the filter fields selectedRsrcType and calFilterButton and sort setting 1, so every UI
 * handler changes those values first and then restarts the affected loader. onAttach caches the
 * drawables and the navigator that the listeners wired in onCreateView use. Filter state survives
 * recreation through the bundle keys written in onSaveInstanceState and read back in onCreate.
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
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.valdetec.lib.util.SaUtil;
import com.valdetec.lib.util.AppConfig;
import com.valdetec.lib.util.SwiftProviderContract.DashBoardCountView;
import com.valdetec.lib.util.SwiftProviderContract.InstMsg2;
import com.valdetec.lib.util.SwiftProviderContract.SvcReqView;
import com.valdetec.lib.util.Codes.ActionType;
import com.valdetec.lib.util.Codes.RequestStatus;
import com.valdetec.lib.util.Codes.ScreenId;
import com.valdetec.lib.util.Codes.ServiceCategory;
import com.valdetec.lib.util.Codes.SyncOperation;
import com.valdetec.lib.util.Codes.UpdateKind;
import com.valdetec.lib.util.Codes.VerificationStatus;
import com.valdetec.lib.util.Codes.ViewType;
import com.valdetec.lib.mapper.DashboardCntMapper;
import com.valdetec.lib.mapper.SvcReqVwMapper;
import com.valdetec.lib.mapper.CountMapper;
import com.valdetec.lib.model.SvcReqVw;
import com.valdetec.lib.model.UserInfo;
import com.valdetec.lib.model.Zone;
import com.valdetec.swiftapp.R;
import com.valdetec.swiftapp.adapter.SvcReqHistAdapter;
import com.valdetec.swiftapp.service.UserService;
import com.valdetec.swiftapp.handlers.PressDrawableListener;
import com.valdetec.swiftapp.handlers.PressStateListener;
import com.valdetec.swiftapp.handlers.PressThreeStateListener;
import com.valdetec.swiftapp.handlers.ReleaseFeedbackListener;
import com.valdetec.swiftapp.handlers.UiCallback;
import com.valdetec.swiftapp.anim.AppConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Implements the raw LoaderCallbacks type, so onLoadFinished receives an Object that is cast to
 * Cursor, and onCreateLoader returns a CursorLoader for every id it knows.
 */
public class SvcReqHistFragment extends Fragment implements LoaderManager.LoaderCallbacks {

	/**
	 * Static, so each constructor call overwrites it with the same simple class name, which is
	 * then used as a prefix in log lines.
	 */
	private static String logTag;

	/**
	 * Static, so the count outlives this fragment instance. The INST_MSG_VW load result writes it
	 * and updateInstMsgBadge displays it.
	 */
	private static int instMsgCount = 0;

	/**
	 * Held per fragment instance. onCreateView puts the same layout ids again, replacing
	 * the views of an earlier inflation. The All frame is not a key, so highlighting All paints
	 * every category frame unselected.
	 */
	private Map<Integer, View> filterButtons = new HashMap<Integer, View>();
	
	/**
	 * Static, so the position saved in onPause applies to whichever instance next loads the list.
	 * processLoaderResult applies it after each SVC_REQ_VW load.
	 */
	private static int savedScrollPosition = 0;
	
	private Activity hostActivity;
	private ActionBar actionBar;

	private UiCallback navigator;
	private UserService sessionService;
	
	private LinearLayout navLayout;

	private TextView instMsgBadge;

	private MenuItem noticeMenuItem;
	private ImageView noticeIndicator;
	
	/**
	 * Kept so that onCreateOptionsMenu can apply a DASHBOARD_CNT result that arrived before the
	 * menu item existed.
	 */
	private boolean hasNotices;
	
	private Drawable altUpDrawable;
	private Drawable upDrawable;
	private Drawable downDrawable;
	private Drawable selectedUpDrawable;
	private Drawable todayUpDrawable;
	private Drawable todayDownDrawable;
	private Drawable helpDrawable;
	private TextView allCountLabel;
	private FrameLayout petCareFrame;
	private TextView petCareCountLabel;
	private ImageView petCareAddIcon;
	private FrameLayout tutoringFrame;
	private TextView tutoringCountLabel;
	private ImageView tutoringAddIcon;
	private FrameLayout cleanerFrame;
	private TextView cleanerCountLabel;
	private ImageView cleanerAddIcon;
	private FrameLayout landscapeFrame;
	private TextView landscapeCountLabel;
	private ImageView landscapeAddIcon;
	private FrameLayout helperFrame;
	private TextView helperCountLabel;
	private ImageView helperAddIcon;
	private FrameLayout handymanFrame;
	private TextView handymanCountLabel;
	private ImageView handymanAddIcon;
	private FrameLayout electricianFrame;
	private TextView electricianCountLabel;
	private ImageView electricianAddIcon;
	private FrameLayout plumberFrame;
	private TextView plumberCountLabel;
	private ImageView plumberAddIcon;
	private FrameLayout childCareFrame;
	private TextView childCareCountLabel;
	private ImageView childCareAddIcon;

	private TextView todayLabel;
	private LinearLayout todayLayout;
	private LinearLayout setupHintLayout;
	
	private ListView requestList;
	private FrameLayout allFrame;
	
	/**
	 * -1 means no category filter. Any other value is a category code that onCreateLoader adds as
	 * the RsrcType argument.
	 */
	private int selectedRsrcType = -1;
	/**
	 * Id of the highlighted filter frame, saved and restored so onResume can highlight it again.
	 * The default is the All frame.
	 */
	private int selectedFilterId = R.id.svcReqHistFragAllFl;
	/**
	 * -1 means no date filter. 0 is the today button, the only index calFilterStates holds.
	 */
	private int calFilterButton = -1;
	/**
	 * State given to calFilterButton. 1 means pressed and 0 means released.
	 */
	private int calFilterState = 0;
	/**
	 * Starts with one slot, for the today button at index 0. setCalendarFilter sets the chosen
	 * slot to the given state and resets every other slot to 0.
	 */
	private ArrayList<Integer> calFilterStates = new ArrayList<Integer>(Arrays.asList(0));

	/**
	 * Row count of the last list load. The fling handler only hides or shows the nav bar when this
	 * is above 4.
	 */
	private int requestCount = 0;
	
	public SvcReqHistFragment() {
		super();
		logTag = this.getClass().getSimpleName();
	}

	public static SvcReqHistFragment newInstance() {
		return new SvcReqHistFragment();
	}

	/**
	 * Records the selection and paints each category frame in filterButtons: the frame whose id
	 * matches gets selectedUpDrawable and the others get upDrawable. It then asks each frame to
	 * refresh its drawable state.
	 */
	private void highlightFilterButton(int filterId) {
		
		selectedFilterId = filterId;
		
		Iterator<Entry<Integer, View>> btnIt = filterButtons.entrySet()
				.iterator();
		Entry<Integer, View> btn = null;
		while (btnIt.hasNext()) {
			btn = btnIt.next();
			btn.getValue().setBackground(
					btn.getKey() == filterId ? selectedUpDrawable : upDrawable);
		}
		refreshFilterButtons();
	}
	
	/**
	 * The selected category must be stored before the restarts, because onCreateLoader reads
	 * selectedRsrcType when it rebuilds the queries. The per-category stats loader is not
	 * restarted because its counts ignore the category filter.
	 */
	private void applyRsrcFilter(int filterId, int rsrcType) {
		highlightFilterButton(filterId);
		selectedRsrcType = rsrcType;
		
		getLoaderManager().restartLoader(ViewType.SVC_REQ_VW_STATS_TODAY.getCode(), null, SvcReqHistFragment.this);		
		getLoaderManager().restartLoader(ViewType.SVC_REQ_VW.getCode(), null, SvcReqHistFragment.this);
	}

	/**
	 * Opens the request screen for a category in add mode. The target screen receives the category
	 * code under RsrcType_Key and the ADD action code under ActType_Key.
	 */
	private void startNewRequest(int rsrcType, ScreenId scrId) {
		Bundle bundle = new Bundle();
		
		bundle.putInt("RsrcType_Key", rsrcType);
		bundle.putInt("ActType_Key", ActionType.ADD.getCode());
		
		navigator.onNavigate(scrId, bundle);
	}

	/**
	 * Counts requests per category code. For example, types [2, 2, 5] give {2=2, 5=1}, and
	 * updateCountLabels then turns that map into label text.
	 */
	private void updateCategoryCounts(List<SvcReqVw> requests) {
		Map<Integer, Integer> counts = new HashMap<Integer, Integer>();
		int rsrcId = 0;

		for (SvcReqVw req : requests) {
			rsrcId = req.getRsrcType();
			if (counts.containsKey(rsrcId)) {
				counts.put(rsrcId, counts.get(rsrcId) + 1);
			} else {
				counts.put(rsrcId, 1);
			}
		}

		updateCountLabels(counts);
	}

	/**
	 * Every category label is first reset to its bare name, so a category missing from the map
	 * loses any count shown earlier. The loop then writes the name with its count into the labels
	 * that have entries.
	 */
	private void updateCountLabels(Map<Integer, Integer> counts) {

		petCareCountLabel.setText(getString(R.string.lblPetCare));
		tutoringCountLabel.setText(getString(R.string.lblTutoring));
		cleanerCountLabel.setText(getString(R.string.lblCleaner));
		landscapeCountLabel.setText(getString(R.string.lblLandscape));
		helperCountLabel.setText(getString(R.string.lblAssistant));
		handymanCountLabel.setText(getString(R.string.lblHandyman));
		electricianCountLabel.setText(getString(R.string.lblElectrician));
		plumberCountLabel.setText(getString(R.string.lblPlumber));
		childCareCountLabel.setText(getString(R.string.lblChildCare));

		// Each entry adds to the All total before its category label is chosen. For example,
		// {PET_CARE=3, CLEANER=2} formats the pet care label with 3, the cleaner label with 2, and
		// the All label with 5 through the valStrInt format.
		Iterator<Entry<Integer, Integer>> cntsIt = counts.entrySet()
				.iterator();
		Entry<Integer, Integer> cnts = null;
		int allCount = 0;
		while (cntsIt.hasNext()) {
			cnts = cntsIt.next();
			allCount += cnts.getValue();
			ServiceCategory svcCat = ServiceCategory.fromCode(cnts.getKey());

			switch (svcCat) {
			case PET_CARE:
				petCareCountLabel.setText(cnts.getValue() > 0 ? String.format(
						getString(R.string.valStrInt),
						getString(R.string.lblPetCare), cnts.getValue())
						: getString(R.string.lblPetCare));
				break;

			case TUTORING:
				tutoringCountLabel.setText(cnts.getValue() > 0 ? String
						.format(getString(R.string.valStrInt),
								getString(R.string.lblTutoring),
								cnts.getValue()) : getString(R.string.lblTutoring));
				break;

			case CLEANER:
				cleanerCountLabel.setText(cnts.getValue() > 0 ? String.format(
						getString(R.string.valStrInt),
						getString(R.string.lblCleaner), cnts.getValue())
						: getString(R.string.lblCleaner));
				break;

			case LANDSCAPE:
				landscapeCountLabel.setText(cnts.getValue() > 0 ? String
						.format(getString(R.string.valStrInt),
								getString(R.string.lblLandscape),
								cnts.getValue()) : getString(R.string.lblLandscape));
				break;

			case HELPER:
				helperCountLabel.setText(cnts.getValue() > 0 ? String.format(
						getString(R.string.valStrInt),
						getString(R.string.lblAssistant), cnts.getValue())
						: getString(R.string.lblAssistant));
				break;

			case HANDYMAN:
				handymanCountLabel.setText(cnts.getValue() > 0 ? String.format(
						getString(R.string.valStrInt),
						getString(R.string.lblHandyman), cnts.getValue())
						: getString(R.string.lblHandyman));
				break;

			case ELECTRICIAN:
				electricianCountLabel.setText(cnts.getValue() > 0 ? String
						.format(getString(R.string.valStrInt),
								getString(R.string.lblElectrician),
								cnts.getValue()) : getString(R.string.lblElectrician));
				break;

			case PLUMBER:
				plumberCountLabel.setText(cnts.getValue() > 0 ? String.format(
						getString(R.string.valStrInt),
						getString(R.string.lblPlumber), cnts.getValue())
						: getString(R.string.lblPlumber));
				break;

			case CHILD_CARE:
				childCareCountLabel.setText(cnts.getValue() > 0 ? String
						.format(getString(R.string.valStrInt),
								getString(R.string.lblChildCare),
								cnts.getValue()) : getString(R.string.lblChildCare));
				break;

			}
		}

		// With no requests at all, allCount stays 0 and the All label shows only its name.
		allCountLabel
				.setText(allCount > 0 ? String.format(
						getString(R.string.valStrInt), getString(R.string.lblAll),
						allCount) : getString(R.string.lblAll));

	}

	/**
	 * Merges the availability flags of every zone in the session with a logical OR, character by
	 * character. An add icon is visible only when its category is available in at least one zone
	 * and the user counts as verified.
	 */
	private void updateCategoryIcons(boolean verified) {

		List<Zone> availZones = sessionService.getZones();

		// One '0' slot per position. A position turns to '1' once any zone has '1' there. For
		// example, zones "1010" and "0110" merge to "1110" in the first four slots.
		char[] scArr = "00000000000".toCharArray();

		for (Zone zone : availZones) {
			for (int idx = 0; idx < zone.getAvailRsrc().length(); idx++) {
				if (zone.getAvailRsrc().charAt(idx) == '1') {
					scArr[idx] = '1';
				}
			}
		}

		// Category codes index the merged flags from 1, so code 1 reads slot 0.
		if (scArr[ServiceCategory.PET_CARE.getCode() - 1] == '1' && verified) {
			petCareAddIcon.setVisibility(View.VISIBLE);
		} else {
			petCareAddIcon.setVisibility(View.GONE);
		}
		if (scArr[ServiceCategory.TUTORING.getCode() - 1] == '1' && verified) {
			tutoringAddIcon.setVisibility(View.VISIBLE);
		} else {
			tutoringAddIcon.setVisibility(View.GONE);
		}
		if (scArr[ServiceCategory.CLEANER.getCode() - 1] == '1' && verified) {
			cleanerAddIcon.setVisibility(View.VISIBLE);
		} else {
			cleanerAddIcon.setVisibility(View.GONE);
		}
		if (scArr[ServiceCategory.LANDSCAPE.getCode() - 1] == '1' && verified) {
			landscapeAddIcon.setVisibility(View.VISIBLE);
		} else {
			landscapeAddIcon.setVisibility(View.GONE);
		}
		if (scArr[ServiceCategory.HELPER.getCode() - 1] == '1' && verified) {
			helperAddIcon.setVisibility(View.VISIBLE);
		} else {
			helperAddIcon.setVisibility(View.GONE);
		}
		if (scArr[ServiceCategory.HANDYMAN.getCode() - 1] == '1' && verified) {
			handymanAddIcon.setVisibility(View.VISIBLE);
		} else {
			handymanAddIcon.setVisibility(View.GONE);
		}
		if (scArr[ServiceCategory.ELECTRICIAN.getCode() - 1] == '1' && verified) {
			electricianAddIcon.setVisibility(View.VISIBLE);
		} else {
			electricianAddIcon.setVisibility(View.GONE);
		}
		if (scArr[ServiceCategory.PLUMBER.getCode() - 1] == '1' && verified) {
			plumberAddIcon.setVisibility(View.VISIBLE);
		} else {
			plumberAddIcon.setVisibility(View.GONE);
		}
		if (scArr[ServiceCategory.CHILD_CARE.getCode() - 1] == '1' && verified) {
			childCareAddIcon.setVisibility(View.VISIBLE);
		} else {
			childCareAddIcon.setVisibility(View.GONE);
		}
	}

	private void hideNavBar() {
		navLayout.setVisibility(View.GONE);
	}

	/**
	 * Stores the calendar button and state, then rebuilds calFilterStates from them. Passing
	 * button -1 clears every slot to 0, which is how the All button and the second today tap turn
	 * the today filter off.
	 */
	private void setCalendarFilter(int calFilterButton, int calFilterState) {

		this.calFilterButton = calFilterButton;
		this.calFilterState = calFilterState;
		
		for(int idx=0; idx < calFilterStates.size(); idx++) {
			if(idx == calFilterButton) {
				calFilterStates.set(idx, calFilterState);
			}else {
				calFilterStates.set(idx, 0);
			}
		}

		// Only slot 0 is painted: released shows todayUpDrawable and any nonzero state shows
		// todayDownDrawable.
		todayLayout
				.setBackground(calFilterStates.get(0)==0 ? todayUpDrawable : todayDownDrawable);

	}

	/**
	 * Shows or hides the notice menu item and starts or clears its fade animation. It does nothing
	 * until onCreateOptionsMenu has assigned noticeMenuItem, and that method calls it again with
	 * the stored hasNotices value.
	 */
	private void updateNoticeIcon(boolean notices) {

		if (noticeMenuItem != null) {
			noticeMenuItem.setVisible((notices));
			noticeIndicator.setAnimation((notices) ? AppConstants.getFadeAnimation() : null);
		}
	}

	private void showNavBar() {
		navLayout.setVisibility(View.VISIBLE);
	}

	private void onSwipeLeft() {
		return;
	}

	private void openRequestManagement() {

		navigator.onNavigate(ScreenId.SVC_REQ_MGT, new Bundle());

	}

	/**
	 * Called after the backgrounds change so that each category frame recomputes its drawable
	 * state.
	 */
	private void refreshFilterButtons() {
		this.petCareFrame.refreshDrawableState();
		this.tutoringFrame.refreshDrawableState();
		this.cleanerFrame.refreshDrawableState();
		this.landscapeFrame.refreshDrawableState();
		this.helperFrame.refreshDrawableState();
		this.handymanFrame.refreshDrawableState();
		this.electricianFrame.refreshDrawableState();
		this.plumberFrame.refreshDrawableState();
		this.childCareFrame.refreshDrawableState();
	}

	/**
	 * The badge view exists only after onCreateOptionsMenu, so a count that arrives earlier is
	 * kept in instMsgCount and shown when the menu calls this again.
	 */
	private void updateInstMsgBadge() {
		if (instMsgBadge == null) {
			return;
		}
		// The text is set even for 0, but the badge is shown only when the count is positive.
		instMsgBadge.setText(String.valueOf(instMsgCount));
		if (instMsgCount > 0) {
			instMsgBadge.setVisibility(View.VISIBLE);
		} else {
			instMsgBadge.setVisibility(View.GONE);
		}
	}

	/**
	 * Handles results for all five loaders, choosing the branch by loader id. Each branch updates
	 * the views or state tied to its query.
	 */
	public void processLoaderResult(Loader<Cursor> loader, Cursor dbCursor) {

		// Rewinds the cursor to before its first row, so reading starts at row 0 even if the same
		// cursor was read before.
		dbCursor.moveToPosition(-1);
		List<SvcReqVw> requests = null;

		switch (ViewType.fromCode(loader.getId())) {
		// Category totals come from an unfiltered query, so the category labels keep showing every
		// matching request whatever filter is active.
		case SVC_REQ_VW_STATS:
			requests = new SvcReqVwMapper().readSvcReqVwList(dbCursor);
			updateCategoryCounts(requests);
			break;
		// This count query already includes the today date range and, when one is selected, the
		// category. The label shows the name with the number through valStrInt.
		case SVC_REQ_VW_STATS_TODAY:
			todayLabel.setText(String.format(getString(R.string.valStrInt),
					getString(R.string.lblToday), new CountMapper()
							.readCount(dbCursor)));
			
			break;
		// The user counts as verified when the status is VERIFIED or ACTIVE. With no user info,
		// the add icons keep their previous visibility and the adapter gets false.
		case SVC_REQ_VW:
			requestCount = dbCursor.getCount();
			boolean verified = false; 
			UserInfo user = sessionService.getUserInfo();			
			if(user != null) {
				if(user.getStatus() == VerificationStatus.VERIFIED.getCode() || user.getStatus() == VerificationStatus.ACTIVE.getCode()) verified = true;							
				this.updateCategoryIcons(verified);								
			}			
			requests = new SvcReqVwMapper().readSvcReqVwList(dbCursor);
			// An empty result shows the setup hint in place of a blank list.
			if(requests.size() == 0) {				
				this.setupHintLayout.setVisibility(View.VISIBLE);
			}else {				
				this.setupHintLayout.setVisibility(View.GONE);
			}
			this.requestList.setAdapter(new SvcReqHistAdapter(hostActivity,
					navigator, requests, verified));
			// Restores the position saved in onPause. A new adapter is set on every load, so
			// without this the list would jump to the top.
			this.requestList.setSelection(savedScrollPosition);
			break;
		// Only the first dashboard row is read. Any positive notice count turns the indicator on.
		case DASHBOARD_CNT:			
			hasNotices = (new DashboardCntMapper().readDashboardCntList(dbCursor)
					.get(0).getSvcNotice() > 0);
			this.updateNoticeIcon(hasNotices);
			break;
		// The number of message rows is the badge count.
		case INST_MSG_VW:
			instMsgCount = dbCursor.getCount();
			this.updateInstMsgBadge();
			break;
		default:
			Log.i("SwiftApp", logTag
					+ ".onLoadFinished(....)--->DFLT");
		}
	}

	/**
	 * Runs before onCreateView in the fragment lifecycle, so the drawables cached here are ready
	 * when the touch listeners are built. Nothing is cached when the context is not an Activity.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof Activity) {
			hostActivity = (Activity) context;
			actionBar = hostActivity.getActionBar();

			altUpDrawable = hostActivity
					.getDrawable(R.drawable.sa_border_std2_btn_up_db);
			upDrawable = hostActivity
					.getDrawable(R.drawable.sa_border_std_btn_up_db);
			downDrawable = hostActivity
					.getDrawable(R.drawable.sa_border_std_btn_down_dr);
			selectedUpDrawable = hostActivity
					.getDrawable(R.drawable.sa_border_std_btn_up_dr);
			todayUpDrawable = hostActivity
					.getDrawable(R.drawable.sa_border_std_btn_up_dr3);
			todayDownDrawable = hostActivity
					.getDrawable(R.drawable.sa_border_std_btn_down_dr3);
			helpDrawable = hostActivity
					.getDrawable(R.drawable.sa_border_std_btn_down);
			
			// The session service supplies zones, user info and the sort setting used throughout
			// this fragment.
			sessionService = UserService.getInstance(hostActivity);
			// The host activity must implement UiCallback, because every navigation and the sync
			// alert go through it. A host that does not is rejected with a ClassCastException that
			// names the host.
			try {
				navigator = (UiCallback) hostActivity;
			} catch (ClassCastException e) {
				Log.i("SwiftApp", logTag
						+ ".onAttach(Activity activity)--->CCX<"
						+ e.getMessage() + ">");
				// The host must implement the callback interface - otherwise
				// throw exception
				throw new ClassCastException(hostActivity.toString()
						+ " missing implementation!");
			}
		}
	}

	/**
	 * Restores the filter fields from the keys written in onSaveInstanceState. The views are not
	 * built yet, so onResume applies the restored state to them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(savedInstanceState != null) {			
			selectedRsrcType = savedInstanceState.getInt("RsrcType_Key");	
			selectedFilterId = savedInstanceState.getInt("SelBtn_Key");	
			calFilterButton = savedInstanceState.getInt("CalFilterBtn_Key");
			calFilterState = savedInstanceState.getInt("CalFilterState_Key");
			calFilterStates = savedInstanceState.getIntegerArrayList("CalFilterStates_Key");
		}
	}

	/**
	 * Builds the query for each loader id from the current filter fields. Restarting a loader
	 * reruns this method, which is how filter and sort changes reach the data.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		Uri uri = null;
		String[] projection = null;
		String selections = null;
		String[] selectionArgs = null;
		String sortOrder = null;

		Date now = new Date();
		
		// The day bounds are taken from the moment the loader is created. A loader created before
		// midnight keeps that day's range until it is restarted.
		String fdate = SaUtil.formatStartOfDay(now);
		String tdate = SaUtil.formatEndOfDay(now);
		
		// This SQL fragment is appended to the status selections. It keeps rows whose ReqDt falls
		// within the current day.
		String calendarFilter = " and datetime(ReqDt) between datetime('" + fdate + "') and datetime('" + tdate + "')";	

		switch (ViewType.fromCode(id)) {
		// Per-category stats use only the status filter, so the category labels never follow the
		// selected category or the today toggle.
		case SVC_REQ_VW_STATS:
			uri = SvcReqView.uri;
			projection = SvcReqView.projection;
			selections = "ReqStatus in(?, ?, ?) ";

			selectionArgs = new String[] {
					Integer.toString(RequestStatus.COMPLETE.getCode()),
					Integer.toString(RequestStatus.CANCELLED.getCode()),
					Integer.toString(RequestStatus.OVERDUE.getCode()) };

			break;
		// Always limited to today. The category condition and its argument come first only when a
		// category is selected, so the arguments stay in the same order as the placeholders.
		case SVC_REQ_VW_STATS_TODAY:

			uri = SvcReqView.uri;
			projection = SvcReqView.countProjection;
			selections = "ReqStatus in(?, ?, ?)" + calendarFilter;
			selectionArgs = new String[] { Integer.toString(RequestStatus.COMPLETE.getCode()),
										   Integer.toString(RequestStatus.CANCELLED.getCode()),
										   Integer.toString(RequestStatus.OVERDUE.getCode()) };

			if (selectedRsrcType != -1) {
				selections =  "RsrcType = ? and ReqStatus in(?, ?, ?)" + calendarFilter;
				selectionArgs = new String[] {Integer.toString(selectedRsrcType), 
											  Integer.toString(RequestStatus.COMPLETE.getCode()),
											  Integer.toString(RequestStatus.CANCELLED.getCode()),
											  Integer.toString(RequestStatus.OVERDUE.getCode()) };
			}	
			break;
		
		// The four branches cover every combination of category filter (selectedRsrcType != -1)
		// and date filter (calFilterButton != -1). For example, category 3 with today on gives
		// "RsrcType = ? and ReqStatus in(?, ?, ?)" plus the date range, with "3" as the first
		// argument.
		case SVC_REQ_VW:

			uri = SvcReqView.uri;
			projection = SvcReqView.projection;

			if (selectedRsrcType == -1 && calFilterButton == -1) {
				selections = "ReqStatus in(?, ?, ?)";
				selectionArgs = new String[] { Integer.toString(RequestStatus.COMPLETE.getCode()), 
						                       Integer.toString(RequestStatus.CANCELLED.getCode()),
						                       Integer.toString(RequestStatus.OVERDUE.getCode())};
			} else if (selectedRsrcType == -1 && calFilterButton != -1) {
				selections = "ReqStatus in(?, ?, ?)" + calendarFilter;
				selectionArgs = new String[] { Integer.toString(RequestStatus.COMPLETE.getCode()), 
						                       Integer.toString(RequestStatus.CANCELLED.getCode()),
						                       Integer.toString(RequestStatus.OVERDUE.getCode()) };
			} else if (selectedRsrcType != -1 && calFilterButton == -1) {
				selections = "RsrcType = ? and ReqStatus in(?, ?, ?)";
				selectionArgs = new String[] { Integer.toString(selectedRsrcType),
						                       Integer.toString(RequestStatus.COMPLETE.getCode()),
						                       Integer.toString(RequestStatus.CANCELLED.getCode()),
						                       Integer.toString(RequestStatus.OVERDUE.getCode()) };
			} else if (selectedRsrcType != -1 && calFilterButton != -1) {
				selections = "RsrcType = ? and ReqStatus in(?, ?, ?)" + calendarFilter;
				selectionArgs = new String[] { Integer.toString(selectedRsrcType),
						                       Integer.toString(RequestStatus.COMPLETE.getCode()),
						                       Integer.toString(RequestStatus.CANCELLED.getCode()),
						                       Integer.toString(RequestStatus.OVERDUE.getCode()) };			
			}
			
			// Setting 1 holds the chosen sort order of the request list
		    UpdateKind updateKind = sessionService.getSettingEnum(1);
		    // The row cap is appended to the sort string, so it ends the generated ORDER BY
		    // clause. For example, MESSAGE gives "dateTime(MsgDt) DESC, dateTime(ReqDt) DESC LIMIT
		    // 400". Any value other than MESSAGE, STATUS or UPDATES, including DATE, sorts newest
		    // ReqDt first.
		    sortOrder = (updateKind == UpdateKind.MESSAGE ? "dateTime(MsgDt) DESC, dateTime(ReqDt) DESC" : 
		    		    updateKind == UpdateKind.STATUS ? "ReqStatus, dateTime(ReqDt) DESC" : 
		    		    updateKind == UpdateKind.UPDATES ? "dateTime(ModDt) DESC, dateTime(ReqDt) DESC" : "dateTime(ReqDt) DESC, dateTime(ModDt) DESC")
		    		    + " LIMIT 400";
			break;
		// The selection string is built from the user id and has no placeholder arguments.
		case INST_MSG_VW:
			uri = InstMsg2.selUri;
			projection = InstMsg2.projection;
			selections = AppConstants.buildLocationFilter(sessionService
					.getUser().getUserId());
			break;
		// Only the uri is set, so the projection, selection and sort are all null.
		case DASHBOARD_CNT:
			uri = DashBoardCountView.uri;
			break;
		default:
			Log.i("SwiftApp", logTag
					+ ".onCreateLoader(....)--->DFLT");
			// An unknown id gets no loader.
			return null;
		}

		CursorLoader cLoader = new CursorLoader(hostActivity, uri, projection,
				selections, selectionArgs, sortOrder);

		return cLoader;
	}

	/**
	 * Clears the menu before inflating so that items from earlier menus do not remain. It replaces
	 * the action bar title with a custom view whose title opens help.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		menu.clear();
		// Inflate the menu
		menuInflater.inflate(R.menu.sa_all_ab_mn, menu);

		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setIcon(R.mipmap.ic_sa_request_history_ab);

		// Custom view in action bar with a tap listener on the title
		View abv = hostActivity.getLayoutInflater().inflate(
				R.layout.action_bar, null);

		TextView abt = (TextView) abv.findViewById(R.id.actionBarTitleTv);
		abt.setText(R.string.titleSvcReqHistory);
		
		// The title shows helpDrawable while pressed and navigates to help on release.
		abt.setOnTouchListener(new PressStateListener(null, helpDrawable, new PressStateListener.ReleaseCallback() {
			@Override
			public void onRelease() {				
				navigator.onNavigate(ScreenId.HELP_SUPPORT,	new Bundle());
			}			
		}));
		

		actionBar.setCustomView(abv);

		MenuItem abm = menu.findItem(R.id.abMnHomeItem);
		View abmaHome = abm.getActionView();
		// Add click handler
		abmaHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				navigator.onNavigate(ScreenId.SA_MAIN, new Bundle());
			}
		});
		abm.setVisible(true);

		abm = menu.findItem(R.id.abMnSvcReqMgtItem);
		View abmaSvcReqMgt = abm.getActionView();
		// Add click handler
		abmaSvcReqMgt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				navigator.onNavigate(ScreenId.SVC_REQ_MGT, new Bundle());
			}
		});
		abm.setVisible(true);

		abm = menu.findItem(R.id.mainActAbMnMsgItem);
		View abmaMsg = abm.getActionView();

		// The badge view is first available here, so results that arrived earlier are applied at
		// the end of this method.
		instMsgBadge = (TextView) abmaMsg
				.findViewById(R.id.saAbMnNewInstMsgCntTv);

		// Add click handler
		abmaMsg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				navigator.onNavigate(ScreenId.INST_MSG_FRAG, new Bundle());
			}
		});

		abm.setVisible(true);

		// Stored so that updateNoticeIcon can show or hide this item when dashboard results
		// arrive.
		noticeMenuItem = menu.findItem(R.id.mainActAbMnNoticeItem);

		View abmaNotice = noticeMenuItem.getActionView();
		
		noticeIndicator = (ImageView) abmaNotice
				.findViewById(R.id.saAbMnNoticeIndicatorL1Img);
		
		// Add click handler
		abmaNotice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				navigator.onNavigate(ScreenId.REQ_NOTICE, new Bundle());
			}
		});

		// Applies the message count and notice flag that earlier loader results may have stored
		// before these views existed.
		this.updateInstMsgBadge();
		
		this.updateNoticeIcon(hasNotices);
		
		super.onCreateOptionsMenu(menu, menuInflater);
	}

	/**
	 * Inflates the layout and wires every filter, add, today, sort and gesture control. The
	 * listeners call back into the shared filter fields and restart loaders.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.svc_req_hist_frag, container,
				false);

		navLayout = (LinearLayout) rootView
				.findViewById(R.id.svcReqHistFragNavLl);

		final ImageView refreshImg = (ImageView) rootView
				.findViewById(R.id.svcReqHistFragRefreshAllImg);
		allFrame = (FrameLayout) rootView.findViewById(R.id.svcReqHistFragAllFl);
		// The All frame uses altUpDrawable at rest and is not in filterButtons. Highlighting it
		// paints every category frame unselected.
		allFrame.setOnTouchListener(new PressDrawableListener(altUpDrawable,
				downDrawable, new PressDrawableListener.ReleaseAction() {
					@Override
					public void onRelease() {
						highlightFilterButton(allFrame.getId());

						refreshImg.startAnimation(AnimationUtils.loadAnimation(
								hostActivity, R.anim.ic_sa_rotate));

						Bundle bundle = new Bundle();
						bundle.putInt("SvcType_Key",
								SyncOperation.SYNC_USER_APP_STATE.getCode());
						// Asks the host to sync the user app state, and rotates the refresh image
						// while that runs.
						navigator.onAlert(bundle);
						
						// Clears both filters before the loaders restart, so onCreateLoader takes
						// its unfiltered branches.
						selectedRsrcType = -1;
						calFilterButton = -1;
						calFilterState = 0;
						
						// With button -1, every calendar slot becomes 0 and the today layout is
						// painted released.
						setCalendarFilter(calFilterButton, calFilterState);
						
						getLoaderManager().restartLoader(
								ViewType.SVC_REQ_VW_STATS_TODAY.getCode(),
								null, SvcReqHistFragment.this);
						getLoaderManager().restartLoader(
								ViewType.SVC_REQ_VW.getCode(), null,
								SvcReqHistFragment.this);
					}

				}));

		allCountLabel = (TextView) rootView
				.findViewById(R.id.svcReqHistFragAllTv);

		// Each category frame works the same way: a release highlights that frame, stores its
		// category code and reloads the today count and the list.
		petCareFrame = (FrameLayout) rootView
				.findViewById(R.id.svcReqHistFragPetCareFl);
		petCareFrame
				.setOnTouchListener(new PressThreeStateListener(
						selectedUpDrawable, downDrawable, upDrawable,
						new PressThreeStateListener.ReleaseAction() {
							@Override
							public void onRelease() {

								applyRsrcFilter(petCareFrame.getId(),
										ServiceCategory.PET_CARE.getCode());
							}
						}));
		petCareCountLabel = (TextView) rootView
				.findViewById(R.id.svcReqHistFragPetCareTv);
		petCareAddIcon = (ImageView) rootView
				.findViewById(R.id.svcReqHistFragPetCareAddImg);
		// Each add icon works the same way: a release opens that category's request screen in add
		// mode. onResume and each list load decide whether the icon is visible.
		petCareAddIcon.setOnTouchListener(new PressStateListener(null,
				downDrawable, new PressStateListener.ReleaseCallback() {

					@Override
					public void onRelease() {
						startNewRequest(ServiceCategory.PET_CARE.getCode(),
								ScreenId.SVC_REQ_PET_CARE);
					}
				}));

		tutoringFrame = (FrameLayout) rootView
				.findViewById(R.id.svcReqHistFragTutoringFl);
		tutoringFrame
				.setOnTouchListener(new PressThreeStateListener(
						selectedUpDrawable, downDrawable, upDrawable,
						new PressThreeStateListener.ReleaseAction() {
							@Override
							public void onRelease() {

								applyRsrcFilter(tutoringFrame.getId(),
										ServiceCategory.TUTORING.getCode());
							}
						}));
		tutoringCountLabel = (TextView) rootView
				.findViewById(R.id.svcReqHistFragTutoringTv);
		tutoringAddIcon = (ImageView) rootView
				.findViewById(R.id.svcReqHistFragTutoringAddImg);
		tutoringAddIcon.setOnTouchListener(new PressStateListener(null,
				downDrawable, new PressStateListener.ReleaseCallback() {

					@Override
					public void onRelease() {
						startNewRequest(ServiceCategory.TUTORING.getCode(),
								ScreenId.SVC_REQ_TUTORING);
					}
				}));

		cleanerFrame = (FrameLayout) rootView
				.findViewById(R.id.svcReqHistFragCleanerFl);
		cleanerFrame
				.setOnTouchListener(new PressThreeStateListener(
						selectedUpDrawable, downDrawable, upDrawable,
						new PressThreeStateListener.ReleaseAction() {
							@Override
							public void onRelease() {

								applyRsrcFilter(cleanerFrame.getId(),
										ServiceCategory.CLEANER.getCode());
							}
						}));
		cleanerCountLabel = (TextView) rootView
				.findViewById(R.id.svcReqHistFragCleanerTv);
		cleanerAddIcon = (ImageView) rootView
				.findViewById(R.id.svcReqHistFragCleanerAddImg);
		cleanerAddIcon.setOnTouchListener(new PressStateListener(null,
				downDrawable, new PressStateListener.ReleaseCallback() {
					@Override
					public void onRelease() {
						startNewRequest(ServiceCategory.CLEANER.getCode(),
								ScreenId.SVC_REQ_CLEANER);
					}
				}));

		landscapeFrame = (FrameLayout) rootView
				.findViewById(R.id.svcReqHistFragLandscapeFl);
		landscapeFrame
				.setOnTouchListener(new PressThreeStateListener(
						selectedUpDrawable, downDrawable, upDrawable,
						new PressThreeStateListener.ReleaseAction() {
							@Override
							public void onRelease() {

								applyRsrcFilter(landscapeFrame.getId(),
										ServiceCategory.LANDSCAPE.getCode());
							}
						}));
		landscapeCountLabel = (TextView) rootView
				.findViewById(R.id.svcReqHistFragLandscapeTv);
		landscapeAddIcon = (ImageView) rootView
				.findViewById(R.id.svcReqHistFragLandscapeAddImg);
		landscapeAddIcon.setOnTouchListener(new PressStateListener(null,
				downDrawable, new PressStateListener.ReleaseCallback() {
					@Override
					public void onRelease() {
						startNewRequest(ServiceCategory.LANDSCAPE.getCode(),
								ScreenId.SVC_REQ_LANDSCAPE);
					}
				}));

		helperFrame = (FrameLayout) rootView
				.findViewById(R.id.svcReqHistFragHelperFl);
		helperFrame
				.setOnTouchListener(new PressThreeStateListener(
						selectedUpDrawable, downDrawable, upDrawable,
						new PressThreeStateListener.ReleaseAction() {
							@Override
							public void onRelease() {

								applyRsrcFilter(helperFrame.getId(),
										ServiceCategory.HELPER.getCode());
							}
						}));
		helperCountLabel = (TextView) rootView
				.findViewById(R.id.svcReqHistFragHelperTv);
		helperAddIcon = (ImageView) rootView
				.findViewById(R.id.svcReqHistFragHelperAddImg);
		helperAddIcon.setOnTouchListener(new PressStateListener(null,
				downDrawable, new PressStateListener.ReleaseCallback() {
					@Override
					public void onRelease() {
						startNewRequest(ServiceCategory.HELPER.getCode(),
								ScreenId.SVC_REQ_HELPER);
					}
				}));

		handymanFrame = (FrameLayout) rootView
				.findViewById(R.id.svcReqHistFragHandymanFl);
		handymanFrame
				.setOnTouchListener(new PressThreeStateListener(
						selectedUpDrawable, downDrawable, upDrawable,
						new PressThreeStateListener.ReleaseAction() {
							@Override
							public void onRelease() {

								applyRsrcFilter(handymanFrame.getId(),
										ServiceCategory.HANDYMAN.getCode());
							}
						}));
		handymanCountLabel = (TextView) rootView
				.findViewById(R.id.svcReqHistFragHandymanTv);
		handymanAddIcon = (ImageView) rootView
				.findViewById(R.id.svcReqHistFragHandymanAddImg);
		handymanAddIcon.setOnTouchListener(new PressStateListener(null,
				downDrawable, new PressStateListener.ReleaseCallback() {
					@Override
					public void onRelease() {
						startNewRequest(ServiceCategory.HANDYMAN.getCode(),
								ScreenId.SVC_REQ_HANDYMAN);
					}
				}));

		electricianFrame = (FrameLayout) rootView
				.findViewById(R.id.svcReqHistFragElectricianFl);
		electricianFrame
				.setOnTouchListener(new PressThreeStateListener(
						selectedUpDrawable, downDrawable, upDrawable,
						new PressThreeStateListener.ReleaseAction() {
							@Override
							public void onRelease() {

								applyRsrcFilter(electricianFrame.getId(),
										ServiceCategory.ELECTRICIAN.getCode());
							}
						}));
		electricianCountLabel = (TextView) rootView
				.findViewById(R.id.svcReqHistFragElectricianTv);
		electricianAddIcon = (ImageView) rootView
				.findViewById(R.id.svcReqHistFragElectricianAddImg);
		electricianAddIcon.setOnTouchListener(new PressStateListener(null,
				downDrawable, new PressStateListener.ReleaseCallback() {
					@Override
					public void onRelease() {
						startNewRequest(ServiceCategory.ELECTRICIAN.getCode(),
								ScreenId.SVC_REQ_ELECTRICIAN);
					}
				}));

		plumberFrame = (FrameLayout) rootView
				.findViewById(R.id.svcReqHistFragPlumberFl);
		plumberFrame
				.setOnTouchListener(new PressThreeStateListener(
						selectedUpDrawable, downDrawable, upDrawable,
						new PressThreeStateListener.ReleaseAction() {
							@Override
							public void onRelease() {

								applyRsrcFilter(plumberFrame.getId(),
										ServiceCategory.PLUMBER.getCode());
							}
						}));
		plumberCountLabel = (TextView) rootView
				.findViewById(R.id.svcReqHistFragPlumberTv);
		plumberAddIcon = (ImageView) rootView
				.findViewById(R.id.svcReqHistFragPlumberAddImg);
		plumberAddIcon.setOnTouchListener(new PressStateListener(null,
				downDrawable, new PressStateListener.ReleaseCallback() {
					@Override
					public void onRelease() {
						startNewRequest(ServiceCategory.PLUMBER.getCode(),
								ScreenId.SVC_REQ_PLUMBER);
					}
				}));

		childCareFrame = (FrameLayout) rootView
				.findViewById(R.id.svcReqHistFragChildCareFl);
		childCareFrame
				.setOnTouchListener(new PressThreeStateListener(
						selectedUpDrawable, downDrawable, upDrawable,
						new PressThreeStateListener.ReleaseAction() {
							@Override
							public void onRelease() {

								applyRsrcFilter(childCareFrame.getId(),
										ServiceCategory.CHILD_CARE.getCode());
							}
						}));
		childCareCountLabel = (TextView) rootView
				.findViewById(R.id.svcReqHistFragChildCareTv);
		childCareAddIcon = (ImageView) rootView
				.findViewById(R.id.svcReqHistFragChildCareAddImg);
		childCareAddIcon.setOnTouchListener(new PressStateListener(null,
				downDrawable, new PressStateListener.ReleaseCallback() {
					@Override
					public void onRelease() {
						startNewRequest(ServiceCategory.CHILD_CARE.getCode(),
								ScreenId.SVC_REQ_CHILD_CARE);
					}
				}));

		todayLabel = (TextView) rootView.findViewById(R.id.svcReqHistFragTodayTv);
		todayLayout = (LinearLayout) rootView
				.findViewById(R.id.svcReqHistFragTodayLl);

		// Today toggle. The first tap turns the today filter on and a second tap turns it off.
		todayLayout
				.setOnTouchListener(new ReleaseFeedbackListener(
						new ReleaseFeedbackListener.ReleaseAction() {

							@Override
							public void onRelease() {
								
								// Toggles the "today" filter (button index 0)
								int calFilterButton = 0;
								// Both values are derived from slot 0 before setCalendarFilter
								// changes it. From released (0) the result is button 0 and state
								// 1. From pressed (1) the result is button -1 and state 0, which
								// clears the filter.
								int calFilterState = ((calFilterStates.get(0) == 0)) ? 1 : 0;
								calFilterButton = (calFilterStates.get(0) == 0) ? calFilterButton : -1;
								
								setCalendarFilter(calFilterButton, calFilterState);
								// Only the list is reloaded, because the today count query always
								// uses the date range.
								getLoaderManager().restartLoader(
										ViewType.SVC_REQ_VW.getCode(), null,
										SvcReqHistFragment.this);								

							}
						}));

		RadioGroup sortByGroup = (RadioGroup) rootView
				.findViewById(R.id.svcReqHistFragSortByGrp);
		final RadioButton sortByDateRb = (RadioButton) rootView
				.findViewById(R.id.svcReqHistFragSortByDateRb);
		final RadioButton sortByMessageRb = (RadioButton) rootView
				.findViewById(R.id.svcReqHistFragSortByMessageRb);
		final RadioButton sortByStatusRb = (RadioButton) rootView
				.findViewById(R.id.svcReqHistFragSortByStatusRb);
		final RadioButton sortByUpdatesRb = (RadioButton) rootView
				.findViewById(R.id.svcReqHistFragSortByUpdatesRb);

		// The button matching the stored sort setting is checked before the change listener is
		// attached, so the initial check does not write the setting or restart the loader. A value
		// outside these four leaves every button unchecked.
		UpdateKind updateKind = sessionService.getSettingEnum(1);
		
		if(updateKind == UpdateKind.DATE) {
			sortByDateRb.setChecked(true);
		}else if(updateKind == UpdateKind.MESSAGE) {
			sortByMessageRb.setChecked(true);
		}else if(updateKind == UpdateKind.STATUS) {
			sortByStatusRb.setChecked(true);
		}else if(updateKind == UpdateKind.UPDATES) {
			sortByUpdatesRb.setChecked(true);
		}
		
		sortByGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int radioButtonId) {
				RadioButton cb = (RadioButton) radioGroup.findViewById(radioButtonId);
				// Skips calls that carry no valid button id, such as the call made when the group
				// is cleared.
				if (cb == null || radioButtonId <= -1) return;
				if (cb.getId() == sortByUpdatesRb.getId()) {
					sessionService.setSettingEnum(1, UpdateKind.UPDATES);
				}
				else if (cb.getId() == sortByDateRb.getId()) {				
					sessionService.setSettingEnum(1, UpdateKind.DATE);
				}
				else if (cb.getId() == sortByMessageRb.getId()) {				
					sessionService.setSettingEnum(1, UpdateKind.MESSAGE);
				}
				else if (cb.getId() == sortByStatusRb.getId()) {				
					sessionService.setSettingEnum(1, UpdateKind.STATUS);
				}else {
					sessionService.setSettingEnum(1, UpdateKind.DATE);
				}
				// The new sort setting takes effect only through this restart, because
				// onCreateLoader reads it when it builds the query.
				getLoaderManager().restartLoader(ViewType.SVC_REQ_VW.getCode(), null, SvcReqHistFragment.this);
		    }
		});
				
		
		// Create button map
		filterButtons.put(R.id.svcReqHistFragPetCareFl, petCareFrame);
		filterButtons.put(R.id.svcReqHistFragTutoringFl, tutoringFrame);
		filterButtons.put(R.id.svcReqHistFragCleanerFl, cleanerFrame);
		filterButtons.put(R.id.svcReqHistFragLandscapeFl, landscapeFrame);
		filterButtons.put(R.id.svcReqHistFragHelperFl, helperFrame);
		filterButtons.put(R.id.svcReqHistFragHandymanFl, handymanFrame);
		filterButtons.put(R.id.svcReqHistFragElectricianFl, electricianFrame);
		filterButtons.put(R.id.svcReqHistFragPlumberFl, plumberFrame);
		filterButtons.put(R.id.svcReqHistFragChildCareFl, childCareFrame);

		setupHintLayout = (LinearLayout) rootView.findViewById(R.id.svcReqHistFragSetupHintLv);
		// The list and setup hint are shown or hidden by each SVC_REQ_VW result in
		// processLoaderResult.
		requestList = (ListView) rootView.findViewById(R.id.svcReqHistFragLv);

		// Watches flings on the list. A vertical fling hides or shows the nav bar and a horizontal
		// fling can open request management.
		final GestureDetector gestureDetector = new GestureDetector(hostActivity,
				new GestureDetector.SimpleOnGestureListener() {
					// Claiming the down event lets the detector receive the rest of the gesture,
					// which it needs to report a fling.
					@Override
					public boolean onDown(MotionEvent e) {
						return true;
					}

					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {
						try {
							// An upward fling longer than thumbSize and faster than maxRows hides
							// the nav bar, and the matching downward fling shows it. Both need
							// more than 4 loaded rows.
							if ((e1.getY() > e2.getY() && (e1.getY() - e2
									.getY()) > AppConfig.Limits.thumbSize
									&& Math
											.abs(velocityY) > AppConfig.Limits.maxRows && SvcReqHistFragment.this.requestCount > 4)) {
								hideNavBar();
							} else if ((e1.getY() < e2.getY() && (e2.getY() - e1
									.getY()) > AppConfig.Limits.thumbSize
									&& Math
											.abs(velocityY) > AppConfig.Limits.maxRows && SvcReqHistFragment.this.requestCount > 4)) {
								showNavBar();
							}

							// Horizontal flings use thumbSize for distance and maxRecords for
							// speed. A fling to the right opens request management, and a fling to
							// the left calls onSwipeLeft.
							if (e1.getX() > e2.getX()
									&& (e1.getX() - e2.getX()) > AppConfig.Limits.thumbSize
									&& Math
											.abs(velocityX) > AppConfig.Limits.maxRecords) {
								onSwipeLeft();
							} else if (e1.getX() < e2.getX()
									&& (e2.getX() - e1.getX()) > AppConfig.Limits.thumbSize
									&& Math
											.abs(velocityX) > AppConfig.Limits.maxRecords) {
								openRequestManagement();
							}
							// A vertical travel above maxDescLength returns false instead of the
							// default result.
							if (Math.abs(e1.getY() - e2.getY()) > AppConfig.Limits.maxDescLength) {
								return false;
							}
						} catch (Exception e) {
						}

						return super.onFling(e1, e2, velocityX, velocityY);
					}
				});
		// The detector only observes touches. Returning false leaves scrolling and item taps to
		// the list.
		requestList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				gestureDetector.onTouchEvent(event);
				return false;
			}
		});

		setHasOptionsMenu(true);

		return rootView;
	}

	/**
	 * Nothing is released here, because each load result is applied to views as it arrives.
	 */
	@Override
	public void onLoaderReset(Loader loader) {
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		processLoaderResult(loader, (Cursor) data);
	}

	/**
	 * Saves the first visible row into the static scroll position so that the next list load can
	 * restore it.
	 */
	@Override
	public void onPause() {
		savedScrollPosition = this.requestList.getFirstVisiblePosition();
		super.onPause();
	}

	/**
	 * Applies the restored filter state to the views and starts all five loaders. initLoader
	 * reuses a loader that already exists for an id and creates one with the current filters when
	 * none does.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// The All frame is not in filterButtons, so highlighting it would only paint every
		// category frame unselected.
		if (selectedFilterId != R.id.svcReqHistFragAllFl)
			highlightFilterButton(selectedFilterId);		
		setCalendarFilter(calFilterButton, calFilterState);
		getLoaderManager().initLoader(ViewType.SVC_REQ_VW_STATS_TODAY.getCode(), null, this);
		getLoaderManager().initLoader(ViewType.SVC_REQ_VW_STATS.getCode(), null, this);
		getLoaderManager().initLoader(ViewType.SVC_REQ_VW.getCode(), null, this);
		getLoaderManager().initLoader(ViewType.INST_MSG_VW.getCode(), null, this);
		getLoaderManager().initLoader(ViewType.DASHBOARD_CNT.getCode(), null, this);
	}

	/**
	 * Saves the filter fields under the keys that onCreate reads back. The scroll position and
	 * message count are static and are not saved here.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		super.onSaveInstanceState(outState);
		
		outState.putInt("RsrcType_Key", selectedRsrcType);
		outState.putInt("SelBtn_Key", selectedFilterId);
		outState.putInt("CalFilterBtn_Key", calFilterButton);
		outState.putInt("CalFilterState_Key", calFilterState);
		outState.putIntegerArrayList("CalFilterStates_Key", calFilterStates);		
		
	}
}
