/*
 * Lists assigned and pending service request notices from the content provider and flags those
 * whose time spans overlap. onAttach binds the host activity, which must implement UiCallback.
 * onCreate starts the loader, and its cursor reaches handleCursor. handleCursor maps the rows to
 * ReqNoticeVw objects, builds the overlap map and one state pair per row, and hands all three to
 * the list adapter. An empty result is sent to FragmentDismissHandler instead. onPrimaryAction
 * later writes one value into every pair and redraws the list.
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.valdetec.lib.mapper.ReqNoticeVwMapper;
import com.valdetec.lib.model.BasicPairIntInt;
import com.valdetec.lib.model.ConflictReqNotice;
import com.valdetec.lib.model.ReqNoticeVw;
import com.valdetec.lib.util.AppConfig;
import com.valdetec.lib.util.Codes;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.lib.util.SwiftProviderContract;
import com.valdetec.swiftapp.R;
import com.valdetec.swiftapp.adapter.ReqNoticeAdapter;
import com.valdetec.swiftapp.handlers.FragmentDismissHandler;
import com.valdetec.swiftapp.handlers.PressStateListener;
import com.valdetec.swiftapp.handlers.UiCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NoticeListFragment extends Fragment implements LoaderManager.LoaderCallbacks, BundleActionListener {

	private UiCallback listener;
	private FragmentDismissHandler handler;
	private Activity activity;
	private ActionBar actionBar;
	private Drawable drawable;
	private ReqNoticeAdapter adapter;
	/**
	 * One pair per adapter row, shared by reference with the adapter so that changing a value here
	 * changes what the row shows.
	 */
	private List<BasicPairIntInt> pairs;
	private static Gson gson = SaUtil.createGson();
	/**
	 * Static, so each new instance overwrites it; it is used only to tag log lines.
	 */
	private static String simpleName;
	
	private ListView listView;
	

	public NoticeListFragment() {
		simpleName = this.getClass().getSimpleName();
	}
	
	
	public static NoticeListFragment newInstance() {
		return new NoticeListFragment();
	}
	
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof Activity) {
			activity = (Activity) context;
			actionBar = activity.getActionBar();
			drawable = activity.getDrawable(R.drawable.sa_border_std_btn_down);
			try {
				listener = (UiCallback) activity;
				
			} catch (ClassCastException e) {
				Log.i("SwiftApp", simpleName + ".onAttach(Activity activity)--->CCX<" + e.getMessage() + ">");
				// Rethrows with the activity's name, so a host without UiCallback fails at attach
				// time rather than on the first navigation.
				throw new ClassCastException(activity.toString() + " missing implementation!");
			}
		}
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new FragmentDismissHandler(activity, this);
		// The loader id is the REQ_NOTICE code, which onCreateLoader switches on to pick the
		// query.
		getLoaderManager().initLoader(Codes.ViewType.REQ_NOTICE.getCode(), null, this);
	}

	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader result = null;
		// These fill the two placeholders of "Status in(?, ?)", so only assigned or pending rows
		// load, ordered by request date and then by notice id. Any other loader id returns null.
		String[] selArgs = new String[] {Integer.toString(Codes.RequestStatus.ASSIGNED.getCode()),
				Integer.toString(Codes.RequestStatus.PENDING.getCode())};
		switch (Codes.ViewType.fromCode(id)) {
			case REQ_NOTICE:
				result = new CursorLoader(activity, SwiftProviderContract.ReqNoticeView.uri,
						SwiftProviderContract.ReqNoticeView.projection,
						"Status in(?, ?)",
						selArgs,
						"datetime(ReqDt) ASC, ReqNoticeId");
				break;
			default:
				Log.i("SwiftApp", simpleName + ".onCreateLoader(....)--->DFLT");
		}
		
		return result;
	}
	
	
	/**
	 * Builds the initial row state; for example, size 3 gives (0,1), (1,1), (2,1).
	 */
	private List<BasicPairIntInt> createPairs(int size) {
		List<BasicPairIntInt> result = new ArrayList<>();
		for (int x = 0; x < size; x++) {
			result.add(new BasicPairIntInt(x, 1));
		}
		return result;
	}
	
	
	// Maps each service request id to the other requests whose time spans overlap it.
	private Map<Long, List<ConflictReqNotice>> buildConflictMap(List<ReqNoticeVw> list) {
		Map<Long, List<ConflictReqNotice>> result = new HashMap<>();
		
		for (ReqNoticeVw self : list) {
			long reqNoticeId = self.getSvcReqId();
			Calendar sC = Calendar.getInstance();
			sC.setTime(self.getReqDt());
			Calendar eC = Calendar.getInstance();
			// The end time is the start plus getDur hours, or getDur days when the billing unit is
			// DAY. For example, 2 DAY gives 48 hours. The cast to long drops fractional
			// milliseconds.
			double ems = self.getDur() * AppConfig.Limits.HOUR_MS;
			if (self.getDurType() == Codes.BillingUnit.DAY.getCode())
				ems = self.getDur() * 24.0 * AppConfig.Limits.HOUR_MS;
			Date end = new Date((long) ems + self.getReqDt().getTime());
			eC.setTime(end);
			for (ReqNoticeVw operand : list) {
				long opReqNoticeId = operand.getSvcReqId();
				// Rows with the same request id are never compared. Rows that share an id also
				// share one map entry.
				if (opReqNoticeId == reqNoticeId) continue;
				Calendar ssC = Calendar.getInstance();
				ssC.setTime(operand.getReqDt());
				Calendar seC = Calendar.getInstance();
				double seMs = operand.getDur() * AppConfig.Limits.HOUR_MS;
				if (operand.getDurType() == Codes.BillingUnit.DAY.getCode())
					seMs = operand.getDur() * 24.0 * AppConfig.Limits.HOUR_MS;
				Date send = new Date((long) seMs + operand.getReqDt().getTime());
				seC.setTime(send);
				if (self.getRsrcType() == Codes.ServiceCategory.PET_CARE.getCode() &&
						operand.getRsrcType() == Codes.ServiceCategory.PET_CARE.getCode()) {
					// For two pet-care requests, a cat1 value of 2 against 0 or 1, in either
					// order, never counts as a conflict. Because && binds tighter than ||, the
					// second clause groups as ((0 or 1) && operand 2).
					if ((self.getCat1() == 2 && (operand.getCat1() == 0 || operand.getCat1() == 1)) ||
							(self.getCat1() == 0 || self.getCat1() == 1) && operand.getCat1() == 2) continue;
					
					// Two spans overlap unless one starts strictly after the other ends. Spans
					// that touch, such as 9–11 and 11–12, therefore count as a conflict. Each
					// clash is recorded under both ids, because the outer loop reaches both rows.
					if (!(sC.after(seC) || eC.before(ssC))) {
						if (!result.containsKey(reqNoticeId))
							result.put(reqNoticeId, new ArrayList<>(Arrays.asList(
									new ConflictReqNotice(operand.getReqNoticeId(), opReqNoticeId, operand.getReqUserId()))));
						else
							result.get(reqNoticeId).add(new ConflictReqNotice(operand.getReqNoticeId(), opReqNoticeId, operand.getReqUserId()));
					}
				} else {
					// Any other category pairing uses the same overlap test with no category
					// exemption.
					if (!(sC.after(seC) || eC.before(ssC))) {
						if (!result.containsKey(reqNoticeId))
							result.put(reqNoticeId, new ArrayList<>(Arrays.asList(
									new ConflictReqNotice(operand.getReqNoticeId(), opReqNoticeId, operand.getReqUserId()))));
						else
							result.get(reqNoticeId).add(new ConflictReqNotice(operand.getReqNoticeId(), opReqNoticeId, operand.getReqUserId()));
					}
				}
			}
		}
		return result;
	}
	
	
	public void handleCursor(Loader<Cursor> loader, Cursor cursor) {
		// Rewinds to before the first row so the mapper can step through the whole cursor.
		cursor.moveToPosition(-1);
		switch (Codes.ViewType.fromCode(loader.getId())) {
			case REQ_NOTICE:
				if (cursor.getCount() > 0) {
					ReqNoticeVwMapper mapper = new ReqNoticeVwMapper();
					List<ReqNoticeVw> list = mapper.toList(cursor);
					// A fresh set of pairs is built on each load, so state set earlier by
					// onPrimaryAction is reset to 1.
					pairs = createPairs(list.size());
					
					adapter = new ReqNoticeAdapter(activity, list, buildConflictMap(list), pairs);
					listView.setAdapter(adapter);
				} else {
					// With no rows, message -1 goes to the dismiss handler, and the list keeps
					// whatever adapter it had.
					handler.sendEmptyMessage(-1);
				}
				break;
			default:
				Log.i("SwiftApp", simpleName + ".onLoadFinished(....)--->DFLT");
		}
	}
	

	@Override
	public void onLoadFinished(Loader loader, Object cursor) {
		// The loader callbacks are raw types, so the cursor arrives as an Object and must be cast
		// here.
		handleCursor(loader, (Cursor) cursor);
	}

	
	@Override
	public void onLoaderReset(Loader loader) {

	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.req_notice_frag, container, false);
		this.listView = rootView.findViewById(R.id.reqSvcNoticeFragLv);
		this.listView.setClickable(false);
		// Required for onCreateOptionsMenu to run and install the custom action bar.
		setHasOptionsMenu(true);
		return rootView;
	}

	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Drops items left by a previous screen before inflating this screen's menu.
		menu.clear();
		inflater.inflate(R.menu.sa_all_ab_mn, menu);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setIcon(R.mipmap.ic_sa_notice_ab);
		View customAbView = activity.getLayoutInflater().inflate(R.layout.action_bar, null);
		TextView tv = customAbView.findViewById(R.id.actionBarTitleTv);
		tv.setText(R.string.titleServiceRequestNotice);
		// While the title is pressed it shows the pressed-border drawable, and on release the host
		// navigates to help and support.
		tv.setOnTouchListener(new PressStateListener(null, drawable, new PressStateListener.ReleaseCallback() {
			@Override
			public void onRelease() {
				listener.onNavigate(Codes.ScreenId.HELP_SUPPORT, new Bundle());
			}
		}));
		actionBar.setCustomView(customAbView);
		
		MenuItem item = menu.findItem(R.id.abMnHomeItem);
		// Uses the item's action view rather than onOptionsItemSelected, so the click must be
		// wired here.
		item.getActionView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.onNavigate(Codes.ScreenId.SA_MAIN, new Bundle());
			}
		});
		item.setVisible(true);
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
	}


	
	@Override
	public void onPrimaryAction(Bundle bundle) {
		// The bundle carries a JSON-encoded pair under "VwState_Key". Only its value is used,
		// copied into every row. This assumes a non-empty load has already set pairs and adapter.
		BasicPairIntInt b = gson.fromJson(bundle.getString("VwState_Key"), BasicPairIntInt.class);
		for (BasicPairIntInt pair : pairs) {
			pair.setVal(b.getVal());
		}
		adapter.notifyDataSetChanged();
	}

	
	@Override
	public void onSecondaryAction(Bundle bundle) {

	}
	
}
