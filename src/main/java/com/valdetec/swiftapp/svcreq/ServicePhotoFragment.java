/*
 * Shows the photos attached to one service request in a grid, with a header taken from the first
 * photo row. The request id comes from newInstance or from saved state. In onCreate a CursorLoader
 * queries the photo view for that id, newest first. The query needs the activity that onAttach
 * stored. When loading finishes, bindPhotos maps the rows and fills the header and grid. If there
 * are no rows, it posts a message to a handler that sends the user to the request management
 * screen.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdetec.lib.mapper.SvcPhotoVwMapper;
import com.valdetec.lib.model.SvcPhotoVw;
import com.valdetec.lib.util.Codes;
import com.valdetec.lib.util.SwiftProviderContract;
import com.valdetec.swiftapp.R;
import com.valdetec.swiftapp.adapter.SvcPhotoAdapter;
import com.valdetec.swiftapp.anim.ServiceResources;
import com.valdetec.swiftapp.handlers.UiCallback;

import java.util.List;

public class ServicePhotoFragment extends Fragment implements LoaderManager.LoaderCallbacks {
	
	private Activity activity;	
	private ActionBar actionBar;
	private static String className;
	
	private long svcReqId;
	private ImageView rsrcTypeImg;
	private TextView reqUserTv;
	private TextView refTv;
	private GridView photoGrid; 
	private NavigationHandler navHandler;
	
	private static ServiceResources iconProvider = ServiceResources.getInstance();
	
	/**
	 * Any message it receives triggers the same navigation; the message contents are ignored.
	 * Being static, it holds the navigator and not the fragment.
	 */
	private static class NavigationHandler extends Handler {
		private UiCallback navigator;
		private Codes.ScreenId target;
		private Bundle args;
		
		NavigationHandler(UiCallback cb, Codes.ScreenId target, Bundle args){
			navigator = cb;
			this.target = target;
			this.args = args;
		}
		
		@Override
		public void handleMessage(Message m){
			navigator.onNavigate(target, args);	
		}	
	}
	
	public ServicePhotoFragment(){
		className = getClass().getSimpleName();
	}
	
	/**
	 * The id is stored directly on the new instance; onCreate replaces it from saved state when
	 * there is one.
	 */
	public static ServicePhotoFragment newInstance(long svcReqId){
		ServicePhotoFragment frag = new ServicePhotoFragment();
		
		frag.svcReqId=svcReqId;
		
		return frag;
	}
	
	@Override
	public void onAttach (Context context){
		super.onAttach(context);
        UiCallback navigator;
		
		// The handler is created here so it can be used later in bindPhotos; a host that does not
		// implement UiCallback makes the cast fail, and that error is logged and rethrown.
		if(context instanceof Activity) {
			activity = (Activity)context;			
			actionBar = activity.getActionBar();
			
			try {
				navigator = (UiCallback)activity;
				navHandler = 
						new NavigationHandler(navigator, Codes.ScreenId.REQ_SVC_MGT, new Bundle());
				} 
			catch (ClassCastException ccx){
				Log.i("SwiftApp",className +
			  			 ".onAttach(Activity activity)--->CCX" +
			  			 "<" + ccx.getMessage() + ">");			
			
				throw new ClassCastException(activity.toString()
				                              + " must implement Swift Service Handler!");			
				} 		 
			}		
		}
	
	@Override
	public void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		if(savedInstanceState != null){
			svcReqId=savedInstanceState.getLong("SvcReqId_Key");
		}

		// The loader id is the photo view's code; onCreateLoader and bindPhotos both switch on
		// this id to pick their branch.
		getLoaderManager().initLoader(Codes.ViewType.SVC_PHOTO_VW.getCode(), null, this);
	}
	
	@Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader cursorLoader = null;
		
		// Any id other than the photo view is logged, and null is returned.
		switch(Codes.ViewType.fromCode(id)){

			case SVC_PHOTO_VW:
				cursorLoader = new CursorLoader(activity,
												SwiftProviderContract.SvcPhotoView.uri,
												SwiftProviderContract.SvcPhotoView.projection,
												"SvcReqId = ?",
												new String[]{Long.toString(svcReqId)}, 
												"dateTime(CrtDt) DESC");
				break;
							
			default:
				Log.i("SwiftApp", className + ".onCreateLoader(....)--->DFLT");			
		}
		
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader loader, Object data){
		bindPhotos(loader, (Cursor)data);
	}
	
	@Override
	public void onLoaderReset(Loader loader){
		// no-op
	}	 
	 
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// create action bar view and attach to action bar
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setIcon(R.mipmap.ic_sa_photo_gallery);
		View view = activity.getLayoutInflater().inflate(R.layout.action_bar, null);
		// get and bind other header elements as needed (in this instance)
		TextView actionBarTitle = (TextView) view.findViewById(R.id.actionBarTitleTv);
		actionBarTitle.setText(R.string.titleServicePhotos);
		actionBarTitle.setTextColor(getResources().getColor(R.color.black));
		// setView as custom action
		actionBar.setCustomView(view);
		
		// The menu is cleared after the custom title is set, so this screen shows no menu items of
		// its own.
		menu.clear();
		super.onCreateOptionsMenu(menu, inflater);		
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	            Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.svc_photo_vw_frag, container, false);
		
		rsrcTypeImg = (ImageView) view.findViewById(R.id.svcPhotoFragRsrcTypeImg);
		reqUserTv = (TextView) view.findViewById(R.id.svcPhotoFragReqUserTv);
		refTv = (TextView) view.findViewById(R.id.svcPhotoFragRefTv);
		photoGrid = (GridView) view.findViewById(R.id.svcPhotoFragGv);
				
		setHasOptionsMenu(true);// indicate that this fragment has options to display		
		
		return view;
	}	

	
	@Override
	public void onResume(){
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);

	    outState.putLong("SvcReqId_Key", svcReqId);  
	}
	
    public void bindPhotos(Loader<Cursor> loader, Cursor cursor){
    	    	
    	// Rewinds the cursor to before its first row, so a cursor that was already read is read
    	// again from the start.
    	cursor.moveToPosition(-1);
			
		switch(Codes.ViewType.fromCode(loader.getId())){
		
			case SVC_PHOTO_VW: {	
				
				if(cursor.getCount()>0){
					List<SvcPhotoVw> photoVws =new SvcPhotoVwMapper().fromCursor(cursor);
					
					// pull out first record to set common elements
					SvcPhotoVw photoVw = photoVws.get(0);
					// set icon image
					rsrcTypeImg.setImageDrawable(iconProvider.
              			  getIcon(Codes.ServiceCategory.fromCode(photoVw.getRsrcType())));
					// set requester name
				    reqUserTv.setText(photoVw.getReqName());
					// set ref id
				    refTv.setText(photoVw.getRefId());
				    
				    photoGrid.setAdapter(new SvcPhotoAdapter(activity, photoVws));
				}
				else // no photo's
					// transition to service request management screen
					Message.obtain(navHandler, null).sendToTarget();
				break; }
		
			default:
			    Log.i("SwiftApp", className + ".onLoadFinished(....)--->DFLT");						
			
		}
    }
}
