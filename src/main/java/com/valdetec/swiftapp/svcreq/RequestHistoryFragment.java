/*
 * Shows a history screen of completed and cancelled service requests, with counts per category, a
 * today toggle, four status filter buttons and a sort choice, all fed by cursor loaders over a
 * content provider. Touch listeners built in onCreateView set the filter fields (rsrcTypeFilter,
 * calFilterBtn, filterBtn and their state lists) and then restart the loaders that depend on them.
 * onCreateLoader reads those same fields to build each SQL selection, so a field has to be set
 * before its restart. Results return through onLoadFinished, which dispatches on the loader id to
 * fill the count labels, the list adapter, the message badge and the notice icon. Filter
 * selections survive recreation through onSaveInstanceState and onCreate, onResume repaints the
 * buttons from them, and navigation goes through the host activity, which must implement
 * UiCallback.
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

import com.google.gson.Gson;
import com.valdetec.lib.model.DashboardCntVw;
import com.valdetec.lib.model.ReqSvcVw;
import com.valdetec.lib.mapper.CountMapper;
import com.valdetec.lib.mapper.DashboardCntMapper;
import com.valdetec.lib.mapper.ReqSvcVwMapper;
import com.valdetec.lib.util.AppConfig;
import com.valdetec.lib.util.Codes.PaymentStatus;
import com.valdetec.lib.util.Codes.RequestStatus;
import com.valdetec.lib.util.Codes.ScreenId;
import com.valdetec.lib.util.Codes.ServiceCategory;
import com.valdetec.lib.util.Codes.SyncOperation;
import com.valdetec.lib.util.Codes.UpdateKind;
import com.valdetec.lib.util.Codes.ViewType;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.lib.util.SwiftProviderContract.DashBoardCountView;
import com.valdetec.lib.util.SwiftProviderContract.InstMsg2;
import com.valdetec.lib.util.SwiftProviderContract.ReqSvcView;
import com.valdetec.swiftapp.R;
import com.valdetec.swiftapp.adapter.ReqSvcHistAdapter;
import com.valdetec.swiftapp.anim.AppConstants;
import com.valdetec.swiftapp.dialog.InfoDialog;
import com.valdetec.swiftapp.handlers.PressDrawableListener;
import com.valdetec.swiftapp.handlers.PressStateListener;
import com.valdetec.swiftapp.handlers.PressThreeStateListener;
import com.valdetec.swiftapp.handlers.ReleaseFeedbackListener;
import com.valdetec.swiftapp.handlers.UiCallback;
import com.valdetec.swiftapp.service.UserService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements LoaderManager.LoaderCallbacks as a raw type, so onLoadFinished receives Object data
 * and casts it to Cursor before passing it to handleLoadFinished.
 */
public class RequestHistoryFragment extends Fragment implements BundleActionListener, LoaderManager.LoaderCallbacks {

	public static RequestHistoryFragment newInstance() {return new RequestHistoryFragment(); }
	/**
	 * Static but assigned in every constructor call, so it holds the simple class name once any
	 * instance has been built; only log messages read it.
	 */
	private static String logTag; // initialized in constructor
	public RequestHistoryFragment() { logTag = getClass().getSimpleName();}

	/**
	 * Shared singleton. It supplies setting slot 1, the list sort order, which the sort radio
	 * group also writes, and the user id used in the message query.
	 */
	private static UserService settings = UserService.getInstance();
	private static Gson gson = SaUtil.createGson();
	/**
	 * Static, so it outlives the fragment instance: it is set from the row count of the
	 * INST_MSG_VW cursor, and a new instance shows the last count in its badge until its own
	 * message loader delivers.
	 */
	private static int instMsgCount = 0;
	/**
	 * Keyed by the category frame ids and held per fragment instance; onCreateView puts
	 * the same ids again, so the entries always point at the newest views.
	 */
	private Map<Integer, View> selectorViews = new HashMap<>();
	/**
	 * Static first-visible list position. onPause writes it, and every REQ_SVC_VW load scrolls
	 * back to it, including loads caused by a filter or sort change and loads in a recreated
	 * fragment.
	 */
	private static int savedScrollPos = 0;

	private Activity activity;
	private ActionBar actionBar;
	private UiCallback navigationListener;
	private MenuItem noticeItem;
	private ImageView noticeIcon;
	private TextView instMsgBadge;

	private TextView allCountText;
	private TextView petCareText;
	private TextView tutoringText;
	private TextView cleanerText;
	private TextView landscapeText;
	private TextView helperText;
	private TextView handymanText;
	private TextView electricianText;
	private TextView plumberText;
	private TextView childCareText;

	private TextView todayText;

	private TextView pendingText;
	private TextView settledText;
	private TextView cancelText;
	private TextView feedbackText;

	/**
	 * Last notice flag from the DASHBOARD_CNT load, kept so onCreateOptionsMenu can apply it when
	 * the menu is built after that load has finished.
	 */
	private boolean hasNotice;
	/**
	 * Backgrounds loaded in onAttach. The touch listeners built in onCreateView receive these
	 * references, so onAttach must have run with an Activity before onCreateView.
	 */
	private Drawable btnUpStd2Bg;
	private Drawable btnUpDbBg;
	private Drawable btnDownDrBg;
	private Drawable btnUpDrBg;
	private Drawable btnUpLb3Bg;
	private Drawable btnDownDr3Bg;
	private Drawable btnUpDr3Bg;
	private Drawable btnDownDr3SelBg;
	private Drawable btnDownBg;

	/**
	 * -1 means no category; any other value is a ServiceCategory code set by applyRsrcFilter and
	 * cleared by the All button. onCreateLoader reads it for the today, status-filter and list
	 * queries.
	 */
	private int rsrcTypeFilter = -1;
	/**
	 * View id of the highlighted category frame. The All frame's id is the default, and onResume
	 * skips repainting for that id.
	 */
	private int selectedBtnId = R.id.reqSvcHistFragAllFl;

	/**
	 * -1 when the today filter is off and 0 when it is on; onCreateLoader only checks whether it
	 * differs from -1.
	 */
	private int calFilterBtn = -1;
	private int calFilterState = 0; // 0==un-pressed state (i.e., not showing DOWN image); 1==pressed state (i.e., showing DOWN image)
	/**
	 * Holds one slot, for the today button; selectCalFilter keeps it in step with calFilterBtn.
	 */
	private ArrayList<Integer> calFilterStates = new ArrayList<>(Arrays.asList(0));

	/**
	 * -1 for no status filter, otherwise the index of the pressed status button: 0 pending
	 * settlement, 1 settled, 2 cancelled, 3 feedback needed. These match the filterBtn branches in
	 * onCreateLoader.
	 */
	private int filterBtn = -1;
	private int filterState = 0; // 0==un-pressed state (i.e., not showing DOWN image); 1==pressed state (i.e., showing DOWN image)
	/**
	 * Holds one slot per status button, in that index order; selectFilter leaves at most one slot
	 * at 1.
	 */
	private ArrayList<Integer> filterStates = new ArrayList<>(Arrays.asList(0, 0, 0, 0));

	private FrameLayout allFrame;
	private FrameLayout petCareFrame;
	private FrameLayout tutoringFrame;
	private FrameLayout cleanerFrame;
	private FrameLayout landscapeFrame;
	private FrameLayout helperFrame;
	private FrameLayout handymanFrame;
	private FrameLayout electricianFrame;
	private FrameLayout plumberFrame;
	private FrameLayout childCareFrame;

	private LinearLayout todayLayout;
	private LinearLayout pendingLayout;
	private LinearLayout settledLayout;
	private LinearLayout cancelLayout;
	private LinearLayout feedbackLayout;

	/**
	 * Row count of the latest list load; the fling handler moves the nav bar only when this is
	 * above 4.
	 */
	private int itemCount = 0;
	private ListView requestList;
	private LinearLayout navLayout;

	/**
	 * Repaints each category frame in selectorViews: the frame whose id equals x gets btnUpDrBg
	 * and the rest get btnUpDbBg. The All frame is not in the map, so passing its id leaves every
	 * category frame on btnUpDbBg. The key is an Integer and x is an int, so the comparison
	 * unboxes and compares values.
	 */
	private void selectButton(int x) {
		selectedBtnId = x;
		for(Map.Entry<Integer, View> s : selectorViews.entrySet())
			s.getValue().setBackground(s.getKey() == x ? btnUpDrBg : btnUpDbBg);
		// Asks the category frames to re-resolve their drawable state after their backgrounds were
		// swapped.
		refreshButtonStates();
	}

	/**
	 * Records the chosen category, then restarts the today, status-filter and list loaders, whose
	 * queries read rsrcTypeFilter. REQ_SVC_VW_STATS is not restarted, so the per-category counts
	 * keep covering every category.
	 */
	private void applyRsrcFilter(int selId, int rsrcType) {
		selectButton(selId);
		// Must be set before the restarts below, because each restart builds its new loader
		// through onCreateLoader, which reads this field.
		rsrcTypeFilter = rsrcType;
		// get & show stats per resource type
		getLoaderManager().restartLoader(ViewType.REQ_SVC_VW_STATS_TODAY.getCode(), null, this);
		getLoaderManager().restartLoader(ViewType.REQ_SVC_VW_STATS_FILTERS.getCode(), null, this);
		getLoaderManager().restartLoader(ViewType.REQ_SVC_VW.getCode(), null, this);
	}

	/**
	 * Tallies rows by resource type code. For example, rows of types pet care, pet care and
	 * plumber give pet care to 2 and plumber to 1. An empty list gives an empty map, and
	 * renderRsrcCounts then shows the bare labels.
	 */
	private void showRsrcCounts(List<ReqSvcVw> svcVw) {
		// build statistics map
		Map<Integer, Integer> rsrcCounts = new HashMap();
		for(ReqSvcVw rs : svcVw) {
			int nRsrcType = rs.getRsrcType();
			if(rsrcCounts.containsKey(nRsrcType))
				rsrcCounts.put(nRsrcType, (rsrcCounts.get(nRsrcType) +1));
			else rsrcCounts.put(nRsrcType, 1);
		}

		renderRsrcCounts(rsrcCounts);
	}

	/**
	 * Resets every category label to its bare text, then overwrites only the categories present in
	 * the map with label and count through the valStrInt format. nAll grows before the switch, so
	 * All shows the sum of every count in the map. With pet care 2 and plumber 1, All shows 3 and
	 * tutoring stays a plain label; a zero total leaves the bare All label.
	 */
	private void renderRsrcCounts(Map<Integer, Integer> rsrcCounts) {
		// set defaults
		petCareText.setText(getString(R.string.lblPetCare));
		tutoringText.setText(getString(R.string.lblTutoring));
		cleanerText.setText(getString(R.string.lblCleaner));
		landscapeText.setText(getString(R.string.lblLandscape));
		helperText.setText(getString(R.string.lblAssistant));
		handymanText.setText(getString(R.string.lblHandyman));
		electricianText.setText(getString(R.string.lblElectrician));
		plumberText.setText(getString(R.string.lblPlumber));
		childCareText.setText(getString(R.string.lblChildCare));

		// set stats
		int nAll = 0;
		for(Map.Entry<Integer, Integer> rs : rsrcCounts.entrySet()) {
			final int nCount = rs.getValue();
			nAll += rs.getValue();
			ServiceCategory rsc = ServiceCategory.fromCode(rs.getKey());
			// Counts from showRsrcCounts start at 1, so the formatted branch is the one taken for
			// them.
			switch(rsc) {
				case PET_CARE:
					petCareText.setText(rs.getValue() > 0 ? String.format(getString(R.string.valStrInt), getString(R.string.lblPetCare), nCount) : getString(R.string.lblPetCare));
					break;
				case TUTORING:
					tutoringText.setText(rs.getValue() > 0 ? String.format(getString(R.string.valStrInt), getString(R.string.lblTutoring), nCount) : getString(R.string.lblTutoring));
					break;
				case CLEANER:
					cleanerText.setText(rs.getValue() > 0 ? String.format(getString(R.string.valStrInt), getString(R.string.lblCleaner), nCount) : getString(R.string.lblCleaner));
					break;
				case LANDSCAPE:
					landscapeText.setText(rs.getValue() > 0 ? String.format(getString(R.string.valStrInt), getString(R.string.lblLandscape), nCount) : getString(R.string.lblLandscape));
					break;
				case HELPER:
					helperText.setText(rs.getValue() > 0 ? String.format(getString(R.string.valStrInt), getString(R.string.lblAssistant), nCount) : getString(R.string.lblAssistant));
					break;
				case HANDYMAN:
					handymanText.setText(rs.getValue() > 0 ? String.format(getString(R.string.valStrInt), getString(R.string.lblHandyman), nCount) : getString(R.string.lblHandyman));
					break;
				case ELECTRICIAN:
					electricianText.setText(rs.getValue() > 0 ? String.format(getString(R.string.valStrInt), getString(R.string.lblElectrician), nCount) : getString(R.string.lblElectrician));
					break;
				case PLUMBER:
					plumberText.setText(rs.getValue() > 0 ? String.format(getString(R.string.valStrInt), getString(R.string.lblPlumber), nCount) : getString(R.string.lblPlumber));
					break;
				case CHILD_CARE:
					childCareText.setText(rs.getValue() > 0 ? String.format(getString(R.string.valStrInt), getString(R.string.lblChildCare), rs.getValue()) : getString(R.string.lblChildCare));
					break;
			} // end switch
		} // end for
		// set 'all' count
		allCountText.setText(nAll > 0 ? String.format(getString(R.string.valStrInt), getString(R.string.lblAll), nAll) : getString(R.string.lblAll));
	}

	/**
	 * Does nothing until onCreateOptionsMenu has set noticeItem. After that it shows the item with
	 * the fade animation on its icon, or hides it and clears the animation. Both the menu build
	 * and the DASHBOARD_CNT load call it, so whichever happens last applies the flag.
	 */
	private void updateNoticeIcon(boolean hasNotice) {
		if(noticeItem != null) {
			noticeItem.setVisible(hasNotice);
			noticeIcon.setAnimation(hasNotice ? AppConstants.getFadeAnimation() : null);
		}
	}

	/**
	 * sel is 0 to switch the today button on or -1 to clear it. The loop writes selState into the
	 * matching slot and 0 into every other slot, so -1 matches no slot and turns everything off.
	 * The today background is then painted from slot 0.
	 */
	private void selectCalFilter(int sel, int selState) {
		calFilterBtn = sel;
		calFilterState = selState;
		for(int x = 0; x < calFilterStates.size(); x++)
			if(x == sel) calFilterStates.set(x, selState); // turn on/off current button
			else calFilterStates.set(x, 0); // turn off all else
		todayLayout.setBackground(calFilterStates.get(0) == 0 ? btnUpDr3Bg : btnDownDr3SelBg);
	}

	/**
	 * Counts COMPLETE and CANCELLED rows for the four status labels. COMPLETE rows are split by
	 * payment status, and any other payment status adds to neither pending nor settled. Feedback
	 * counts every COMPLETE row with HasFeedback 0, whatever its payment status. For example, a
	 * complete settled row without feedback, a complete pending row with feedback and a cancelled
	 * row give pending 1, settled 1, cancelled 1 and feedback 1.
	 */
	private void showStatusCounts(List<ReqSvcVw> svcVw) {
		int nFeedback = 0;
		int nCancelled = 0;
		int nSettled = 0;
		int nPending = 0;

		// count requests per status
		for(ReqSvcVw rs : svcVw) {
			RequestStatus rsc = RequestStatus.fromCode(rs.getStatus());
			switch(rsc) {
				case CANCELLED:
					nCancelled += 1;
					break;
				case COMPLETE:
					PaymentStatus pmtStatus = PaymentStatus.fromCode(rs.getPmtStatus());
					switch(pmtStatus) {
						case SETTLED:
							nSettled += 1;
							break;
						case PENDING_SETTLEMENT:
							nPending += 1;
							break;
					}
					if(rs.getHasFeedback() == 0) nFeedback += 1;
					break;
			}
		}

		// All four labels are written on every call, so an empty list shows each label with 0.
		pendingText.setText(String.format(getString(R.string.valStrInt), getString(R.string.lblPendingSettlement), nPending));
		settledText.setText(String.format(getString(R.string.valStrInt), getString(R.string.lblPendingPayment), nSettled));
		cancelText.setText(String.format(getString(R.string.valStrInt), getString(R.string.lblCancelled), nCancelled));
		feedbackText.setText(String.format(getString(R.string.valStrInt), getString(R.string.lblNeedFeedback), nFeedback));
	}

	@Override
	public void onPrimaryAction(Bundle args) {

	}

	@Override
	public void onSecondaryAction(Bundle args) {

	}

	private void onSwipeLeft() {

	}

	/**
	 * Called from the fling handler on an upward fling; GONE also removes the bar from layout.
	 */
	private void hideNavBar() {
		navLayout.setVisibility(View.GONE);
	}

	private void showNavBar() {
		navLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * A rightward fling on the list calls this; it navigates to service management with an empty
	 * bundle, as the menu item does.
	 */
	private void openServiceMgmt() {
		final Bundle args = new Bundle();
		navigationListener.onNavigate(ScreenId.REQ_SVC_MGT, args);
	}

	/**
	 * sel is the new index or -1, and selState is the index of the pressed button, so the stored
	 * state is read at the pressed button even when sel is -1. Example: pressing pending with all
	 * slots at 0 gives toggleFilter(0, 0); slot 0 reads 0, so selectFilter(0, 1) sets [1,0,0,0].
	 * Pressing it again gives toggleFilter(-1, 0); slot 0 reads 1, so selectFilter(-1, 0) clears
	 * every slot.
	 */
	private void toggleFilter(int sel, int selState) {
		selectFilter(sel, filterStates.get(selState) == 0 ? 1 : 0);// toggle on/off the selected button filter (NOTE: we are modifying the stored filter; not the selState arg)
		// Only the list is reloaded, because neither the status counts nor the category counts
		// depend on filterBtn.
		getLoaderManager().restartLoader(ViewType.REQ_SVC_VW.getCode(), null, this);
	}

	/**
	 * Stores the selection, then writes selState into slot sel and 0 into every other slot; -1
	 * matches no slot and clears them all. Each status layout is then painted down or up from its
	 * own slot.
	 */
	private void selectFilter(int sel, int selState) {
		filterBtn = sel;
		filterState = selState;
		for(int x = 0; x < filterStates.size(); x++)
			if(x == sel) filterStates.set(x, selState); // turn on/off current button
			else filterStates.set(x, 0); // turn off all else
		pendingLayout.setBackground(filterStates.get(0) == 0 ? btnUpLb3Bg : btnDownDr3Bg);
		settledLayout.setBackground(filterStates.get(1) == 0 ? btnUpLb3Bg : btnDownDr3Bg);
		cancelLayout.setBackground(filterStates.get(2) == 0 ? btnUpLb3Bg : btnDownDr3Bg);
		feedbackLayout.setBackground(filterStates.get(3) == 0 ? btnUpLb3Bg : btnDownDr3Bg);
	}

	/**
	 * Covers only the nine category frames; the All frame is not refreshed here.
	 */
	private void refreshButtonStates() {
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

	/**
	 * The badge view exists only after onCreateOptionsMenu, so a load that finishes earlier just
	 * stores the count, and the menu build shows it later.
	 */
	private void updateInstMsgBadge() {
		if(instMsgBadge == null) return;
		instMsgBadge.setText(String.valueOf(instMsgCount));
		if(instMsgCount > 0) instMsgBadge.setVisibility(View.VISIBLE);
		else instMsgBadge.setVisibility(View.GONE);
	}

	/**
	 * Runs before onCreateView, so the drawables and navigationListener are ready when the
	 * listeners are built. Everything here happens only when the context is an Activity.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if(context instanceof Activity) {
			this.activity = (Activity)context;
			actionBar = activity.getActionBar();

			// init custom color selectors
			btnUpStd2Bg = activity.getDrawable(R.drawable.sa_border_std2_btn_up_db);
			btnUpDbBg = activity.getDrawable(R.drawable.sa_border_std_btn_up_db);
			btnDownDrBg = activity.getDrawable(R.drawable.sa_border_std_btn_down_dr);
			btnUpDrBg = activity.getDrawable(R.drawable.sa_border_std_btn_up_dr);
			btnUpLb3Bg = activity.getDrawable(R.drawable.sa_border_std_btn_up_lb3);
			btnDownDr3Bg = activity.getDrawable(R.drawable.sa_border_std_btn_down_dr3);
			btnUpDr3Bg = activity.getDrawable(R.drawable.sa_border_std_btn_up_dr3);
			btnDownDr3SelBg = activity.getDrawable(R.drawable.sa_border_std_btn_down_dr3);
			btnDownBg = activity.getDrawable(R.drawable.sa_border_std_btn_down);

			// A host that does not implement UiCallback is logged, then reported with a
			// ClassCastException naming the activity, which stops the attach.
			try {
				navigationListener = (UiCallback)activity; // the activity must implement UiCallback
			} catch(ClassCastException ex) {
				Log.i("SwiftApp", logTag  + ".onAttach(Activity activity)--->CCX<" + ex.getMessage() + ">");
				throw new ClassCastException(activity.toString() + " missing implementation!");
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// restore instance variable values, if we have them
		if(savedInstanceState != null) {
			// Keys match those written in onSaveInstanceState. The two state lists are replaced by
			// the saved lists, which were saved with sizes 1 and 4.
			rsrcTypeFilter = savedInstanceState.getInt("RsrcType_Key");
			selectedBtnId = savedInstanceState.getInt("SelBtn_Key");
			calFilterBtn = savedInstanceState.getInt("CalFilterBtn_Key");
			calFilterState = savedInstanceState.getInt("CalFilterState_Key");
			calFilterStates = savedInstanceState.getIntegerArrayList("CalFilterStates_Key");
			filterBtn = savedInstanceState.getInt("FilterBtn_Key");
			filterState = savedInstanceState.getInt("FilterState_Key");
			filterStates = savedInstanceState.getIntegerArrayList("FilterStates_Key");
		}

		// get & show stats all
		getLoaderManager().initLoader(ViewType.REQ_SVC_VW_STATS_TODAY.getCode(), null, this);
		getLoaderManager().initLoader(ViewType.REQ_SVC_VW_STATS_FILTERS.getCode(), null, this);
		// REQ_SVC_VW_STATS is only started here and is never restarted, so the category counts do
		// not follow any filter.
		getLoaderManager().initLoader(ViewType.REQ_SVC_VW_STATS.getCode(), null, this);
		getLoaderManager().initLoader(ViewType.REQ_SVC_VW.getCode(), null, this);
		// The message and dashboard loaders feed the badge and the notice icon.
		getLoaderManager().initLoader(ViewType.INST_MSG_VW.getCode(), null, this);
		getLoaderManager().initLoader(ViewType.DASHBOARD_CNT.getCode(), null, this);
	}

	/**
	 * Builds a CursorLoader over the provider for the view type named by id, using the current
	 * filter fields. The args in selArgs must follow the same order as the ? marks in selection.
	 * An id outside the six handled types is logged, and null is returned.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		final ViewType viewType = ViewType.fromCode(id);

		CursorLoader loader = null;
		Date toDate = new Date();
		// Covers the window from the start to the end of the day of the moment this loader is
		// created, formatted by SaUtil. It is appended only where the today filter applies, and
		// the STATS_TODAY query always appends it.
		String calFilter = " and datetime(ReqDt) between datetime('" + SaUtil.formatStartOfDay(toDate) + "') and datetime('" + SaUtil.formatEndOfDay(toDate) + "')";
		String selection = null;
		String sortBy = null;
		String[] selArgs = null;  // used for both stats and ReqSvcHist

		switch(viewType) {
			// Category counts cover every COMPLETE or CANCELLED request, with no resource, day or
			// status filter.
			case REQ_SVC_VW_STATS:
				// ignores filters
				selection = "ReqStatus in(?, ?)";
				selArgs = new String[]{Integer.toString(RequestStatus.COMPLETE.getCode()), Integer.toString(RequestStatus.CANCELLED.getCode())};
				loader = new CursorLoader(activity, ReqSvcView.uri, ReqSvcView.projection, selection, selArgs, null);
				break;
			// Today's count for the top label applies today's window whether or not the today
			// button is on, and narrows by category only when one is chosen. It uses
			// countProjection, and its result is read with CountMapper.
			case REQ_SVC_VW_STATS_TODAY:
				// sets 'today' stats (ignores other filters except resource type)
				selection = "ReqStatus in(?, ?)" + calFilter;
				selArgs = new String[]{Integer.toString(RequestStatus.COMPLETE.getCode()), Integer.toString(RequestStatus.CANCELLED.getCode())};
				if(rsrcTypeFilter != -1) {
					selection = "RsrcType = ? and ReqStatus in(?, ?)" + calFilter;
					selArgs = new String[]{Integer.toString(rsrcTypeFilter), Integer.toString(RequestStatus.COMPLETE.getCode()), Integer.toString(RequestStatus.CANCELLED.getCode())};
				}
				loader = new CursorLoader(activity, ReqSvcView.uri, ReqSvcView.countProjection, selection, selArgs, null);
				break;
			// Rows behind the four status labels, narrowed by category and by the today window
			// when each is set. filterBtn is not used, so pressing a status button leaves these
			// counts unchanged.
			case REQ_SVC_VW_STATS_FILTERS:
				// sets all Filter button stats (by resource type and calendar filter)
				selection = null;

				if(rsrcTypeFilter == -1 && calFilterBtn == -1) {// no filters
					selection = "ReqStatus in(?, ?)";
					selArgs = new String[]{Integer.toString(RequestStatus.COMPLETE.getCode()), Integer.toString(RequestStatus.CANCELLED.getCode())};
				}
				else if(rsrcTypeFilter == -1 && calFilterBtn != -1) {// cal filters only
					selection = "ReqStatus in(?, ?)" + calFilter;
					selArgs = new String[]{Integer.toString(RequestStatus.COMPLETE.getCode()), Integer.toString(RequestStatus.CANCELLED.getCode())};
				}
				else if(rsrcTypeFilter != -1 && calFilterBtn == -1) {  // resource filters only
					selection = "RsrcType = ? and ReqStatus in(?, ?)";
					selArgs = new String[]{Integer.toString(rsrcTypeFilter), Integer.toString(RequestStatus.COMPLETE.getCode()), Integer.toString(RequestStatus.CANCELLED.getCode())};
				}
				else if(rsrcTypeFilter != -1 && calFilterBtn != -1) {// resource filters and cal filters
					selection = "RsrcType = ? and ReqStatus in(?, ?)" + calFilter;
					selArgs = new String[]{Integer.toString(rsrcTypeFilter), Integer.toString(RequestStatus.COMPLETE.getCode()), Integer.toString(RequestStatus.CANCELLED.getCode())};
				}

				loader = new CursorLoader(activity, ReqSvcView.uri, ReqSvcView.projection, selection, selArgs, null);
				break;
			// The list query combines three independent filters (category, today and status
			// button) into eight branches. With a category, RsrcType = ? comes first and its code
			// is the first arg; the today window is appended last. Example: a category chosen,
			// today on and filterBtn 2 give RsrcType = ? and ReqStatus = ? followed by the day
			// window, with args the category code then the CANCELLED code.
			case REQ_SVC_VW:
				selection = null;
				selArgs = null;

				// get sel 'based on calendar & filters chosen' request list
				// 1.) Pending Settlement  - ReqStatus == COMPLETE and PmtStatus == PENDING_SETTLEMENT
				// 2.) Settled Payments  - ReqStatus == COMPLETE and PmtStatus == SETTLED
				// 3.) Cancelled Requests  - ReqStatus == CANCELLED
				// 4.) Feedback Needed - ReqStatus == COMPLETE and PmtStatus in (PENDING_SETTLEMENT, SETTLED) and HasFeedback == 0 (false)

				// apply every possible combination of sel filters (resource type, cal btn, & filter btn)
				if(rsrcTypeFilter == -1 && calFilterBtn == -1 && filterBtn == -1) {
					// all
					selection = "ReqStatus in(?, ?)";
					selArgs = new String[]{Integer.toString(RequestStatus.COMPLETE.getCode()), Integer.toString(RequestStatus.CANCELLED.getCode())};
				}
				else if(rsrcTypeFilter == -1 && calFilterBtn == -1 && filterBtn != -1) {
					// buttons only
					if(filterBtn == 0) {
						selection = "ReqStatus = ? and PmtStatus = ?";
						selArgs = new String[]{Integer.toString(RequestStatus.COMPLETE.getCode()), Integer.toString(PaymentStatus.PENDING_SETTLEMENT.getCode())};
					}
					else if(filterBtn == 1) {
						selection = "ReqStatus = ? and PmtStatus = ?"; // complete AND settled
						selArgs = new String[]{Integer.toString(RequestStatus.COMPLETE.getCode()), Integer.toString(PaymentStatus.SETTLED.getCode())};
					}
					else if(filterBtn == 2) {
						selection = "ReqStatus = ? ";
						selArgs = new String[]{Integer.toString(RequestStatus.CANCELLED.getCode())};
					}
					else if(filterBtn == 3) {
						selection =  "ReqStatus = ? and PmtStatus in( ?, ?) and HasFeedback = 0";
						selArgs = new String[]{Integer.toString(RequestStatus.COMPLETE.getCode()), Integer.toString(PaymentStatus.PENDING_SETTLEMENT.getCode()), Integer.toString(PaymentStatus.SETTLED.getCode())};
					}
				}
				else if(rsrcTypeFilter == -1 && calFilterBtn != -1 && filterBtn == -1) {
					// cal only
					selection = "ReqStatus in(?, ?)" + calFilter;
					selArgs = new String[]{Integer.toString(RequestStatus.COMPLETE.getCode()), Integer.toString(RequestStatus.CANCELLED.getCode())};
				}
				else if(rsrcTypeFilter == -1 && calFilterBtn != -1 && filterBtn != -1) {
					// cal and buttons
					if(filterBtn == 0) {
						selection = "ReqStatus = ? and PmtStatus = ?";
						selArgs = new String[]{Integer.toString(RequestStatus.COMPLETE.getCode()), Integer.toString(PaymentStatus.PENDING_SETTLEMENT.getCode())};
					}
					else if(filterBtn == 1) {
						selection = "ReqStatus = ? and PmtStatus = ?"; // complete AND settled
						selArgs = new String[]{Integer.toString(RequestStatus.COMPLETE.getCode()), Integer.toString(PaymentStatus.SETTLED.getCode())};
					}
					else if(filterBtn == 2) {
						selection = "ReqStatus = ? ";
						selArgs = new String[]{Integer.toString(RequestStatus.CANCELLED.getCode())};
					}
					else if(filterBtn == 3) {
						selection =  "ReqStatus = ? and PmtStatus in( ?, ?) and HasFeedback = 0";
						selArgs = new String[]{Integer.toString(RequestStatus.COMPLETE.getCode()), Integer.toString(PaymentStatus.PENDING_SETTLEMENT.getCode()), Integer.toString(PaymentStatus.SETTLED.getCode())};
					}
					selection += calFilter;
				}
				else if(rsrcTypeFilter != -1 && calFilterBtn == -1 && filterBtn == -1) {
					// rsrc only
					selection = "RsrcType = ? and ReqStatus in(?, ?)";
					selArgs = new String[]{Integer.toString(rsrcTypeFilter), Integer.toString(RequestStatus.COMPLETE.getCode()), Integer.toString(RequestStatus.CANCELLED.getCode())};
				}
				else if(rsrcTypeFilter != -1 && calFilterBtn == -1 && filterBtn != -1) {
					// buttons and rsrc only
					if(filterBtn == 0) {
						selection = "RsrcType = ? and ReqStatus = ? and PmtStatus = ?";
						selArgs = new String[]{Integer.toString(rsrcTypeFilter), Integer.toString(RequestStatus.COMPLETE.getCode()), Integer.toString(PaymentStatus.PENDING_SETTLEMENT.getCode())};
					}
					else if(filterBtn == 1) {
						selection = "RsrcType = ? and ReqStatus = ? and PmtStatus = ?"; // complete AND settled
						selArgs = new String[]{Integer.toString(rsrcTypeFilter), Integer.toString(RequestStatus.COMPLETE.getCode()), Integer.toString(PaymentStatus.SETTLED.getCode())};
					}
					else if(filterBtn == 2) {
						selection =  "RsrcType = ? and ReqStatus = ? ";
						selArgs = new String[]{Integer.toString(rsrcTypeFilter), Integer.toString(RequestStatus.CANCELLED.getCode())};
					}
					else if(filterBtn == 3) {
						selection = "RsrcType = ? and ReqStatus = ? and PmtStatus in( ?, ?) and HasFeedback = 0";
						selArgs = new String[]{Integer.toString(rsrcTypeFilter), Integer.toString(RequestStatus.COMPLETE.getCode()), Integer.toString(PaymentStatus.PENDING_SETTLEMENT.getCode()), Integer.toString(PaymentStatus.SETTLED.getCode())};
					}
				}
				else if(rsrcTypeFilter != -1 && calFilterBtn != -1 && filterBtn == -1) {
					// cal and rsrc only
					selection = "RsrcType = ? and ReqStatus in(?, ?)" + calFilter;
					selArgs = new String[]{Integer.toString(rsrcTypeFilter), Integer.toString(RequestStatus.COMPLETE.getCode()), Integer.toString(RequestStatus.CANCELLED.getCode())};
				}
				else if(rsrcTypeFilter != -1 && calFilterBtn != -1 && filterBtn != -1) {
					// cal, buttons, and rsrc
					if(filterBtn == 0) {
						selection = "RsrcType = ? and ReqStatus = ? and PmtStatus = ?";
						selArgs = new String[]{Integer.toString(rsrcTypeFilter), Integer.toString(RequestStatus.COMPLETE.getCode()), Integer.toString(PaymentStatus.PENDING_SETTLEMENT.getCode())};
					}
					else if(filterBtn == 1) {
						selection = "RsrcType = ? and ReqStatus = ? and PmtStatus = ?";
						selArgs = new String[]{Integer.toString(rsrcTypeFilter), Integer.toString(RequestStatus.COMPLETE.getCode()), Integer.toString(PaymentStatus.SETTLED.getCode())};
					}
					else if(filterBtn == 2) {
						selection =  "RsrcType = ? and ReqStatus = ? ";
						selArgs = new String[]{Integer.toString(rsrcTypeFilter), Integer.toString(RequestStatus.CANCELLED.getCode())};
					}
					else if(filterBtn == 3) {
						selection = "RsrcType = ? and ReqStatus = ? and PmtStatus in( ?, ?) and HasFeedback = 0";
						selArgs = new String[]{Integer.toString(rsrcTypeFilter), Integer.toString(RequestStatus.COMPLETE.getCode()), Integer.toString(PaymentStatus.PENDING_SETTLEMENT.getCode()), Integer.toString(PaymentStatus.SETTLED.getCode())};
					}
					selection += calFilter;
				}

				// sort by user setting
				UpdateKind uk = settings.getSettingEnum(1);
				// Slot 1 holds the sort choice written by the radio group; any value other than
				// the four handled kinds sorts like DATE.
				if(uk == UpdateKind.DATE)
					sortBy = "dateTime(ReqDt) DESC, dateTime(ModDt) DESC";
				else if(uk == UpdateKind.MESSAGE)
					sortBy = "dateTime(MsgDt) DESC, dateTime(ReqDt) DESC";
				else if(uk == UpdateKind.STATUS)
					sortBy = "ReqStatus, dateTime(ReqDt) DESC";
				else if(uk == UpdateKind.UPDATES)
					sortBy = "dateTime(ModDt) DESC, dateTime(ReqDt) DESC";
				else  sortBy = "dateTime(ReqDt) DESC, dateTime(ModDt) DESC";

				sortBy += " LIMIT 400";   // NOTE: only retrieve the first 400 records in sort order

				loader = new CursorLoader(activity, ReqSvcView.uri, ReqSvcView.projection, selection, selArgs, sortBy);
				break;
			// The selection comes from AppConstants.buildLocationFilter for the current user's id,
			// with no args. Only the row count is used, as the badge number.
			case INST_MSG_VW:
				selection = AppConstants.buildLocationFilter(settings.getUser().getUserId());
				loader = new CursorLoader(activity, InstMsg2.selUri, InstMsg2.projection, selection, null, null);
				break;
			// No projection, selection or sort is passed; handleLoadFinished reads only the first
			// mapped row.
			case DASHBOARD_CNT:
				loader = new CursorLoader(activity, DashBoardCountView.uri, null, null, null, null);
				break;
			default:
				Log.i("SwiftApp", logTag + ".onCreateLoader(....)--->DFLT");
		}
		return loader;
	}

	/**
	 * Rebuilds the action bar. It clears the menu, inflates this fragment's items, installs a
	 * custom title view, and wires each item's action view, because items with action views send
	 * clicks to the view rather than to onOptionsItemSelected.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();

		// get/inflate the menu options
		inflater.inflate(R.menu.sa_all_ab_mn, menu);

		// inflate AND refresh the action bar
		actionBar.setDisplayShowTitleEnabled(false);  // clears default title
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setIcon(R.mipmap.ic_sa_service_history_ab);

		// Inflated with no parent; setCustomView below attaches it to the action bar.
		View cView = activity.getLayoutInflater().inflate(R.layout.action_bar, null);
		TextView titleTv = (TextView)cView.findViewById(R.id.actionBarTitleTv);
		titleTv.setText(R.string.titleReqSvcHistory);
		// Shows no up drawable and btnDownBg while pressed; releasing the title opens help and
		// support.
		titleTv.setOnTouchListener(new PressStateListener(null, btnDownBg, new PressStateListener.ReleaseCallback() {
			@Override
			public void onRelease() {
				navigationListener.onNavigate(ScreenId.HELP_SUPPORT, new Bundle());
			}
		}));

		actionBar.setCustomView(cView);

		// add click listeners to the action items

		boolean showHome = true;
		// All three flags are fixed at true, so home, messages and service management are shown on
		// every build.
		boolean showMsgs = true;
		boolean showServiceMgmt = true;


		MenuItem homeItem = menu.findItem(R.id.abMnHomeItem);
		View av = homeItem.getActionView();
		av.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				navigationListener.onNavigate(ScreenId.SA_MAIN, new Bundle());
			}
		});
		homeItem.setVisible(showHome);


		MenuItem instMsgItem = menu.findItem(R.id.mainActAbMnMsgItem);
		View msgView = instMsgItem.getActionView();
		// Captured for updateInstMsgBadge, which does nothing while this field is null.
		instMsgBadge = (TextView)msgView.findViewById(R.id.saAbMnNewInstMsgCntTv);
		msgView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				navigationListener.onNavigate(ScreenId.INST_MSG_FRAG, new Bundle());
			}
		});
		instMsgItem.setVisible(showMsgs);


		// This item's visibility is not set here; updateNoticeIcon below decides it from
		// hasNotice.
		noticeItem = menu.findItem(R.id.mainActAbMnNoticeItem);
		View noticeView = noticeItem.getActionView();
		noticeIcon = (ImageView)noticeView.findViewById(R.id.saAbMnNoticeIndicatorL1Img);
		noticeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				navigationListener.onNavigate(ScreenId.REQ_NOTICE, new Bundle());
			}
		});


		MenuItem scheduleItem = menu.findItem(R.id.abMnReqSvcMgtItem);
		View smView = scheduleItem.getActionView();
		smView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				navigationListener.onNavigate(ScreenId.REQ_SVC_MGT, new Bundle());
			}
		});
		scheduleItem.setVisible(showServiceMgmt);


		updateInstMsgBadge();  // NOTE: must be called after menu items have been inflated
		// Applies the flag cached by an earlier dashboard load.
		updateNoticeIcon(hasNotice);

		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Inflates the layout, stores the views that the loader callbacks write to, and wires every
	 * touch listener with the drawables loaded in onAttach.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.req_svc_hist_frag, container, false);

		navLayout = (LinearLayout)view.findViewById(R.id.reqSvcHistFragNavLl);

		// set up onClick listeners for the request select buttons
		final Drawable sumLayout = activity.getDrawable(R.drawable.sa_border_ll_down_dg1);

		final ImageView refreshImg = (ImageView)view.findViewById(R.id.reqSvcHistFragRefreshAllImg);

		allFrame = (FrameLayout)view.findViewById(R.id.reqSvcHistFragAllFl);
		// All button: clears the category highlight, spins the refresh icon, and asks the host
		// through onAlert for a sync of the user app state. It then resets every filter and
		// reloads the today count, the status counts and the list.
		allFrame.setOnTouchListener(new PressDrawableListener(btnUpStd2Bg, btnDownDrBg, new PressDrawableListener.ReleaseAction() {
			@Override
			public void onRelease() {
				selectButton(allFrame.getId());
				// request a sync of the user app state
				refreshImg.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.ic_sa_rotate));
				Bundle args = new Bundle();
				args.putInt("SvcType_Key", SyncOperation.SYNC_USER_APP_STATE.getCode());
				// onAlert receives the sync operation code under SvcType_Key.
				navigationListener.onAlert(args);

				// reset the filters
				rsrcTypeFilter = -1;
				filterBtn = -1;
				filterState = 0;
				calFilterBtn = -1;
				calFilterState = 0;
				// The resets above come before the restarts because onCreateLoader reads these
				// fields; these two calls then clear both sets of button backgrounds.
				selectCalFilter(calFilterBtn, calFilterState);
				selectFilter(filterBtn, filterState);

				// get & show stats per all
				getLoaderManager().restartLoader(ViewType.REQ_SVC_VW_STATS_TODAY.getCode(), null, RequestHistoryFragment.this);
				getLoaderManager().restartLoader(ViewType.REQ_SVC_VW_STATS_FILTERS.getCode(), null, RequestHistoryFragment.this);
				getLoaderManager().restartLoader(ViewType.REQ_SVC_VW.getCode(), null, RequestHistoryFragment.this);
			}
		}));
		allCountText = (TextView)view.findViewById(R.id.reqSvcHistFragAllTv);

		petCareFrame = (FrameLayout)view.findViewById(R.id.reqSvcHistFragPetCareFl);
		// Every category frame uses the same three backgrounds and applies its own ServiceCategory
		// code on release. Pressing the category already chosen applies the same filter again;
		// only the All button clears it.
		petCareFrame.setOnTouchListener(new PressThreeStateListener(btnUpDrBg, btnDownDrBg, btnUpDbBg, new PressThreeStateListener.ReleaseAction() {
			@Override
			public void onRelease() {
				applyRsrcFilter(petCareFrame.getId(), ServiceCategory.PET_CARE.getCode());
			}
		}));
		petCareText = (TextView)view.findViewById(R.id.reqSvcHistFragPetCareTv);

		tutoringFrame = (FrameLayout)view.findViewById(R.id.reqSvcHistFragTutoringFl);
		tutoringFrame.setOnTouchListener(new PressThreeStateListener(btnUpDrBg, btnDownDrBg, btnUpDbBg, new PressThreeStateListener.ReleaseAction() {
			@Override
			public void onRelease() {
				applyRsrcFilter(tutoringFrame.getId(), ServiceCategory.TUTORING.getCode());
			}
		}));
		tutoringText = (TextView)view.findViewById(R.id.reqSvcHistFragTutoringTv);

		cleanerFrame = (FrameLayout)view.findViewById(R.id.reqSvcHistFragCleanerFl);
		cleanerFrame.setOnTouchListener(new PressThreeStateListener(btnUpDrBg, btnDownDrBg, btnUpDbBg, new PressThreeStateListener.ReleaseAction() {
			@Override
			public void onRelease() {
				applyRsrcFilter(cleanerFrame.getId(), ServiceCategory.CLEANER.getCode());
			}
		}));
		cleanerText = (TextView)view.findViewById(R.id.reqSvcHistFragCleanerTv);

		landscapeFrame = (FrameLayout)view.findViewById(R.id.reqSvcHistFragLandscapeFl);
		landscapeFrame.setOnTouchListener(new PressThreeStateListener(btnUpDrBg, btnDownDrBg, btnUpDbBg, new PressThreeStateListener.ReleaseAction() {
			@Override
			public void onRelease() {
				applyRsrcFilter(landscapeFrame.getId(), ServiceCategory.LANDSCAPE.getCode());
			}
		}));
		landscapeText = (TextView)view.findViewById(R.id.reqSvcHistFragLandscapeTv);

		helperFrame = (FrameLayout)view.findViewById(R.id.reqSvcHistFragHelperFl);
		helperFrame.setOnTouchListener(new PressThreeStateListener(btnUpDrBg, btnDownDrBg, btnUpDbBg, new PressThreeStateListener.ReleaseAction() {
			@Override
			public void onRelease() {
				applyRsrcFilter(helperFrame.getId(), ServiceCategory.HELPER.getCode());
			}
		}));
		helperText = (TextView)view.findViewById(R.id.reqSvcHistFragHelperTv);


		handymanFrame = (FrameLayout)view.findViewById(R.id.reqSvcHistFragHandymanFl);
		handymanFrame.setOnTouchListener(new PressThreeStateListener(btnUpDrBg, btnDownDrBg, btnUpDbBg, new PressThreeStateListener.ReleaseAction() {
			@Override
			public void onRelease() {
				applyRsrcFilter(handymanFrame.getId(), ServiceCategory.HANDYMAN.getCode());
			}
		}));
		handymanText = (TextView)view.findViewById(R.id.reqSvcHistFragHandymanTv);

		electricianFrame = (FrameLayout)view.findViewById(R.id.reqSvcHistFragElectricianFl);
		electricianFrame.setOnTouchListener(new PressThreeStateListener(btnUpDrBg, btnDownDrBg, btnUpDbBg, new PressThreeStateListener.ReleaseAction() {
			@Override
			public void onRelease() {
				applyRsrcFilter(electricianFrame.getId(), ServiceCategory.ELECTRICIAN.getCode());
			}
		}));
		electricianText = (TextView)view.findViewById(R.id.reqSvcHistFragElectricianTv);

		plumberFrame = (FrameLayout)view.findViewById(R.id.reqSvcHistFragPlumberFl);
		plumberFrame.setOnTouchListener(new PressThreeStateListener(btnUpDrBg, btnDownDrBg, btnUpDbBg, new PressThreeStateListener.ReleaseAction() {
			@Override
			public void onRelease() {
				applyRsrcFilter(plumberFrame.getId(), ServiceCategory.PLUMBER.getCode());
			}
		}));
		plumberText = (TextView)view.findViewById(R.id.reqSvcHistFragPlumberTv);

		childCareFrame = (FrameLayout)view.findViewById(R.id.reqSvcHistFragChildCareFl);
		childCareFrame.setOnTouchListener(new PressThreeStateListener(btnUpDrBg, btnDownDrBg, btnUpDbBg, new PressThreeStateListener.ReleaseAction() {
			@Override
			public void onRelease() {
				applyRsrcFilter(childCareFrame.getId(), ServiceCategory.CHILD_CARE.getCode());
			}
		}));
		childCareText = (TextView)view.findViewById(R.id.reqSvcHistFragChildCareTv);

		// set up onClick listeners for calendar pmt date selection buttons
		todayLayout = (LinearLayout)view.findViewById(R.id.reqSvcHistFragTodayLl);
		todayText = (TextView)view.findViewById(R.id.reqSvcHistFragTodayTv);

		todayLayout.setOnTouchListener(new ReleaseFeedbackListener(new ReleaseFeedbackListener.ReleaseAction() {
			@Override
			public void onRelease() {
				// Toggles from slot 0. When off ([0]), this gives selectCalFilter(0, 1), which
				// makes calFilterBtn 0 and sets the slot to 1; when on ([1]), it gives
				// selectCalFilter(-1, 0), which clears both. The today count loader is not
				// restarted because its query does not read calFilterBtn.
				int newBtnId = calFilterStates.get(0) == 0 ? 0 : -1; // toggle btn selection
				selectCalFilter(newBtnId, calFilterStates.get(0) == 0 ? 1 : 0); // toggle on/off the selected button filter

				// get & show filter stats for the selected date
				getLoaderManager().restartLoader(ViewType.REQ_SVC_VW_STATS_FILTERS.getCode(), null, RequestHistoryFragment.this);

				// get & show new list of request summaries
				getLoaderManager().restartLoader(ViewType.REQ_SVC_VW.getCode(), null, RequestHistoryFragment.this);
			}
		}));

		// init summary view
		LinearLayout sumHelpLayout = (LinearLayout)view.findViewById(R.id.reqSvcHistFragSumLl);
		// Opens an InfoDialog whose text explains each status label, marked up with HTML tags.
		sumHelpLayout.setOnTouchListener(new PressDrawableListener(null, sumLayout, new PressDrawableListener.ReleaseAction() {
			@Override
			public void onRelease() {
				InfoDialog dlg = InfoDialog.newInstance("<b>Pending: </b><font color=#000080>Requester has submitted payment, awaiting settlement</font>" +
																									"<br/><b>Settled: </b><font color=#000080>Payment has been settled, cash is moving into your account</font>" +
																									"<br/><b><font color=#DC143C>Cancelled: </font></b><font color=#000080>Requester has cancelled the request</font>" +
																										"<br/><b>Feedback: </b><font color=#000080>Need to provide feedback about the request</font>");
				dlg.show(activity.getFragmentManager(), "Cfm");
			}
		}));

		pendingText = (TextView)view.findViewById(R.id.reqSvcHistFragPendingTv);
		pendingLayout = (LinearLayout)view.findViewById(R.id.reqSvcHistFragPendingLl);
		// Each status button passes its own index as the second argument, so toggleFilter reads
		// that button's slot even when the first argument is -1.
		pendingLayout.setOnTouchListener(new ReleaseFeedbackListener(new ReleaseFeedbackListener.ReleaseAction() {
			@Override
			public void onRelease() {
				int newBtnId = filterStates.get(0) == 0 ? 0 : -1; // toggle btn selection
				toggleFilter(newBtnId, 0); // toggle on/off the selected button filter
			}
		}));

		settledText = (TextView)view.findViewById(R.id.reqSvcHistFragSettledTv);
		settledLayout = (LinearLayout)view.findViewById(R.id.reqSvcHistFragSettleLl);
		settledLayout.setOnTouchListener(new ReleaseFeedbackListener(new ReleaseFeedbackListener.ReleaseAction() {
			@Override
			public void onRelease() {
				int newBtnId = filterStates.get(1) == 0 ? 1 : -1; // toggle btn selection
				toggleFilter(newBtnId, 1); // toggle on/off the selected button filter
			}
		}));

		cancelText = (TextView)view.findViewById(R.id.reqSvcHistFragCancelTv);
		cancelLayout = (LinearLayout)view.findViewById(R.id.reqSvcHistFragCancelLl);
		cancelLayout.setOnTouchListener(new ReleaseFeedbackListener(new ReleaseFeedbackListener.ReleaseAction() {
			@Override
			public void onRelease() {
				int newBtnId = filterStates.get(2) == 0 ? 2 : -1; // toggle btn selection
				toggleFilter(newBtnId, 2); // toggle on/off the selected button filter

			}
		}));

		feedbackText = (TextView)view.findViewById(R.id.reqSvcHistFragFeedbackTv);
		feedbackLayout = (LinearLayout)view.findViewById(R.id.reqSvcHistFragFeedbackLl);
		feedbackLayout.setOnTouchListener(new ReleaseFeedbackListener(new ReleaseFeedbackListener.ReleaseAction() {
			@Override
			public void onRelease() {
				int newBtnId = filterStates.get(3) == 0 ? 3 : -1; // toggle btn selection
				toggleFilter(newBtnId, 3); // toggle on/off the selected button filter
			}
		}));


		// build the map of the resource type selector views
		selectorViews.put(R.id.reqSvcHistFragPetCareFl, petCareFrame);
		selectorViews.put(R.id.reqSvcHistFragTutoringFl, tutoringFrame);
		selectorViews.put(R.id.reqSvcHistFragCleanerFl, cleanerFrame);
		selectorViews.put(R.id.reqSvcHistFragLandscapeFl, landscapeFrame);
		selectorViews.put(R.id.reqSvcHistFragHelperFl, helperFrame);
		selectorViews.put(R.id.reqSvcHistFragHandymanFl, handymanFrame);
		selectorViews.put(R.id.reqSvcHistFragElectricianFl, electricianFrame);
		selectorViews.put(R.id.reqSvcHistFragPlumberFl, plumberFrame);
		selectorViews.put(R.id.reqSvcHistFragChildCareFl, childCareFrame);

		// set up onClick listeners for the sort options
		RadioGroup sortByGrp = (RadioGroup)view.findViewById(R.id.reqSvcHistFragSortByGrp);
		final RadioButton sortByDateButton = (RadioButton)view.findViewById(R.id.reqSvcHistFragSortByDateRb);
		final RadioButton sortByMessageButton = (RadioButton)view.findViewById(R.id.reqSvcHistFragSortByMessageRb);
		final RadioButton sortByStatusButton = (RadioButton)view.findViewById(R.id.reqSvcHistFragSortByStatusRb);
		final RadioButton sortByUpdatesButton = (RadioButton)view.findViewById(R.id.reqSvcHistFragSortByUpdatesRb);

		// set init sort settings
		UpdateKind uk = settings.getSettingEnum(1);
		// Checks the stored sort before the change listener is attached, so this initial check
		// neither writes the setting nor reloads the list. A stored value outside the four kinds
		// leaves no button checked.
		if(uk == UpdateKind.DATE)
			sortByDateButton.setChecked(true);
		else if(uk == UpdateKind.MESSAGE)
			sortByMessageButton.setChecked(true);
		else if(uk == UpdateKind.STATUS)
			sortByStatusButton.setChecked(true);
		else if(uk == UpdateKind.UPDATES)
			sortByUpdatesButton.setChecked(true);

		// Saves the chosen sort into setting slot 1 and reloads the list, whose sort order
		// onCreateLoader reads from that slot. id is -1 when the group's check is cleared, and the
		// guard skips that case.
		sortByGrp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup rg, int id) {
				RadioButton selectedOptionsBtn = (RadioButton)rg.findViewById(id);
				if(selectedOptionsBtn != null && id > -1) {
					if(selectedOptionsBtn.getId() == sortByUpdatesButton.getId())
						settings.setSettingEnum(1, UpdateKind.UPDATES);
					else if(selectedOptionsBtn.getId() == sortByDateButton.getId())
						settings.setSettingEnum(1, UpdateKind.DATE);
					else if(selectedOptionsBtn.getId() == sortByMessageButton.getId())
						settings.setSettingEnum(1, UpdateKind.MESSAGE);
					else if(selectedOptionsBtn.getId() == sortByStatusButton.getId())
						settings.setSettingEnum(1, UpdateKind.STATUS);
					else settings.setSettingEnum(1, UpdateKind.DATE);// DEFAULT

					// get & show new list of request summaries
					getLoaderManager().restartLoader(ViewType.REQ_SVC_VW.getCode(), null, RequestHistoryFragment.this);
				}
			}
		});

		// initialize the request list view
		requestList = (ListView)view.findViewById(R.id.reqSvcHistFragLv);

		// swipe gesture detector
		final GestureDetector gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
			// Returning true from onDown lets the detector keep tracking the gesture so it can
			// report a fling.
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			// Determines the fling velocity and then fires the appropriate swipe event accordingly
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {
				// Vertical flings longer than AppConfig.Limits.thumbSize, with vertical speed
				// above AppConfig.Limits.maxRows, hide the nav bar when moving up and show it when
				// moving down, but only when the list holds more than 4 rows. Horizontal flings
				// use the same distance and AppConfig.Limits.maxRecords for speed: left calls
				// onSwipeLeft and right opens service management. The vertical and horizontal
				// checks are separate, so one diagonal fling can trigger both.
				try {
					if(e1.getY() > e2.getY() && (e1.getY() - e2.getY()) > AppConfig.Limits.thumbSize
						 && (Math.abs(vY) > AppConfig.Limits.maxRows)
						 && itemCount > 4) {
						hideNavBar();
					}
					else if(e1.getY() < e2.getY() && (e2.getY() - e1.getY()) > AppConfig.Limits.thumbSize
							 && (Math.abs(vY) > AppConfig.Limits.maxRows)
							&& itemCount > 4){
						showNavBar();
					}
					if(e1.getX() > e2.getX() && (e1.getX() - e2.getX()) > AppConfig.Limits.thumbSize
						 && (Math.abs(vX) > AppConfig.Limits.maxRecords)) {
						onSwipeLeft();
					}
					else if(e1.getX() < e2.getX() && (e2.getX() - e1.getX()) > AppConfig.Limits.thumbSize
								&& (Math.abs(vX) > AppConfig.Limits.maxRecords)) {
						openServiceMgmt();// open the service management screen
					}
					// The touch listener below discards the detector's result, so returning false
					// here only ends this method early. Any exception thrown during the checks is
					// swallowed.
					if(Math.abs(e1.getY() - e2.getY()) > AppConfig.Limits.maxDescLength)
						return false;
				} catch(Exception exception) {
				}
				return super.onFling(e1, e2, vX, vY);
			}
		});
		// Feeds every event to the detector and returns false, so the ListView still handles its
		// own scrolling and item clicks.
		requestList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				gestureDetector.onTouchEvent(event);
				return false;
			}
		});

		setHasOptionsMenu(true);  // force on create options menu to be called
		return view;
	}


	/**
	 * Dispatches on the loader id to the matching view update. It writes to views set in
	 * onCreateView and to the badge and notice fields set in onCreateOptionsMenu.
	 */
	public void handleLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Rewinds to before the first row so each read starts at row one, even if this cursor was
		// read on an earlier delivery.
		cursor.moveToPosition(-1);
		final ViewType viewType = ViewType.fromCode(loader.getId());

		int recCnt = 0;
		ReqSvcVwMapper rsvwMapper;
		List<ReqSvcVw> svcVw;

		switch(viewType) {
			// Category counts are mapped only when rows exist; with zero rows the labels keep
			// their previous text instead of being reset.
			case REQ_SVC_VW_STATS:
				// get all counts per resource type (ignores filters)
				if(cursor.getCount() > 0) {
					rsvwMapper = new ReqSvcVwMapper();
					svcVw = rsvwMapper.map(cursor);
					showRsrcCounts(svcVw);
				}
				break;
			case REQ_SVC_VW_STATS_TODAY:
				// get/show today's stats
				recCnt = new CountMapper().readCount(cursor);
				todayText.setText(String.format(getString(R.string.valStrInt), getString(R.string.lblToday), recCnt));
				break;
			// Mapped even when empty, so the status labels drop to 0.
			case REQ_SVC_VW_STATS_FILTERS:
				// get & show filter stats
				rsvwMapper = new ReqSvcVwMapper();
				svcVw = rsvwMapper.map(cursor);
				showStatusCounts(svcVw);
				break;
			// Each load replaces the adapter, then the list scrolls to the position saved at the
			// last pause.
			case REQ_SVC_VW:
				itemCount = cursor.getCount();
				List<ReqSvcVw> rsVws = new ReqSvcVwMapper().map(cursor);

				// update the list of request summary records (restore the last scroll position)
				requestList.setAdapter(new ReqSvcHistAdapter(this.activity, navigationListener, rsVws));
				requestList.setSelection(savedScrollPos);
				break;
			case INST_MSG_VW:
				instMsgCount = cursor.getCount();
				updateInstMsgBadge();
				break;
			case DASHBOARD_CNT:
				// Only the first mapped row is read; a positive svcNotice turns the notice on.
				DashboardCntVw dsv = new DashboardCntMapper().readDashboardCntList(cursor).get(0);

				hasNotice = dsv.getSvcNotice() > 0;
				updateNoticeIcon(hasNotice);

				break;
			default:
				Log.i("SwiftApp", logTag + ".onLoadFinished(....)--->DFLT");
		}
	}

	/**
	 * Raw-typed callback; the data is cast to Cursor, which matches the CursorLoader built in
	 * onCreateLoader.
	 */
	@Override
	public void onLoadFinished(Loader loader, Object data) {
		handleLoadFinished(loader, (Cursor)data);
	}

	@Override
	public void onLoaderReset(Loader loader) {
	}

	@Override
	public void onPause() {

		// Stored in the static field so the next list load, in this instance or a recreated one,
		// scrolls back to this position.
		savedScrollPos = requestList.getFirstVisiblePosition(); // save the 1st visible item position
		super.onPause();
	}

	/**
	 * Repaints the selections restored in onCreate or kept from before the pause; the default All
	 * id needs no category repaint. The views exist by now because onCreateView runs before
	 * onResume.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if(selectedBtnId != R.id.reqSvcHistFragAllFl) selectButton(selectedBtnId);

		// show current calendar highlighted filter
		selectCalFilter(calFilterBtn, calFilterState);

		// show current status highlighted filter
		selectFilter(filterBtn, filterState);
	}


	// save the current view selections for the next onCreate
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones read in onCreate.
		outState.putInt("RsrcType_Key", rsrcTypeFilter);
		outState.putInt("SelBtn_Key", selectedBtnId);
		outState.putInt("CalFilterBtn_Key", calFilterBtn);
		outState.putInt("CalFilterState_Key", calFilterState);
		outState.putIntegerArrayList("CalFilterStates_Key", calFilterStates);
		outState.putInt("FilterBtn_Key", filterBtn);
		outState.putInt("FilterState_Key", filterState);
		outState.putIntegerArrayList("FilterStates_Key", filterStates);
	}

}
