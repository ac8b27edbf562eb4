/*
 * Shows the user's service profiles as a list, with a bar of nine category buttons, an "all"
 * button and up to four filter slots for the selected category. Touch listeners change the
 * selected category and filter state, then restart the SVC_PF loader. onCreateLoader turns that
 * state into a query on the service profile provider, and dispatchLoad copies the results into the
 * list adapter, the per-category counts, the message count and the notice indicator. Selection and
 * filter state are saved in the instance bundle, and onResume puts them back on screen. onAttach
 * must run before onCreateView because the drawables, session and navigator it loads are used
 * there.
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
import android.content.pm.PackageManager;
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
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valdetec.lib.util.Codes.ActionType;
import com.valdetec.lib.util.Codes.ScreenId;
import com.valdetec.lib.util.Codes.ServiceCategory;
import com.valdetec.lib.util.Codes.SyncOperation;
import com.valdetec.lib.util.Codes.UiScreen;
import com.valdetec.lib.util.Codes.ViewType;
import com.valdetec.lib.util.AppConfig.Limits;
import com.valdetec.lib.util.SwiftProviderContract.DashBoardCountView;
import com.valdetec.lib.util.SwiftProviderContract.InstMsg2;
import com.valdetec.lib.util.SwiftProviderContract.SvcPf2;
import com.valdetec.lib.util.SwiftProviderContract.UserInfo2;
import com.valdetec.lib.util.SwiftProviderContract.UserLocView;
import com.valdetec.lib.mapper.BillingLocMapper;
import com.valdetec.lib.mapper.DashboardCntMapper;
import com.valdetec.lib.mapper.SvcPfMapper;
import com.valdetec.lib.mapper.UserLocMapper;
import com.valdetec.lib.model.SvcPf;
import com.valdetec.lib.model.UserLoc;
import com.valdetec.swiftapp.R;
import com.valdetec.swiftapp.adapter.SvcPfAdapter;
import com.valdetec.swiftapp.anim.AppConstants;
import com.valdetec.swiftapp.handlers.PressDrawableListener;
import com.valdetec.swiftapp.handlers.PressStateListener;
import com.valdetec.swiftapp.handlers.ReleaseFeedbackListener;
import com.valdetec.swiftapp.handlers.PressThreeStateListener;
import com.valdetec.swiftapp.handlers.UiCallback;
import com.valdetec.swiftapp.service.UserService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own loader callback for four loader ids from ViewType: SVC_PF, SVC_PF_STATS,
 * INST_MSG_VW and DASHBOARD_CNT. onCreateLoader builds the query for each id and dispatchLoad
 * sends each result to the views that id updates.
 */
public class ServiceProfileFragment extends Fragment implements  LoaderManager.LoaderCallbacks
{
   /**
    * Static, so every instance shares it; each constructor call overwrites it, and it is only used
    * to prefix log messages.
    */
   static private String simpleClassName;
   /**
    * Shared singleton that supplies the filter labels for a category; showCategory reads them
    * through getCategories.
    */
   private static com.valdetec.swiftapp.anim.ServiceResources labelHelper = com.valdetec.swiftapp.anim.ServiceResources.getInstance();

   /**
    * Bar that onFling hides on an upward swipe and shows again on a downward one.
    */
   private LinearLayout navLayout;

   /**
    * The "all" button is kept apart from buttonsById, so its press handling is separate and
    * allCountText shows the total across categories.
    */
   private FrameLayout allFrame;
   private TextView allCountText;

   private FrameLayout petCareFrame;
   private TextView petCareText;

   private FrameLayout tutoringFrame;
   private TextView tutoringText;
   
   private FrameLayout cleanerFrame;
   private TextView cleanerText;

   private FrameLayout landscapeFrame;
   private TextView landscapeText;

   private FrameLayout helperFrame;
   private TextView helperText;

   private FrameLayout handymanFrame;
   private TextView handymanText;

   private FrameLayout electricianFrame;
   private TextView electricianText;

   private FrameLayout plumberFrame;
   private TextView plumberText;

   private FrameLayout childCareFrame;
   private TextView childCareText;

   /**
    * Holds the four filter slots; resetFilter hides it and showCategory makes it visible again.
    */
   private LinearLayout categoryLayout;

   /**
    * Each slot's index (0 to 3) is also its position in filterStates and the Cat1 value that
    * onCreateLoader puts into the query when that slot is on.
    */
   private LinearLayout filterLayout0;
   private TextView categoryText0;

   private LinearLayout filterLayout1;
   private TextView categoryText1;

   private LinearLayout filterLayout2;
   private TextView categoryText2;

   private LinearLayout filterLayout3;
   private TextView categoryText3;

   /**
    * Hidden together with the fourth slot when a category supplies only three labels.
    */
   private View categoryDivider;

   /**
    * Setup hint, visible only when the unfiltered SVC_PF_STATS load returns no rows.
    */
   private LinearLayout emptyLayout;


   /**
    * All drawables are loaded in onAttach and handed to touch listeners in onCreateView, so they
    * are null if onCreateView ever runs first.
    */
   private Drawable pressedBgAlt;
   private Drawable normalBg;
   private Drawable pressedBg;
   private Drawable selectedBg;
   private Drawable venmoUpBg;
   private Drawable venmoDownBg;

   /**
    * Backgrounds for a filter slot that is off (state 0) or on (state 1), applied by setFilter.
    */
   private Drawable filterOffBg;
   private Drawable filterOnBg;

   private Drawable helpBg;

   private ListView serviceList;

   /**
    * Stays null until onCreateOptionsMenu inflates the message action view; instMsgCount keeps the
    * latest loaded count until then.
    */
   private TextView instMsgCountText;
   private int instMsgCount = 0;

   /**
    * Null until the options menu is built, which is why showNotice checks it before use.
    */
   private  MenuItem noticeMenuItem;

   private ImageView noticeIndicator;

   /**
    * Last notice flag from the DASHBOARD_CNT load, kept so onCreateOptionsMenu can apply it if the
    * menu is built after the load.
    */
   private boolean hasNotice;

   /**
    * Held per fragment instance. Each onCreateView overwrites the entries with
    * the views it just inflated. allFrame is never put here, so selectButton never changes its
    * background.
    */
   private Map<Integer, View> buttonsById = new HashMap<>();

   /**
    * Code of the selected ServiceCategory; -1 means no category, and the SVC_PF query then has no
    * selection.
    */
   private int selectedRsrcType = -1;

   /**
    * Static, so the first visible row saved in onPause carries over to any later instance and is
    * restored after the next SVC_PF load.
    */
   private static int listScrollPosition = 0;

   /**
    * Starts on the "all" button; onResume restores a category only when this holds some other id.
    */
   private int selectedButtonId = R.id.svcPfFragAllFl;

   /**
    * Index of the active filter slot, or -1 for none; only consulted by the query when
    * selectedRsrcType is also set.
    */
   private int filterCategory = -1;
   /**
    * 1 while the slot in filterCategory is on, 0 otherwise; saved and restored with the instance
    * state.
    */
   private int filterState = 0;
   /**
    * One entry per filter slot. After setFilter at most one entry is non-zero, namely the one at
    * filterCategory.
    */
   private ArrayList<Integer> filterStates = new ArrayList(Arrays.asList(0,0,0,0));
   private UserService session;
   /**
    * Row count of the last SVC_PF result; flings only hide or show the navigation bar when it is
    * above three.
    */
   private int serviceCount = 0;

   private ActionBar actionBar;

   private Activity activity;

   /**
    * The host activity cast in onAttach; every screen change and the sync alert go through it.
    */
   private UiCallback navigator;

   public static ServiceProfileFragment newInstance()
   {
      return(new ServiceProfileFragment());
   }

   /**
    * Writes the shared static class name used in log messages.
    */
   public ServiceProfileFragment()
   {
      simpleClassName = getClass().getSimpleName();
   }

   /**
    * Records the id, then gives the matching category frame selectedBg and every other frame
    * normalBg. Passing the "all" frame id matches no map entry, so every category frame ends up
    * with normalBg.
    */
   private void selectButton(int id)
   {
      selectedButtonId = id;

      Iterator<Map.Entry<Integer, View>> it = buttonsById.entrySet().iterator();
      while(it.hasNext())
      {
         Map.Entry<Integer, View> mapEntry = it.next();
         View vw = mapEntry.getValue();
         vw.setBackground(mapEntry.getKey() == id ? selectedBg : normalBg);
      }
      // Refreshes the drawable state of the nine frames after their backgrounds have been
      // replaced.
      refreshButtons();
   }

   /**
    * Turns slot viewCat on or off and reloads the list. The listeners pass catVal as the slot
    * index when that slot is off, or as -1 when it is on. Example: with filterStates [0,1,0,0],
    * tapping slot 2 calls setFilter(2, 1) and gives [0,0,1,0]; tapping slot 1 instead calls
    * setFilter(-1, 0), so every slot ends up off.
    */
   private void toggleFilter(int catVal, int viewCat)
   {
      setFilter(catVal, filterStates.get(viewCat) == 0 ? 1 : 0);
      getLoaderManager().restartLoader(ViewType.SVC_PF.getCode(), null, this);
   }

   /**
    * Order matters: resetFilter clears any filter from the previous category, restores the fourth
    * slot and hides the category bar, then showCategory fills in the new labels and shows the bar
    * again before the list is reloaded with the new selection.
    */
   private void selectCategory(int vwId, ServiceCategory type)
   {
      selectButton(vwId);
      selectedRsrcType = type.getCode();
      resetFilter();
      showCategory(type);
      getLoaderManager().restartLoader(ViewType.SVC_PF.getCode(), null, this);
   }

   /**
    * Packs the extras read by the add screen (operation, source screen, action type and resource
    * type) and lets the host activity navigate to screenId.
    */
   private  void openAddRecord(int type, ScreenId screenId)
   {
      Bundle extras = new Bundle();
      extras.putInt("SvcType_Key", SyncOperation.SVC_PF_ADD.getCode());
      extras.putInt("ActSrc_Key", UiScreen.SVC_PF.getCode());
      extras.putInt("ActType_Key", ActionType.ADD.getCode());
      extras.putInt("RsrcType_Key", type);
      navigator.onNavigate(screenId, extras);
   }

   /**
    * Copies the category's labels into the filter slots and makes the category bar visible.
    */
   private void showCategory(ServiceCategory sc)
   {
      String[] cats = labelHelper.getCategories(sc);
      // Pet care reads only three labels and hides the fourth slot and its divider; resetFilter
      // shows them again when a different category is chosen later.
      if(sc == ServiceCategory.PET_CARE)
      {
         categoryText0.setText(cats[0]);
         categoryText1.setText(cats[1]);
         categoryText2.setText(cats[2]);
         categoryText3.setText("");
         filterLayout3.setVisibility(View.GONE);
         categoryDivider.setVisibility(View.GONE);
      }
      else
      {
         categoryText0.setText(cats[0]);
         categoryText1.setText(cats[1]);
         categoryText2.setText(cats[2]);
         categoryText3.setText(cats[3]);
      }
      categoryLayout.setVisibility(View.VISIBLE);
   }

   /**
    * Tallies rows per resource type before display. Example: rows with types 2, 2 and 5 give the
    * map {2=2, 5=1}, and showCounts then shows a total of 3.
    */
   private void countByRsrcType(List<SvcPf> svcPfList)
   {
      Map<Integer, Integer> countMap = new HashMap<>();
      for(SvcPf pf : svcPfList)
      {
         int type = pf.getRsrcType();
         if(countMap.containsKey(type))
         {
            countMap.put(type, countMap.get(type) + 1);
         }
         else
         {
            countMap.put(type, 1);
         }
      }
      showCounts(countMap);
   }

   /**
    * Puts count suffixes on the category labels and the "all" button, using the valStrInt format
    * with the label and the count.
    */
   private void showCounts(Map<Integer, Integer> countMap)
   {
      // Every label is reset to its bare name first, so a category that now has no rows loses a
      // count left over from an earlier load.
      petCareText.setText(getString(R.string.lblPetCare));
      tutoringText.setText(getString(R.string.lblTutoring));
      cleanerText.setText(getString(R.string.lblCleaner));
      landscapeText.setText(getString(R.string.lblLandscape));
      helperText.setText(getString(R.string.lblAssistant));
      handymanText.setText(getString(R.string.lblHandyman));
      electricianText.setText(getString(R.string.lblElectrician));
      plumberText.setText(getString(R.string.lblPlumber));
      childCareText.setText(getString(R.string.lblChildCare));
      int total = 0;
      Iterator<Map.Entry<Integer, Integer>> it = countMap.entrySet().iterator();
      while(it.hasNext())
      {
         Map.Entry<Integer, Integer> pair = it.next();
         total += pair.getValue();
         // Every entry adds to the total, but only the nine listed categories update a label.
         switch(ServiceCategory.fromCode(pair.getKey()))
         {
            case PET_CARE:
            {
               petCareText.setText(pair.getValue() > 0 ? String.format(getString(R.string.valStrInt), getString(R.string.lblPetCare), pair.getValue()) : getString(R.string.lblPetCare));
               break;
            }
            case TUTORING:
            {
               tutoringText.setText(pair.getValue() > 0 ? String.format(getString(R.string.valStrInt), getString(R.string.lblTutoring), pair.getValue()) : getString(R.string.lblTutoring));
               break;
            }
            case CLEANER:
            {
               cleanerText.setText(pair.getValue() > 0 ? String.format(getString(R.string.valStrInt), getString(R.string.lblCleaner), pair.getValue()) : getString(R.string.lblCleaner));
               break;
            }
            case LANDSCAPE:
            {
               landscapeText.setText(pair.getValue() > 0 ? String.format(getString(R.string.valStrInt), getString(R.string.lblLandscape), pair.getValue()) : getString(R.string.lblLandscape));
               break;
            }
            case HELPER:
            {
               helperText.setText(pair.getValue() > 0 ? String.format(getString(R.string.valStrInt), getString(R.string.lblAssistant), pair.getValue()) : getString(R.string.lblAssistant));
               break;
            }
            case HANDYMAN:
            {
               handymanText.setText(pair.getValue() > 0 ? String.format(getString(R.string.valStrInt), getString(R.string.lblHandyman), pair.getValue()) : getString(R.string.lblHandyman));
               break;
            }
            case ELECTRICIAN:
            {
               electricianText.setText(pair.getValue() > 0 ? String.format(getString(R.string.valStrInt), getString(R.string.lblElectrician), pair.getValue()) : getString(R.string.lblElectrician));
               break;
            }
            case PLUMBER:
            {
               plumberText.setText(pair.getValue() > 0 ? String.format(getString(R.string.valStrInt), getString(R.string.lblPlumber), pair.getValue()) : getString(R.string.lblPlumber));
               break;
            }
            case CHILD_CARE:
            {
               childCareText.setText(pair.getValue() > 0 ? String.format(getString(R.string.valStrInt), getString(R.string.lblChildCare), pair.getValue()) : getString(R.string.lblChildCare));
               break;
            }
         }
      }
      // With no rows the total stays 0 and the "all" button shows its bare label.
      allCountText.setText(total > 0 ? String.format(getString(R.string.valStrInt), getString(R.string.lblAll), total) : getString(R.string.lblAll));
   }

   /**
    * Shows or hides the notice menu item and runs a fade animation on its indicator only while it
    * is shown. Does nothing before the menu exists, because noticeIndicator is set at the same
    * time as noticeMenuItem.
    */
   private void showNotice(boolean show)
   {
      if(noticeMenuItem != null)
      {
         noticeMenuItem.setVisible(show);
         noticeIndicator.setAnimation(show ? AppConstants.getFadeAnimation() : null);
      }
   }

   /**
    * getPackageInfo throws NameNotFoundException when the package is absent, and that exception is
    * turned into false.
    */
   private boolean isPackageInstalled(String packageName)
   {
      PackageManager pm = activity.getPackageManager();
      boolean installed;
      try
      {
         pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
         installed = true;
      }
      catch(PackageManager.NameNotFoundException e)
      {
         installed = false;
      }
      return installed;
   }

      /**
       * Loads the drawables, the session and the navigator from the host before any view is built.
       */
      @Override
   public void onAttach(Context context)
   {
      super.onAttach(context);
      // Only an Activity context fills these fields; any other context leaves them null.
      if(context instanceof Activity)
      {
         activity = (Activity) context;
         actionBar = activity.getActionBar();
         pressedBgAlt = activity.getDrawable(R.drawable.sa_border_std2_btn_up_db);
         normalBg = activity.getDrawable(R.drawable.sa_border_std_btn_up_db);
         pressedBg = activity.getDrawable(R.drawable.sa_border_std_btn_down_dr);
         selectedBg = activity.getDrawable(R.drawable.sa_border_std_btn_up_dr);
         venmoUpBg = activity.getDrawable(R.drawable.sa_border_std3_btn_up_db);
         venmoDownBg = activity.getDrawable(R.drawable.sa_border_std_btn_down_dr2);
         filterOffBg = activity.getDrawable(R.drawable.sa_border_std_btn_up_lb3);
         filterOnBg = activity.getDrawable(R.drawable.sa_border_std_btn_down_dr3);
         helpBg = activity.getDrawable(R.drawable.sa_border_std_btn_down);
         session = UserService.getInstance(activity);

         // The host must implement UiCallback. If it does not, the cast failure is logged and
         // rethrown with the host's name in the message.
         try
         {
            navigator = (UiCallback) activity;
         }
         catch(ClassCastException cce)
         {
            Log.i("SwiftApp", simpleClassName + ".onAttach(Activity activity)--->CCX<" + cce.getMessage() + ">");
            throw new ClassCastException(activity.toString() + " missing implementation!");
         }
      }
   }

   /**
    * Keeps the soft keyboard hidden, restores saved selection and filter state, and starts three
    * of the four loaders.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
      // Uses the same keys that onSaveInstanceState writes; on a first creation the field defaults
      // are kept.
      if(savedInstanceState != null)
      {
         selectedRsrcType = savedInstanceState.getInt("RsrcType_Key");
         selectedButtonId = savedInstanceState.getInt("SelBtn_Key");
         filterCategory = savedInstanceState.getInt("FilterBtn_Key");
         filterState = savedInstanceState.getInt("FilterState_Key");
         filterStates = savedInstanceState.getIntegerArrayList("FilterStates_Key");
      }

      // SVC_PF is not started here; onResume starts it after the saved selection has been restored
      // into the fields that onCreateLoader reads.
      getLoaderManager().initLoader(ViewType.SVC_PF_STATS.getCode(), null, this);

      getLoaderManager().initLoader(ViewType.DASHBOARD_CNT.getCode(), null, this);

      getLoaderManager().initLoader(ViewType.INST_MSG_VW.getCode(), null, this);
   }

   /**
    * Inflates the screen, gives each button its touch listener, and registers the category frames
    * so selectButton can find them.
    */
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {

      View vw = inflater.inflate(R.layout.svc_pf_frag, container, false);

      navLayout = (LinearLayout)vw.findViewById(R.id.svcPfFragNavLl);

      final ImageView refreshImg = (ImageView)vw.findViewById(R.id.svcPfFragAllRefreshImg);
      allFrame = (FrameLayout)vw.findViewById(R.id.svcPfFragAllFl);
      // Releasing "all" clears the category and filter, starts the refresh icon spinning, asks the
      // host for a sync, and reloads the list.
      allFrame.setOnTouchListener(new PressDrawableListener(pressedBgAlt, pressedBg, new PressDrawableListener.ReleaseAction()
      {
         @Override
         public void onRelease()
         {
            // Because the "all" frame is not in buttonsById, this sets every category frame to
            // normalBg.
            selectButton(allFrame.getId());
            resetFilter();
            refreshImg.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.ic_sa_rotate));
            Bundle extras = new Bundle();
            // The host receives only the sync operation code in the extras passed to onAlert.
            extras.putInt("SvcType_Key", SyncOperation.SYNC_USER_APP_STATE.getCode());
            navigator.onAlert(extras);
            // With the type at -1, onCreateLoader builds the SVC_PF query with no selection, so
            // every row comes back.
            selectedRsrcType = -1;
            filterCategory = -1;
            filterState = 0;
            setFilter(filterCategory, filterState);
            getLoaderManager().restartLoader(ViewType.SVC_PF.getCode(), null, ServiceProfileFragment.this);
         }
      }));
      allCountText = (TextView)vw.findViewById(R.id.svcPfFragAllTv);

      petCareFrame = (FrameLayout)vw.findViewById(R.id.svcPfFragPetCareLl);
      // Each of the nine category frames follows this pattern: a three-state press listener that
      // selects its category on release.
      petCareFrame.setOnTouchListener(new PressThreeStateListener(selectedBg, pressedBg, normalBg, new PressThreeStateListener.ReleaseAction()
      {
         @Override
         public void onRelease()
         {
            selectCategory(petCareFrame.getId(), ServiceCategory.PET_CARE);
         }
      }));
      petCareText = (TextView)vw.findViewById(R.id.svcPfFragPetCareTv);
      ImageView addImg = (ImageView)vw.findViewById(R.id.svcPfFragPetCareAddImg);
      // Each add icon opens the add screen for its own category; it has no idle background, only
      // pressedBg while held.
      addImg.setOnTouchListener(new PressStateListener(null, pressedBg, new PressStateListener.ReleaseCallback()
      {
         @Override
         public void onRelease()
         {
            openAddRecord(ServiceCategory.PET_CARE.getCode(), ScreenId.SVC_PF_PET_CARE);
         }
      }));

      tutoringFrame = (FrameLayout)vw.findViewById(R.id.svcPfFragTutoringLl);
      tutoringFrame.setOnTouchListener(new PressThreeStateListener(selectedBg, pressedBg, normalBg, new PressThreeStateListener.ReleaseAction()
      {
         @Override
         public void onRelease()
         {
            selectCategory(tutoringFrame.getId(), ServiceCategory.TUTORING);
         }
      }));
      tutoringText = (TextView)vw.findViewById(R.id.svcPfFragTutoringTv);
      addImg = (ImageView)vw.findViewById(R.id.svcPfFragTutoringAddImg);
      addImg.setOnTouchListener(new PressStateListener(null, pressedBg, new PressStateListener.ReleaseCallback()
      {
         @Override
         public void onRelease()
         {
            openAddRecord(ServiceCategory.TUTORING.getCode(), ScreenId.SVC_PF_TUTORING);
         }
      }));

      cleanerFrame = (FrameLayout)vw.findViewById(R.id.svcPfFragCleanerLl);
      cleanerFrame.setOnTouchListener(new PressThreeStateListener(selectedBg, pressedBg, normalBg, new PressThreeStateListener.ReleaseAction()
      {
         @Override
         public void onRelease()
         {
            selectCategory(cleanerFrame.getId(), ServiceCategory.CLEANER);
         }
      }));
      cleanerText = (TextView)vw.findViewById(R.id.svcPfFragCleanerTv);
      addImg = (ImageView)vw.findViewById(R.id.svcPfFragCleanerAddImg);
      addImg.setOnTouchListener(new PressStateListener(null, pressedBg, new PressStateListener.ReleaseCallback()
      {
         @Override
         public void onRelease()
         {
            openAddRecord(ServiceCategory.CLEANER.getCode(), ScreenId.SVC_PF_CLEANER);
         }
      }));

      landscapeFrame = (FrameLayout)vw.findViewById(R.id.svcPfFragLandscapeLl);
      landscapeFrame.setOnTouchListener(new PressThreeStateListener(selectedBg, pressedBg, normalBg, new PressThreeStateListener.ReleaseAction()
      {
         @Override
         public void onRelease()
         {
            selectCategory(landscapeFrame.getId(), ServiceCategory.LANDSCAPE);
         }
      }));
      landscapeText = (TextView)vw.findViewById(R.id.svcPfFragLandscapeTv);
      addImg = (ImageView)vw.findViewById(R.id.svcPfFragLandscapeAddImg);
      addImg.setOnTouchListener(new PressStateListener(null, pressedBg, new PressStateListener.ReleaseCallback()
      {
         @Override
         public void onRelease()
         {
            openAddRecord(ServiceCategory.LANDSCAPE.getCode(), ScreenId.SVC_PF_LANDSCAPE);
         }
      }));

      helperFrame = (FrameLayout)vw.findViewById(R.id.svcPfFragHelperLl);
      helperFrame.setOnTouchListener(new PressThreeStateListener(selectedBg, pressedBg, normalBg, new PressThreeStateListener.ReleaseAction()
      {
         @Override
         public void onRelease()
         {
            selectCategory(helperFrame.getId(), ServiceCategory.HELPER);
         }
      }));
      helperText = (TextView)vw.findViewById(R.id.svcPfFragHelperTv);
      addImg = (ImageView)vw.findViewById(R.id.svcPfFragHelperAddImg);
      addImg.setOnTouchListener(new PressStateListener(null, pressedBg, new PressStateListener.ReleaseCallback()
      {
         @Override
         public void onRelease()
         {
            openAddRecord(ServiceCategory.HELPER.getCode(), ScreenId.SVC_PF_HELPER);
         }
      }));

      handymanFrame = (FrameLayout)vw.findViewById(R.id.svcPfFragHandymanLl);
      handymanFrame.setOnTouchListener(new PressThreeStateListener(selectedBg, pressedBg, normalBg, new PressThreeStateListener.ReleaseAction()
      {
         @Override
         public void onRelease()
         {
            selectCategory(handymanFrame.getId(), ServiceCategory.HANDYMAN);
         }
      }));
      handymanText = (TextView)vw.findViewById(R.id.svcPfFragHandymanTv);
      addImg = (ImageView)vw.findViewById(R.id.svcPfFragHandymanAddImg);
      addImg.setOnTouchListener(new PressStateListener(null, pressedBg, new PressStateListener.ReleaseCallback()
      {
         @Override
         public void onRelease()
         {
            openAddRecord(ServiceCategory.HANDYMAN.getCode(), ScreenId.SVC_PF_HANDYMAN);
         }
      }));

      electricianFrame = (FrameLayout)vw.findViewById(R.id.svcPfFragElectricianLl);
      electricianFrame.setOnTouchListener(new PressThreeStateListener(selectedBg, pressedBg, normalBg, new PressThreeStateListener.ReleaseAction()
      {
         @Override
         public void onRelease()
         {
            selectCategory(electricianFrame.getId(), ServiceCategory.ELECTRICIAN);
         }
      }));
      electricianText = (TextView)vw.findViewById(R.id.svcPfFragElectricianTv);
      addImg = (ImageView)vw.findViewById(R.id.svcPfFragElectricianAddImg);
      addImg.setOnTouchListener(new PressStateListener(null, pressedBg, new PressStateListener.ReleaseCallback()
      {
         @Override
         public void onRelease()
         {
            openAddRecord(ServiceCategory.ELECTRICIAN.getCode(), ScreenId.SVC_PF_ELECTRICIAN);
         }
      }));

      plumberFrame = (FrameLayout)vw.findViewById(R.id.svcPfFragPlumberLl);
      plumberFrame.setOnTouchListener(new PressThreeStateListener(selectedBg, pressedBg, normalBg, new PressThreeStateListener.ReleaseAction()
      {
         @Override
         public void onRelease()
         {
            selectCategory(plumberFrame.getId(), ServiceCategory.PLUMBER);
         }
      }));
      plumberText = (TextView)vw.findViewById(R.id.svcPfFragPlumberTv);
      addImg = (ImageView)vw.findViewById(R.id.svcPfFragPlumberAddImg);
      addImg.setOnTouchListener(new PressStateListener(null, pressedBg, new PressStateListener.ReleaseCallback()
      {
         @Override
         public void onRelease()
         {
            openAddRecord(ServiceCategory.PLUMBER.getCode(), ScreenId.SVC_PF_PLUMBER);
         }
      }));

      childCareFrame = (FrameLayout)vw.findViewById(R.id.svcPfFragChildCareLl);
      childCareFrame.setOnTouchListener(new PressThreeStateListener(selectedBg, pressedBg, normalBg, new PressThreeStateListener.ReleaseAction()
      {
         @Override
         public void onRelease()
         {
            selectCategory(childCareFrame.getId(), ServiceCategory.CHILD_CARE);
         }
      }));
      childCareText = (TextView)vw.findViewById(R.id.svcPfFragChildCareTv);
      addImg = (ImageView)vw.findViewById(R.id.svcPfFragChildCareAddImg);
      addImg.setOnTouchListener(new PressStateListener(null, pressedBg, new PressStateListener.ReleaseCallback()
      {
         @Override
         public void onRelease()
         {
            openAddRecord(ServiceCategory.CHILD_CARE.getCode(), ScreenId.SVC_PF_CHILD_CARE);
         }
      }));

      // Keyed by each frame's layout id, which matches the id passed to selectButton from the
      // release handlers.
      buttonsById.put(R.id.svcPfFragPetCareLl, petCareFrame);
      buttonsById.put(R.id.svcPfFragTutoringLl, tutoringFrame);
      buttonsById.put(R.id.svcPfFragCleanerLl, cleanerFrame);
      buttonsById.put(R.id.svcPfFragLandscapeLl, landscapeFrame);
      buttonsById.put(R.id.svcPfFragHelperLl, helperFrame);
      buttonsById.put(R.id.svcPfFragHandymanLl, handymanFrame);
      buttonsById.put(R.id.svcPfFragElectricianLl, electricianFrame);
      buttonsById.put(R.id.svcPfFragPlumberLl, plumberFrame);
      buttonsById.put(R.id.svcPfFragChildCareLl, childCareFrame);

      categoryLayout =  (LinearLayout)vw.findViewById(R.id.svcPfCatLl);
      categoryText0 = (TextView)vw.findViewById(R.id.svcPfCat1V0Tv);
      filterLayout0 = (LinearLayout)vw.findViewById(R.id.svcPfCat1V0Ll);
      // Passes this slot's index while the slot is off and -1 while it is on, so a second tap
      // clears the filter.
      filterLayout0.setOnTouchListener(new ReleaseFeedbackListener(new ReleaseFeedbackListener.ReleaseAction()
      {
         @Override
         public void onRelease()
         {
            toggleFilter(filterStates.get(0) == 0 ? 0 : -1, 0);
         }
      }));
      categoryText1 = (TextView)vw.findViewById(R.id.svcPfCat1V1Tv);
      filterLayout1 = (LinearLayout)vw.findViewById(R.id.svcPfCat1V1Ll);
      filterLayout1.setOnTouchListener(new ReleaseFeedbackListener(new ReleaseFeedbackListener.ReleaseAction()
      {
         @Override
         public void onRelease()
         {
            toggleFilter(filterStates.get(1) == 0 ? 1 : -1, 1);
         }
      }));
      categoryText2 = (TextView)vw.findViewById(R.id.svcPfCat1V2Tv);
      filterLayout2 = (LinearLayout)vw.findViewById(R.id.svcPfCat1V2Ll);
      filterLayout2.setOnTouchListener(new ReleaseFeedbackListener(new ReleaseFeedbackListener.ReleaseAction()
      {
         @Override
         public void onRelease()
         {
            toggleFilter(filterStates.get(2) == 0 ? 2 : -1, 2);
         }
      }));
      categoryText3 = (TextView)vw.findViewById(R.id.svcPfCat1V3Tv);
      filterLayout3 = (LinearLayout)vw.findViewById(R.id.svcPfCat1V3Ll);
      filterLayout3.setOnTouchListener(new ReleaseFeedbackListener(new ReleaseFeedbackListener.ReleaseAction()
      {
         @Override
         public void onRelease()
         {
            toggleFilter(filterStates.get(3) == 0 ? 3 : -1, 3);
         }
      }));
      // Divider shown with the fourth slot and hidden with it for pet care.
      categoryDivider = (View)vw.findViewById(R.id.svcPfCat3DivVw);

      LinearLayout venmoGetLayout =  (LinearLayout)vw.findViewById(R.id.svcPfFragVenmoGetLl);
      emptyLayout =  (LinearLayout)vw.findViewById(R.id.svcPfFragSetupHintLl);
      // The download panel appears only when the named package is missing; its release handler
      // opens that package's store listing in whatever app handles ACTION_VIEW.
      if(isPackageInstalled("com.venmo"))
      {
         venmoGetLayout.setVisibility(View.GONE);
      }
      else
      {
         venmoGetLayout.setVisibility(View.VISIBLE);
         venmoGetLayout.setOnTouchListener(new PressStateListener(venmoUpBg, venmoDownBg, new PressStateListener.ReleaseCallback()
         {
            @Override
            public void onRelease()
            {
               Intent intent = new Intent(Intent.ACTION_VIEW);
               intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.venmo&hl=en"));
               startActivity(intent);
            }
         }));
      }

      serviceList = (ListView)vw.findViewById(R.id.svcPfFragLv);
      // Watches touches on the list for vertical flings that hide or show the navigation bar.
      final GestureDetector gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener()
      {
         @Override
         public boolean onDown(MotionEvent e)
         {
            return true;
         }

         // vertical swipes hide or show the navigation bar once the list has more than three entries
         @Override
         public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY)
         {
            try
            {
               // The minimum distance and speed come from Limits, and serviceCount must exceed
               // three, so a short list never hides the bar.
               if(event1.getY() > event2.getY() && (event1.getY() - event2.getY()) > ((Limits) null).maxTextLength && Math.abs(velocityY) > ((Limits) null).batchSize && serviceCount > 3)
               {
                  hideNav();
               }
               else if(event1.getY() < event2.getY() && (event2.getY() - event1.getY()) > ((Limits) null).maxTextLength && Math.abs(velocityY) > ((Limits) null).batchSize && serviceCount > 3)
               {
                  showNav();
               }
            }
            catch(Exception e)
            {}
            return super.onFling(event1, event2, velocityX, velocityY);
         }
      });
      // Returns false so the ListView still receives every event and scrolls as normal while the
      // detector watches.
      serviceList.setOnTouchListener(new View.OnTouchListener()
      {
         @Override
         public boolean onTouch(View v, MotionEvent event)
         {
            gestureDetector.onTouchEvent(event);
            return false;
         }
      });
      // Needed for onCreateOptionsMenu to be called, which is where the message count and notice
      // views are bound.
      setHasOptionsMenu(true);
      return(vw);
   }

   /**
    * Needs the filter slot views, so it only works once onCreateView has run.
    */
   private void setFilter(int viewCat, int state)
   {
      filterCategory = viewCat;
      filterState = state;
      // Keeps filter selection single: the slot at viewCat gets state and every other slot gets 0.
      // A viewCat of -1 therefore turns every slot off.
      for(int idx = 0; idx < filterStates.size(); idx++)
      {
         if(idx == viewCat)
         {
            filterStates.set(idx, state);
         }
         else
         {
            filterStates.set(idx, 0);
         }
      }
      // Repaints all four slots from filterStates so each background matches its state.
      filterLayout0.setBackground(filterStates.get(0) == 0 ?  filterOffBg: filterOnBg);
      filterLayout1.setBackground(filterStates.get(1) == 0 ?  filterOffBg: filterOnBg);
      filterLayout2.setBackground(filterStates.get(2) == 0 ?  filterOffBg: filterOnBg);
      filterLayout3.setBackground(filterStates.get(3) == 0 ?  filterOffBg: filterOnBg);
   }

   private void hideNav()
   {
      navLayout.setVisibility(View.GONE);
   }

   private void showNav()
   {
      navLayout.setVisibility(View.VISIBLE);
   }

   /**
    * Covers only the nine category frames, matching the set that selectButton repaints.
    */
   private void refreshButtons()
   {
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
    * Clears every filter slot, then hides the category bar until a category is selected again.
    */
   private void resetFilter()
   {
      filterCategory = -1;
      filterState = 0;
      setFilter(filterCategory, filterState);
      // Undoes the pet-care layout so a category with four labels shows its fourth slot.
      filterLayout3.setVisibility(View.VISIBLE);
      categoryDivider.setVisibility(View.VISIBLE);
      categoryLayout.setVisibility(View.GONE);
   }

   /**
    * Requires instMsgCountText to be bound; the count is displayed only when it is above zero.
    */
   private void updateInstMsgCount()
   {
      instMsgCountText.setText(String.valueOf(instMsgCount));
      if(instMsgCount > 0)
      {
         instMsgCountText.setVisibility(View.VISIBLE);
      }
      else
      {
         instMsgCountText.setVisibility(View.GONE);
      }
   }

   /**
    * Builds a CursorLoader for each ViewType id; an unknown id is logged and gets null.
    */
   @Override
   public Loader<Cursor> onCreateLoader(int id, Bundle args)
   {
      CursorLoader loader;
      switch(ViewType.fromCode(id))
      {
         case SVC_PF:
         {
            String[] selArgs = null;
            String sel = null;
            // The selection depends on the fields: no type gives all rows, a type alone gives
            // RsrcType = ?, and a type with a filter gives RsrcType = ? and Cat1 = ?. A filter
            // with no type set is ignored.
            if(selectedRsrcType != -1 && filterCategory == -1)
            {

               selArgs = new String[]{Integer.toString(selectedRsrcType)};
               sel = "RsrcType = ?";
            }
            else if(selectedRsrcType != -1 && filterCategory != -1)
            {
               selArgs = new String[]{Integer.toString(selectedRsrcType), Integer.toString(filterCategory)};
               sel = "RsrcType = ? and Cat1 = ?";
            }

            // Rows are grouped by type and categories; DESC applies only to the modification time,
            // so within a group the newest rows come first.
            loader = new CursorLoader(activity, SvcPf2.selUri, SvcPf2.projection, sel, selArgs, "RsrcType, Cat1, Cat2, dateTime(ModDt) DESC");
            break;
         }
         case SVC_PF_STATS:
         {
            // Unfiltered on purpose, so the category counts and the empty hint always reflect
            // every profile, whatever is selected.
            loader = new CursorLoader(activity, SvcPf2.selUri, SvcPf2.projection, null, null, null);
            break;
         }
         case INST_MSG_VW:
         {
            // The selection string is built from the signed-in user's id by
            // AppConstants.buildLocationFilter.
            String selection = AppConstants.buildLocationFilter(session.getUser().getUserId());
            loader = new CursorLoader(activity, InstMsg2.selUri, InstMsg2.projection, selection, null, null);
            break;
         }
         case DASHBOARD_CNT:
         {
            loader = new CursorLoader(activity, DashBoardCountView.uri, null, null, null, null);
            break;
         }
         default:
         {
            Log.i("SwiftApp", simpleClassName + ".onCreateLoader(....)--->DFLT");
            loader = null;
            break;
         }
      }

      return(loader);
   }

   @Override
   public void onLoadFinished(Loader loader, Object dataObj)
   {
      dispatchLoad(loader, (Cursor)dataObj);
   }

   /**
    * Sends each loaded cursor to its handler by loader id. The SVC_PF branch also runs two direct
    * provider queries and closes their cursors itself.
    */
   public void dispatchLoad(Loader<Cursor> loader, Cursor cursor)
   {
      // Moves the cursor back to before its first row so reading starts from the top, even when
      // the loader delivers a cursor that was already read.
      cursor.moveToPosition(-1);
      switch(ViewType.fromCode(loader.getId()))
      {
         case SVC_PF:
         {
            // Kept for the fling check, which ignores gestures while the list has three or fewer
            // rows.
            serviceCount = cursor.getCount();
            // Ordering by IsDflt DESC puts a default location, if there is one, in the first row,
            // which is the only row checked for hasPrefLoc.
            Cursor locCursor = activity.getContentResolver().query(UserLocView.uri, UserLocView.projection, null, null, "IsDflt DESC, Status DESC, dateTime(ModDt) DESC");
            Cursor billingLocCursor = activity.getContentResolver().query(UserInfo2.selUri, UserInfo2.addressProjection, null, null, null);
            List<UserLoc> locs = new ArrayList<UserLoc>();
            boolean hasPrefLoc = false;
            if(locCursor != null)
            {
               if(locCursor.getCount() > 0)
               {
                  locs = new UserLocMapper().readUserLocList(locCursor);
                  // Only the first mapped location is checked, so the list is treated as having a
                  // default when its top entry is the default.
                  if(locs.get(0).getIsDflt() > 0)
                  {
                     hasPrefLoc = true;
                  }
               }
            }

            // the billing location goes last when a default location exists, otherwise first
            if(hasPrefLoc)
            {
               // With a default location present, the billing location is added after all user
               // locations.
               UserLoc billingLoc = new BillingLocMapper().readBillingLoc(billingLocCursor);
               locs.add(billingLoc);
               serviceList.setAdapter(new SvcPfAdapter(activity, navigator, new SvcPfMapper().readSvcPfList(cursor), locs));
            }
            else
            {
               // With no default location, the billing location goes first and the user locations
               // follow in query order.
               List<UserLoc> finalLocs = new ArrayList<UserLoc>();
               UserLoc billingLoc = new BillingLocMapper().readBillingLoc(billingLocCursor);
               finalLocs.add(billingLoc);
               for(UserLoc loc : locs)
               {
                  finalLocs.add(loc);
               }
               serviceList.setAdapter(new SvcPfAdapter(activity, navigator, new SvcPfMapper().readSvcPfList(cursor), finalLocs));
            }

            // These cursors come straight from the ContentResolver rather than a loader, so they
            // are closed here after mapping.
            if(locCursor != null)
            {
               locCursor.close();
            }
            if(billingLocCursor != null)
            {
               billingLocCursor.close();
            }
            // Scrolls back to the row that was first visible when the fragment last paused.
            serviceList.setSelection(listScrollPosition);
            break;
         }
         case SVC_PF_STATS:
         {
            // Shows the setup hint when there are no profiles at all, then refreshes the
            // per-category counts.
            List<SvcPf> svcPfList = new SvcPfMapper().readSvcPfList(cursor);
            if(svcPfList.size() == 0)
            {
               emptyLayout.setVisibility(View.VISIBLE);
            }
            else
            {
               emptyLayout.setVisibility(View.GONE);
            }
            countByRsrcType(svcPfList);
            break;
         }
         case INST_MSG_VW:
         {
            // The count is stored even before the menu exists; onCreateOptionsMenu shows it later
            // through updateInstMsgCount.
            instMsgCount = cursor.getCount();
            if(instMsgCountText != null)
            {
               updateInstMsgCount();
            }
            break;
         }
         case DASHBOARD_CNT:
         {
            // Only the first mapped row is read; a notice count above zero turns the indicator on.
            hasNotice = new DashboardCntMapper().readDashboardCntList(cursor).get(0).getSvcNotice() > 0;
            showNotice(hasNotice);
            break;
         }
         default:
         {
            Log.i("SwiftApp", simpleClassName + ".onLoadFinished(....)--->DFLT");
            break;
         }
      }
   }

   @Override
   public void onLoaderReset(Loader loader)
   {

   }

   /**
    * Saves the first visible row into the shared static before the list goes off screen.
    */
   @Override
   public void onPause()
   {
      listScrollPosition = serviceList.getFirstVisiblePosition();
      super.onPause();
   }

   /**
    * initLoader reuses an existing SVC_PF loader and its data, so returning here does not query
    * again unless the loader was restarted.
    */
   @Override
   public void onResume()
   {
      super.onResume();
      getLoaderManager().initLoader(ViewType.SVC_PF.getCode(), null, this);
      // When a category was selected, its button, filter backgrounds and labels are put back on
      // screen; otherwise the category bar stays hidden.
      if(selectedButtonId != R.id.svcPfFragAllFl)
      {
         selectButton(selectedButtonId);
         setFilter(filterCategory, filterState);
         ServiceCategory type = ServiceCategory.fromCode(selectedRsrcType);
         showCategory(type);
         categoryLayout.setVisibility(View.VISIBLE);
      }
      else
      {
         categoryLayout.setVisibility(View.GONE);
      }
   }

   /**
    * Writes the keys that onCreate reads back after the fragment is recreated.
    */
   @Override
   public void onSaveInstanceState(Bundle bundle)
   {
      super.onSaveInstanceState(bundle);
      bundle.putInt("RsrcType_Key", selectedRsrcType);
      bundle.putInt("SelBtn_Key", selectedButtonId);
      bundle.putInt("FilterBtn_Key", filterCategory);
      bundle.putInt("FilterState_Key", filterState);
      bundle.putIntegerArrayList("FilterStates_Key", filterStates);
   }

   /**
    * Replaces the action bar content with this screen's title and wires the home, message and
    * notice items.
    */
   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
   {
      // Clears items already in the menu before inflating this screen's menu resource.
      menu.clear();
      inflater.inflate(R.menu.sa_all_ab_mn, menu);
      actionBar.setDisplayShowTitleEnabled(false);
      actionBar.setDisplayShowCustomEnabled(true);
      actionBar.setIcon(R.mipmap.ic_sa_service_profile_ab);
      View customBar = activity.getLayoutInflater().inflate(R.layout.action_bar, null);
      TextView tv = (TextView)customBar.findViewById(R.id.actionBarTitleTv);
      tv.setText( R.string.titleServiceProfiles);
      // Tapping the custom title opens the help and support screen.
      tv.setOnTouchListener(new PressStateListener(null, helpBg, new PressStateListener.ReleaseCallback()
      {
         @Override
         public void onRelease()
         {
            Log.i("SwiftApp", simpleClassName + ".onCreateOptionsMenu(Menu menu, MenuInflater inflater)---->Menu clicked");
            navigator.onNavigate(ScreenId.HELP_SUPPORT, new Bundle());
         }
      }));

      actionBar.setCustomView(customBar);

      MenuItem mi = menu.findItem(R.id.abMnHomeItem);
      View view1 = mi.getActionView();
      view1.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            navigator.onNavigate(ScreenId.SA_MAIN, new Bundle());
         }
      });
      mi.setVisible(true);

      // Binds instMsgCountText here; until this runs, the INST_MSG_VW handler only stores the
      // count.
      mi = menu.findItem(R.id.mainActAbMnMsgItem);
      View view2 = mi.getActionView();
      instMsgCountText = (TextView)view2.findViewById(R.id.saAbMnNewInstMsgCntTv);
      view2.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            navigator.onNavigate(ScreenId.INST_MSG_FRAG, new Bundle());
         }
      });
      mi.setVisible(true);

      // Binds the notice item and its indicator together, which lets showNotice check
      // noticeMenuItem alone.
      noticeMenuItem = menu.findItem(R.id.mainActAbMnNoticeItem);
      View view3 = noticeMenuItem.getActionView();
      noticeIndicator = (ImageView)view3.findViewById(R.id.saAbMnNoticeIndicatorL1Img);
      view3.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View view)
         {
            navigator.onNavigate(ScreenId.REQ_NOTICE, new Bundle());
         }
      });

      // Applies the count and notice state stored by loads that finished before the menu was
      // built.
      updateInstMsgCount();

      showNotice(hasNotice);

      super.onCreateOptionsMenu(menu, inflater);
   }
}
