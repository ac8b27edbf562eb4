/*
 * Shows the user's accepted and rendered service requests in a list, with per-category counts, a
 * today count, sort options and a category filter and a today filter, all fed by CursorLoaders.
 * onCreate registers five loaders keyed by ViewType codes. onCreateLoader builds each query from
 * the shared fields rsrcTypeFilter and calFilterBtnId, and handleCursor sends each finished
 * cursor, by loader id, to the matching view update. Touch listeners on the category frames, the
 * All frame, the today layout and the sort radio group change those fields and then restart the
 * list loader, and for some of them the today-count loader. A photo chosen from a row goes to the
 * camera through PhotoCapture, returns in onActivityResult, and is uploaded on a background thread
 * before it is stored through the content resolver.
 */
package com.valdetec.swiftapp.svcreq;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.valdetec.lib.mapper.CountMapper;
import com.valdetec.lib.mapper.DashboardCntMapper;
import com.valdetec.lib.mapper.ReqSvcVwMapper;
import com.valdetec.lib.model.BasicPairIntInt;
import com.valdetec.lib.model.DashboardCntVw;
import com.valdetec.lib.model.ReqSvcVw;
import com.valdetec.lib.model.SecMsgResp;
import com.valdetec.lib.model.SvcPhoto;
import com.valdetec.lib.util.AppConfig.Limits;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.lib.util.ServiceHttpClient;
import com.valdetec.lib.util.SwiftProviderContract.DashBoardCountView;
import com.valdetec.lib.util.SwiftProviderContract.InstMsg2;
import com.valdetec.lib.util.SwiftProviderContract.ReqSvcView;
import com.valdetec.lib.util.SwiftProviderContract.SvcPhoto2;
import com.valdetec.lib.util.Codes.ActionType;
import com.valdetec.lib.util.Codes.DateTimeFormat;
import com.valdetec.lib.util.Codes.RequestStatus;
import com.valdetec.lib.util.Codes.ScreenId;
import com.valdetec.lib.util.Codes.ServiceCategory;
import com.valdetec.lib.util.Codes.SyncOperation;
import com.valdetec.lib.util.Codes.UpdateKind;
import com.valdetec.lib.util.Codes.ViewType;
import com.valdetec.lib.util.net.Endpoints;
import com.valdetec.swiftapp.R;
import com.valdetec.swiftapp.adapter.ReqSvcMgtAdapter;
import com.valdetec.swiftapp.anim.AppConstants;
import com.valdetec.swiftapp.dialog.MessageDialog;
import com.valdetec.swiftapp.handlers.NotifListenerWithHandler;
import com.valdetec.swiftapp.handlers.PressDrawableListener;
import com.valdetec.swiftapp.handlers.PressStateListener;
import com.valdetec.swiftapp.handlers.PressThreeStateListener;
import com.valdetec.swiftapp.handlers.ReleaseFeedbackListener;
import com.valdetec.swiftapp.handlers.UiCallback;
import com.valdetec.swiftapp.listitem.PhotoCapture;
import com.valdetec.swiftapp.service.UserService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists and filters the user's service requests.
 */
public class ReqSvcMgtFragment extends Fragment implements LoaderManager.LoaderCallbacks, BundleActionListener, SvcPhotoListener, NotifListenerWithHandler {

    /**
     * Reassigned in every constructor call, so it holds the simple class name of the latest
     * instance; it only prefixes log messages.
     */
    private static String className;//used for logging...
    /**
     * One Gson instance serves all JSON work here: saving and restoring pendingPhoto, decoding row
     * view states in onPrimaryAction, and parsing upload responses in PhotoUploadTask.
     */
    private static Gson gson = SaUtil.createGson();

    private Activity activity;
    private ContentResolver contentResolver;
    private ActionBar actionBar;
    /**
     * Holds one pair per list row and is rebuilt on every REQ_SVC_VW load. onPrimaryAction
     * replaces entries by row index, so its size must match the rows of the current adapter.
     */
    private List<BasicPairIntInt> vwStates;
    /**
     * Static, so the last message count outlives this fragment instance. It is set from the row
     * count of the INST_MSG_VW cursor and rendered by updateNewMsgBadge.
     */
    private static int newMsgCount = 0;
    /**
     * Stays null until onCreateOptionsMenu runs, so setNoticeVisible does nothing before the menu
     * exists.
     */
    private MenuItem noticeMenuItem;
    private ImageView noticeIcon;
    /**
     * Caches the last DASHBOARD_CNT result so that onCreateOptionsMenu can apply it when the
     * loader finished before the menu was built.
     */
    private boolean hasNotice;

    /**
     * These drawables are loaded in onAttach. That runs before onCreateView, where the touch
     * listeners capture them when they are constructed.
     */
    private Drawable btnUpAltDrawable;
    private Drawable btnUpDrawable;
    private Drawable btnDownDrawable;
    private Drawable btnSelectedDrawable;
    private Drawable calFilterUpDrawable;
    private Drawable calFilterDownDrawable;
    private Drawable helpButtonDrawable;

    /**
     * Hidden or shown by vertical flings over the list.
     */
    private LinearLayout navLayout;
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

    /**
     * These labels show a category name alone, or the name with a count when that category has
     * matching requests.
     */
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
    private TextView todayCountText;
    private TextView newMsgCountText;
    private ListView reqSvcListView;
    private LinearLayout todayLayout;
    private LinearLayout setupHintLayout;

    /**
     * A singleton client that PhotoUploadTask uses to send the photo upload request.
     */
    private ServiceHttpClient payloadEncoder = ServiceHttpClient.getInstance();
    private UserService appSettings;
    private PhotoCapture photoCapture;
    private UiCallback navListener;

    private ReqSvcMgtAdapter reqSvcAdapter;
    /**
     * Static, so the first visible row captured in onPause survives recreation. It is reapplied
     * after every REQ_SVC_VW load.
     */
    private static int savedListPosition = 0;
    /**
     * -1 means no category filter; any other value is a ServiceCategory code read by the
     * today-count and list queries.
     */
    private int rsrcTypeFilter = -1;
    /**
     * The status that an upload response must decode to before the photo is stored locally.
     */
    private static RequestStatus validStatus = RequestStatus.VALID;
    /**
     * The photo waiting for a camera result. It is saved as JSON in onSaveInstanceState so it
     * survives recreation while the camera is open.
     */
    private SvcPhoto pendingPhoto;
    /**
     * True only between onPhotoSelected and a successful capture. On recreation it tells onCreate
     * to hand the restored photo back to photoCapture.
     */
    private boolean hasPhotoIntent = false;

    /**
     * Defaults to the All frame's id; onResume redraws the category selection only when this holds
     * another id.
     */
    private int selectedBtnId = R.id.reqSvcMgtFragAllFl;
    /**
     * -1 means no calendar filter and 0 means the today filter. The list query treats any other
     * value as "list everything".
     */
    private int calFilterBtnId = -1;
    private int calFilterState = 0;
    /**
     * Has a single entry, index 0, for the today layout. It is replaced wholesale by the list
     * restored in onCreate.
     */
    private ArrayList<Integer> calFilterStates = new ArrayList<Integer>(Arrays.asList(0));
    /**
     * Maps view id to category frame and is filled in onCreateView. The All frame is left out, so
     * selectButton never repaints it.
     */
    private Map<Integer, View> buttonViews = new HashMap<Integer, View>();
    /**
     * The row count of the last list load. Vertical flings hide or show the nav bar only when it
     * is above 3.
     */
    private int reqSvcCount = 0;

    public ReqSvcMgtFragment() {
        className = this.getClass().getSimpleName();
    }

    public static ReqSvcMgtFragment newInstance() {
        return new ReqSvcMgtFragment();
    }

    /**
     * Build a list of Pairs to mirror the views appearing within the ListView
     * widget wherein the objects are rendered upon the user interface.
     */
    private List<BasicPairIntInt> createPairList(int objectCount) {
        // Example: objectCount 3 gives (0,1), (1,1), (2,1). The first value is the row index that
        // onPrimaryAction later uses as the list position to replace; 0 gives an empty list.
        List<BasicPairIntInt> vwStates = new ArrayList<BasicPairIntInt>();

        for (int g = 0; g < objectCount; g++) {
            vwStates.add(new BasicPairIntInt(g, 1));//initialize every row state to 1
        }

        return vwStates;
    }

    /**
     * Handles a release on a category frame. The filter must be set before the restarts, because
     * onCreateLoader reads it when each loader is recreated. The per-category counts loader is not
     * restarted, since its query ignores rsrcTypeFilter.
     */
    private void reloadForRsrcType(int btnId, int rsrcType) {
        //update the button views to indicate being selected...
        selectButton(btnId);
        rsrcTypeFilter = rsrcType;//set the filtering attribute to allow for resource type based filtering based upon the source of a button touch-event...
        //update the counts
        this.getLoaderManager().restartLoader(ViewType.REQ_SVC_VW_STATS_TODAY.getCode(), null, this);
        //request the list be updated...
        this.getLoaderManager().restartLoader(ViewType.REQ_SVC_VW.getCode(), null, this);
    }

    /**
     * Tallies rows per resource type. Example: rows with types 2, 2, 5 give {2=2, 5=1}. An empty
     * list gives an empty map, which leaves every label without a count.
     */
    private void showCountsFor(List<ReqSvcVw> rsvlist) {
        Map<Integer, Integer> countMap = new HashMap<Integer, Integer>();//create the map used to show service counts by resource type
        for (ReqSvcVw rsv : rsvlist) {
            int rsrcType = rsv.getRsrcType();

            if (countMap.containsKey(rsrcType)) {
                int cntValue = countMap.get(rsrcType);//get the count value

                countMap.put(rsrcType, ++cntValue);//update the map with the updated count value
            } else {
                countMap.put(rsrcType, 1);//add a new entry to the count map
            }
        }

        //invoke the method used to render the values within the count map...
        showCategoryCounts(countMap);
    }

    /**
     * Updates the TextView elements based upon each Resource Category/Type
     * matching a key within the HashMap passed to this method.
     */
    private void showCategoryCounts(Map<Integer, Integer> countMap) {
        // Every map entry adds to this total, including a code that matches none of the nine cases
        // below.
        int total = 0;//collects the total counts from all resource types

        //reset all counts (defaults)...
        petCareText.setText(getString(R.string.lblPetCare));
        tutoringText.setText(getString(R.string.lblTutoring));
        cleanerText.setText(getString(R.string.lblCleaner));
        landscapeText.setText(getString(R.string.lblLandscape));
        helperText.setText(getString(R.string.lblAssistant));
        handymanText.setText(getString(R.string.lblHandyman));
        electricianText.setText(getString(R.string.lblElectrician));
        plumberText.setText(getString(R.string.lblPlumber));
        childCareText.setText(getString(R.string.lblChildCare));

        // Categories missing from the map keep the plain label set above. Example: {PET_CARE
        // code=3} formats the pet care label through valStrInt with the label and 3, and the All
        // label then shows 3.
        for (Map.Entry<Integer, Integer> entry : countMap.entrySet()) {
            int cntVal = entry.getValue();

            total = total + entry.getValue();

            switch (ServiceCategory.fromCode(entry.getKey())) {
                case PET_CARE:
                    petCareText.setText(entry.getValue() > 0?
                            String.format(getString(R.string.valStrInt), getString(R.string.lblPetCare), cntVal):
                            getString(R.string.lblPetCare));
                    break;

                case TUTORING:
                    tutoringText.setText(entry.getValue() > 0?
                            String.format(getString(R.string.valStrInt), getString(R.string.lblTutoring), cntVal):
                            getString(R.string.lblTutoring));
                    break;

                case CLEANER:
                    cleanerText.setText(entry.getValue() > 0?
                            String.format(getString(R.string.valStrInt), getString(R.string.lblCleaner), cntVal):
                            getString(R.string.lblCleaner));
                    break;

                case LANDSCAPE:
                    landscapeText.setText(entry.getValue() > 0?
                            String.format(getString(R.string.valStrInt), getString(R.string.lblLandscape), cntVal):
                            getString(R.string.lblLandscape));
                    break;

                case HELPER:
                    helperText.setText(entry.getValue() > 0?
                            String.format(getString(R.string.valStrInt), getString(R.string.lblAssistant), cntVal):
                            getString(R.string.lblAssistant));
                    break;

                case HANDYMAN:
                    handymanText.setText(entry.getValue() > 0?
                            String.format(getString(R.string.valStrInt), getString(R.string.lblHandyman), cntVal):
                            getString(R.string.lblHandyman));
                    break;

                case ELECTRICIAN:
                    electricianText.setText(entry.getValue() > 0?
                            String.format(getString(R.string.valStrInt), getString(R.string.lblElectrician), cntVal):
                            getString(R.string.lblElectrician));
                    break;

                case PLUMBER:
                    plumberText.setText(entry.getValue() > 0?
                            String.format(getString(R.string.valStrInt), getString(R.string.lblPlumber), cntVal):
                            getString(R.string.lblPlumber));
                    break;

                case CHILD_CARE:
                    childCareText.setText(entry.getValue() > 0?
                            String.format(getString(R.string.valStrInt), getString(R.string.lblChildCare), entry.getValue()):
                            getString(R.string.lblChildCare));
                    break;
            }
        }

        // The All label carries a number only when the summed total is positive; otherwise it
        // shows the bare label.
        allCountText.setText(total > 0?
                String.format(getString(R.string.valStrInt), getString(R.string.lblAll), total):
                getString(R.string.lblAll));
    }

    /**
     * When visible, the notice icon runs the fade animation from AppConstants; hiding it clears
     * the animation. Before the menu exists the call has no effect, and hasNotice is replayed
     * later.
     */
    private void setNoticeVisible(boolean visible) {
        if(noticeMenuItem != null) {
            noticeMenuItem.setVisible(visible);

            Animation animation = visible? AppConstants.getFadeAnimation(): null;

            noticeIcon.setAnimation(animation);
        }
    }


    /**
     * Stores the id so that onSaveInstanceState and onResume can reapply it. Each registered frame
     * gets the selected drawable if its key matches and the up drawable otherwise, so passing the
     * All frame's id resets every category frame.
     */
    private void selectButton(int btnId) {
        selectedBtnId = btnId;

        for (Map.Entry<Integer, View> entry : buttonViews.entrySet()) {
            Drawable selectedDrawable = entry.getKey() == btnId? btnSelectedDrawable: btnUpDrawable;

            entry.getValue().setBackground(selectedDrawable);
        }

        // Runs after the backgrounds change so each category frame recomputes its drawable state.
        refreshButtonStates();
    }

    /**
     * Only index 0 exists. btnId -1 zeroes every entry, and btnId 0 stores the given state.
     * Example: from state 0, a release on the today layout calls (0,1) and shows the down
     * drawable; the next release calls (-1,0) and restores the up drawable.
     */
    private void selectCalFilter(int btnId, int state) {
        calFilterBtnId = btnId;//set the selected button id for the calendar filter...
        calFilterState = state;//set the filter button state...

        for (int g = 0; g < calFilterStates.size(); g++) {
            if(g == btnId) {
                calFilterStates.set(g, state);
            } else {
                calFilterStates.set(g, 0);
            }
        }

        // Entry 0 alone decides the today layout's look: zero shows the up drawable, any other
        // value the down drawable.
        todayLayout.setBackground(calFilterStates.get(0) == 0? calFilterUpDrawable: calFilterDownDrawable);
    }

    /**
     * Inserts the photo into the local content provider.
     */
    private Uri insertPhoto(SvcPhoto svcPhoto) {
        // Called from PhotoUploadTask only after the server has accepted the upload; it returns
        // the provider's URI for the new row.
        return contentResolver.insert(SvcPhoto2.insUri, buildContentValues(svcPhoto));
    }

    private void hideNavBar() {
        navLayout.setVisibility(View.GONE);
    }

    private void showNavBar() {
        navLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Reached by a right-to-left fling and navigates with an empty bundle.
     */
    private void openReqSvcHistory() {
        Bundle bundle = new Bundle();

        navListener.onNavigate(ScreenId.REQ_SVC_HIST, bundle);
    }

    private void onSwipeRight() {
        //no action is taken for a right swipe
    }

    /**
     * The All frame is not refreshed here, matching its absence from buttonViews.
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

    private void updateNewMsgBadge() {
        //the badge exists only once the options menu has been created
        if(newMsgCountText == null) {
            return;
        }

        // The number is written on every call, but the badge is shown only for a count above zero.
        newMsgCountText.setText(String.valueOf(newMsgCount));

        if(newMsgCount > 0) {
            newMsgCountText.setVisibility(View.VISIBLE);
        } else {
            newMsgCountText.setVisibility(View.GONE);
        }
    }

    /**
     * Rewinds the cursor to before its first row, so reading forward starts at the first row even
     * if this cursor was read already, as when a loader redelivers a finished result.
     */
    public void handleCursor(Loader<Cursor> loader, Cursor cursor) {
        cursor.moveToPosition(-1);

        // The loader id is the ViewType code passed to initLoader or restartLoader, so each case
        // matches one query built in onCreateLoader.
        switch (ViewType.fromCode(loader.getId())) {
            case REQ_SVC_VW_STATS:
                List<ReqSvcVw> rsvlist = new ReqSvcVwMapper().map(cursor);

                // Fed by the query restricted only to ACCEPT and RENDERED statuses, so the
                // category counts never follow the category or today filter.
                showCountsFor(rsvlist);//show service-count per category...
                break;

            case REQ_SVC_VW_STATS_TODAY:
                // The count comes from countProjection, and the query follows the category filter
                // as well as today's date range.
                int todayCount = new CountMapper().readCount(cursor);//get the number of services requests for today...

                todayCountText.setText(String.format(getString(R.string.valStrInt), getString(R.string.lblToday), todayCount));//show the number of service requests for the present day
                break;

            case REQ_SVC_VW:
                // Kept for the fling handler, which moves the nav bar only when there are more
                // than 3 rows.
                reqSvcCount = cursor.getCount();//get the number of records within the REQ_SVC_VW
                List<ReqSvcVw> reqSvcVws = new ReqSvcVwMapper().map(cursor);

                //determine if the ListView has content & show any instructional message...
                if(reqSvcVws.size() == 0) {
                    setupHintLayout.setVisibility(View.VISIBLE);//make the setup message visible
                } else {
                    setupHintLayout.setVisibility(View.GONE);//hide the hint message as a list-row is about to be added to the ListView object
                }

                //create the list
                vwStates = createPairList(reqSvcVws.size());//build view-state list for the rows within the ListView

                // A new adapter is built for every load, and the fragment itself is passed in so
                // that rows can call back into it.
                reqSvcAdapter = new ReqSvcMgtAdapter(activity, this, navListener, reqSvcVws, vwStates);//create the adapter used to populate the ListView...
                reqSvcListView.setAdapter(reqSvcAdapter);//set the adpater used to render the ListView
                reqSvcListView.setSelection(savedListPosition);//required to ensure the list retains its position after rotation or pause-resume behaviors
                break;

            case INST_MSG_VW:
                // The badge shows the number of rows returned by the message query.
                newMsgCount = cursor.getCount();

                updateNewMsgBadge();
                break;

            case DASHBOARD_CNT:
                List<DashboardCntVw> dashboardCntVwList = new DashboardCntMapper().readDashboardCntList(cursor);
                // Only the first row is consulted; a positive notice count shows the notice menu
                // item.
                hasNotice = dashboardCntVwList.get(0).getSvcNotice() > 0;

                setNoticeVisible(hasNotice);
                break;

            default:
                Log.i("SwiftApp", className + ".onLoadFinished(....)--->DFLT");
                break;
        }
    }

    /**
     * Maps the photo onto the column values used by the content provider.
     */
    public ContentValues buildContentValues(SvcPhoto svcPhoto) {
        // Keys are the provider's column names. CrtDt is stored as text formatted with DT_TM_FMT,
        // and IsUploaded carries the flag set to 0 in onActivityResult.
        ContentValues values = new ContentValues();

        values.put("SvcPhotoId", svcPhoto.getSvcPhotoId());
        values.put("ReqUserId", svcPhoto.getReqUserId());
        values.put("SvcReqId", svcPhoto.getSvcReqId());
        values.put("RsrcType", svcPhoto.getRsrcType());
        values.put("FileName", svcPhoto.getFileName());
        values.put("ThumbPhoto", svcPhoto.getThumbPhoto());
        values.put("ThumbSize", svcPhoto.getThumbSize());
        values.put("Photo", svcPhoto.getPhoto());
        values.put("PhotoSize", svcPhoto.getPhotoSize());
        values.put("IsPublic", svcPhoto.getIsPublic());
        values.put("CrtDt", SaUtil.formatDate(svcPhoto.getCrtDt(), DateTimeFormat.DT_TM_FMT));
        values.put("IsUploaded", svcPhoto.getIsUpload());

        return values;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 111 is the request code that onPhotoSelected passes to dispatchCameraIntent3, so only
        // that camera result is handled.
        switch (requestCode) {
            case 111:
                //if the capture succeeded...
                if (resultCode == activity.RESULT_OK) {
                    // pendingPhoto must already be set, either by onPhotoSelected or by the
                    // restore in onCreate. A photo id of 0 below counts as a failed capture.
                    photoCapture.processPhoto();

                    //associate the photo to this fragment
                    if (pendingPhoto.getSvcPhotoId() != 0) {
                        pendingPhoto.setSvcUserId(appSettings.getUserId());
                        pendingPhoto.setIsPublic(1);//mark the photo as public
                        pendingPhoto.setIsUpload(0);//set the upload status flag
                        pendingPhoto.setCrtDt(new Date());

                        // The upload runs on its own thread so the network call stays off the main
                        // thread; storing the photo or showing the failure dialog happens inside
                        // the task.
                        Thread uploadThread = new Thread(new PhotoUploadTask(pendingPhoto));
                        uploadThread.start();

                        // Cleared so a later save and restore no longer hands the photo back to
                        // photoCapture.
                        hasPhotoIntent = false;//set the flag to disallow future/redundant calls to the Intent...
                    } else {
                        String failTitle = getString(R.string.msgUserPhotoAddFail);
                        MessageDialog dialog = MessageDialog.newInstance(ActionType.ADD, failTitle);

                        dialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
                    }
                } else {
                    Log.i("SwiftApp", className + ".onActivityResult(...)--->resultCode != activity.RESULT_OK");
                }
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        //retrieve the controlling Activity...
        if (context instanceof Activity) {
            activity = (Activity) context;
            actionBar = activity.getActionBar();
            appSettings = UserService.getInstance(activity);
            contentResolver = activity.getContentResolver();
            btnUpAltDrawable = activity.getDrawable(R.drawable.sa_border_std2_btn_up_db);
            btnUpDrawable = activity.getDrawable(R.drawable.sa_border_std_btn_up_db);//drawable indicating a non-selected state...
            btnDownDrawable = activity.getDrawable(R.drawable.sa_border_std_btn_down_dr);
            btnSelectedDrawable = activity.getDrawable(R.drawable.sa_border_std_btn_up_dr);
            calFilterUpDrawable = activity.getDrawable(R.drawable.sa_border_std_btn_up_dr3);
            calFilterDownDrawable = activity.getDrawable(R.drawable.sa_border_std_btn_down_dr3);
            helpButtonDrawable = activity.getDrawable(R.drawable.sa_border_std_btn_down);

            //get the reference to the Activity implementing the UiCallback interface...
            try {
                // Every navigation and the sync alert go through this callback, so a host that
                // does not implement UiCallback fails here, with the host named in the exception.
                navListener = (UiCallback) activity;
            } catch (ClassCastException cce) {
                Log.i("SwiftApp", className + ".onAttach(Activity activity)--->CCX<" + cce.getMessage() + ">");
                throw new ClassCastException(activity.toString() + " missing implementation!");
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        // The bundle keys read below must match those written in onSaveInstanceState.
        super.onCreate(bundle);

        // Created before the restore so that setPhoto can be called on it when a capture was
        // pending.
        photoCapture = new PhotoCapture(activity, this);//create the PhotoCapture object

        if (bundle != null) {
            rsrcTypeFilter = bundle.getInt("RsrcType_Key");//get the resource-type value from the bundled data...
            selectedBtnId = bundle.getInt("SelBtn_Key");
            // Gson writes a null photo as the JSON literal null, and reading that back gives null
            // again, so an empty pendingPhoto round-trips as null.
            pendingPhoto = gson.fromJson(bundle.getString("Content_Key"), SvcPhoto.class);
            hasPhotoIntent = bundle.getBoolean("HasPhotoIntent_Key");

            if (hasPhotoIntent) {
                photoCapture.setPhoto(pendingPhoto);
            }

            calFilterBtnId = bundle.getInt("CalFilterBtn_Key");
            calFilterState = bundle.getInt("CalFilterState_Key");
            calFilterStates = bundle.getIntegerArrayList("CalFilterStates_Key");
        }

        //create the Loader used when counting ReqSvcVw records...
        getLoaderManager().initLoader(ViewType.REQ_SVC_VW_STATS.getCode(), null, this);
        //create the loader used to view the number of service request for the present day...
        getLoaderManager().initLoader(ViewType.REQ_SVC_VW_STATS_TODAY.getCode(), null, this);
        //create the Loader for the main ListView...
        getLoaderManager().initLoader(ViewType.REQ_SVC_VW.getCode(), null, this);
        //create the Loader used to query the number of new messages...
        getLoaderManager().initLoader(ViewType.INST_MSG_VW.getCode(), null, this);
        //notice count Loader...
        getLoaderManager().initLoader(ViewType.DASHBOARD_CNT.getCode(), null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader;
        // The day range is fixed when the loader is created. A loader built before midnight keeps
        // filtering on the earlier day until it is restarted.
        Date present = new Date();
        String stod = SaUtil.formatStartOfDay(present);
        String etod = SaUtil.formatEndOfDay(present);
        // Starts with " and " so it can be appended after a status clause, comparing ReqDt through
        // SQLite datetime() against the day's start and end.
        String todayFilter = " and datetime(ReqDt) between datetime('" + stod + "') and datetime('" + etod + "')";

        switch (ViewType.fromCode(id)) {
            case REQ_SVC_VW_STATS:
                // Only ACCEPT and RENDERED statuses count; the same two arguments follow any
                // category argument in each filtered query below.
                String cntSelection = "ReqStatus in(?, ?)";
                String[] cntSelectionArgs = new String[]{
                        Integer.toString(RequestStatus.ACCEPT.getCode()),
                        Integer.toString(RequestStatus.RENDERED.getCode())
                };

                loader = new CursorLoader(activity, ReqSvcView.uri, ReqSvcView.projection, cntSelection, cntSelectionArgs, null);
                break;

            case REQ_SVC_VW_STATS_TODAY:
                String selection = "ReqStatus in(?, ?)" + todayFilter;
                String[] selectionArgs = new String[]{
                        Integer.toString(RequestStatus.ACCEPT.getCode()),
                        Integer.toString(RequestStatus.RENDERED.getCode())
                };

                // The today count also follows the category filter. The category argument comes
                // first to match the first placeholder.
                if(rsrcTypeFilter != -1) {
                    selection = "RsrcType = ? and ReqStatus in(?, ?)" + todayFilter;
                    selectionArgs = new String[]{
                            Integer.toString(rsrcTypeFilter),
                            Integer.toString(RequestStatus.ACCEPT.getCode()),
                            Integer.toString(RequestStatus.RENDERED.getCode())};
                }

                loader = new CursorLoader(activity, ReqSvcView.uri, ReqSvcView.countProjection, selection, selectionArgs, null);
                break;

            case REQ_SVC_VW:
                String sortOrder = "dateTime(ReqDt) ASC, dateTime(ModDt) DESC";

                /*
                 * The filtering combines the resource-type filter and the calendar (today) filter;
                 * a calendar filter other than "today" lists every request.
                 */
                String serviceSelection;//filtering applied to the REQ_SVC_VW query
                String[] serviceSelectionArgs;//arguments of the REQ_SVC_VW filtering

                // Example: with the PLUMBER code and calFilterBtnId 0, the query filters by
                // category, status and today. With the PLUMBER code and -1, it filters by category
                // and status. With no category and 0, it filters by status and today. Any calendar
                // id other than -1 or 0 drops the whole where clause, so rows of every status and
                // category are listed.
                if(rsrcTypeFilter == -1 && calFilterBtnId == -1) {//no filtering
                    serviceSelection = "ReqStatus in(?, ?)";
                    serviceSelectionArgs = new String[]{
                            Integer.toString(RequestStatus.ACCEPT.getCode()),
                            Integer.toString(RequestStatus.RENDERED.getCode())
                    };
                } else if(rsrcTypeFilter == -1 && calFilterBtnId != -1) {//ONLY APPLY THE CALENDAR FILTER...
                    //handle the day-filtering
                    if(calFilterBtnId == 0) {//create date-related filtering partial query statement
                        serviceSelection = "ReqStatus in(?, ?)" + todayFilter;
                        serviceSelectionArgs = new String[]{
                                Integer.toString(RequestStatus.ACCEPT.getCode()),
                                Integer.toString(RequestStatus.RENDERED.getCode())
                        };
                    } else {
                        //clear the selectionArgs to ensure no-filtering occurs to allow full listing
                        serviceSelection = null;
                        serviceSelectionArgs = null;
                    }
                } else if(rsrcTypeFilter != -1 && calFilterBtnId == -1) {//ONLY APPLY THE rsrcType FILTER...
                    serviceSelection = "RsrcType = ? and ReqStatus in(?, ?)";
                    serviceSelectionArgs = new String[]{
                            Integer.toString(rsrcTypeFilter),
                            Integer.toString(RequestStatus.ACCEPT.getCode()),
                            Integer.toString(RequestStatus.RENDERED.getCode())
                    };
                } else if(rsrcTypeFilter != -1 && calFilterBtnId != -1) {//APPLY rsrcType & calFilter...
                    if(calFilterBtnId == 0) {//apply the date-filter
                        serviceSelection = "RsrcType = ? and ReqStatus in(?, ?)" + todayFilter;
                        serviceSelectionArgs = new String[]{
                                Integer.toString(rsrcTypeFilter),
                                Integer.toString(RequestStatus.ACCEPT.getCode()),
                                Integer.toString(RequestStatus.RENDERED.getCode())};
                    } else {
                        //clear the selectionArgs to ensure no filtering occurs to allow full listing
                        serviceSelection = null;
                        serviceSelectionArgs = null;
                    }
                } else {//APPLY NO FILTERS
                    serviceSelection = null;
                    serviceSelectionArgs = null;
                }

                //order by previously selected ordering...
                UpdateKind orderBy = appSettings.getSettingEnum(0);

                if(orderBy == UpdateKind.MESSAGE) {
                    sortOrder = "dateTime(MsgDt) DESC, dateTime(ReqDt) ASC";
                } else if(orderBy == UpdateKind.STATUS) {
                    sortOrder = "ReqStatus, dateTime(ReqDt) ASC";
                } else if(orderBy == UpdateKind.UPDATES) {
                    sortOrder = "dateTime(ModDt) DESC, dateTime(ReqDt) ASC";
                }

                loader = new CursorLoader(activity, ReqSvcView.uri, ReqSvcView.projection, serviceSelection, serviceSelectionArgs, sortOrder);
                break;

            case INST_MSG_VW://get the instant messages associated to the User.ID value...
                // The selection is built by AppConstants from the user id and carries no
                // arguments.
                String joinedLoc = AppConstants.buildLocationFilter(appSettings.getUser().getUserId());

                loader = new CursorLoader(activity, InstMsg2.selUri, InstMsg2.projection, joinedLoc, null, null);
                break;

            case DASHBOARD_CNT:
                // A null projection and selection request every column of every row; handleCursor
                // reads only the first row.
                loader = new CursorLoader(activity, DashBoardCountView.uri, null, null, null, null);
                break;

            default:
                Log.i("SwiftApp", className + ".onCreateLoader(....)--->DFLT");
                // An unknown id yields a null loader, and onCreateLoader just logs it.
                loader = null;
        }

        return loader;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first makes this fragment's inflated items replace what the menu already held.
        menu.clear();
        inflater.inflate(R.menu.sa_all_ab_mn, menu);

        //build the action-bar...
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setIcon(R.mipmap.ic_sa_service_mgt_ab);

        //create ActionBar custom view...
        View actionBarView = activity.getLayoutInflater().inflate(R.layout.action_bar, null);
        TextView title = (TextView) actionBarView.findViewById(R.id.actionBarTitleTv);

        title.setText(R.string.titleReqSvcMgt);//update the ActionBar title...

        // The title doubles as a help button: it shows helpButtonDrawable while pressed and
        // navigates to help support on release.
        title.setOnTouchListener(new PressStateListener(null, helpButtonDrawable, new PressStateListener.ReleaseCallback() {
            @Override
            public void onRelease() {
                navListener.onNavigate(ScreenId.HELP_SUPPORT, new Bundle());
            }
        }));

        actionBar.setCustomView(actionBarView);

        //action bar menu handling...
        MenuItem homeItem = menu.findItem(R.id.abMnHomeItem);
        View home = homeItem.getActionView();
        home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navListener.onNavigate(ScreenId.SA_MAIN, new Bundle());
            }
        });

        homeItem.setVisible(true);

        //=====================================================MESSAGE MENU ITEM===========================================================
        MenuItem messageItem = menu.findItem(R.id.mainActAbMnMsgItem);
        View messageItemActionView = messageItem.getActionView();
        // Captured here so that updateNewMsgBadge has a target; until this runs, it returns early.
        newMsgCountText = (TextView) messageItemActionView.findViewById(R.id.saAbMnNewInstMsgCntTv);
        messageItemActionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navListener.onNavigate(ScreenId.INST_MSG_FRAG, new Bundle());
            }
        });

        messageItem.setVisible(true);

        //notification menu item; control visibility..
        noticeMenuItem = menu.findItem(R.id.mainActAbMnNoticeItem);
        View noticeItemActionView = noticeMenuItem.getActionView();
        noticeIcon = (ImageView) noticeItemActionView.findViewById(R.id.saAbMnNoticeIndicatorL1Img);
        noticeItemActionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navListener.onNavigate(ScreenId.REQ_NOTICE, new Bundle());
            }
        });

        //=====================================================SERVICE REQUEST HISTORY MENU ITEM===========================================================
        MenuItem histItem = menu.findItem(R.id.abMnReqSvcHistItem);
        histItem.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navListener.onNavigate(ScreenId.REQ_SVC_HIST, new Bundle());
            }
        });

        histItem.setVisible(true);

        // Loaders may finish before the menu is created, so the cached message count and notice
        // flag are replayed now.
        updateNewMsgBadge();

        //if user has notices, show the menu item...otherwise, do not show the item
        setNoticeVisible(hasNotice);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.req_svc_mgt_frag, container, false);//inflate the layout of this fragment...

        //get reference to layout UI elements...
        navLayout = (LinearLayout) rootView.findViewById(R.id.reqSvcMgtFragNavLl);
        // Final so that the All frame's release action can start the refresh rotation on it.
        final ImageView refreshAllImg = (ImageView) rootView.findViewById(R.id.reqSvcMgtFragRefreshAllImg);

        allFrame = (FrameLayout) rootView.findViewById(R.id.reqSvcMgtFragAllFl);
        // The All frame uses a two-drawable press listener rather than the three-state one, which
        // is why it is kept out of buttonViews.
        allFrame.setOnTouchListener(new PressDrawableListener(btnUpAltDrawable, btnDownDrawable, new PressDrawableListener.ReleaseAction() {
            @Override
            public void onRelease() {
                selectButton(allFrame.getId());
                Animation anim = AnimationUtils.loadAnimation(activity, R.anim.ic_sa_rotate);
                refreshAllImg.startAnimation(anim);//begin the rotation of "refresh" button...

                //request a sync of the user's application state...
                Bundle bundle = new Bundle();
                // Asks the host activity, through onAlert, to run the user app-state sync.
                bundle.putInt("SvcType_Key", SyncOperation.SYNC_USER_APP_STATE.getCode());
                navListener.onAlert(bundle);

                // Both filter fields must be reset before the restarts below, because
                // onCreateLoader reads them.
                rsrcTypeFilter = -1;//allow all ReqSvc data to be displayed
                calFilterBtnId = -1;//do not apply any calendar filtering
                calFilterState = 0;//state of the calendar filter
                // Calling with (-1,0) zeroes entry 0, so the today layout returns to its up
                // drawable.
                selectCalFilter(calFilterBtnId, calFilterState);//reset the calendar filter
                getLoaderManager().restartLoader(ViewType.REQ_SVC_VW_STATS_TODAY.getCode(), null, ReqSvcMgtFragment.this);//request the statistic view count for the present day...
                getLoaderManager().restartLoader(ViewType.REQ_SVC_VW.getCode(), null, ReqSvcMgtFragment.this);//request the list be updated...
            }
        }));
        allCountText = (TextView) rootView.findViewById(R.id.reqSvcMgtFragAllTv);

        petCareFrame = (FrameLayout) rootView.findViewById(R.id.reqSvcMgtFragPetCareFl);
        // Each category frame gets the three-state listener with the selected, down and up
        // drawables; its release runs reloadForRsrcType with that frame's category code.
        petCareFrame.setOnTouchListener(new PressThreeStateListener(btnSelectedDrawable, btnDownDrawable, btnUpDrawable, new PressThreeStateListener.ReleaseAction() {
            @Override
            public void onRelease() {
                reloadForRsrcType(petCareFrame.getId(), ServiceCategory.PET_CARE.getCode());
            }
        }));
        petCareText = (TextView) rootView.findViewById(R.id.reqSvcMgtFragPetCareTv);

        tutoringFrame = (FrameLayout) rootView.findViewById(R.id.reqSvcMgtFragTutoringFl);
        tutoringFrame.setOnTouchListener(new PressThreeStateListener(btnSelectedDrawable, btnDownDrawable, btnUpDrawable, new PressThreeStateListener.ReleaseAction() {
            @Override
            public void onRelease() {
                //IT is important for this and all other buttons to pass the Button Id to permit its selected state to be retained upon rotation-type events
                reloadForRsrcType(tutoringFrame.getId(), ServiceCategory.TUTORING.getCode());
            }
        }));
        tutoringText = (TextView) rootView.findViewById(R.id.reqSvcMgtFragTutoringTv);

        cleanerFrame = (FrameLayout) rootView.findViewById(R.id.reqSvcMgtFragCleanerFl);
        cleanerFrame.setOnTouchListener(new PressThreeStateListener(btnSelectedDrawable, btnDownDrawable, btnUpDrawable, new PressThreeStateListener.ReleaseAction() {
            @Override
            public void onRelease() {
                reloadForRsrcType(cleanerFrame.getId(), ServiceCategory.CLEANER.getCode());
            }
        }));
        cleanerText = (TextView) rootView.findViewById(R.id.reqSvcMgtFragCleanerTv);

        landscapeFrame = (FrameLayout) rootView.findViewById(R.id.reqSvcMgtFragLandscapeFl);
        landscapeFrame.setOnTouchListener(new PressThreeStateListener(btnSelectedDrawable, btnDownDrawable, btnUpDrawable, new PressThreeStateListener.ReleaseAction() {
            @Override
            public void onRelease() {
                reloadForRsrcType(landscapeFrame.getId(), ServiceCategory.LANDSCAPE.getCode());
            }
        }));
        landscapeText = (TextView) rootView.findViewById(R.id.reqSvcMgtFragLandscapeTv);

        helperFrame = (FrameLayout) rootView.findViewById(R.id.reqSvcMgtFragHelperFl);
        helperFrame.setOnTouchListener(new PressThreeStateListener(btnSelectedDrawable, btnDownDrawable, btnUpDrawable, new PressThreeStateListener.ReleaseAction() {
            @Override
            public void onRelease() {
                reloadForRsrcType(helperFrame.getId(), ServiceCategory.HELPER.getCode());
            }
        }));
        helperText = (TextView) rootView.findViewById(R.id.reqSvcMgtFragHelperTv);

        handymanFrame = (FrameLayout) rootView.findViewById(R.id.reqSvcMgtFragHandymanFl);
        handymanFrame.setOnTouchListener(new PressThreeStateListener(btnSelectedDrawable, btnDownDrawable, btnUpDrawable, new PressThreeStateListener.ReleaseAction() {
            @Override
            public void onRelease() {
                reloadForRsrcType(handymanFrame.getId(), ServiceCategory.HANDYMAN.getCode());
            }
        }));
        handymanText = (TextView) rootView.findViewById(R.id.reqSvcMgtFragHandymanTv);

        electricianFrame = (FrameLayout) rootView.findViewById(R.id.reqSvcMgtFragElectricianFl);
        electricianFrame.setOnTouchListener(new PressThreeStateListener(btnSelectedDrawable, btnDownDrawable, btnUpDrawable, new PressThreeStateListener.ReleaseAction() {
            @Override
            public void onRelease() {
                reloadForRsrcType(electricianFrame.getId(), ServiceCategory.ELECTRICIAN.getCode());
            }
        }));
        electricianText = (TextView) rootView.findViewById(R.id.reqSvcMgtFragElectricianTv);

        plumberFrame = (FrameLayout) rootView.findViewById(R.id.reqSvcMgtFragPlumberFl);
        plumberFrame.setOnTouchListener(new PressThreeStateListener(btnSelectedDrawable, btnDownDrawable, btnUpDrawable, new PressThreeStateListener.ReleaseAction() {
            @Override
            public void onRelease() {
                reloadForRsrcType(plumberFrame.getId(), ServiceCategory.PLUMBER.getCode());
            }
        }));
        plumberText = (TextView) rootView.findViewById(R.id.reqSvcMgtFragPlumberTv);

        childCareFrame = (FrameLayout) rootView.findViewById(R.id.reqSvcMgtFragChildCareFl);
        childCareFrame.setOnTouchListener(new PressThreeStateListener(btnSelectedDrawable, btnDownDrawable, btnUpDrawable, new PressThreeStateListener.ReleaseAction() {
            @Override
            public void onRelease() {
                reloadForRsrcType(childCareFrame.getId(), ServiceCategory.CHILD_CARE.getCode());
            }
        }));
        childCareText = (TextView) rootView.findViewById(R.id.reqSvcMgtFragChildCareTv);

        reqSvcListView = (ListView) rootView.findViewById(R.id.reqSvcMgtFragFragLv);
        // The list is not clickable itself; row interaction is left to the adapter's views and the
        // gesture listener set below.
        reqSvcListView.setClickable(false);

        //build the sort-by options for this fragment
        RadioGroup sortByGroup = (RadioGroup) rootView.findViewById(R.id.reqSvcMgtFragSortByGrp);
        final RadioButton sortByDate = (RadioButton) rootView.findViewById(R.id.reqSvcMgtFragSortByDateRb);
        final RadioButton sortByMessage = (RadioButton) rootView.findViewById(R.id.reqSvcMgtFragSortByMessageRb);
        final RadioButton sortByStatus = (RadioButton) rootView.findViewById(R.id.reqSvcMgtFragSortByStatusRb);
        final RadioButton sortByUpdates = (RadioButton) rootView.findViewById(R.id.reqSvcMgtFragSortByUpdatesRb);

        //apply the previously selected sort setting...
        UpdateKind orderBy = appSettings.getSettingEnum(0);

        if(orderBy == UpdateKind.DATE) {
            sortByDate.setChecked(true);
        } else if(orderBy == UpdateKind.MESSAGE) {
            sortByMessage.setChecked(true);
        } else if(orderBy == UpdateKind.STATUS) {
            sortByStatus.setChecked(true);
        } else if(orderBy == UpdateKind.UPDATES) {
            sortByUpdates.setChecked(true);
        }

        // Registered after the initial setChecked, so restoring the check neither rewrites the
        // setting nor restarts the loader.
        sortByGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                RadioButton checkedButton = (RadioButton) radioGroup.findViewById(id);

                // The id is -1 when the group's check is cleared, and that case does nothing.
                if(checkedButton != null && id > -1) {
                    if(checkedButton.getId() == sortByUpdates.getId()) {
                        appSettings.setSettingEnum(0, UpdateKind.UPDATES);
                    } else if(checkedButton.getId() == sortByDate.getId()) {
                        appSettings.setSettingEnum(0, UpdateKind.DATE);
                    } else if(checkedButton.getId() == sortByMessage.getId()) {
                        appSettings.setSettingEnum(0, UpdateKind.MESSAGE);
                    } else if(checkedButton.getId() == sortByStatus.getId()) {
                        appSettings.setSettingEnum(0, UpdateKind.STATUS);
                    } else {
                        appSettings.setSettingEnum(0, UpdateKind.DATE);
                    }

                    // Only the list depends on the sort, so only its loader is restarted.
                    getLoaderManager().restartLoader(ViewType.REQ_SVC_VW.getCode(), null, ReqSvcMgtFragment.this);
                }
            }
        });

        todayCountText = (TextView) rootView.findViewById(R.id.reqSvcMgtFragTodayTv);

        todayLayout = (LinearLayout) rootView.findViewById(R.id.reqSvcMgtFragTodayLl);
        todayLayout.setOnTouchListener(new ReleaseFeedbackListener(new ReleaseFeedbackListener.ReleaseAction() {
            @Override
            public void onRelease() {
                // Toggles on entry 0. Example: at 0, the pair is (0,1), which turns the today
                // filter on; at 1, it is (-1,0), which turns all calendar filtering off.
                int btnId = calFilterStates.get(0) == 0? 0: -1;//install or use no-filter for calendar filtering
                int newState = calFilterStates.get(0) == 0? 1: 0;

                selectCalFilter(btnId, newState);//indicate the state of the calendar filter...
                getLoaderManager().restartLoader(ViewType.REQ_SVC_VW.getCode(), null, ReqSvcMgtFragment.this);//invoke the filtering of the ListView...
            }
        }));

        setupHintLayout = (LinearLayout) rootView.findViewById(R.id.reqSvcMgtFragSetupHintLv);

        //register the category buttons whose selected state is redrawn by selectButton(...)
        //IMPT: the allFrame does not have State changing so it is excluded from this process...
        buttonViews.put(R.id.reqSvcMgtFragPetCareFl, petCareFrame);
        buttonViews.put(R.id.reqSvcMgtFragTutoringFl, tutoringFrame);
        buttonViews.put(R.id.reqSvcMgtFragCleanerFl, cleanerFrame);
        buttonViews.put(R.id.reqSvcMgtFragLandscapeFl, landscapeFrame);
        buttonViews.put(R.id.reqSvcMgtFragHelperFl, helperFrame);
        buttonViews.put(R.id.reqSvcMgtFragHandymanFl, handymanFrame);
        buttonViews.put(R.id.reqSvcMgtFragElectricianFl, electricianFrame);
        buttonViews.put(R.id.reqSvcMgtFragPlumberFl, plumberFrame);
        buttonViews.put(R.id.reqSvcMgtFragChildCareFl, childCareFrame);

        // Receives every touch on the list, fed by the touch listener below; flings move the nav
        // bar or open the request history.
        final GestureDetector screenGestures = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDown(MotionEvent downEvent) {
                // Returning true reports the down event as consumed by the detector.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent start, MotionEvent finish, float velocityX, float velocityY) {
                try {
                    //check for vertical swipes...
                    if (start.getY() > finish.getY() && start.getY() - finish.getY() > ((Limits) null).thumbSize && Math.abs(velocityY) > ((Limits) null).maxRows && reqSvcCount > 3) {
                        hideNavBar();//hide the layout containing all navigational buttons
                    } else if (start.getY() < finish.getY() && finish.getY() - start.getY() > ((Limits) null).thumbSize && Math.abs(velocityY) > ((Limits) null).maxRows && reqSvcCount > 3) {
                        showNavBar();//show the layout containing all navigational buttons
                    }

                    //check for left->right and right->left swipe
                    if(start.getX() > finish.getX() && start.getX() - finish.getX() > ((Limits) null).thumbSize && Math.abs(velocityX) > ((Limits) null).maxRecords) {
                        openReqSvcHistory();//open the user's service-request history
                    } else if(start.getX() < finish.getX() && finish.getX() - start.getX() > ((Limits) null).thumbSize && Math.abs(velocityX) > ((Limits) null).maxRecords) {
                        onSwipeRight();
                    }

                    // A fling whose vertical travel exceeds Limits.maxDescLength returns false.
                    // Any other fling, or an exception thrown while checking, falls through to the
                    // default result.
                    double diffY = Math.abs(start.getY() - finish.getY());

                    if (diffY > ((Limits) null).maxDescLength) {
                        return false;
                    }
                } catch (Exception e) {
                    //a failed gesture evaluation falls back to the default handling
                }

                return super.onFling(start, finish, velocityX, velocityY);
            }
        });
        reqSvcListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The return value is false, so the list still scrolls and its rows still receive
                // the touch after the detector sees it.
                screenGestures.onTouchEvent(event);
                return false;
            }
        });
        //This causes the fragment-specific OptionsMenu handler to merge its actions with Activity-specific the Options menu created by the Activity in which it is contained.
        setHasOptionsMenu(true);

        return rootView;
    }
    @Override
    public void onLoaderReset(Loader loader) {
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // Every loader made by onCreateLoader is a CursorLoader, which is why the untyped result
        // is cast to Cursor.
        handleCursor(loader, (Cursor)data);
    }

    @Override
    public void onPause() {
        // Stored in the static field so that the next list load, even in a new instance, can
        // restore the scroll position.
        savedListPosition = reqSvcListView.getFirstVisiblePosition();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A category selection is redrawn here; the All frame needs no repaint since it is never
        // given the selected drawable.
        if(selectedBtnId != R.id.reqSvcMgtFragAllFl) {
            selectButton(selectedBtnId);//this ensures the itemstate is redrawn when a previous selection has been made...
        }

        // Repaints the today layout from the restored calendar state, as the layout starts with
        // its default background.
        selectCalFilter(calFilterBtnId, calFilterState);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // The keys written here are the ones read back in onCreate.
        super.onSaveInstanceState(bundle);

        bundle.putInt("RsrcType_Key", rsrcTypeFilter);
        bundle.putString("Content_Key", gson.toJson(pendingPhoto));
        bundle.putBoolean("HasPhotoIntent_Key", hasPhotoIntent);
        bundle.putInt("SelBtn_Key", selectedBtnId);
        bundle.putInt("CalFilterBtn_Key", calFilterBtnId);
        bundle.putInt("CalFilterState_Key", calFilterState);
        bundle.putIntegerArrayList("CalFilterStates_Key", calFilterStates);
    }

    @Override
    public void onNotifUpdateWithHandler(Handler handler, SyncOperation operation, String title, String description, RequestStatus status, String coordinates) {
    }

    @Override
    public void onPrimaryAction(Bundle bundle) {
        // The bundle carries a row's view state as JSON. Its id is the row index, so the entry at
        // that position is replaced before the adapter is told to redraw.
        BasicPairIntInt vwState = gson.fromJson(bundle.getString("VwState_Key"), BasicPairIntInt.class);

        vwStates.set(vwState.getId(), vwState);

        //refresh the ListView...
        reqSvcAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSecondaryAction(Bundle bundle) {
    }

    @Override
    public void onPhotoSelected(SvcPhoto svcPhoto) {
        // The photo and flag are set before the camera opens, so a save while the camera is open
        // lets onCreate restore them; the result comes back to onActivityResult with code 111.
        pendingPhoto = svcPhoto;//set the active SvcPhoto instance...
        hasPhotoIntent = true;//set the flag which allows processing of the anticipated result photo data

        photoCapture.dispatchCameraIntent3(111, svcPhoto);
    }

    /**
     * Runs on its own thread: it uploads the photo to UPLOAD_PHOTO, parses the reply as a
     * SecMsgResp, and stores the photo locally only when the reply's status decodes to
     * validStatus. A rejected or missing reply shows the failure dialog.
     */
    private class PhotoUploadTask implements Runnable {

        private SvcPhoto photo;

        PhotoUploadTask(SvcPhoto photo) {
            this.photo = photo;
        }

        @Override
        public void run() {
            try {
                String rawOutboundMsg = payloadEncoder.uploadPhoto(Endpoints.UPLOAD_PHOTO, photo);
                SecMsgResp secMsgResp = gson.fromJson(rawOutboundMsg, SecMsgResp.class);

                //store the photo locally when the upload is accepted...
                if (secMsgResp != null && RequestStatus.fromCode(secMsgResp.getStatus()) == validStatus) {
                    insertPhoto(photo);//add the photo to the local database...
                } else {
                    String failTitle = activity.getString(R.string.msgUserPhotoAddFail);
                    MessageDialog dialog = MessageDialog.newInstance(ActionType.ADD, failTitle);
                    dialog.show(activity.getFragmentManager(), MessageDialog.class.getSimpleName());
                }
            } catch (JsonSyntaxException jsonSyntaxException) {
                // Only a malformed reply is caught, and it is only logged; no dialog is shown and
                // the photo is not stored.
                Log.i("SwiftApp", className + ".run()--->JSX<" + jsonSyntaxException.getMessage() + ">");
            }
        }
    }
}
