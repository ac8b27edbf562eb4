/*
 * Shows the matching responses for one service request and keeps a per-row view state that other
 * screens can change through bundles. Its creation methods rebuild the request from a JSON string
 * found under "Content_Key", either in the arguments passed to newInstance or in saved state. They
 * also build one state pair per match. onCreateView fills in the header and starts a background
 * ThumbFetcher. The fetcher downloads missing thumbnails, stores them through the content
 * resolver, and then messages a handler built around this fragment. onRawData then attaches the
 * list adapter. onAttach must run before the view and menu code, because it sets the activity,
 * action bar, resolver and navigator.
 */
package com.valdetec.swiftapp.svcreq;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.valdetec.lib.model.BasicPairIntInt;
import com.valdetec.lib.model.BasicUserReq;
import com.valdetec.lib.model.SecMsgReq;
import com.valdetec.lib.model.SvcMatchRsExt;
import com.valdetec.lib.model.SvcMatchRsExtVw;
import com.valdetec.lib.model.SvcReq;
import com.valdetec.lib.model.SvcReqExt;
import com.valdetec.lib.model.SvcThumbPhoto;
import com.valdetec.lib.util.Codes;
import com.valdetec.lib.util.CryptoHelper;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.lib.util.ServiceHttpClient;
import com.valdetec.lib.util.SwiftProviderContract;
import com.valdetec.lib.util.net.Endpoints;
import com.valdetec.swiftapp.R;
import com.valdetec.swiftapp.adapter.SvcMatchRsAdapter;
import com.valdetec.swiftapp.anim.ContentMapper;
import com.valdetec.swiftapp.anim.ServiceResources;
import com.valdetec.swiftapp.handlers.ByteArrayMessageHandler;
import com.valdetec.swiftapp.handlers.PressStateListener;
import com.valdetec.swiftapp.handlers.UiCallback;
import com.valdetec.swiftapp.handlers.WsResponseListener;
import com.valdetec.swiftapp.service.UserService;

import java.util.ArrayList;
import java.util.List;

/**
 * This fragment presents service responses of available service users for a given 
 * {@link com.valdetec.lib.model.SvcReq}.
 * 
 * The state of a single list entry can be changed by sending a serialized
 * {@link com.valdetec.lib.model.BasicPairIntInt} ({@code Position}, {@code New Value})
 * within a bundle object.
 * 
 */

public class ServiceMatchFragment extends Fragment 
	implements BundleActionListener, WsResponseListener {
	
	/**
	 * Created only in onRawData, so it stays null until the thumbnail pass has reported back.
	 */
	private SvcMatchRsAdapter adapter;
	private ActionBar actionBar;
	private Activity activity;
	private Codes.ActionType actionType;
	private Drawable borderDrawable;
	private ContentResolver contentResolver;
	private long svcReqId;
	private String reqDate;
	private String refId;
	private int rsrcType;
    /**
     * Holds one (position, state) pair per entry of svcMatchRsVws, in the same order;
     * onPrimaryAction replaces entries by position.
     */
    private List<BasicPairIntInt> vwStates;
    private ListView historyListView;
    private ListView matchListView;
    private LinearLayout historyLayout;
    private UiCallback navigator;
    /**
     * Set by newInstance, or rebuilt in onCreate from saved state with only "Content_Key" copied,
     * so that onSaveInstanceState can write the JSON back out.
     */
    private Bundle args;
    private String zipPath;
	/**
	 * Static, so every instance shares it; each constructor writes the simple class name for log
	 * tags.
	 */
	private static String className;
	private static Gson gson = SaUtil.createGson();
	private static final int activeStatus = Codes.RequestStatus.ACTIVE.getCode();
	private static ContentMapper mediaRepo = ContentMapper.getInstance();
	private static UserService sessionManager = UserService.getInstance();
	private static CryptoHelper cryptoUtil = CryptoHelper.getInstance();
	private static ServiceResources iconProvider = ServiceResources.getInstance();

	private ServiceHttpClient requestSender = ServiceHttpClient.getInstance();
    private SvcReq svcReq=null;
    /**
     * Filled by parseSvcReq and read by the background ThumbFetcher as well as by the adapter.
     */
    private List<SvcMatchRsExtVw> svcMatchRsVws = new ArrayList<>();

    /**
     * Default constructor. Class name is created for logging and debugging
     */
	public ServiceMatchFragment() {
		className = getClass().getSimpleName();
	}

    /**
     * Return a list of {@code BasicPairIntInt} using the provided length.
     *
     * @param length The length of generated list
     * @return List of paired integers
     */
    private List<BasicPairIntInt> buildPairs(int length){
        // Builds the pairs (0,1), (1,1), … so a length of 3 gives [(0,1),(1,1),(2,1)]; a length of
        // 0 gives an empty list.
        List<BasicPairIntInt> pairList = new ArrayList<>();

        for(int i=0; i<length; i++)
            pairList.add(new BasicPairIntInt(i, 1));

        return pairList;
    }

    /**
     * De-serializes json representation of {@link com.valdetec.lib.model.SvcReqExt} object,
     * keeps its {@link com.valdetec.lib.model.SvcReq} and wraps each
     * {@link com.valdetec.lib.model.SvcMatchRsExt} in a {@link com.valdetec.lib.model.SvcMatchRsExtVw}
     * 
     * @param json serialized {@link com.valdetec.lib.model.SvcReqExt} object
     */
	private void parseSvcReq(String json) {

      // A malformed JSON string makes Gson throw a RuntimeException, which is logged here. In that
      // case svcReq keeps its prior value (null at first), and the list keeps any views added
      // before the failure.
      try {
          SvcReqExt svcReqExt = gson.fromJson(json, SvcReqExt.class);
          svcReq = svcReqExt.getSvcReq();
          SvcMatchRsExtVw svcMatchRsVw;

          // Each match is wrapped in its own view object and appended, so calling this twice on
          // one instance would add the matches twice.
          for(SvcMatchRsExt svcMatchRsExt: svcReqExt.getSvcMatchRsExts()){
              svcMatchRsVw = new SvcMatchRsExtVw(svcMatchRsExt);
              this.svcMatchRsVws.add(svcMatchRsVw);
          }
      }
      catch(RuntimeException rnx){
          Log.i("SwiftApp",className + ".setSvcMatchRsExts(String json, int svcReqIdCurr)--->RNX" +
                  "<" + rnx.getMessage() + ">");
      }
	}

	/**
	 * Creates an instance of this fragment and passes serialized parameters
     * to be used by the fragment's life cycle methods.
	 * 
	 * @param parameters for initializing {@code ServiceMatchFragment}
	 * @return an init'ed instance of {@code ServiceMatchFragment}
	 */
	public static ServiceMatchFragment newInstance(Bundle parameters){
		ServiceMatchFragment frag = new ServiceMatchFragment();
        frag.args = parameters;
        return frag;
	}

    /**
     * Replaces the locally stored thumb photo of the associated service user.
     *
     * @param userPhotoThumb
     * @return A contenturi
     */
	public Uri saveThumbPhoto(SvcThumbPhoto userPhotoThumb) {
		
		// 1st: delete existing record
		deleteThumbPhoto(userPhotoThumb);
		
		// 2nd: convert photo type
		ContentValues userPhotoThumbValues = mediaRepo.svcThumbPhotoToValues(userPhotoThumb);
	    
	    return contentResolver.insert(SwiftProviderContract.SvcThumbPhoto2.insUri, userPhotoThumbValues);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onPrimaryAction(Bundle args) {

		// The id of the pair names the list position, so it must lie within 0..vwStates.size()-1
		// or List.set throws.
		BasicPairIntInt vwState = gson.fromJson(args.getString("VwState_Key"), 
				BasicPairIntInt.class);
		
		// set requested state of view at given position
		vwStates.set(vwState.getId(), vwState);
		
		// Makes the list redraw so the row picks up its new state.
		adapter.notifyDataSetChanged();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onServerResponse(Codes.EntityKind entityKind, int statusCode, String apiResultCode, String jpeg) {
		
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onRawData(byte[] extra) {
        // Scans for the first match whose status is 0. For statuses [1,0,2] the loop stops at k=1;
        // the pre-increment below then passes 2, a one-based position. With no match, k becomes -2
        // and the adapter receives -1.
        int k=0;

        // find the first match with status 0 (-2 when there is none)
        while(k < svcMatchRsVws.size()){
            if(svcMatchRsVws.get(k).getStatus() == 0)
                break;

            k++;
        }
        if(k >= svcMatchRsVws.size())
            k = -2;

		// The adapter is rebuilt from the current match views, which by this point may carry
		// thumbnails added by ThumbFetcher.
		adapter = new SvcMatchRsAdapter(activity, reqDate, svcMatchRsVws, zipPath, svcReq,
                actionType, vwStates, ++k);
		matchListView.setAdapter(adapter);
	}

	/**
	 * Runs off the main thread. It fetches thumbnails only for matches that have none stored, then
	 * sends one message to the handler whatever the outcome.
	 */
	private class ThumbFetcher implements Runnable {
		private String photoKey;
		private Handler h;
		private Codes.ResourceKind thumbType;
		
		ThumbFetcher(Handler h, Codes.ResourceKind thumbType, String photoKey){
			this.h = h;
			this.thumbType = thumbType;
			this.photoKey = photoKey;
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void run() {

			// One request object is reused for every user; only its ref id changes between
			// iterations.
			BasicUserReq basicUserReq = sessionManager.createUserReq();
            byte[] thumbPhoto;
			
			for(SvcMatchRsExtVw svcMatchRsVw : svcMatchRsVws) {
                if(svcMatchRsVw.getThumbSize() == 0){ // only fetch thumb photo's which don't exist locally
                    long svcUserId = svcMatchRsVw.getSvcUserId();

                    basicUserReq.setRefId(svcUserId);

                    // Each request body is the JSON user request, wrapped by the crypto helper
                    // with the server public key and the active status code, then sent as JSON.
                    SecMsgReq secMsgRequest = cryptoUtil.buildRequest(0,
                            sessionManager.getServerPublicKey(), gson.toJson(basicUserReq), activeStatus);

                    thumbPhoto = requestSender
                            .fetchImageWithBody(Endpoints.USER_THUMB_PHOTO, gson.toJson(secMsgRequest));

                    // A null reply leaves that row without a thumbnail and its size at 0, so a
                    // later pass would try that user again.
                    if (thumbPhoto != null) {
                        svcMatchRsVw.setThumbPhoto(thumbPhoto);
                        svcMatchRsVw.setThumbSize(thumbPhoto.length);
                        SvcThumbPhoto svcThumbPhoto = new SvcThumbPhoto(svcUserId, thumbPhoto, thumbPhoto.length);
                        saveThumbPhoto(svcThumbPhoto); // update local storage
                    }
                }
			}
			
			// notify the Handler and return
			Message m = Message.obtain(h, thumbType.getCode());
			Bundle data = new Bundle();
			data.putByteArray(photoKey, new byte[0]);
			m.setData(data);
			m.sendToTarget();
		}		
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onSecondaryAction(Bundle args) {
		
		// Any positive receipt count removes this fragment; zero or a negative value leaves it in
		// place.
		if(args.getInt("Receipt_Key") > 0){
			// remove fragment (let garbage collector clean up)
			activity.getFragmentManager().beginTransaction().remove(this).commit();
		}
	}

	/**
	 * {@inheritDoc} 
	 */
	@Override
	public void onAttach (Context context){
		super.onAttach(context);
        UiCallback navigator;

        // When the context is not an Activity, none of the fields are set, and later methods that
        // use activity or actionBar would fail.
        if(context instanceof Activity) {
            activity = (Activity) context;
            contentResolver = activity.getContentResolver();
            actionBar = activity.getActionBar();

            borderDrawable = activity.getDrawable(R.drawable.sa_border_std_btn_down);

            // The hosting activity must implement UiCallback; otherwise the cast error is logged
            // and rethrown with the activity's name.
            try {
                navigator = (UiCallback) activity;
                this.navigator = navigator;
            } catch (ClassCastException ccx) {
                Log.i("SwiftApp", className + ".onAttach(Activity activity)--->CCX" +
                        "<" + ccx.getMessage() + ">");

                throw new ClassCastException(activity.toString() + " missing implementation!");
            }
        }
	}
	
	/**
	 * {@inheritDoc} 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Saved state takes priority over the newInstance arguments. After process recreation args
        // is null, so it is rebuilt here with the content JSON alone.
        if(savedInstanceState != null) {
            args = new Bundle();
            args.putString("Content_Key", savedInstanceState.getString("Content_Key"));
            svcReqId = savedInstanceState.getLong("SvcReqId_Key");
            refId = savedInstanceState.getString("RefId_Key");
            reqDate = savedInstanceState.getString("ReqDt_Key");
            rsrcType = savedInstanceState.getInt("RsrcType_Key");
            zipPath = savedInstanceState.getString("Zip_Key");
            actionType = Codes.ActionType.fromCode(savedInstanceState.getInt("ActType_Key"));

            parseSvcReq(savedInstanceState.getString("Content_Key"));
            vwStates = buildPairs(this.svcMatchRsVws.size());
        }
        else{
            // This branch relies on newInstance having set args; a fragment built only through the
            // constructor has no args here.
            svcReqId = args.getLong("SvcReqId_Key");
            refId = args.getString("RefId_Key");
            reqDate = args.getString("ReqDt_Key");
            rsrcType = args.getInt("RsrcType_Key");
            zipPath = args.getString("Zip_Key");
            actionType = Codes.ActionType.fromCode(args.getInt("ActType_Key"));

            parseSvcReq(args.getString("Content_Key"));
            // Sizing vwStates from the parsed list keeps one state per match, so the positions
            // line up with the adapter rows.
            vwStates = buildPairs(this.svcMatchRsVws.size());
        }
	}	
	
	/**
	 * {@inheritDoc} 
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// clear existing menu items
		menu.clear();
        // Clearing first drops items left by other fragments before this screen's action bar menu
        // is inflated.
        inflater.inflate(R.menu.sa_all_ab_mn, menu);

        // create action bar view and attach to action bar
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setIcon(R.mipmap.ic_sa_servicer);
        View view = activity.getLayoutInflater().inflate(R.layout.action_bar, null);
        // get and bind other header elements as needed (in this instance)
        TextView actionBarTitle = (TextView) view.findViewById(R.id.actionBarTitleTv);
        actionBarTitle.setText(R.string.titleServicerAssignment);
        // Releasing a press on the title navigates to the help screen, and the border drawable
        // gives feedback while it is pressed.
        actionBarTitle.setOnTouchListener(
                new PressStateListener(null, borderDrawable, new PressStateListener.ReleaseCallback() {
                    @Override
                    public void onRelease() {
                        navigator.onNavigate(Codes.ScreenId.HELP_SUPPORT, new Bundle());
                    }
                }));
        // setView as custom action
        actionBar.setCustomView(view);

        // get home action item
        MenuItem item = menu.findItem(R.id.abMnHomeItem);

        // attach click listener
        item.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigator.onNavigate(Codes.ScreenId.SA_MAIN, new Bundle());
            }
        });

        item.setVisible(true); // make 'is home' visible
        super.onCreateOptionsMenu(menu, inflater);
	}
	
	/**
	 * {@inheritDoc} 
	 */
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		// inflate view
		View view = inflater.inflate(R.layout.svc_match_rs_frag, container, false);
								
		matchListView = (ListView) view.findViewById(R.id.svcMatchRsFragLv);
		matchListView.setClickable(true);
		
		historyLayout = (LinearLayout) view.findViewById(R.id.svcMatchRsFragHistLl); 	
		historyListView = (ListView) view.findViewById(R.id.svcMatchRsFragHistLv);
		historyListView.setClickable(true);
		
		ImageView rsrcTypeImg = (ImageView) view.findViewById(R.id.svcMatchRsFragRsrcTypeImg);
		rsrcTypeImg.setImageDrawable(iconProvider.
					  getIcon(Codes.ServiceCategory.fromCode(rsrcType)));
		
		TextView rsrcTypeTv = (TextView) view.findViewById(R.id.svcMatchRsFragRsrcTypeTv);
		rsrcTypeTv.setText(Codes.ServiceCategory.nameFromCode(rsrcType));
		
        // The category comes from rsrcType. The subcategory text uses the parsed request's two
        // category codes, so this line needs svcReq to have been set by parseSvcReq.
        Codes.ServiceCategory serviceCategory = Codes.ServiceCategory.fromCode(rsrcType);
		TextView subCatTv = (TextView) view.findViewById(R.id.svcMatchRsFragSubCatTv);
		subCatTv.setText(String.format(activity.getString(R.string.valDashStr),
                iconProvider.getCategoryName(serviceCategory, svcReq.getCat1(), svcReq.getCat2())));
		
		TextView reqDateTv = (TextView) view.findViewById(R.id.svcMatchRsFragReqDtTv);
		reqDateTv.setText(reqDate);
		
		// The repeat-days row is shown only for daily recurrence. It lists the weekdays from
		// svcReq.getRptDow() that follow the start date taken from refId.
		if(svcReq.getRptType() == Codes.Recurrence.DAILY.getCode()){
			// show repeats on label
			LinearLayout repeatsLayout = (LinearLayout) view.findViewById(R.id.svcMatchRsFragRptLl);
			repeatsLayout.setVisibility(View.VISIBLE);

			String startDate = SaUtil.formatDateField(rsrcType,
                    refId, 3);
			
			TextView rptDowTv = (TextView) view.findViewById(R.id.svcMatchRsFragRptDowTv);
			rptDowTv.setText(SaUtil.weekdaysAfter(startDate, svcReq.getRptDow()));
		}
				
		// obtain thumb photos for the given service request from the server
		Thread thumbFetchThread = new Thread (new ThumbFetcher
				(new ByteArrayMessageHandler
						(this, "UserPhotoThumb_Key"),
						Codes.ResourceKind.THUMB, "UserPhotoThumb_Key"));
		
		thumbFetchThread.start();
		
		// indicate that this fragment has options to display
		setHasOptionsMenu(true);
		
		return view;
	}


	/**
	 * {@inheritDoc} 
	 */
	@Override
	public void onResume(){
		super.onResume();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);

	    // Writes the same keys that onCreate reads back. actionType must be non-null here, and
	    // args must still hold "Content_Key".
	    outState.putLong("SvcReqId_Key", svcReqId);
	    outState.putString("RefId_Key", refId);
	    outState.putString("ReqDt_Key", reqDate);
	    outState.putInt("RsrcType_Key", rsrcType);
	    outState.putString("Zip_Key", zipPath);
	    outState.putInt("ActType_Key", actionType.getCode());
	    outState.putString("Content_Key", args.getString("Content_Key"));
	}

    /**
     * Remove a service thumbnail based on it's primary key {@code UserId}
     *
     * @param svcThumbPhoto
     * @return the number of records removed
     */
    public int deleteThumbPhoto(SvcThumbPhoto svcThumbPhoto) {
        // Matches rows by the user id column, so every stored thumbnail for that user is removed;
        // the return value is the count deleted.
        return contentResolver.delete(SwiftProviderContract.SvcThumbPhoto2.delUri,
                "UserId = ?",
                new String[]{Long.toString(svcThumbPhoto.getSvcUserId())});
    }
}
