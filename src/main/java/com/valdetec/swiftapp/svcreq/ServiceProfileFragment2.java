/*
 * Edits one plumber service profile in a form and saves it through a remote call, then mirrors the
 * saved copy into the local content provider. On first display onResume fills the form, either
 * from the stored profile for an update or from the category defaults for a new one, and resolves
 * a location for it. Picker dialogs report back through onPrimaryAction with the id of the field
 * that opened them. submit builds and validates a SvcPf and starts a SaveTask thread, which calls
 * onNotifUpdateWithHandler with the outcome. The save result is posted to a SaveResultHandler, and
 * the saving and restored flags keep submissions and prefills from running twice.
 */
package com.valdetec.swiftapp.svcreq;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.valdetec.lib.mapper.UserLocMapper;
import com.valdetec.lib.model.RsrcPfDflt;
import com.valdetec.lib.model.SecMsgReq;
import com.valdetec.lib.model.SecMsgResp;
import com.valdetec.lib.model.SvcPf;
import com.valdetec.lib.model.UserLoc;
import com.valdetec.lib.util.AppConfig;
import com.valdetec.lib.util.Codes.ActionType;
import com.valdetec.lib.util.Codes.BillingUnit;
import com.valdetec.lib.util.Codes.DateTimeFormat;
import com.valdetec.lib.util.Codes.RequestStatus;
import com.valdetec.lib.util.Codes.ScheduleType;
import com.valdetec.lib.util.Codes.ScreenId;
import com.valdetec.lib.util.Codes.ServiceCategory;
import com.valdetec.lib.util.Codes.SyncOperation;
import com.valdetec.lib.util.Codes.TimeUnit;
import com.valdetec.lib.util.CryptoHelper;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.lib.util.ServiceHttpClient;
import com.valdetec.lib.util.SwiftProviderContract;
import com.valdetec.lib.util.net.Endpoints;
import com.valdetec.swiftapp.R;
import com.valdetec.swiftapp.anim.BundleBuilder;
import com.valdetec.swiftapp.anim.ContentMapper;
import com.valdetec.swiftapp.anim.LocationQueries;
import com.valdetec.swiftapp.anim.ServiceResources;
import com.valdetec.swiftapp.dialog.DayOfWeekPickerDialog;
import com.valdetec.swiftapp.dialog.FailAlertDialog;
import com.valdetec.swiftapp.dialog.MessageDialog;
import com.valdetec.swiftapp.dialog.NumberPickerDialog;
import com.valdetec.swiftapp.dialog.TimePickerDialog;
import com.valdetec.swiftapp.dialog.UserLocListDialog;
import com.valdetec.swiftapp.handlers.NotifListenerWithHandler;
import com.valdetec.swiftapp.handlers.PressStateListener;
import com.valdetec.swiftapp.handlers.UiCallback;
import com.valdetec.swiftapp.service.UserService;

import java.util.Date;
import java.util.List;

/**     
 * Plumber service profile creation and update screen. A service profile combines service 
 * schedule, service cost, service category, service location, service requirements, and 
 * service distance into a single document. 
 *
 */
public class ServiceProfileFragment2 extends Fragment
	implements BundleActionListener, NotifListenerWithHandler {

	// content
	private Activity activity;
	/**
	 * Taken from the host activity in onAttach; onCreateOptionsMenu uses it to replace the title
	 * with a custom view.
	 */
	private ActionBar actionBar;
	private ContentResolver resolver;
	/**
	 * The host activity cast to UiCallback in onAttach; the help title and the home menu item
	 * navigate through it.
	 */
	private UiCallback hostNavigator;
	/**
	 * Supplies validateProfile, which submit treats as passing only when it returns an empty
	 * string.
	 */
	private LocationQueries validator;
	/**
	 * Set directly by newInstance rather than through setArguments, so after recreation onCreate
	 * rebuilds it from the saved state, keeping only Content_Key.
	 */
	private Bundle arguments;
	/**
	 * Pressed-state drawable for the action bar title; onCreateView uses a different local
	 * drawable for the save button.
	 */
	private Drawable borderDrawable;
	/**
	 * Seven-character day bit string, one character per day; setDefaultValues shows "0111110" for
	 * weekdays and "1000001" for weekends, so the first and last positions are the weekend days.
	 */
	private String dow;
	/**
	 * Location the profile is bound to; buildProfile takes its id and onSaveInstanceState stores
	 * it as JSON.
	 */
	private UserLoc location;
	// computing
	private com.valdetec.lib.util.ServiceHttpClient apiClient = ServiceHttpClient.getInstance();
	/**
	 * Assigned the simple class name in the constructor and passed to every picker dialog as the
	 * source tag.
	 */
	private static String sourceTag;
	/**
	 * Builds the request sent to the server and decrypts the server's response in SaveTask.
	 */
	private static CryptoHelper secMsgBuilder = CryptoHelper.getInstance();
	private static UserService session = UserService.getInstance();
	private static ContentMapper valuesBuilder = ContentMapper.getInstance();
	private static RequestStatus successStatus = RequestStatus.SUCCESS;
	private static RequestStatus statusFail = RequestStatus.FAIL;
	private static RequestStatus validStatus = RequestStatus.VALID;
	/**
	 * Numeric code of ACTIVE, sent with every save request and not the profile's own status.
	 */
	private static int activeStatus = RequestStatus.ACTIVE.getCode();
	/**
	 * When true, onResume skips prefilling so the form's current values are kept; set by
	 * recreation from saved state, by the first onResume and by onSaveInstanceState, and cleared
	 * by onSecondaryAction.
	 */
	private boolean restored = false;
	/**
	 * Guards against a second save while one is running; submit sets it and each outcome path
	 * clears it so the user can try again.
	 */
	private boolean saving = false;
	private static Gson gson = SaUtil.createGson();
	// service content
	private SvcPf profile;
	/**
	 * Static, so it is shared by every instance of this class; onCreate sets it from the arguments
	 * or the saved state, and it decides between the add and update paths.
	 */
	private static ActionType actType;
	private static ServiceCategory rsrcType = ServiceCategory.PLUMBER;
	/**
	 * Default schedule, times, rate, duration and range for the plumber category, used by
	 * setDefaultValues for new profiles.
	 */
	private static RsrcPfDflt defaultLocProfile = ServiceCategory.getPfDefaults(rsrcType);
	private static ServiceResources serviceResources = ServiceResources.getInstance();
	// widgets	
	private View rootView;
	private RadioButton catRb0;
	private RadioButton catRb1;
	private RadioButton catRb2;
	private RadioButton catRb3;
	private EditText dowEdit;
	private EditText timeFromEdit;
	private EditText timeToEdit;
	private EditText rateEdit;
	private TextView rateTypeText;
	private EditText durEdit;
	private TextView durTypeText;
	private EditText rangeEdit;
	private EditText locEdit;
	private TextView addressText;
	private CheckBox kidsOkBox;
	private CheckBox petsOkBox;
	private CheckBox certBox;
	private EditText descEdit;
	private CheckBox statusBox;
	private FrameLayout saveButton;
	private ProgressBar progressBar;	
	
	/**
	 * Runs on every construction, including recreation by the framework, so sourceTag is always
	 * set before any dialog is opened.
	 */
	public ServiceProfileFragment2() { 
		
		sourceTag = getClass().getSimpleName();
	}


    
	/**
	 * Needs "ActType_Key" in args, plus "Content_Key" holding the profile JSON when the action is
	 * an update.
	 */
	public static ServiceProfileFragment2 newInstance(Bundle args) {
			
		ServiceProfileFragment2 fragment = new ServiceProfileFragment2();
		fragment.arguments = args;
		return fragment;						
	}
	
	
	/**
	 * A locId of -1 selects the session's billing location; any other id is looked up in the user
	 * location view, and the form refreshes either way.
	 */
	private void loadLocation(long locId) {
		
        // Profiles with no specific location use -1, which maps to the billing address.
        if(locId == -1) {
        	    
		    location = session.getBillingLocation();
		    
		} else {
			
	        // Selects by id, so at most one row is expected, and only the first mapped row is
	        // used.
	        String sel = "UserLocId = ?";
	        String[] args = {Long.toString(locId)};
	        String sortBy = null;
	        //query
	        ContentResolver rvr = activity.getContentResolver();
	        Cursor cursor = rvr.query(SwiftProviderContract.UserLocView.uri, 
	        		                      SwiftProviderContract.UserLocView.projection, 
	                                      sel, 
	                                      args, 
	                                      sortBy);
		    //get location
	        if(cursor != null) {
	        	
		        // If the cursor is null the previous location is kept and refreshLocationView
		        // shows that one.
		        location = new UserLocMapper().readUserLocList(cursor).get(0);
		        cursor.close();
	        }
		}
		
		refreshLocationView(); 
	}
	
	
	/**
	 * Copies a stored profile into the widgets; runs only for updates, from onResume.
	 */
	private void showProfile(SvcPf pf) {
		
		// Cat1 codes 0 to 3 map to the four radio buttons, and any other code falls back to the
		// first button.
		switch(pf.getCat1()) {
			case 0:
				catRb0.setChecked(true);
				break;
			case 1:
				catRb1.setChecked(true);
				break;
			case 2:
				catRb2.setChecked(true);
				break;
			case 3:
				catRb3.setChecked(true);
				break;
				
		default:
			catRb0.setChecked(true);
		}
		
		dow = pf.getDow();
		// An empty day string is replaced by all zeros so later pickers and buildProfile always
		// get seven characters.
		if(!dow.equals("")) {
			dowEdit.setText(SaUtil.weekdayBitsToNames(dow));
		} else {
			dow = "0000000";
			dowEdit.setText("");
		}		
		
		timeFromEdit.setText(pf.getTmFrm());
		timeToEdit.setText(pf.getTmTo());
		// The stored rate is shown in full, e.g. 45.75 keeps its cents.
		rateEdit.setText(String.valueOf(pf.getRate()));
		// The rate label is per hour unless the stored rate type equals the DAY code.
		String rateType = getString(R.string.lblPerHr);
		if(pf.getRateType() == TimeUnit.DAY.getCode()) {
			rateType = getString(R.string.lblPerDay);
		}
		rateTypeText.setText(rateType);
		// Likewise, the duration label switches to the day wording only when the duration type
		// equals the DAY billing unit code.
		String durType = getString(R.string.lblMinDuration2);
		if(pf.getDurType() == BillingUnit.DAY.getCode()) {
			durType = getString(R.string.lblMinDurationDay1);
		}
		durTypeText.setText(durType);		
		// Duration goes through the shared integer format, while the range is written as the raw
		// int.
		durEdit.setText(AppConfig.intFormat.format(pf.getDur()));
		rangeEdit.setText(String.valueOf(pf.getRngFrm()));
		kidsOkBox.setChecked(pf.getKidsOk() == 1);
		petsOkBox.setChecked(pf.getPetsOk() == 1);
		certBox.setChecked(pf.getCert() == 1);
		descEdit.setText(pf.getDesc());
		statusBox.setChecked(pf.getStatus() == 1);
	}
	
	
	/**
	 * Stores the server's copy of a newly added profile locally and returns the provider's Uri for
	 * it.
	 */
	private Uri insertProfile(SvcPf pf) {
		
		Uri uri = null;
		
		ContentValues values = valuesBuilder.svcPfToValues(pf);		
		uri = resolver.insert(SwiftProviderContract.SvcPf2.insUri, values);
		
		return uri;
	}
	
	
	/**
	 * Appends the second address line after a comma only when it is present and not empty, e.g.
	 * "A" and "B" give "A, B", while "A" and null give "A".
	 */
	private String formatAddress(UserLoc loc) {
		
		String addr1 = loc.getAddr1();
		
		String addr2 = loc.getAddr2();
		if((addr2 != null) && !addr2.isEmpty()) {
			addr1 += ", " + addr2;
		}
	
		return addr1;
	}
	
	
	/**
	 * Builds "city, state zip" with no checks, so a null part appears as the text "null".
	 */
	private String formatCityState(UserLoc loc) {
		
		return loc.getCity() + ", " + loc.getState() + " " + loc.getZip();
	}
	
	
	/**
	 * Updates the local row whose SvcPfId matches the profile and returns the number of rows the
	 * provider changed.
	 */
	private int updateProfile(SvcPf pf) {
		
		int count = 0;
		ContentValues values = valuesBuilder.svcPfToValues(pf);
		// The id only selects the row here, so it is taken out of the values to keep the key
		// column from being rewritten.
		values.remove("SvcPfId"); //prevent identity update
		
		String selCrit = "SvcPfId = ?";
		String[] selArgs = {Long.toString(pf.getPfId())};
		
		count = resolver.update(SwiftProviderContract.SvcPf2.updUri, values, selCrit, selArgs);
		
		return count;
	}
	
	
	/**
	 * Opens the saved-location list unless one is already showing under the same tag, so repeated
	 * taps open only one dialog.
	 */
	private void showLocationPicker() {
		
		Fragment dlgFrag = activity.getFragmentManager().findFragmentByTag(UserLocListDialog.class.getSimpleName());
		
		if(dlgFrag == null) {
			//data
			Bundle dlgBundle = new Bundle();
			dlgBundle.putString("Title_Key", getString(R.string.titleAvailLocations));
			dlgBundle.putString("ActSrc_Key", sourceTag);
			// The dialog returns this id as Target_Key, which routes its result to the location
			// case of onPrimaryAction.
			dlgBundle.putInt("Target_Key", locEdit.getId());
			//display
			UserLocListDialog picker = UserLocListDialog.newInstance(dlgBundle);
			picker.show(activity.getFragmentManager(), UserLocListDialog.class.getSimpleName());			
		}		
	}					
	
	
	/**
	 * Shows the location name and its formatted address lines; location must be set before this
	 * runs.
	 */
	private void refreshLocationView() {
		
		//loc
		String locText = location.getLoc();
		// Names over 20 characters are cut to 20 and given "...", so a 25-character name shows as
		// 23 characters; exactly 20 are shown whole.
		if(locText.length() > 20) {
			locText = locText.substring(0, 20) + "...";
		}
		locEdit.setText(locText);
		//address
		addressText.setText(String.format(activity.getString(R.string.valLoc1Loc2), 
				                  formatAddress(location), formatCityState(location)));
	}
	
	
	/**
	 * Picks the flagged default location among the active ones, or else the session's billing
	 * location.
	 */
	private void loadDefaultLocation() {
		
		UserLoc bLoc = session.getBillingLocation();
		//selection
        String sel = "Status = ?";
        // Only active locations are considered.
        String[] selArgs = {Integer.toString(RequestStatus.ACTIVE.getCode())};
        // Default-flagged rows sort first, then by status and most recent change, so the first row
        // is the newest default if any exists.
        String sortBy = "IsDflt DESC,Status DESC, dateTime(ModDt) DESC";
        //query
        ContentResolver rvr = activity.getContentResolver();
        Cursor cursor = rvr.query(SwiftProviderContract.UserLocView.uri, 
        		                  SwiftProviderContract.UserLocView.projection, 
                                  sel, 
                                  selArgs, 
                                  sortBy);
	    //get location
        if(cursor != null) {
        	
			if(cursor.getCount() > 0) {
				
			    List<UserLoc> locList = new UserLocMapper().readUserLocList(cursor);
				// Since rows are sorted by IsDflt descending, a first row with IsDflt 0 means no
				// row is flagged, and the billing location stays.
				if(locList.get(0).getIsDflt() > 0) {
					
					bLoc = locList.get(0);
				}	
			}
			
	        cursor.close();
        }
		
	    // Also reached when the query returns null or no rows, so a new profile always starts from
	    // the billing location then.
	    location = bLoc;
		refreshLocationView();
	}
	
	
	/**
	 * Opens an integer picker for the minimum duration in the range 1 to 24, starting at the value
	 * in the field; the result comes back through onPrimaryAction for durEdit.
	 */
	private void showHoursPicker() {
		
		String title = getString(R.string.titleNumberofHours);
		int min = 1;
		int max = 24;
		// The field must hold a plain integer here, or parseInt throws.
		int current = Integer.parseInt(durEdit.getText().toString());
		int componentKey = durEdit.getId();
		Bundle args = BundleBuilder.buildIntInputBundle(title, min, max, current, sourceTag, componentKey);
		//picker
        NumberPickerDialog picker = NumberPickerDialog.newInstance(args);
		picker.show(activity.getFragmentManager(), "Cfm");
	}
	
	
	/**
	 * Fills the form for a new profile from the category defaults and fixed choices: kids and pets
	 * allowed, no certification, active, first category.
	 */
	private void setDefaultValues() {
		
		dow = "0000000";
		dowEdit.setText("");
		
		// Maps the default schedule type to a day string: WEEKDAY gives "0111110", WEEKEND gives
		// "1000001", and every other type, DAILY included, ends as "1111111".
		ScheduleType defSch = defaultLocProfile.getAvailType();
		
		if(defSch == ScheduleType.DAILY) {
			dow = "1111111";
		}
		if(defSch == ScheduleType.WEEKDAY) {
			dow = "0111110";
		} else if(defSch == ScheduleType.WEEKEND) {
			dow = "1000001";
		} else {
			dow = "1111111"; //daily
		}		
		// Rate goes through the integer format here, while duration and range are written as raw
		// values.
		dowEdit.setText(SaUtil.weekdayBitsToNames(dow));
		
		timeFromEdit.setText(defaultLocProfile.getTmFrm());
		//timeTo
		timeToEdit.setText(defaultLocProfile.getTmTo());
		//rate
		rateEdit.setText(AppConfig.intFormat.format(defaultLocProfile.getRate()));
		//dur
		durEdit.setText(String.valueOf(defaultLocProfile.getDur()));
		//range
		rangeEdit.setText(String.valueOf(defaultLocProfile.getRange()));
		//kidsOK
		kidsOkBox.setChecked(true);
		//petsOk
		petsOkBox.setChecked(true);
		//cert
		certBox.setChecked(false);
		//desc
		descEdit.setText("");
		//status
		statusBox.setChecked(true);
		//cat1
		catRb0.setChecked(true);
	}
	
	
	/**
	 * Reads the form into a new SvcPf; a non-numeric rate, duration or range makes parseDouble or
	 * parseInt throw, which submit catches and reports as a failed validation.
	 */
	private SvcPf buildProfile() {
		
		SvcPf builtPf = new SvcPf();
	
		// New profiles carry id -1; updates reuse the stored profile's id so the server and local
		// row can be matched.
		if(actType == ActionType.ADD) {
			builtPf.setPfId(-1L);
		}  else {
			builtPf.setPfId(profile.getPfId());
		} 
		
		builtPf.setUserId(session.getUserId());
		// rsrc type
		builtPf.setRsrcType(rsrcType.getCode());	
		// category		
		int catVal = 0;
		// Each checked button overwrites catVal in turn, so with one button checked, e.g. the
		// third, the value is 2; with none checked it stays 0.
		if(catRb0.isChecked()) {} //leave
		if(catRb1.isChecked()) {
			catVal = 1;
		}
		if(catRb2.isChecked()) {
			catVal = 2;
		}
		if(catRb3.isChecked()) {
			catVal = 3;
		}				
		builtPf.setCat1(catVal);
		builtPf.setCat2(0);
		// availability
		builtPf.setDow(dow);
		// Times are taken as the text the time pickers wrote, in their time format.
		builtPf.setTmFrm(timeFromEdit.getText().toString());
		builtPf.setTmTo(timeToEdit.getText().toString());
		// rate
		builtPf.setRate(Double.parseDouble(rateEdit.getText().toString()));
		// A new profile sends the rate and duration types as 0; an update keeps the stored
		// units that showProfile displayed.
		builtPf.setRateType(actType == ActionType.ADD ? 0 : profile.getRateType());
		// duration
		builtPf.setDur(Double.parseDouble(durEdit.getText().toString()));
		// Same rule as the rate type above: 0 for a new profile, the stored type for an update.
		builtPf.setDurType(actType == ActionType.ADD ? 0 : profile.getDurType());
		// range
		builtPf.setRngFrm(Integer.parseInt(rangeEdit.getText().toString()));
		// location
		builtPf.setLocId(location.getLocId());
		//requirements	
		builtPf.setKidsOk(kidsOkBox.isChecked() ? 1 : 0);
		// Check boxes become 1 or 0, the same encoding showProfile reads back.
		builtPf.setPetsOk(petsOkBox.isChecked() ? 1 : 0);
		builtPf.setCert(certBox.isChecked() ? 1 : 0);
		builtPf.setDesc(descEdit.getText().toString().trim());
		// status
		builtPf.setStatus(statusBox.isChecked() ? 1 : 0);
		//update date
		builtPf.setModDt(new Date());
		
		return builtPf;
	}


	/**
	 * Runs on the UI thread from the save button's release callback; the handler it creates is
	 * bound to this thread, so save results are shown there.
	 */
	public void submit() {
		//prevent duplicate
		if(saving) {
			// A save is already in progress, so the extra tap is dropped.
			return;
		} else {
			saving = true;
		}
		//build data
    	SvcPf profileIn;
    	// Parse failures in buildProfile surface here and are shown with the add or update failure
    	// text.
    	try {
    		profileIn = buildProfile();
    	} catch(RuntimeException rx) {
    		saving = false;
    		FailAlertDialog.newInstance(getString(R.string.titleFailedValidation),
    				getString(actType == ActionType.ADD ? R.string.msgServiceProfileAddFail : R.string.msgServiceProfileUpdFail))
    			.show(activity.getFragmentManager(), FailAlertDialog.class.getSimpleName());
    		return;
    	}
		//validate
    	String valResult = validator.validateProfile(profileIn, actType);
    	//validate - success
    	if(valResult.equals("")) {
    		
    		// The button stays disabled until SaveResultHandler re-enables it when a result
    		// arrives.
    		saveButton.setEnabled(false); //prevent duplicates
    		progressBar.setVisibility(View.VISIBLE); //show
    		//close keyboard
    	    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    	    // Hides the soft keyboard for the form's window before the save runs.
    	    imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
    	    //save
    	    Thread saveThread = new Thread(new SaveTask(profileIn, 
    	    		                                    actType, 
    	    		                                    this,
    	    		                                    new SaveResultHandler(activity, saveButton, progressBar)));    		
    		// The network save runs on its own thread; this fragment is passed as the listener for
    		// its outcome.
    		saveThread.start();
    	} else {
    		//allow a new attempt after correction
    		saving = false;
    		//alert
        	FailAlertDialog dlg = FailAlertDialog.newInstance(getString(R.string.titleFailedValidation), valResult);
        	dlg.show(activity.getFragmentManager(), FailAlertDialog.class.getSimpleName());
    	}    	
	}
	
	
	/**
	 * Receives a dialog's positive result: Target_Key is the id of the field that opened the
	 * dialog and Result_Key holds the chosen value.
	 */
	@Override
	public void onPrimaryAction(Bundle bundle) { //"positive" result
		
		int compId = bundle.getInt("Target_Key");
		
		// Each case writes the result to the matching field; an unknown id is only logged.
		switch(compId) {
			case R.id.svcPfPlumberFragAvailDowEt:
				dow = bundle.getString("Result_Key");
				if((dow != null) && !dow.equals("")) {
					dowEdit.setText(SaUtil.weekdayBitsToNames(dow));
				} else {
					dowEdit.setText("");
				}
				break;
				
			case R.id.svcPfPlumberFragAvailTmFromEt:
				String timeFrom = bundle.getString("Result_Key");
				timeFromEdit.setText(timeFrom);
				break;
				
			case R.id.svcPfPlumberFragAvailTmToEt:
				String timeTo = bundle.getString("Result_Key");
				timeToEdit.setText(timeTo);
				break;
				
			case R.id.svcPfPlumberFragMinDurEt:
				String dur = bundle.getString("Result_Key");
				durEdit.setText(dur);
				break;
				
			case R.id.svcPfPlumberFragLocRangeEt:
				String range = bundle.getString("Result_Key");
				rangeEdit.setText(range);
				break;
				
			case R.id.svcPfPlumberFragLocEt:
				//de-serialize
				String locJson = bundle.getString("Result_Key");
				// The location dialog returns the selected location as JSON, which replaces the
				// current one.
				location = gson.fromJson(locJson, UserLoc.class);
				refreshLocationView(); 
				break;
				
			default:
				Log.i("SwiftApp", sourceTag + ".fragCbHandler(Bundle dlgBundle)--------->targetId<" + compId + ">");
		} 
	}
	
	
	/**
	 * Called by SaveTask from its worker thread with the server's result; on success data holds
	 * the saved profile as JSON.
	 */
	@Override
	public void onNotifUpdateWithHandler(Handler target, SyncOperation op, final String dataName, final String data, 
                                         final RequestStatus status, final String message) {
		
		//store the saved profile locally
		if(status == RequestStatus.SUCCESS) {
			// A parse or storage error is only logged, so the screen stays open and the handler
			// gets no message for that result.
			try {
				SvcPf resultProfile = gson.fromJson(data, SvcPf.class);
				//select storage command
				switch(op) {
					// The operation code chooses insert for an added profile and update for a
					// changed one.
					case SVC_PF_ADD:
						insertProfile(resultProfile);
						break;
					case SVC_PF_UPD:
						updateProfile(resultProfile);
						break;
					default:
						break;
			    }
			    
		    	//display result in receiver's listener (in receiver's context)
				sendResult(target, message);
				
				// Cleared only after the local copy is stored and the result is posted.
				saving = false;
				//close screen
				activity.getFragmentManager().popBackStack();
				
			} catch(RuntimeException rx) {
				Log.i("SwiftApp", sourceTag + ".run()--->RNX<" + rx.getMessage() + ">");
			}
		} else { //failed save
			
			// On failure data holds the failure text rather than a profile, so nothing is stored
			// locally.
			saving = false;
			sendResult(target, message);
			// The dialog is always created with the add action type, on both the add and update
			// paths.
			MessageDialog dlg = MessageDialog.newInstance(ActionType.ADD, message);
			dlg.show(activity.getFragmentManager(), MessageDialog.class.getSimpleName());
		}
	}
	
	//pass a save result to the result handler
	private static void sendResult(Handler target, String message) {
		// Message.obtain(target) ties the message to the handler, so sendToTarget runs
		// handleMessage on that handler's thread; the text travels under "Desc_Key".
		Message msg = Message.obtain(target);
		Bundle b1 = new Bundle();
		b1.putString("Desc_Key", message);
		msg.setData(b1);
		msg.sendToTarget();
	}
	
	
	/**
	 * Receives a dialog's negative result; a positive "Receipt_Key" clears restored so the next
	 * onResume fills the form again.
	 */
	@Override
	public void onSecondaryAction(Bundle bundle) { //"negative" result
		
		if(bundle.getInt("Receipt_Key") > 0) {
			restored = false;
		}
	}
	
	
    /**
     * Shows the save result on the thread it was created on, with a long toast of the "Desc_Key"
     * text, then hides the progress bar and re-enables the save button. Being static, it holds no
     * reference to the fragment, only the activity and the two widgets it resets.
     */
    private static class SaveResultHandler extends Handler {
    	
    	private ProgressBar progressBar;
    	private FrameLayout frame; 
    	private Activity activity;
    	
    	/**
    	 * Takes the same button and progress bar that submit disabled and showed, so this handler
    	 * undoes exactly those changes.
    	 */
    	SaveResultHandler(Activity activity, FrameLayout frame, ProgressBar progressBar) {
    		
    		this.activity = activity;
    		this.frame = frame;
    		this.progressBar = progressBar;
    	}
    	
        @Override
        public void handleMessage(Message msg) {	
        	
        	Bundle data = msg.getData();
            String message = data.getString("Desc_Key");	
        	Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        	
        	// Runs for both success and failure, so the button is usable again after any result.
        	progressBar.setVisibility(View.GONE); //hide  
	    	frame.setEnabled(true);   	            
        }
    }
	
	/**
	 * background save runnable. 
	 *
	 */
    private class SaveTask implements Runnable {
    	
    	/**
    	 * A snapshot of the form taken before the thread starts, so later edits in the form do not
    	 * change what is sent.
    	 */
    	private SvcPf profile;
    	private ActionType type;
    	private NotifListenerWithHandler listener;
    	private Handler handler;
    	
    	
    	/**
    	 * Inner rather than static, so run can reach the fragment's activity, strings and saving
    	 * flag.
    	 */
    	SaveTask(SvcPf profile, ActionType type, NotifListenerWithHandler listener, Handler handler) {
    		
    		this.profile = profile;
    		this.type = type;
    		this.listener = listener;
    		this.handler = handler;
    	}

    	
		@Override
		public void run() {
			
			// A RuntimeException here is logged, saving is cleared and the failure text goes to
			// the handler; the listener is not called for that attempt.
			try {				
	            
	            // The add and update cases differ only in the endpoint, the operation code and the
	            // message strings.
	            switch(type) {
	            	case ADD:
	            		
			            // Wraps the profile JSON in a secure request built with the server's
			            // public key and the active status code.
			            SecMsgReq req1 = secMsgBuilder.buildRequest(0, 
		                                                   session.getServerPublicKey(), 
		                                                   gson.toJson(profile), 
		                                                   activeStatus);			            
			            //submit api request
			            String result1 = apiClient.postJson(Endpoints.SVC_PF_ADD_URL, gson.toJson(req1));	            			            
			            // The raw reply is parsed as a SecMsgResp; a reply that parses to null
			            // counts as a failure below.
			            SecMsgResp response1 = gson.fromJson(result1, SecMsgResp.class);
			            
			            // Only a response whose status maps to VALID counts as success; any other
			            // status leads to the failure call.
			            if((response1 != null) && RequestStatus.fromCode(response1.getStatus()) == validStatus) {
			            	//decrypt
					        String decrypted = secMsgBuilder.decryptResponse(session.getPrivateKey(), response1);  
					    	// The decrypted text, read with the session's private key, is passed
					    	// on as the saved profile JSON.
					    	listener.onNotifUpdateWithHandler(handler, SyncOperation.SVC_PF_ADD, 
					    			                          "SvcPf", decrypted, 
					    			                          successStatus, activity.getString(R.string.msgServiceProfileAddSuccess));
			            } else {
			            	//api failure response
					    	listener.onNotifUpdateWithHandler(handler, SyncOperation.SVC_PF_ADD, 
					    			                          "SvcPf", activity.getString(R.string.msgServiceProfileAddFail), 
					    			                          statusFail, activity.getString(R.string.msgServiceProfileAddFail));				            	
			            }	            	
	            		// Each case ends after exactly one listener call.
	            		break;
	            	
	            	case UPD:

		            // Built the same way as the add request, but posted to the update endpoint.
		            SecMsgReq req2 = secMsgBuilder.buildRequest(0, 
	                                                   session.getServerPublicKey(), 
	                                                   gson.toJson(profile), 
	                                                   activeStatus);	            		
					//submit api request
		            String result2 = apiClient.postJson(Endpoints.SVC_PF_UPD_URL, gson.toJson(req2));	            			            
		            SecMsgResp response2 = gson.fromJson(result2, SecMsgResp.class);

		            // Same success test as the add case.
		            if((response2 != null) && RequestStatus.fromCode(response2.getStatus()) == validStatus) {
		            	//decrypt
				        String decrypted = secMsgBuilder.decryptResponse(session.getPrivateKey(), response2);  		            	
				    	listener.onNotifUpdateWithHandler(handler, SyncOperation.SVC_PF_UPD, 
				    			                          "SvcPf", decrypted, 
				    			                          successStatus, activity.getString(R.string.msgServiceProfileUpdSuccess));
		            } else {
		            	//api response failure
				    	listener.onNotifUpdateWithHandler(handler, SyncOperation.SVC_PF_UPD, 
				    			                          "SvcPf", activity.getString(R.string.msgServiceProfileUpdFail), 
				    			                          statusFail, activity.getString(R.string.msgServiceProfileUpdFail));	            	
		            }		            		
	            		
	            		break;

	            	default:
	            		break;
	            }
	            
			} catch(RuntimeException rx) {
				// Reached when building, posting, parsing or decrypting throws.
				Log.i("SwiftApp", sourceTag + ".run()--->RNX<" + rx.getMessage() + ">");
				// Cleared here because the listener, which would otherwise clear it, is not called
				// on this path.
				saving = false;
				sendResult(handler, activity.getString(type == ActionType.ADD
						? R.string.msgServiceProfileAddFail : R.string.msgServiceProfileUpdFail));
			}								
		}		
    }
	
	
	
	/**
	* Keeps the host activity and its helpers. The host activity must implement 
	* {@link UiCallback}.
	* 	
	*/
	@Override
	public void onAttach(Context context) {
		
		// Everything below depends on the context being an Activity; any other context leaves
		// these fields unset.
		super.onAttach(context);
		
		if(context instanceof Activity) {
			
			activity = (Activity) context; //execution context
		    actionBar = activity.getActionBar(); //tool bar
			resolver = activity.getContentResolver();
			//utilities
			validator = new LocationQueries(activity);
			//styles
			borderDrawable = activity.getDrawable(R.drawable.sa_border_std_btn_down);
			
		    // A host that does not implement UiCallback is logged and rejected with a new
		    // ClassCastException, so the fragment cannot attach.
		    try {	//system navigation listener	
		    	
		    	hostNavigator = (UiCallback) activity;
		    	
		    } catch (ClassCastException cx) {
		    	
			    Log.i("SwiftApp", sourceTag + ".onAttach(Activity activity)--->CCX<" + cx.getMessage() + ">");
		        // The rethrown exception names the host activity instead of carrying the original
		        // message.
		        throw new ClassCastException(activity.toString() + " missing implementation!");
		    }				
		}  
  	}

	
  	/**
  	* Reads the action type and profile from the arguments, or from the saved state when 
  	* the fragment is recreated.
	*/
  	@Override
    public void onCreate(Bundle state) {
        
  		// On a first start the action type comes from the arguments; on recreation the action
  		// type, days and location come from the saved state.
  		super.onCreate(state);
        
        // A null state means a first start, where arguments was set by newInstance.
        if (state == null) {

        	//retrieve arguments
        	actType = ActionType.fromCode(arguments.getInt("ActType_Key"));
        	
        } else { //restore state
        	
        	// Marks the fragment as restored so onResume does not overwrite the saved days and
        	// location with defaults.
        	restored = true;	  		
        	//map arguments
        	arguments = new Bundle();
        	// Only the profile JSON is carried over, which is all the update path below reads.
        	arguments.putString("Content_Key", state.getString("Content_Key"));

        	//actType
        	actType = ActionType.fromCode(state.getInt("ActType_Key"));
        	//dow
        	dow = state.getString("Dow_Key");  
        	//location
        	String locJson = state.getString("Loc_Key");
        	location = gson.fromJson(locJson, UserLoc.class);
        }
        
        // Updates need the stored profile, decoded from "Content_Key"; adds leave profile null and
        // buildProfile then does not read it.
        if(actType == ActionType.UPD) {
        	
        	String pfJson = arguments.getString("Content_Key");
        	profile = gson.fromJson(pfJson, SvcPf.class);
        } 
        
        // Built again here with the activity from onAttach, so the validator exists even if
        // onAttach did not reach its own assignment.
        validator = new LocationQueries(activity);
    } 

	
	/**
	* @return {@link View} root view
	*/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        
        //main view
        rootView = inflater.inflate(R.layout.svc_pf_plumber_frag, container, false);
        // This local drawable gives the save button its pressed look and shadows the field used
        // for the action bar title.
        Drawable borderDrawable = activity.getDrawable(R.drawable.sa_border_std_btn_down_dr);
        
        // <cat1>
        catRb0 = (RadioButton) rootView.findViewById(R.id.svcPfPlumberFragCat1V0Rb);
        catRb1 = (RadioButton) rootView.findViewById(R.id.svcPfPlumberFragCat1V1Rb);
        catRb2 = (RadioButton) rootView.findViewById(R.id.svcPfPlumberFragCat1V2Rb);
        catRb3 = (RadioButton) rootView.findViewById(R.id.svcPfPlumberFragCat1V3Rb);
        // The category list must have at least four entries, one per radio button.
        String[] categories = serviceResources.getCategories(rsrcType);
        catRb0.setText(categories[0]);
        catRb1.setText(categories[1]);
        catRb2.setText(categories[2]);
        catRb3.setText(categories[3]);
        // </cat1>
        
        // <availability>
        //dow
        dowEdit = (EditText) rootView.findViewById(R.id.svcPfPlumberFragAvailDowEt);
        //from
        timeFromEdit = (EditText) rootView.findViewById(R.id.svcPfPlumberFragAvailTmFromEt);
        //to
        timeToEdit = (EditText) rootView.findViewById(R.id.svcPfPlumberFragAvailTmToEt);
        // </availability>
        
        // <pricing>
        rateEdit = (EditText) rootView.findViewById(R.id.svcPfPlumberFragMinRateEt);
        rateTypeText = (TextView) rootView.findViewById(R.id.svcPfPlumberFragRateTypeTv);
        durEdit = (EditText) rootView.findViewById(R.id.svcPfPlumberFragMinDurEt);
        durTypeText = (TextView) rootView.findViewById(R.id.svcPfPlumberFragDurTypeTv);
        // </pricing>
        
        // <location>
        //range
        rangeEdit = (EditText) rootView.findViewById(R.id.svcPfPlumberFragLocRangeEt);
        //location
        locEdit = (EditText) rootView.findViewById(R.id.svcPfPlumberFragLocEt);
        // Taps on the location field open the saved-location picker instead of editing text.
        locEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				showLocationPicker();
			}
		});
        //address
        addressText = (TextView) rootView.findViewById(R.id.svcPfPlumberFragLocAddrTv);
        // </location>
        
        // <requirements>
        kidsOkBox = (CheckBox) rootView.findViewById(R.id.svcPfPlumberFragKidsOkCb);
        petsOkBox = (CheckBox) rootView.findViewById(R.id.svcPfPlumberFragPetsOkCb);
        certBox = (CheckBox) rootView.findViewById(R.id.svcPfPlumberFragCertLicCb);
        descEdit = (EditText) rootView.findViewById(R.id.svcPfPlumberFragDescEt);
        statusBox = (CheckBox) rootView.findViewById(R.id.svcPfPlumberFragStatusCb);
        // </requirements>
        
        // <save-action>
        progressBar = (ProgressBar) rootView.findViewById(R.id.svcPfPlumberFragSavePgr);
        
        // The save button is a frame with a touch listener; submit runs when the press is
        // released.
        saveButton = (FrameLayout) rootView.findViewById(R.id.svcPfPlumberFragSaveBtnFl);
        saveButton.setOnTouchListener(new PressStateListener(null, borderDrawable, 
		                                                     new PressStateListener.ReleaseCallback() {
        	@Override
        	public void onRelease() {
        		//save
        		submit();
        	}
        }));   
        // </save-action>
         
        // <listeners>
        dowEdit.setOnClickListener(new View.OnClickListener() {
                    // Opens the day picker seeded with the current day bits; the result returns to
                    // the dowEdit case of onPrimaryAction.
                    @Override
                    public void onClick(View v) {
                        //data
                        Bundle dlgBundle = BundleBuilder.buildSelectionBundle(dow, sourceTag, dowEdit.getId());
                        //show
                        DayOfWeekPickerDialog dlg = DayOfWeekPickerDialog.newInstance(dlgBundle);
                        dlg.show(activity.getFragmentManager(), "Cfm");
                    }
                });
        
        // Opens a time picker seeded with the field's current text in the time format.
        timeFromEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //data
                        String title = getString(R.string.titleAvailableFromTime);
                        String timeStr = timeFromEdit.getText().toString();
                        Bundle dlgBundle = BundleBuilder.buildDateBundle(title, timeStr, DateTimeFormat.TM_FMT, 
                                                                         sourceTag, timeFromEdit.getId());
                        //display
                        TimePickerDialog dlg = TimePickerDialog.newInstance(dlgBundle);
                        dlg.show(activity.getFragmentManager(), "Cfm");                        
                    }
                });
        
        // Same as the start time picker, for the end time.
        timeToEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //data
                        String title = getString(R.string.titleAvailableToTime);
                        String timeStr = timeToEdit.getText().toString();
                        Bundle dlgBundle = BundleBuilder.buildDateBundle(title, timeStr, DateTimeFormat.TM_FMT, 
                                                                         sourceTag, timeToEdit.getId());
                        //display
                        TimePickerDialog dlg = TimePickerDialog.newInstance(dlgBundle);
                        dlg.show(activity.getFragmentManager(), "Cfm");   
                    }
                });
        
        // Delegates to showHoursPicker.
        durEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //display
                        showHoursPicker();
                    }
                    
                });
                
        // Opens an integer picker for the range in the range 1 to 50, seeded from the field.
        rangeEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //data
                        String title = getString(R.string.titleNumberOfMiles);
                        int min = 1;
                        int max = 50;
                        // The range field must hold a plain integer here, or parseInt throws.
                        int current = Integer.parseInt(rangeEdit.getText().toString());
                        int componentKey = rangeEdit.getId();
                        Bundle dlgBundle = BundleBuilder.buildIntInputBundle(title, min, max, current, sourceTag, componentKey);
                        //display                        
                        NumberPickerDialog dlg = NumberPickerDialog.newInstance(dlgBundle);
                        dlg.show(activity.getFragmentManager(), "Cfm");    
                    }               
                });
        // </listeners>
        
        /* activate options menu item(s) listener in activity context*/
        setHasOptionsMenu(true);

        return rootView;
    }

    
    /**
     * Customizes the {@link ActionBar} title for the profile action.
     * 
     */
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	
        //customize action bar per profile action
		actionBar.setDisplayShowTitleEnabled(false);
        // Replaces the standard title with a custom view whose text depends on the action type:
        // "New ... Profile" or "Update ... Profile".
        actionBar.setDisplayShowCustomEnabled(true);
        //display icon and title
        actionBar.setIcon(activity.getDrawable(R.mipmap.ic_sa_plumber_ab));
        View cView = activity.getLayoutInflater().inflate(R.layout.action_bar, null);    
        //action title
        TextView titleTextView = (TextView) cView.findViewById(R.id.actionBarTitleTv);
        //add profile
        if(actType == ActionType.ADD) {
        	// Action types other than ADD and UPD leave the title text unchanged.
        	titleTextView.setText("New " + ServiceCategory.nameFromCode(rsrcType.getCode()) + " Profile");
        } else if(actType == ActionType.UPD) {
        	titleTextView.setText("Update " + ServiceCategory.nameFromCode(rsrcType.getCode()) + " Profile");
        }        
        //help & support
        titleTextView.setOnTouchListener(new PressStateListener(null, borderDrawable, 
                                                                new PressStateListener.ReleaseCallback() {                                        
			@Override
			public void onRelease() {
				
				// Tapping the title opens help and support through the host.
				hostNavigator.onNavigate(ScreenId.HELP_SUPPORT, new Bundle());			
			}
		}));
        actionBar.setCustomView(cView);
        
		// Clearing first keeps items from the host or an earlier call from being duplicated when
		// this menu is inflated.
		menu.clear(); //clear
    	inflater.inflate(R.menu.sa_all_ab_mn, menu);
		//Home
    	final MenuItem homeItem = menu.findItem(R.id.abMnHomeItem);
    	View homeItemView = homeItem.getActionView();
    	homeItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	
            	// The home item's action view navigates to the main screen through the host.
            	hostNavigator.onNavigate(ScreenId.SA_MAIN, new Bundle());
            }
    	});
    	
    	homeItem.setVisible(true);
    	
        super.onCreateOptionsMenu(menu, inflater);
    }

	
	/**
    * Prefills the form on first display and refreshes the location view.
    *  
    */
   @Override
   public void onResume() {
       // Prefill runs once per fragment instance: updates show the stored profile and its
       // location, adds show defaults and the default location.
       super.onResume();
       
       if(!restored) {
    	       	              
           // Set before filling, so a later resume keeps whatever the user has entered.
           restored = true;

           // prefill
           if(actType == ActionType.UPD) {
        	   
               // showProfile needs the views from onCreateView, which exist by the time onResume
               // runs.
               showProfile(profile);
               loadLocation(profile.getLocId()); 
           } else {

               // New profiles start from category defaults, then get the default or billing
               // location.
               setDefaultValues();
        	   loadDefaultLocation();
           }            
       }
       
       // After a restore the location comes from the saved JSON, so the view is refreshed here as
       // well.
       if(location != null) {
           refreshLocationView(); 
       }
   }

	
    /**
     * Saves what onCreate restores: the day bits, the profile JSON, the action type and the
     * location as JSON, plus two more argument values.
     */
    @Override
    public void onSaveInstanceState(Bundle stateBundle) {
        super.onSaveInstanceState(stateBundle);
        
        // Prevents the next onResume from refilling the form over the user's values.
        restored = true; //set to true
        
	  	//retrieve
	  	stateBundle.putString("Dow_Key", dow);
	  	// Reads from the field set by newInstance or rebuilt in onCreate, so that field must not
	  	// be null here.
	  	stateBundle.putString("Content_Key", arguments.getString("Content_Key"));
	  	stateBundle.putInt("ActType_Key", actType.getCode());
	  	stateBundle.putInt("ActSrc_Key", arguments.getInt("ActSrc_Key"));
	  	stateBundle.putInt("SvcType_Key", arguments.getInt("SvcType_Key"));
        //serialize
        String locJson = gson.toJson(location);
    	// The location is saved as JSON and decoded back into a UserLoc in onCreate.
    	stateBundle.putString("Loc_Key", locJson);	  	
    } 
	
    
    /**
     * Adds nothing to the default stop behavior.
     */
    @Override
    public void onStop() {
        super.onStop();     
    } 
}
