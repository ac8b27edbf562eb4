/*
 * Runs the home dashboard. onCreate starts three cursor loaders, for dashboard counts, instant
 * messages and notification updates. Each result goes through onLoadFinished to bindCursor, which
 * uses the loader id to decide whether to fill the count views, the notice banner and system
 * message, the message badge, or the notification list. Taps on tiles and menu items are sent to
 * the host activity through UiCallback.onNavigate or onAlert. If the dashboard load finds no user
 * info, or finds a pending verification, it posts a message to MessageHandler, which opens the
 * user info screen. onAttach supplies the action bar, drawables and listener, so it must run
 * before onCreate, onCreateView and onCreateOptionsMenu.
 */
package com.valdetec.swiftapp.svcreq;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valdetec.lib.mapper.DashboardCntMapper;
import com.valdetec.lib.mapper.NotifUpdMapper;
import com.valdetec.lib.model.DashboardCntVw;
import com.valdetec.lib.model.NotifUpd;
import com.valdetec.lib.model.SvcPhoto;
import com.valdetec.lib.model.UserAppState;
import com.valdetec.lib.model.UserInfo;
import com.valdetec.lib.util.Codes.ScreenId;
import com.valdetec.lib.util.Codes.SyncOperation;
import com.valdetec.lib.util.Codes.VerificationStatus;
import com.valdetec.lib.util.Codes.ViewType;
import com.valdetec.lib.util.SwiftProviderContract.DashBoardCountView;
import com.valdetec.lib.util.SwiftProviderContract.InstMsg2;
import com.valdetec.lib.util.SwiftProviderContract.NotifUpd2;
import com.valdetec.swiftapp.R;
import com.valdetec.swiftapp.adapter.NotifUpdAdapter;
import com.valdetec.swiftapp.anim.AppConstants;
import com.valdetec.swiftapp.handlers.PressDrawableListener;
import com.valdetec.swiftapp.handlers.PressDrawableListener.ReleaseAction;
import com.valdetec.swiftapp.handlers.PressStateListener;
import com.valdetec.swiftapp.handlers.PressStateListener.ReleaseCallback;
import com.valdetec.swiftapp.handlers.UiCallback;
import com.valdetec.swiftapp.listitem.PhotoCapture;
import com.valdetec.swiftapp.service.UserService;

import java.util.Date;
import java.util.List;

public class MainFragment extends Fragment implements LoaderManager.LoaderCallbacks {
    /**
     * Shared by all instances and reset by each constructor.
     */
    private static String TAG;

    public static MainFragment newInstance() {
        return new MainFragment();
    }
    
    /**
     * Static, so the last instant-message count outlives any single instance and is shown again
     * when a new menu is built.
     */
    private static int instMsgCount = 0;
	private ActionBar actionBar;
	private Activity activity;
	private TextView activeReqCountTv;
	private TextView activeSvcCountTv;
	/**
	 * Saved under HasPhotoIntent_Key; when it is restored as true, onCreate hands photo to
	 * photoHelper again.
	 */
	private boolean hasPhotoIntent = false;
	private TextView completedReqCountTv;
	private TextView completedSvcCountTv;
	private TextView instMsgCountTv;
	private LinearLayout updNotifLayout;
	private ListView notifList;
	private TextView svcNoticeCountTv;
	private LinearLayout svcNoticeLayout;
	private ImageView svcNoticeImg;
	private UiCallback listener;
	private Drawable upBorderDrawable;
	private Drawable downBorderDrawable;
	private Drawable pressedBorderDrawable;
	private UserService userService;
	private LinearLayout sysMsgLayout;
	private TextView sysMsgTv;
	private boolean setupDone;
	/**
	 * Created in onCreate from the listener, so it exists before any loader result can post to it.
	 */
	private MessageHandler handler;
    private ImageView refreshImg;
	private PhotoCapture photoHelper;
	private SvcPhoto photo;

    public MainFragment() {
    	TAG = this.getClass().getSimpleName();
    }
    
    /**
     * Needs instMsgCountTv, which exists only after onCreateOptionsMenu; a count of 0 hides the
     * badge instead of showing 0.
     */
    private void updateInstMsgCount() {
    	instMsgCountTv.setText(String.valueOf(instMsgCount));
    	if (instMsgCount > 0) {
    		instMsgCountTv.setVisibility(View.VISIBLE);
    	} else {
    		instMsgCountTv.setVisibility(View.GONE);
    	}
    }
    
    @SuppressWarnings("unchecked")
	public void bindCursor(Loader<Cursor> loader, Cursor cursor) {
   		// Rewinds to before the first row, so reading starts at row one even when the same cursor
   		// was already read in an earlier delivery.
   		cursor.moveToPosition(-1);
   		
		// The loader id is the ViewType code passed to initLoader in onCreate, so it selects which
		// part of the screen to update.
		switch (ViewType.fromCode(loader.getId())) {
			case DASHBOARD_CNT: {
				List<DashboardCntVw> list = new DashboardCntMapper().readDashboardCntList(cursor);
				// Only the first row is used; the dashboard view is read as a single row of
				// counts.
				DashboardCntVw dv = list.get(0);
				int cnt = dv.getActiveReq();
				activeReqCountTv.setText(String.valueOf(cnt));
				cnt = dv.getCompReq();
				completedReqCountTv.setText(String.valueOf(cnt));
				cnt = dv.getSvcNotice();
				svcNoticeCountTv.setText(String.valueOf(cnt));
				// A notice count above 0 shows the banner and fades its icon; 0 hides the banner,
				// keeping its space, and stops the animation.
				if (cnt > 0) {
					svcNoticeLayout.setVisibility(View.VISIBLE);
					svcNoticeImg.startAnimation(AppConstants.getFadeAnimation());
				} else {
					svcNoticeLayout.setVisibility(View.INVISIBLE);
					svcNoticeImg.clearAnimation();
				}
				cnt = dv.getActiveSvc();
				activeSvcCountTv.setText(String.valueOf(cnt));
				cnt = dv.getCompSvc();
				completedSvcCountTv.setText(String.valueOf(cnt));
				UserInfo us = userService.getUserInfo(); 
				// Missing user info and a pending verification both post USER_INFO_ADD to handler,
				// which opens the user info screen when the looper reaches the message, after this
				// callback returns.
				if (us == null) {
	        		// Current user info does not exist...
	        		Message msg = Message.obtain(handler, SyncOperation.USER_INFO_ADD.getCode());
					Bundle b = new Bundle();
					msg.setData(b);
					msg.sendToTarget();
				} else {
					if (us.getStatus() == VerificationStatus.PENDING.getCode()) {
		        		Message msg = Message.obtain(handler, SyncOperation.USER_INFO_ADD.getCode());
						Bundle b = new Bundle();
						msg.setData(b);
						msg.sendToTarget();
					} else {
						// Joins the status message and the app state's system message with a
						// newline: A and B give A, newline, B; a null status with B gives just B;
						// an empty result leaves the banner unchanged.
						String text = "";
						UserAppState as = userService.getAppState();
						if (us.getStatusMsg() != null) {
							text += us.getStatusMsg();
						}
						if (as != null && !as.getSysMsg().equals("")) {
							if (!text.equals("")) {
								text += "\n";
								text += as.getSysMsg();
							} else {
								text = as.getSysMsg();
							}
						}
						if (!text.equals("")) {
							sysMsgLayout.setVisibility(View.VISIBLE);
							sysMsgTv.setText(text);
						}
					}
				}
				
				break;
			}
			case INST_MSG_VW: {
				// Only the row count is used. The badge updates right away if the menu already
				// exists; otherwise onCreateOptionsMenu shows the stored count later.
				instMsgCount = cursor.getCount();
				if (instMsgCountTv != null) {
					updateInstMsgCount();
				}
				
				break;
			}
			case NOTIF_UPD_MSG: {
				// An empty result hides the whole section; otherwise the rows are mapped to a list
				// and a new adapter replaces the previous one.
				if (cursor.getCount() == 0) {
					// Nothing in this list right now
					updNotifLayout.setVisibility(View.GONE);
				} else {
					List<NotifUpd> list = new NotifUpdMapper().toList(cursor);
					updNotifLayout.setVisibility(View.VISIBLE);
					NotifUpdAdapter adapter = new NotifUpdAdapter(activity, list);
					notifList.setAdapter(adapter);
				}
				
				break;
			}
			default: {
				Log.i("SwiftApp", TAG + ".onLoadFinished(....)--->DFLT"); 
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
		
    	// Only request code 111 is handled; other codes are ignored.
    	switch (requestCode) {
			case 111: {
				 if (resultCode == Activity.RESULT_OK) {
					// On success photoHelper processes the capture. photo then gets the current
					// user id, a public flag of 1, an upload flag of 0 and the current time, and
					// the pending-intent flag is cleared.
					photoHelper.processPhoto();
					photo.setSvcUserId(userService.getUserId());
					photo.setIsPublic(1);
					photo.setIsUpload(0);
					photo.setCrtDt(new Date());
					hasPhotoIntent = false;
					
				 } else {
					Log.i("SwiftApp", TAG + ".onActivityResult(...)--->resultCode != activity.RESULT_OK"); 
				 }
				
				break;
			}
			default: {
				break;
			}
		}
	}
	
    @Override
	public void onAttach(Context ctx) {
        super.onAttach(ctx);
        // The action bar, border drawables and listener set here are used later by onCreateView
        // and onCreateOptionsMenu.
        if (ctx instanceof Activity){
            this.activity = (Activity) ctx;
        	actionBar = activity.getActionBar();
            upBorderDrawable = activity.getDrawable(R.drawable.sa_border_std_btn_up_db);
            downBorderDrawable = activity.getDrawable(R.drawable.sa_border_std_btn_down_dr);
            pressedBorderDrawable = activity.getDrawable(R.drawable.sa_border_std_btn_down);
            try {
                // The host must implement UiCallback; otherwise attaching fails with a
                // ClassCastException that names the activity.
                listener = (UiCallback) activity;
            } catch (ClassCastException cce) {
            	Log.i("SwiftApp", TAG + ".onAttach(Activity activity)--->CCX<" + cce.getMessage() + ">"); 
                throw new ClassCastException(activity.toString() + " missing implementation!");
            }
        }
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        
		// activity comes from onAttach, which runs before onCreate.
		userService = UserService.getInstance(activity);
		photo = new SvcPhoto();
		photoHelper = new PhotoCapture(activity, this);
        // Restores the flags written by onSaveInstanceState; photo is a new, empty SvcPhoto either
        // way.
        if (savedInstanceState != null) {
        	hasPhotoIntent = savedInstanceState.getBoolean("HasPhotoIntent_Key");
        	setupDone = savedInstanceState.getBoolean("Setup_Key");
        	if (hasPhotoIntent) {
    			photoHelper.setPhoto(photo);
        	}  
        }
        // Built before the loaders start, so bindCursor always has a handler to post to.
        handler = new MessageHandler(listener);
		// The three ids are ViewType codes. onCreateLoader and bindCursor switch on the same
		// codes, so each id must be handled in both.
		getLoaderManager().initLoader(ViewType.NOTIF_UPD_MSG.getCode(), null, this);
		getLoaderManager().initLoader(ViewType.DASHBOARD_CNT.getCode(), null, this);
        getLoaderManager().initLoader(ViewType.INST_MSG_VW.getCode(), null, this);
    }

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		
		CursorLoader loader;
		
		switch (ViewType.fromCode(id)) {
			case DASHBOARD_CNT: {
    			loader = new CursorLoader(activity, DashBoardCountView.uri, null, null, null, null);
		        
		        break;
			}
			case INST_MSG_VW: {
    			// Instant messages are filtered by a selection that
    			// AppConstants.buildLocationFilter builds from the current user's id.
    			String filter = AppConstants.buildLocationFilter(userService.getUser().getUserId());
    			loader = new CursorLoader(activity, InstMsg2.selUri, InstMsg2.projection, filter, null, null);
		        
		        break;
			}
			case NOTIF_UPD_MSG: {
    			// The six placeholders take the six message codes. Results come newest first by
    			// NotifUpdId, and the LIMIT inside the sort string caps them at 75 rows.
    			String[] args2 = {"0", "1", "4", "5", "7", "8"};
    			String filter = "MsgCode in(?, ?, ?, ?, ?, ?)";
    			
				loader = new CursorLoader(activity, NotifUpd2.selUri, NotifUpd2.projection, filter, 
					args2, "NotifUpdId desc LIMIT 75");
		        
		        break;
			}
			default: {
				// An unknown id gives a null loader and a log line.
				loader = null;
				Log.i("SwiftApp", TAG + ".onCreateLoader(....)--->DFLT"); 
			}
		}
		return (loader);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		
		// Clearing first stops items from the activity or another fragment from piling up
		// alongside this menu.
		menu.clear();
		
		inflater.inflate(R.menu.sa_all_ab_mn, menu);
		/*
		 * Setup action bar
		 */
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setIcon(R.mipmap.ic_sa_swift_logo_bw);
		
		LayoutInflater li = activity.getLayoutInflater();
		View v = li.inflate(R.layout.action_bar, null);
		TextView tv = (TextView) v.findViewById(R.id.actionBarTitleTv);
		tv.setText(R.string.app_service_name);
		// Touching the title shows the pressed border and, on release, navigates to help and
		// support.
		tv.setOnTouchListener(new PressStateListener(null, pressedBorderDrawable,
				new ReleaseCallback() {
			@Override
			public void onRelease() {
				listener.onNavigate(ScreenId.HELP_SUPPORT, new Bundle());
			}
		}));
		actionBar.setCustomView(v);
		/*
		 * Instant messages item
		 */
		MenuItem mi = menu.findItem(R.id.mainActAbMnMsgItem);
		View item = mi.getActionView();
		// instMsgCountTv is set only here, which is why bindCursor checks it for null.
		instMsgCountTv = (TextView) item.findViewById(R.id.saAbMnNewInstMsgCntTv);
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onNavigate(ScreenId.INST_MSG_FRAG, new Bundle());
			}
		});
		mi.setVisible(true);
		/*
		 * Refresh item
		 */
		MenuItem mi2 = menu.findItem(R.id.mainActAbMnRefreshItem);
		View item2 = mi2.getActionView();
        refreshImg = (ImageView) item2.findViewById(R.id.saAbMnMessageRefreshImg);
		item2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The icon starts rotating, and the host gets an alert whose SvcType_Key holds the
				// SYNC_USER_APP_STATE code.
				refreshImg.startAnimation(AnimationUtils.loadAnimation(activity,
					R.anim.ic_sa_rotate));
				Bundle bnd = new Bundle();
				bnd.putInt("SvcType_Key", SyncOperation.SYNC_USER_APP_STATE.getCode());
				listener.onAlert(bnd);
			}
		});
        mi2.setVisible(true);
        
        menu.findItem(R.id.mainActAbMnUserSetupItem).setVisible(true);
		menu.findItem(R.id.mainActAbMnLocationsItem).setVisible(true);
		menu.findItem(R.id.mainActAbMnCredentialsItem).setVisible(true);
		menu.findItem(R.id.abMnHelpSupportItem).setVisible(true);
		menu.findItem(R.id.abMnLegalPrivacyPolicyItem).setVisible(true);
		menu.findItem(R.id.abMnLegalConditionOfUseItem).setVisible(true);
		
		// Shows a count that loaded before this menu existed.
		updateInstMsgCount();
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.main_frag, container, false);
		// One empty Bundle is shared by every tile below that navigates with b.
		final Bundle b = new Bundle();
		/*
		 * Active Svc requests
		 */
		activeReqCountTv = (TextView) rootView.findViewById(R.id.mainFragActSvcReqCntTv);
		ImageView image = (ImageView) rootView.findViewById(R.id.mainFragActSvcReqCntImg);
		image.setOnTouchListener(new PressStateListener(upBorderDrawable,
				downBorderDrawable, new ReleaseCallback() {
			@Override
			public void onRelease() {
				listener.onNavigate(ScreenId.SVC_REQ_MGT, b);
			}
		}));
		/*
		 * Svc request history
		 */
		completedReqCountTv = (TextView) rootView.findViewById(R.id.mainFragSvcReqHistCntTv);
		image = (ImageView) rootView.findViewById(R.id.mainFragSvcReqHistImg);
		image.setOnTouchListener(new PressStateListener(upBorderDrawable,
				downBorderDrawable, new ReleaseCallback() {
			@Override
			public void onRelease() {
				listener.onNavigate(ScreenId.SVC_REQ_HIST, b);
			}
		}));
		/*
		 * Test Fragment
		 */
		image = (ImageView) rootView.findViewById(R.id.mainFragTestImg);
		image.setOnTouchListener(new PressStateListener(upBorderDrawable,
				downBorderDrawable, new ReleaseCallback() {
			@Override
			public void onRelease() {
				// The test tile opens the cancel-request screen.
				listener.onNavigate(ScreenId.REQ_CANCEL_FRAG, b);
			}
		}));
		/*
		 * Service provider profile
		 */
		image = (ImageView) rootView.findViewById(R.id.mainFragSvcPfImg);
		image.setOnTouchListener(new PressStateListener(upBorderDrawable,
				downBorderDrawable, new ReleaseCallback() {
			@Override
			public void onRelease() {
				listener.onNavigate(ScreenId.SVC_PF, b);
			}
		}));
		
		svcNoticeLayout = (LinearLayout) rootView.findViewById(R.id.mainFragReqSvcNoticeLl);
		svcNoticeImg = (ImageView) rootView.findViewById(R.id.mainFragSvcNoticeL1Img);
		LinearLayout ll = (LinearLayout) rootView.findViewById(R.id.mainFragSvcNoticeLl);
		ll.setOnTouchListener(new PressDrawableListener(upBorderDrawable,
				downBorderDrawable, new ReleaseAction() {
			@Override
			public void onRelease() {
				// The notice banner sends its own Bundle with PhotoId_Key set to -1.
				Bundle b = new Bundle();
				b.putLong("PhotoId_Key", -1);
				listener.onNavigate(ScreenId.REQ_NOTICE, b);
			}
		}));
		svcNoticeCountTv = (TextView) rootView.findViewById(R.id.mainFragReqSvcNoticeCntTv);
		ImageView iv = (ImageView) rootView.findViewById(R.id.mainFragReqSvcActiveImg);
		iv.setOnTouchListener(new PressStateListener(upBorderDrawable,
				downBorderDrawable, new ReleaseCallback() {
			@Override
			public void onRelease() {
				listener.onNavigate(ScreenId.REQ_SVC_MGT, b);
			}
		}));
		activeSvcCountTv = (TextView) rootView.findViewById(R.id.mainFragReqSvcActiveCntTv);
		iv = (ImageView) rootView.findViewById(R.id.mainFragReqSvcHistImg);
		iv.setOnTouchListener(new PressStateListener(upBorderDrawable,
				downBorderDrawable, new ReleaseCallback() {
			@Override
			public void onRelease() {
				listener.onNavigate(ScreenId.REQ_SVC_HIST, b);
			}
		}));
		completedSvcCountTv = (TextView) rootView.findViewById(R.id.mainFragReqSvcHistCntTv);
		
		sysMsgLayout = (LinearLayout) rootView.findViewById(R.id.mainFragSysMsgLl);
		sysMsgTv = (TextView) rootView.findViewById(R.id.mainFragSysMsgTv);
		updNotifLayout = (LinearLayout) rootView.findViewById(R.id.mainFragUpdNotifRl);
		notifList = (ListView) rootView.findViewById(R.id.mainFragUpdNotifLv);
		
		// Without this the framework never calls onCreateOptionsMenu, so the action bar title and
		// the message badge would never be set up.
		setHasOptionsMenu(true);
		
		return (rootView);
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		// All three loaders are CursorLoaders, so data is always a Cursor.
		bindCursor(loader, (Cursor) data);
	}

	/**
	 * Nothing to release, because bindCursor copies rows into text, counts and model lists instead
	 * of keeping the cursor.
	 */
	@Override
	public void onLoaderReset(Loader loader) {
	}

    @Override
	public void onResume() {
        super.onResume();
        // Gets the service again if it is missing when the fragment resumes.
        if (userService == null) {
    		userService = UserService.getInstance(activity);
        }
    }
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Both flags are read back in onCreate under the same keys.
		outState.putBoolean("HasPhotoIntent_Key", hasPhotoIntent);
		outState.putBoolean("Setup_Key", setupDone);
	}

	/**
	 * Static, so it holds only the UiCallback and no reference to the fragment. Messages posted
	 * from bindCursor arrive here on the thread whose looper created the handler.
	 */
	private static class MessageHandler extends Handler {
		private UiCallback listener;
		
		MessageHandler(UiCallback listener) {
			this.listener = listener;
		}
		
		@Override
        public void handleMessage(Message msg) {
			Bundle bnd;
			// Only USER_INFO_ADD does anything: it opens the user info screen with an empty
			// Bundle. Other codes are ignored.
			switch (SyncOperation.fromCode(msg.what)) {
				case USER_INFO_ADD: {
					bnd = new Bundle();
					listener.onNavigate(ScreenId.USER_INFO, bnd);
					break;
				}
				default: {
					break;
				}
			}
        }
	}
}
