/*
 * Drives a form for creating or editing an electrician service profile, then saves it to the
 * server and the local content provider. newInstance stores the arguments, onCreate reads the
 * action type and the profile JSON (or restores them from saved state), and onCreateView binds the
 * widgets and opens picker dialogs whose results come back through onPrimaryAction, keyed by the
 * target view id. onResume fills the form once, guarded by loaded, from the stored profile or from
 * category defaults. save builds and validates an SvcPf, then runs SaveTask on a new thread, which
 * posts an encrypted request and reports through onNotifUpdateWithHandler. That method writes the
 * local row and sends a message to SaveResultHandler, which toasts the result and re-enables the
 * save button; the saving flag blocks a second submit in the meantime.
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
import android.view.View.OnClickListener;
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
import com.valdetec.lib.util.Codes;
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

//===============================
// ElectricianProfileFragment |
//===============================
public class ElectricianProfileFragment 
extends Fragment 
implements BundleActionListener, NotifListenerWithHandler
{
	/**
	 * Shared Gson instance used for the profile, the location, the saved state and the request and
	 * response bodies.
	 */
	private static Gson gson = SaUtil.createGson();
	/**
	 * Builds the encrypted requests in SaveTask and decrypts the server responses there.
	 */
	private static CryptoHelper secMsgFactory = CryptoHelper.getInstance();
	
	private static UserService session = UserService.getInstance();
	private static ContentMapper profileMapper = ContentMapper.getInstance();
	private static Codes.RequestStatus successStatus = Codes.RequestStatus.SUCCESS;
	private static Codes.RequestStatus failStatus = Codes.RequestStatus.FAIL;
	private static Codes.RequestStatus validStatus = Codes.RequestStatus.VALID;
	/**
	 * Status code passed as the last argument of every buildRequest call in SaveTask.
	 */
	private static int activeStatusCode = Codes.RequestStatus.ACTIVE.getCode();

	
	/**
	 * Static, and reassigned by the instance initializer each time an instance is created; used as
	 * the source tag in dialog bundles and as the log prefix.
	 */
	private static String simpleName;
	private static Codes.ServiceCategory rsrcType = Codes.ServiceCategory.ELECTRICIAN;
	/**
	 * Category defaults for the electrician type, read by applyDefaultAvailability when a new
	 * profile is started.
	 */
	private static RsrcPfDflt rsrcPfDflt = Codes.ServiceCategory.getPfDefaults(rsrcType);
	/**
	 * Static, so all instances share one action type; onCreate overwrites it from the arguments or
	 * from the saved state.
	 */
	private static Codes.ActionType actType;
	
	private static ServiceResources serviceResources = ServiceResources.getInstance(); 
	
	private Activity activity;
	private ActionBar actionBar;
	private ContentResolver resolver;
	private UiCallback navListener;
	private LocationQueries validator;
	
	/**
	 * Client for the JSON POST calls made from SaveTask.
	 */
	private ServiceHttpClient serverClient = ServiceHttpClient.getInstance();
	
	/**
	 * Set directly by newInstance instead of through setArguments, so onCreate rebuilds it from
	 * saved state when the fragment is recreated.
	 */
	private Bundle args;
	private View rootView;
	private CheckBox statusCb, kidsOkCb, petsOkCb, certLicCb;
	private EditText dowEt, tmFromEt, tmToEt, rateEt, minDurEt, rangeEt, locEt, descEt;
	private RadioButton cat0Rb, cat1Rb, cat2Rb, cat3Rb;
	private TextView locAddrTv;
	private TextView rateTypeTv, durTypeTv;
	private ProgressBar savePgr;
	private FrameLayout saveBtnFl;
	
	/**
	 * Only set for UPD; buildProfile reads its id, rate type and duration type whenever the action
	 * is not ADD.
	 */
	private SvcPf profile;
	/**
	 * Currently selected location; buildProfile copies its id, and refreshLocationViews reads it,
	 * so both need it non-null.
	 */
	private UserLoc location;
	/**
	 * Day-of-week bit string of seven characters, one per day; all zeros means no day is selected.
	 */
	private String dow;
	
	/**
	 * onResume fills the form only while this is false; restoring state and onSaveInstanceState
	 * set it, onSecondaryAction clears it to force a reload.
	 */
	private boolean loaded = false;
	/**
	 * True from the start of save until validation fails, the save thread fails, or a result comes
	 * back.
	 */
	private boolean saving = false;

	private Drawable drawable;

	// Instance initializer.
	{
		simpleName = this.getClass().getSimpleName();
	}

	public static ElectricianProfileFragment newInstance(Bundle args)
	{
	    ElectricianProfileFragment fragment = new ElectricianProfileFragment();
	    // Arguments must contain ActType_Key, and Content_Key when the action is UPD.
	    fragment.args = args;
	    return fragment;
	}
	
	//----------------------------------------------------------------------------
	// ActivityLifeCycle callbacks.
	//----------------------------------------------------------------------------

	@Override
	public void onAttach(Context ctx)
	{
		super.onAttach(ctx);
		
		// The context fields are only captured when the context is an Activity; otherwise they
		// stay null and later callbacks that use activity would fail.
		if(ctx instanceof Activity)
		{
			activity = (Activity) ctx;
			actionBar = activity.getActionBar();
			resolver = activity.getContentResolver();
			validator = new LocationQueries(activity);
			drawable = activity.getDrawable(R.drawable.sa_border_std_btn_down);
			
			try
			{
				// The host must implement UiCallback for navigation; otherwise the cast fails and
				// a new ClassCastException naming the activity is thrown.
				navListener = (UiCallback) activity;
			}
			catch(ClassCastException x)
			{
				Log.i("SwiftApp", simpleName + ".onAttach(Activity activity)--->CCX<" + x.getMessage() + ">");
				throw new ClassCastException(activity.toString() + " missing implementation!");
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// A null state means first creation, so the action type comes from the newInstance
		// arguments.
		if(savedInstanceState == null)
		{
			actType = Codes.ActionType.fromCode(args.getInt("ActType_Key"));
		}
		else
		{
			loaded = true;
			// The args field is lost when the fragment is recreated, so it is rebuilt holding only
			// the profile JSON kept by onSaveInstanceState.
			args = new Bundle();
			args.putString("Content_Key", savedInstanceState.getString("Content_Key"));
			actType = Codes.ActionType.fromCode(savedInstanceState.getInt("ActType_Key"));
			dow = savedInstanceState.getString("Dow_Key");
			// Loc_Key holds the JSON written by onSaveInstanceState; a null location was saved as
			// "null" and parses back to null.
			location = gson.fromJson(savedInstanceState.getString("Loc_Key"), UserLoc.class);
		}

		if(actType == Codes.ActionType.UPD)
		{
			// In ADD mode profile stays null and the form is later filled from defaults.
			profile = gson.fromJson(args.getString("Content_Key"), SvcPf.class);
		}

		// Recreated here as well as in onAttach, using the activity captured there.
		validator = new LocationQueries(activity);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Replaces the standard title with a custom view that carries the category icon and a
		// tappable title.
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setIcon(serviceResources.getIcon(rsrcType));

		// Load custom layout for title.
		View view = activity.getLayoutInflater().inflate(R.layout.action_bar, null);
		TextView titleTv = (TextView) view.findViewById(R.id.actionBarTitleTv);

		if(actType == Codes.ActionType.ADD)
		{
			titleTv.setText("New " + Codes.ServiceCategory.nameFromCode(rsrcType.getCode()) + " Profile");
		}
		else if(actType == Codes.ActionType.UPD)
		{
			titleTv.setText("Update " + Codes.ServiceCategory.nameFromCode(rsrcType.getCode()) + " Profile");
		}

		// Set touch listener
		titleTv.setOnTouchListener(new PressStateListener(null, drawable, new PressStateListener.ReleaseCallback()
		{
			@Override
			public void onRelease()
			{
				navListener.onNavigate(Codes.ScreenId.HELP_SUPPORT, new Bundle());
			}
		}));
		actionBar.setCustomView(view);
		
		// Handle common action bar menu items.
		menu.clear();
		inflater.inflate(R.menu.sa_all_ab_mn, menu);
		
		MenuItem homeItem = menu.findItem(R.id.abMnHomeItem);
		homeItem.getActionView().setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				navListener.onNavigate(Codes.ScreenId.SA_MAIN, new Bundle());
			}
		});
		homeItem.setVisible(true);
		
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.svc_pf_electrician_frag, container, false);
		Drawable pressStateDrawable = activity.getDrawable(R.drawable.sa_border_std_btn_down_dr);

		cat0Rb = (RadioButton) rootView.findViewById(R.id.svcPfElectricianFragCat1V0Rb);
		cat1Rb = (RadioButton) rootView.findViewById(R.id.svcPfElectricianFragCat1V1Rb);
		cat2Rb = (RadioButton) rootView.findViewById(R.id.svcPfElectricianFragCat1V2Rb);
		cat3Rb = (RadioButton) rootView.findViewById(R.id.svcPfElectricianFragCat1V3Rb);
		
		String[] values;
		// Needs at least four labels, one per radio button; fewer would throw an index error.
		values = serviceResources.getCategories(rsrcType);
		cat0Rb.setText(values[0]);
		cat1Rb.setText(values[1]);
		cat2Rb.setText(values[2]);
		cat3Rb.setText(values[3]);
		
		dowEt = (EditText) rootView.findViewById(R.id.svcPfElectricianFragAvailDowEt);
		tmFromEt = (EditText) rootView.findViewById(R.id.svcPfElectricianFragAvailTmFromEt);
		tmToEt = (EditText) rootView.findViewById(R.id.svcPfElectricianFragAvailTmToEt);
		rateEt = (EditText) rootView.findViewById(R.id.svcPfElectricianFragMinRateEt);
		rateTypeTv = (TextView) rootView.findViewById(R.id.svcPfElectricianFragRateTypeTv);
		minDurEt = (EditText) rootView.findViewById(R.id.svcPfElectricianFragMinDurEt);
		durTypeTv = (TextView) rootView.findViewById(R.id.svcPfElectricianFragDurTypeTv);
		rangeEt = (EditText) rootView.findViewById(R.id.svcPfElectricianFragLocRangeEt);
		locEt = (EditText) rootView.findViewById(R.id.svcPfElectricianFragLocEt);
		locEt.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showLocationPicker();
			}
		});
		
		locAddrTv = (TextView) rootView.findViewById(R.id.svcPfElectricianFragLocAddrTv);
		kidsOkCb = (CheckBox) rootView.findViewById(R.id.svcPfElectricianFragKidsOkCb);
		petsOkCb = (CheckBox) rootView.findViewById(R.id.svcPfElectricianFragPetsOkCb);
		certLicCb = (CheckBox) rootView.findViewById(R.id.svcPfElectricianFragCertLicCb);
		descEt = (EditText) rootView.findViewById(R.id.svcPfElectricianFragDescEt);
		statusCb = (CheckBox) rootView.findViewById(R.id.svcPfElectricianFragStatusCb);
		savePgr = (ProgressBar) rootView.findViewById(R.id.svcPfElectricianFragSavePgr);
		saveBtnFl = (FrameLayout) rootView.findViewById(R.id.svcPfElectricianFragSaveBtnFl);
		saveBtnFl.setOnTouchListener(new PressStateListener(null, pressStateDrawable, new PressStateListener.ReleaseCallback()
		{
			@Override
			public void onRelease()
			{
				save();
			}
		}));
		
		// Each picker gets this fragment's name and the field's view id; the chosen value returns
		// through onPrimaryAction, which switches on that id.
		dowEt.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View target)
			{
				DayOfWeekPickerDialog.newInstance(
						BundleBuilder.buildSelectionBundle(dow, simpleName, dowEt.getId()))
						.show(activity.getFragmentManager(), "Cfm");
			}
		});

		tmFromEt.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View target)
			{
				// The current field text is passed as the initial time, formatted with TM_FMT.
				TimePickerDialog.newInstance(
						BundleBuilder.buildDateBundle(getString(R.string.titleAvailableFromTime), 
								tmFromEt.getText().toString(), Codes.DateTimeFormat.TM_FMT, 
								simpleName, tmFromEt.getId()))
						.show(activity.getFragmentManager(), "Cfm");
			}
		});
		
		tmToEt.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View target)
			{
				TimePickerDialog.newInstance(
						BundleBuilder.buildDateBundle(getString(R.string.titleAvailableToTime), 
								tmToEt.getText().toString(), Codes.DateTimeFormat.TM_FMT, 
								simpleName, tmToEt.getId()))
						.show(activity.getFragmentManager(), "Cfm");
			}
		});

		minDurEt.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View target)
			{
				showHoursPicker();
			}
		});

		rangeEt.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View target)
			{
				// The range is picked in miles from 1 to 50, starting from the field's value.
				NumberPickerDialog.newInstance(
						BundleBuilder.buildIntInputBundle(getString(R.string.titleNumberOfMiles), 1, 50,
								Integer.parseInt(rangeEt.getText().toString()), simpleName, rangeEt.getId()))
						.show(activity.getFragmentManager(), "Cfm");
			}
		});
		
		// Declare this fragment has an options menu.
		setHasOptionsMenu(true);

		return rootView;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();

		// Runs once per load, so returning to this fragment does not overwrite what the user has
		// edited.
		if(!loaded)
		{
			loaded = true;
			
			if(actType == Codes.ActionType.UPD)
			{
				populateForm(profile);
				// The profile's location id selects the stored location, with -1 meaning the
				// billing location.
				loadLocation(profile.getLocId());
			}
			else
			{
				applyDefaultAvailability();
				loadDefaultLocation();
			}
		}
		
		// After a restore, location comes back from Loc_Key and only the location views need
		// refreshing.
		if(location != null)
		{
			refreshLocationViews();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// Marks the form loaded so a later onResume on this instance keeps the edited values.
		loaded = true;
		outState.putString("Dow_Key", dow);
		// Only the profile JSON, action type and location are read back by onCreate; the source
		// and service type keys are also written to the state.
		outState.putString("Content_Key", args.getString("Content_Key"));
		outState.putInt("ActType_Key", actType.getCode());
		outState.putInt("ActSrc_Key", args.getInt("ActSrc_Key"));
		outState.putInt("SvcType_Key", args.getInt("SvcType_Key"));
		outState.putString("Loc_Key", gson.toJson(location));
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}
	
	//----------------------------------------------------------------
	// Form management.
	//----------------------------------------------------------------
	// Called when form is loaded.
	private void populateForm(SvcPf profile)
	{
		// Set service category.
		switch(profile.getCat1())
		{
			case 0:
			{
				cat0Rb.setChecked(true);
				break;
			}
			case 1:
			{
				cat1Rb.setChecked(true);
				break;
			}
			case 2:
			{
				cat2Rb.setChecked(true);
				break;
			}
			case 3:
			{
				cat3Rb.setChecked(true);
				break;
			}
			default:
			{
				cat0Rb.setChecked(true);
			}
		}

		// Populate available weekdays.
		dow = profile.getDow();
		// A non-empty bit string is shown as weekday names, for example "0111110" as the five days
		// it marks.
		if(!dow.equals(""))
		{
			dowEt.setText(SaUtil.weekdayBitsToNames(dow));
		}
		else
		{
			// Empty DayOfWeek bits are kept as 0000000.
			dow = "0000000";
			dowEt.setText("");
		}
		
		// Populate available time-of-day.
		tmFromEt.setText(profile.getTmFrm());
		tmToEt.setText(profile.getTmTo());

		// Populate rate.
		String rateType;
		
		// The stored rate is shown in full, so a rate of 42.75 keeps its cents.
		rateEt.setText(String.valueOf(profile.getRate()));

		rateType = getString(R.string.lblPerHr);
		// Any rate type other than DAY shows the per-hour label.
		if(profile.getRateType() == Codes.TimeUnit.DAY.getCode())
		{
			rateType = getString(R.string.lblPerDay);
		}
		rateTypeTv.setText(rateType);
		
		// Populate MinDuration and type.
		String billType;

		billType = getString(R.string.lblMinDuration2);
		// Any duration type other than the DAY billing unit shows the hours label.
		if(profile.getDurType() == Codes.BillingUnit.DAY.getCode())
		{
			billType = getString(R.string.lblMinDurationDay1);
		}
		durTypeTv.setText(billType);
		// The duration is shown with intFormat, so the hours picker can parse it back as an int.
		minDurEt.setText(AppConfig.intFormat.format(profile.getDur()));
		
		// Populate service range.
		rangeEt.setText(String.valueOf(profile.getRngFrm()));

		// The flags are stored as 1 for checked and 0 otherwise; any other value shows as
		// unchecked.
		kidsOkCb.setChecked((profile.getKidsOk() == 1));
		petsOkCb.setChecked((profile.getPetsOk() == 1));
		certLicCb.setChecked((profile.getCert() == 1));
		

		descEt.setText(profile.getDesc());

		statusCb.setChecked((profile.getStatus() == 1));
	}

	private void showLocationPicker()
	{
		// Looks for the dialog by its tag so repeated taps do not stack a second picker.
		if(activity.getFragmentManager().findFragmentByTag(UserLocListDialog.class.getSimpleName()) == null)
		{
			Bundle args = new Bundle();
			args.putString("Title_Key", getString(R.string.titleAvailLocations));
			// ActSrc_Key and Target_Key let the dialog route its result back to onPrimaryAction as
			// the locEt case.
			args.putString("ActSrc_Key", simpleName);
			args.putInt("Target_Key", locEt.getId());
			UserLocListDialog dlg = UserLocListDialog.newInstance(args);
			dlg.show(activity.getFragmentManager(), UserLocListDialog.class.getSimpleName());
		}
	}
	
	private void refreshLocationViews()
	{
		String addr = formatAddress(location);
		String addr2 = formatCityLine(location);
		String displName = location.getLoc();
		String fmtStr = activity.getString(R.string.valLoc1Loc2);
		
		// A display name of 25 characters is cut to its first 20 plus "..." so the field stays
		// short.
		if(displName.length() > 20)
		{
			displName = displName.substring(0, 20) + "...";
		}
		
		locEt.setText(displName);
		locAddrTv.setText(String.format(fmtStr, addr, addr2));
	}
	
	// Helper method
	private String formatAddress(UserLoc loc)
	{
		StringBuilder sb = new StringBuilder();
		String addr1 = loc.getAddr1();
		String addr2 = loc.getAddr2();
		
		sb.append(addr1);
		// The second line is added only when present, so "12 Main St" and "Apt 4" give "12 Main
		// St, Apt 4" and a blank second line gives just "12 Main St".
		if(addr2 != null && !addr2.isEmpty())
		{
			sb.append(", ");
			sb.append(addr2);
		}
		
		return sb.toString();
	}

	// Helper method
	private String formatCityLine(UserLoc loc)
	{
		StringBuilder sb = new StringBuilder();
		String city = loc.getCity();
		String state = loc.getState();
		String zip = loc.getZip();

		// City, state and zip give "Springfield, IL 62701"; the parts are joined as they are,
		// without checks for missing values.
		sb.append(city);
		sb.append(", ");
		sb.append(state);
		sb.append(" ");
		sb.append(zip);

		return sb.toString();
	}

	/** Call back used to obtain result from dialogs. */
	@Override
	public void onPrimaryAction(Bundle dialogBundle)
	{
		// The target id is the view id that the opening picker put into its bundle.
		int targetId = dialogBundle.getInt("Target_Key");
		
		switch(targetId)
		{
			case R.id.svcPfElectricianFragAvailDowEt:
			{
				// A null or empty result clears the field text, and dow keeps the value returned.
				dow = dialogBundle.getString("Result_Key");
				
				if(dow != null && !dow.equals(""))
				{
					dowEt.setText(SaUtil.weekdayBitsToNames(dow));
				}
				else
				{
					dowEt.setText("");
				}
				break;
			}
			case R.id.svcPfElectricianFragAvailTmFromEt:
			{
				tmFromEt.setText(dialogBundle.getString("Result_Key"));
				break;
			}
			case R.id.svcPfElectricianFragAvailTmToEt:
			{
				tmToEt.setText(dialogBundle.getString("Result_Key"));
				break;
			}
			case R.id.svcPfElectricianFragMinDurEt:
			{
				minDurEt.setText(dialogBundle.getString("Result_Key"));
				break;
			}
			case R.id.svcPfElectricianFragLocRangeEt:
			{
				rangeEt.setText(dialogBundle.getString("Result_Key"));
				break;
			}
			case R.id.svcPfElectricianFragLocEt:
			{
				// The location dialog returns the chosen location as JSON; it replaces the current
				// one and the views are redrawn.
				location = gson.fromJson(dialogBundle.getString("Result_Key"), UserLoc.class);
				refreshLocationViews();
				break;
			}
			default:
			{
				// Results for unknown targets are only logged.
				Log.i("SwiftApp", simpleName + ".fragCbHandler(Bundle dlgBundle)--------->targetId<" + targetId + ">");
			}
		}
	}

	//----------------------------------------------------------------
	// Save logic.
	//----------------------------------------------------------------
	private SvcPf buildProfile()
	{
		// Builds a fresh profile from the widgets; parse errors and a missing location throw
		// RuntimeExceptions that save catches.
		SvcPf profile = new SvcPf();
		
		if(actType == Codes.ActionType.ADD)
		{
			// -1 marks a new profile; an update keeps the stored id so the server and
			// updateProfile match the same row.
			profile.setPfId(-1);
		}
		else
		{
			profile.setPfId(this.profile.getPfId());
		}
		
		profile.setUserId(session.getUserId());
		profile.setRsrcType(rsrcType.getCode());
		
		// cat2 is never changed from 0. The radio checks run in order, so the last checked button
		// decides cat1.
		int cat1 = 0, cat2 = 0;
		if(cat0Rb.isChecked()) cat1 = 0;
		if(cat1Rb.isChecked()) cat1 = 1;
		if(cat2Rb.isChecked()) cat1 = 2;
		if(cat3Rb.isChecked()) cat1 = 3;
		
		profile.setCat1(cat1);
		profile.setCat2(cat2);
		profile.setDow(dow);
		profile.setTmFrm(tmFromEt.getText().toString());
		profile.setTmTo(tmToEt.getText().toString());
		// An empty or non-numeric rate throws NumberFormatException here.
		profile.setRate(Double.parseDouble(rateEt.getText().toString()));
		// A new profile sends rate and duration types as 0; an update keeps the stored units.
		profile.setRateType(actType == Codes.ActionType.ADD ? 0 : this.profile.getRateType());
		profile.setDur(Double.parseDouble(minDurEt.getText().toString()));
		profile.setDurType(actType == Codes.ActionType.ADD ? 0 : this.profile.getDurType());
		profile.setRngFrm(Integer.parseInt(rangeEt.getText().toString()));
		// Throws NullPointerException when no location has been loaded or picked.
		profile.setLocId(location.getLocId());
		profile.setKidsOk(kidsOkCb.isChecked() ? 1 : 0);
		profile.setPetsOk(petsOkCb.isChecked() ? 1 : 0);
		profile.setCert(certLicCb.isChecked() ? 1 : 0);
		profile.setDesc(descEt.getText().toString().trim());
		profile.setStatus(statusCb.isChecked() ? 1 : 0);
		// The modification date is the time of this build.
		profile.setModDt(new Date());
		
		return profile;
	}
	
	// Form commit method.
	public void save()
	{
		// saving blocks a second submit while one is in progress. A failed validation clears it,
		// and so does onNotifUpdateWithHandler.
		if(!saving)
		{
			// Set before building so repeated presses during validation or upload do nothing.
			saving = true;
			SvcPf profile;
			try
			{
				profile = buildProfile();
			}
			catch(RuntimeException x)
			{
				saving = false;
				FailAlertDialog.newInstance(getString(R.string.titleFailedValidation),
						getString(actType == Codes.ActionType.ADD ? R.string.msgServiceProfileAddFail : R.string.msgServiceProfileUpdFail))
					.show(activity.getFragmentManager(), FailAlertDialog.class.getSimpleName());
				return;
			}
			// validateProfile returns an empty string when the profile passes, otherwise the
			// message to show.
			String status = validator.validateProfile(profile, actType);
			
			if(status.equals(""))
			{
				// The button stays disabled and the progress bar visible until SaveResultHandler
				// handles the result message.
				saveBtnFl.setEnabled(false);
				savePgr.setVisibility(View.VISIBLE);
				InputMethodManager inputMgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMgr.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
				
				// Set up background task and hook-up service call-back.
				Thread saveTask = new Thread(new SaveTask(
					profile, 
					actType, 
					this, 
					new SaveResultHandler(activity, saveBtnFl, savePgr)));
				
				saveTask.start();
			}
			else
			{
				saving = false;
				FailAlertDialog.newInstance(getString(R.string.titleFailedValidation), status)
					.show(activity.getFragmentManager(), FailAlertDialog.class.getSimpleName());
			}
		}
	}
	
	// Background save task.
	private class SaveTask implements Runnable
	{
		/**
		 * The task keeps its own copies of the profile, action type, listener and handler, fixed
		 * when save starts it.
		 */
		private Codes.ActionType actType;
		private NotifListenerWithHandler listener;
		private SvcPf profile;
		private Handler handler;
		
		SaveTask(SvcPf profile, Codes.ActionType actType, NotifListenerWithHandler listener, Handler handler)
		{
			this.profile = profile;
			this.actType = actType;
			this.listener = listener;
			this.handler = handler;
		}
		
		@Override
		public void run()
		{
			try
			{
				// Build request object.
				SecMsgReq req;
				SecMsgResp resp;

				switch(actType)
				{
					// ADD and UPD differ only in endpoint, sync operation and messages; any other
					// action type sends nothing and reports nothing.
					case ADD:
					{
						// Build request object.
						req = secMsgFactory.buildRequest(0, session.getServerPublicKey(), gson.toJson(profile), activeStatusCode);
						resp = gson.fromJson(serverClient.postJson(Endpoints.SVC_PF_ADD, gson.toJson(req)), SecMsgResp.class);

						// Only a VALID status counts as success; a null response or any other
						// status takes the failure path.
						if(resp != null && Codes.RequestStatus.fromCode(resp.getStatus()) == validStatus)
						{
							// Successful add.
							String json = secMsgFactory.decryptResponse(session.getPrivateKey(), resp);
							// On success the decrypted JSON is passed on, so the local row is
							// written from what the server returned.
							listener.onNotifUpdateWithHandler(
									handler,
									Codes.SyncOperation.SVC_PF_ADD, 
									"SvcPf",
									json,
									successStatus, activity.getString(R.string.msgServiceProfileAddSuccess));
						}
						else
						{
							// Failed add.
							listener.onNotifUpdateWithHandler(
									handler,
									Codes.SyncOperation.SVC_PF_ADD, 
									"SvcPf",
									activity.getString(R.string.msgServiceProfileAddFail),
									failStatus, activity.getString(R.string.msgServiceProfileAddFail));
						}

						break;
					}
					case UPD:
					{
						// Build request object.
						req = secMsgFactory.buildRequest(0, session.getServerPublicKey(), gson.toJson(profile), activeStatusCode);
						resp = gson.fromJson(serverClient.postJson(Endpoints.SVC_PF_UPD, gson.toJson(req)), SecMsgResp.class);

						if(resp != null && Codes.RequestStatus.fromCode(resp.getStatus()) == validStatus)
						{
							// Successful update.
							String json = secMsgFactory.decryptResponse(session.getPrivateKey(), resp);
							listener.onNotifUpdateWithHandler(
									handler,
									Codes.SyncOperation.SVC_PF_UPD, 
									"SvcPf",
									json,
									successStatus, activity.getString(R.string.msgServiceProfileUpdSuccess));
						}
						else
						{
							// Failed update.
							listener.onNotifUpdateWithHandler(
									handler,
									Codes.SyncOperation.SVC_PF_UPD, 
									"SvcPf",
									activity.getString(R.string.msgServiceProfileUpdFail),
									failStatus, activity.getString(R.string.msgServiceProfileUpdFail));
						}

						break;
					}
					default:
						break;
				}
			}
			catch(RuntimeException rx)
			{
				// Any runtime error clears saving and sends a failure message, so the handler
				// re-enables the save button.
				Log.i("SwiftApp", simpleName + ".run()--->RNX<" + rx.getMessage() + ">");
				saving = false;
				sendResult(handler, activity.getString(actType == Codes.ActionType.ADD
						? R.string.msgServiceProfileAddFail : R.string.msgServiceProfileUpdFail));
			}
		}
	}
	
	// Called from the background save task.
	@Override
	public void onNotifUpdateWithHandler(Handler handler, Codes.SyncOperation optype, String resource, String json, Codes.RequestStatus status, String desc)
	{
		// Called directly by SaveTask, so it runs on the save thread; only sendResult hands work
		// to the UI thread.
		if(status == Codes.RequestStatus.SUCCESS)
		{
			try
			{
				// The server's copy is parsed, so an added profile is stored locally with the id
				// the server assigned.
				SvcPf profile = gson.fromJson(json, SvcPf.class);
				
				switch(optype)
				{
					case SVC_PF_ADD:
					{
						// Success updating Server-Side data. Proceed with Client-Side update.
						insertProfile(profile);
						break;
					}
					case SVC_PF_UPD:
					{
						// Success updating Server-Side data. Proceed with Client-Side update.
						updateProfile(profile);
						break;
					}
					default:
						break;
				}
				
				// Persist save status message to Bundle.
				sendResult(handler, desc);

				// Clean up and return to previous screen.
				saving = false;
				activity.getFragmentManager().popBackStack();
			}
			catch(RuntimeException rx)
			{
				// Errors in the parse or the local write are only logged.
				Log.i("SwiftApp", simpleName + ".run()--->RNX<" + rx.getMessage() + ">");
			}
		}
		else
		{
			// On failure saving is cleared, the handler shows the message and re-enables the
			// button, and a dialog repeats it.
			saving = false;
			sendResult(handler, desc);
			MessageDialog.newInstance(Codes.ActionType.ADD, desc)
				.show(activity.getFragmentManager(), MessageDialog.class.getSimpleName());
		}
	}

	// Passes a save result message to the result handler.
	private static void sendResult(Handler handler, String desc)
	{
		// Message.obtain(handler) sets the handler as target, so sendToTarget delivers the bundle
		// on the handler's thread.
		Message msg = Message.obtain(handler);
		Bundle bundle = new Bundle();
		bundle.putString("Desc_Key", desc);
		msg.setData(bundle);
		msg.sendToTarget();
	}

	private Uri insertProfile(SvcPf profile)
	{
		// Inserts the server's profile through the content provider and returns the new row's URI.
		return resolver.insert(
				SwiftProviderContract.SvcPf2.insUri, 
				profileMapper.svcPfToValues(profile));
	}
	
	private int updateProfile(SvcPf profile)
	{
		ContentValues values = profileMapper.svcPfToValues(profile);
		// The id column is removed from the values so it is not rewritten; the row is matched by
		// the selection instead.
		values.remove("SvcPfId");
		String[] selectionArgs = {Long.toString(profile.getPfId())};
		
		// Returns the number of rows updated; the result is not used by onNotifUpdateWithHandler.
		return resolver.update(
				SwiftProviderContract.SvcPf2.updUri,
				values,
				"SvcPfId = ?",
				selectionArgs);
	}
	
	/** Call back used to obtain result from dialogs. */
	@Override
	public void onSecondaryAction(Bundle dialogBundle)
	{
		// The local name shadows the static rsrcType; a positive Receipt_Key clears loaded so the
		// next onResume refills the form.
		int rsrcType = dialogBundle.getInt("Receipt_Key");

		if(rsrcType > 0)
		{
			loaded = false;
		}
	}

	// Shows the save result message and re-enables the save button.
	private static class SaveResultHandler extends Handler
	{
		private Activity activity;
		private FrameLayout profileContainer;
		private ProgressBar progressBar;
		
		SaveResultHandler(Activity activity, FrameLayout profileContainer, ProgressBar progressBar)
		{
			this.activity = activity;
			this.profileContainer = profileContainer;
			this.progressBar = progressBar;
		}

		@Override
		public void handleMessage(Message msg)
		{
			Bundle bundle = msg.getData();
			// Desc_Key holds the message set by sendResult.
			Toast toast = Toast.makeText(activity, bundle.getString("Desc_Key"), Toast.LENGTH_LONG);
			toast.show();
			progressBar.setVisibility(View.GONE);
			// Re-enables the save button frame that save disabled.
			profileContainer.setEnabled(true);
		}
	}
	
	//----------------------------------------------------------------
	// Helpers
	//----------------------------------------------------------------
	private void loadLocation(long locId)
	{
		// A location id of -1 selects the billing location from the session.
		if(locId == -1)
		{
			location = session.getBillingLocation();
		}
		else
		{
			String selection = "UserLocId = ?";
			String[] selectionArgs = {Long.toString(locId)};
			// Looks up the stored location by id through the location view of the content
			// provider.
			Cursor c = activity.getContentResolver().query(
					SwiftProviderContract.UserLocView.uri, 
					SwiftProviderContract.UserLocView.projection, 
					selection, 
					selectionArgs, 
					null);

			if(c != null)
			{
				// Takes the first row the query returns.
				location = new UserLocMapper().readUserLocList(c).get(0);
				c.close();
			}
		}
		
		// Needs location to be non-null.
		refreshLocationViews();
	}
	
	// Loads the default active location, falling back to the billing location.
	private void loadDefaultLocation()
	{
		// The billing location is the fallback when no active default location exists.
		location = session.getBillingLocation();
		
		String selection = "Status = ?";
		// Puts default locations first, then by status, then the most recently modified.
		String sortOrder = "IsDflt DESC,Status DESC, dateTime(ModDt) DESC";
		String[] selectionArgs = {Integer.toString(Codes.RequestStatus.ACTIVE.getCode())};
		Cursor c = activity.getContentResolver().query(SwiftProviderContract.UserLocView.uri, SwiftProviderContract.UserLocView.projection, selection, selectionArgs, sortOrder);

		if(c != null)
		{
			if(c.getCount() > 0)
			{
				List<UserLoc> locs = new UserLocMapper().readUserLocList(c);

				// Records are sorted, so a default location comes first.
				if(locs.get(0).getIsDflt() > 0)
				{
					location = locs.get(0);
				}
			}
			
			c.close();
		}	
		
		refreshLocationViews();
	}

	private void showHoursPicker()
	{
		// The hours picker allows 1 to 24 and starts from the field value, which must parse as an
		// int.
		NumberPickerDialog.newInstance(
			BundleBuilder.buildIntInputBundle(
				getString(R.string.titleNumberofHours), 
				1, 
				24, 
				Integer.parseInt(minDurEt.getText().toString()), 
				simpleName, 
				minDurEt.getId()))
				.show(activity.getFragmentManager(), "Cfm");
	}
	
	private void applyDefaultAvailability()
	{
		// DOW select.
		dow = "0000000";
		dowEt.setText("");

		Codes.ScheduleType scheduleType = rsrcPfDflt.getAvailType();
		if(scheduleType == Codes.ScheduleType.DAILY)
			dow = "1111111";

		// WEEKDAY gives "0111110", WEEKEND gives "1000001", and any other type gives all seven
		// days.
		if(scheduleType == Codes.ScheduleType.WEEKDAY)
			dow = "0111110";
		else if(scheduleType == Codes.ScheduleType.WEEKEND)
			dow = "1000001";
		else // DAILY
			dow = "1111111";

		dowEt.setText(SaUtil.weekdayBitsToNames(dow));

		// DayTime TextFields.
		tmFromEt.setText(rsrcPfDflt.getTmFrm());
		tmToEt.setText(rsrcPfDflt.getTmTo());
		
		//Rate, MinDuration and type.
		rateEt.setText(AppConfig.intFormat.format(rsrcPfDflt.getRate()));
		minDurEt.setText(String.valueOf(rsrcPfDflt.getDur()));
		
		// Service Range.
		rangeEt.setText(String.valueOf(rsrcPfDflt.getRange()));

		// Kids, pets and certification CheckBoxes.
		kidsOkCb.setChecked(true);
		petsOkCb.setChecked(true);
		certLicCb.setChecked(false);

		// Description.
		descEt.setText("");

		// Status Active:chk/inactive:unchk
		statusCb.setChecked(true);

		// Category Selection.
		cat0Rb.setChecked(true);
	}
}
