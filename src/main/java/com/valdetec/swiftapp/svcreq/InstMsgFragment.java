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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.valdetec.lib.util.SaUtil;
import com.valdetec.lib.util.SwiftProviderContract;
import com.valdetec.lib.util.Codes.ActorRole;
import com.valdetec.lib.util.Codes.DateFormatPattern;
import com.valdetec.lib.util.Codes.RequestStatus;
import com.valdetec.lib.util.Codes.ScreenId;
import com.valdetec.lib.util.Codes.SyncOperation;
import com.valdetec.lib.util.Codes.ViewType;
import com.valdetec.lib.mapper.DashboardCntMapper;
import com.valdetec.lib.db.InstMsgReqDBHelper;
import com.valdetec.lib.db.InstMsgSvcDBHelper;
import com.valdetec.lib.model.DashboardCntVw;
import com.valdetec.lib.model.InstMsgReqVw;
import com.valdetec.lib.model.InstMsgSvcVw;
import com.valdetec.swiftapp.R;
import com.valdetec.swiftapp.adapter.InstMsgReqAdapter;
import com.valdetec.swiftapp.adapter.InstMsgSvcAdapter;
import com.valdetec.swiftapp.handlers.PressStateListener;
import com.valdetec.swiftapp.handlers.UiCallback;
import com.valdetec.swiftapp.anim.AppConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class InstMsgFragment extends Fragment implements LoaderManager.LoaderCallbacks {

    private static String className;
    private static InstMsgFragment instance = null;

    public InstMsgFragment() {
        super();
        // className is static, so every construction sets it again; all instances share it for log
        // tags.
        className = this.getClass().getSimpleName();
    }

    /**
     * After the first call, every call returns the same instance. The public constructor can still
     * create others.
     */
    public static InstMsgFragment getInstance() {
        if (instance == null) {
            instance = new InstMsgFragment();
        }
        return instance;
    }

    private Activity activity;
    private UiCallback callbacks;
    private ActionBar actionBar;
    private Drawable btnDownDrawable;;


    private int tabIndex = 0; //....0=svc, 1=req
    private int reqFilter = 1;//....0=hist, 1=active (for svcTab)
    private int svcFilter = 1;//....0=hist, 1=active (for reqTab)
    private LinearLayout svcBtnLayout;//....the svc and req tab buttons
    private LinearLayout reqBtnLayout;//....the svc and req tab buttons
    private RadioButton svcActiveRadio;
    private RadioButton svcHistRadio;
    private RadioButton reqActiveRadio;
    private RadioButton reqHistRadio;
    private Drawable borderLightBlue;
    private Drawable borderStdBtnDown;

    private ListView reqActiveList;//....latest message per request, status accept or rendered
    private ListView reqHistList;//....latest message per request, any other status
    private TextView reqNewCountText;

    private ListView svcActiveList;//....latest message per request, status accept or rendered
    private ListView svcHistList;//....latest message per request, any other status
    private TextView svcNewCountText;
    private LinearLayout hintLayout;
    private MenuItem noticeItem;//.....notice indicator menu item
    private ImageView noticeIndicator;
    private boolean hasNotice;


    /**
     * Order matters: the filter must be set before restartCurrentLoader, because onCreateLoader
     * reads it to build the status selection. The other show methods follow the same order.
     */
    private void showSvcActive() {
        tabIndex = 0;
        reqFilter = 1;
        updateTabButtons();
        restartCurrentLoader();
        updateListVisibility();
    }

    private void showSvcHistory() {
        tabIndex = 0;
        reqFilter = 0;
        updateTabButtons();
        restartCurrentLoader();
        updateListVisibility();
    }

    private void showReqActive() {
        tabIndex = 1;
        svcFilter = 1;
        updateTabButtons();
        restartCurrentLoader();
        updateListVisibility();
    }

    private void showReqHistory() {
        tabIndex = 1;
        svcFilter = 0;
        updateTabButtons();
        restartCurrentLoader();
        updateListVisibility();
    }

    /**
     * On tab 0 the radios follow reqFilter, and on tab 1 they follow svcFilter, matching which
     * list each tab shows.
     */
    private void updateTabButtons() {
        if (tabIndex == 0) {
            //....svc tab
            reqBtnLayout.setBackground(borderStdBtnDown);
            svcBtnLayout.setBackground(borderLightBlue);
            if (reqFilter == 1) {
                svcActiveRadio.setChecked(true);
                svcHistRadio.setChecked(false);
            }else{
                svcActiveRadio.setChecked(false);
                svcHistRadio.setChecked(true);
            }
        } else {//....req tab
            reqBtnLayout.setBackground(borderLightBlue);
            svcBtnLayout.setBackground(borderStdBtnDown);
            if (svcFilter == 1) {
                reqActiveRadio.setChecked(true);
                reqHistRadio.setChecked(false);
            }else{
                reqActiveRadio.setChecked(false);
                reqHistRadio.setChecked(true);
            }
        }
    }

    /**
     * Exactly one of the four lists is visible. tabIndex picks the pair, and the filter of that
     * tab picks active or history.
     */
    private void updateListVisibility() {
        if (tabIndex == 0) {
            //....svc tab
            if (reqFilter == 1) {
                reqActiveList.setVisibility(View.VISIBLE);
                reqHistList.setVisibility(View.GONE);
                svcActiveList.setVisibility(View.GONE);
                svcHistList.setVisibility(View.GONE);
            } else {
                reqActiveList.setVisibility(View.GONE);
                reqHistList.setVisibility(View.VISIBLE);
                svcActiveList.setVisibility(View.GONE);
                svcHistList.setVisibility(View.GONE);
            }
        } else if (tabIndex == 1) {
            //....req tab
            if (svcFilter == 1) {
                reqActiveList.setVisibility(View.GONE);
                reqHistList.setVisibility(View.GONE);
                svcActiveList.setVisibility(View.VISIBLE);
                svcHistList.setVisibility(View.GONE);
            } else {
                reqActiveList.setVisibility(View.GONE);
                reqHistList.setVisibility(View.GONE);
                svcActiveList.setVisibility(View.GONE);
                svcHistList.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Groups all loaded rows by svcReqId and attaches, to each displayed row, a formatted thread
     * of up to two recent messages of the same request.
     */
    private void attachReqResponses(final List<InstMsgReqVw> filteredByOwner, final List<InstMsgReqVw> rowsWithResponses) {

        Map<Long, List<InstMsgReqVw>> msgGrp = new HashMap<Long, List<InstMsgReqVw>>();
        Iterator<InstMsgReqVw> it = rowsWithResponses.iterator();
        while (it.hasNext()) {
            InstMsgReqVw msg = it.next();
            long svcReqId = msg.getSvcReqId();
            if (msgGrp.containsKey(svcReqId)) {
                msgGrp.get(svcReqId).add(msg);
            } else {
                //....entry for new svcReqId
                msgGrp.put(svcReqId, new ArrayList<InstMsgReqVw>(Arrays.asList(msg)));
            }
        }

        //....sort rows for each svcReqId
        Set<Entry<Long, List<InstMsgReqVw>>> reqGrps = msgGrp.entrySet();
        Iterator<Entry<Long, List<InstMsgReqVw>>> iter = reqGrps.iterator();
        while (iter.hasNext()) {
            Entry<Long, List<InstMsgReqVw>> reqGrp = iter.next();
            //....desc order
            Collections.sort(reqGrp.getValue(), Collections.reverseOrder());
        }

        //....keep the latest two and sort asc
        Map<Long, List<InstMsgReqVw>> orderedAsc = new HashMap<Long, List<InstMsgReqVw>>();
        Set<Entry<Long, List<InstMsgReqVw>>> reqGrps2 = msgGrp.entrySet();
        Iterator<Entry<Long, List<InstMsgReqVw>>> iter2 = reqGrps2.iterator();
        while (iter2.hasNext()) {
            Entry<Long, List<InstMsgReqVw>> reqGrp2 = iter2.next();
            long svcReqId = reqGrp2.getKey();

            if (orderedAsc.containsKey(svcReqId)) {
                //....dont propagate for dup entry
            } else {
                List<InstMsgReqVw> svcReqList = reqGrp2.getValue();
                // The group is already sorted descending, so the first two rows are the two
                // highest in natural order. subList is a view, so sorting it reorders those two
                // slots inside the group list in msgGrp as well. Example: a group [7, 5, 3]
                // becomes [5, 7] here, and the stored list becomes [5, 7, 3].
                if (svcReqList.size() >= 2) {
                    svcReqList = svcReqList.subList(0, 2);
                }
                //....order asc
                Collections.sort(svcReqList);
                orderedAsc.put(svcReqId, svcReqList);
            }
        }

        for (InstMsgReqVw svcRowData : filteredByOwner) {
            long svcReqId = svcRowData.getSvcReqId();
            if (msgGrp.containsKey(svcReqId)) {
                // formatReqThread skips the row whose InstMsgId equals the displayed row's. At
                // most two other messages appear, and a request with only the displayed message
                // gets empty text. When called from handleLoadResult, every filtered row came from
                // rowsWithResponses, so its key is always in msgGrp.
                String responseText = formatReqThread(svcRowData.getInstMsgId(), orderedAsc.get(svcReqId));
                svcRowData.setAllResp(responseText);
            }
        }
    }

    /**
     * Builds the HTML thread text shown under a request row: date, then a colour by sender role,
     * then the message, one per line, oldest first. Only the service side is prefixed with its
     * initial.
     */
    private String formatReqThread(long parentMsgId, List<InstMsgReqVw> responseList) {
        String allResp = "";
        if (responseList.size() != 0) {
            for (InstMsgReqVw row : responseList) {
                if (row.getInstMsgId() != parentMsgId) {
                    //....we want siblings in thread
                    String fmtMsg;
                    String senderName;
                    ActorRole srcRole = ActorRole.fromCode(row.getMsgType());
                    String msgTyp;
                    if (srcRole == ActorRole.REQ) {
                        senderName = "";
                        msgTyp = "<font color=#000080>";
                    } else if (srcRole == ActorRole.SVC) {
                        // The sender initial needs a non-null, non-empty service name, since
                        // charAt(0) throws on an empty string.
                        senderName = "<b>" + row.getSvcName().charAt(0) + ": </b>";
                        msgTyp = "<font color=#DC143C>";
                    } else if (srcRole == ActorRole.SYS_REQ) {
                        senderName = "";
                        msgTyp = "<font color=#669900>";
                    } else {
                        senderName = "";
                        msgTyp = "<font color=#669900>";
                    }
                    // "\r\n" is tried before "\n", so a CRLF pair gives one break, not two.
                    // Continuation lines are indented by four non-breaking spaces.
                    fmtMsg = msgTyp + senderName + row.getMsg().replaceAll("(\r\n|\n)", "<br>&nbsp;&nbsp;&nbsp;&nbsp;") + "</font><br>";
                    // "&gt;" renders as ">" between the date and the message.
                    String fmtDate = "<font color=#000000>" + SaUtil.formatDateTime(row.getCrtDt(), DateFormatPattern.DT_M_TM_A) + "&gt;&nbsp;</font>";
                    allResp += fmtDate + fmtMsg;
                }
            }
            // Every appended message ends in "<br>" (4 characters), and only the last one is
            // removed. Example: "...</font><br>" becomes "...</font>". When nothing was appended
            // the length is 0 and the text stays empty.
            if (allResp.length() > 4) {
                allResp = allResp.substring(0, allResp.length() - 4);//....strip extra <br>
            }
        }
        return allResp;
    }

    /**
     * Reduces the loaded rows to one row per svcReqId: the one with the highest InstMsgId.
     */
    private List<InstMsgReqVw> filterLatestReq(final List<InstMsgReqVw> rowsWithResponses) {
        List<InstMsgReqVw> filteredByOwnerDesc = new ArrayList<InstMsgReqVw>();

        Map<Long, InstMsgReqVw> msgGrp = new HashMap<Long, InstMsgReqVw>();
        //....msgGrp contains the latest msg for this svcReqId
        Iterator<InstMsgReqVw> it = rowsWithResponses.iterator();
        while (it.hasNext()) {
            InstMsgReqVw msg = it.next();
            long svcReqId = msg.getSvcReqId();
            if (msgGrp.containsKey(svcReqId)) {
                // Keeps the row with the highest InstMsgId per svcReqId. On equal ids the first
                // row seen stays. Example: rows 4, 9, 6 for one request leave 9.
                if (msgGrp.get(svcReqId).getInstMsgId() < msg.getInstMsgId()) {
                    msgGrp.put(svcReqId, msg);
                }
            } else {
                msgGrp.put(svcReqId, msg);
            }
        }

        //....use latest rows and strip dups

        Set<Entry<Long, InstMsgReqVw>> reqGrps = msgGrp.entrySet();
        Iterator<Entry<Long, InstMsgReqVw>> iter = reqGrps.iterator();
        while (iter.hasNext()) {
            Entry<Long, InstMsgReqVw> reqGrp = iter.next();
            filteredByOwnerDesc.add(reqGrp.getValue());
        }
        //....reverse natural order
        Collections.sort(filteredByOwnerDesc, Collections.reverseOrder());
        return filteredByOwnerDesc;
    }

    private List<InstMsgSvcVw> filterLatestSvc(final List<InstMsgSvcVw> rowsWithResponses) {
        List<InstMsgSvcVw> filteredByOwnerDesc = new ArrayList<InstMsgSvcVw>();

        Map<Long, InstMsgSvcVw> msgGrp = new HashMap<Long, InstMsgSvcVw>();
        //....msgGrp contains the latest msg for this svcReqId
        Iterator<InstMsgSvcVw> it = rowsWithResponses.iterator();
        while (it.hasNext()) {
            InstMsgSvcVw msg = it.next();
            long svcReqId = msg.getSvcReqId();
            if (msgGrp.containsKey(svcReqId)) {
                if (msgGrp.get(svcReqId).getInstMsgId() < msg.getInstMsgId()) {
                    msgGrp.put(svcReqId, msg);
                }
            } else {
                msgGrp.put(svcReqId, msg);
            }
        }

        //....use latest rows and strip dups

        Set<Entry<Long, InstMsgSvcVw>> reqGrps = msgGrp.entrySet();
        Iterator<Entry<Long, InstMsgSvcVw>> iter = reqGrps.iterator();
        while (iter.hasNext()) {
            Entry<Long, InstMsgSvcVw> reqGrp = iter.next();
            filteredByOwnerDesc.add(reqGrp.getValue());
        }
        //....reverse natural order
        Collections.sort(filteredByOwnerDesc, Collections.reverseOrder());
        return filteredByOwnerDesc;
    }

    private void attachSvcResponses(final List<InstMsgSvcVw> filteredByOwner, final List<InstMsgSvcVw> rowsWithResponses) {
        //....form a map for each unique svcreqid and sort descending
        //....for each svcreqid, take the most recent 2 messages
        //....create an "allResp" attr, which will contain those messages ASC for display in listview

        Map<Long, List<InstMsgSvcVw>> msgGrp = new HashMap<Long, List<InstMsgSvcVw>>();
        Iterator<InstMsgSvcVw> it = rowsWithResponses.iterator();
        while (it.hasNext()) {
            InstMsgSvcVw msg = it.next();
            long svcReqId = msg.getSvcReqId();
            if (msgGrp.containsKey(svcReqId)) {
                msgGrp.get(svcReqId).add(msg);
            } else {
                //....entry for new svcReqId
                msgGrp.put(svcReqId, new ArrayList<InstMsgSvcVw>(Arrays.asList(msg)));
            }
        }
        //....sort rows for each svcReqId
        Set<Entry<Long, List<InstMsgSvcVw>>> reqGrps = msgGrp.entrySet();
        Iterator<Entry<Long, List<InstMsgSvcVw>>> iter = reqGrps.iterator();
        while (iter.hasNext()) {
            Entry<Long, List<InstMsgSvcVw>> reqGrp = iter.next();
            //....desc order
            Collections.sort(reqGrp.getValue(), Collections.reverseOrder());
        }
        //....keep the latest two and sort asc
        Map<Long, List<InstMsgSvcVw>> orderedAsc = new HashMap<Long, List<InstMsgSvcVw>>();
        Set<Entry<Long, List<InstMsgSvcVw>>> reqGrps2 = msgGrp.entrySet();
        Iterator<Entry<Long, List<InstMsgSvcVw>>> iter2 = reqGrps2.iterator();
        while (iter2.hasNext()) {
            Entry<Long, List<InstMsgSvcVw>> reqGrp2 = iter2.next();
            long svcReqId = reqGrp2.getKey();
            if (orderedAsc.containsKey(svcReqId)) {
                //....dont propagate for dup entry
            } else {
                List<InstMsgSvcVw> svcReqList = reqGrp2.getValue();
                if (svcReqList.size() >= 2) {
                    svcReqList = svcReqList.subList(0, 2);
                }
                //....order asc
                Collections.sort(svcReqList);
                orderedAsc.put(svcReqId, svcReqList);
            }
        }

        for (InstMsgSvcVw svcRowData : filteredByOwner) {
            long svcReqId = svcRowData.getSvcReqId();
            if (msgGrp.containsKey(svcReqId)) {
                String responseText = formatSvcThread(svcRowData.getInstMsgId(), orderedAsc.get(svcReqId));
                svcRowData.setAllResp(responseText);
            }
        }
    }

    /**
     * Mirror of formatReqThread for the service view. Here the requester gets the initial prefix,
     * and SYS_SVC takes the role that SYS_REQ has there.
     */
    private String formatSvcThread(long parentMsgId, List<InstMsgSvcVw> responseList) {
        String allResp = "";
        if (responseList.size() != 0) {
            for (InstMsgSvcVw row : responseList) {
                if (row.getInstMsgId() != parentMsgId) {
                    //....we want siblings in thread
                    String fmtMsg;
                    String senderName;
                    ActorRole srcRole = ActorRole.fromCode(row.getMsgType());
                    String msgTyp;
                    if (srcRole == ActorRole.REQ) {
                        // Needs a non-null, non-empty requester name, since charAt(0) throws on an
                        // empty string.
                        senderName = "<b>" + row.getReqName().charAt(0) + ": </b>";
                        msgTyp = "<font color=#DC143C>";
                    } else if (srcRole == ActorRole.SVC) {
                        senderName = "";
                        msgTyp = "<font color=#000080>";
                    } else if (srcRole == ActorRole.SYS_SVC) {
                        senderName = "";
                        msgTyp = "<font color=#669900>";
                    } else {
                        senderName = "";
                        msgTyp = "<font color=#669900>";
                    }

                    fmtMsg = msgTyp + senderName + row.getMsg().replaceAll("(\r\n|\n)", "<br>&nbsp;&nbsp;&nbsp;&nbsp;") + "</font><br>";
                    String fmtDate = "<font color=#000000>" + SaUtil.formatDateTime(row.getCrtDt(), DateFormatPattern.DT_M_TM_A) + "&gt;&nbsp;</font>";
                    allResp += fmtDate + fmtMsg;
                }
            }

            if (allResp.length() > 4) {
                allResp = allResp.substring(0, allResp.length() - 4);//....strip extra <br>
            }
        }
        return allResp;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Only an Activity context fills these fields; any other context leaves activity,
        // actionBar and the drawables null.
        if (context instanceof Activity) {
            activity = (Activity) context;
            actionBar = ((Activity) context).getActionBar();
            borderLightBlue = activity.getDrawable(R.drawable.sa_border_light_blue);
            borderStdBtnDown = activity.getDrawable(R.drawable.sa_border_std_btn_down_dr);
            actionBar = activity.getActionBar();

            btnDownDrawable = activity.getDrawable(R.drawable.sa_border_std_btn_down);

            // The host activity must implement UiCallback. A failed cast is logged and rethrown
            // with the activity named.
            try {
                callbacks = (UiCallback) activity;
            } catch (ClassCastException cc) {
                Log.i("SwiftApp", className + ".onAttach(Activity activity)--->CCX<" + cc.getMessage() + ">");
                throw new ClassCastException(activity.toString() + " missing implementation!");
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
        actionBar = null;
        borderLightBlue = null;
        borderStdBtnDown = null;
        btnDownDrawable = null;
        callbacks = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        View inflatedFragLayout = inflater.inflate(R.layout.inst_msg_frag, container, false);

        //....tab name decl's
        hintLayout = (LinearLayout) inflatedFragLayout.findViewById(R.id.instMsgFragHintLl);
        reqActiveList = (ListView) inflatedFragLayout.findViewById(R.id.instMsgFragReqLv);
        reqHistList = (ListView) inflatedFragLayout.findViewById(R.id.instMsgFragReqHistLv);
        svcActiveList = (ListView) inflatedFragLayout.findViewById(R.id.instMsgFragSvcLv);
        svcHistList = (ListView) inflatedFragLayout.findViewById(R.id.instMsgFragSvcHistLv);
        reqBtnLayout = (LinearLayout) inflatedFragLayout.findViewById(R.id.instMsgFragSvcBtnLl);
        svcBtnLayout = (LinearLayout) inflatedFragLayout.findViewById(R.id.instMsgFragReqBtnLl);
        svcActiveRadio = (RadioButton) inflatedFragLayout.findViewById(R.id.instMsgFragSvcActiveRb);
        svcHistRadio = (RadioButton) inflatedFragLayout.findViewById(R.id.instMsgFragSvcHistRb);
        reqActiveRadio = (RadioButton) inflatedFragLayout.findViewById(R.id.instMsgFragReqActiveRb);
        reqHistRadio = (RadioButton) inflatedFragLayout.findViewById(R.id.instMsgFragReqHistRb);

        //...tab button decl's
        svcNewCountText = (TextView) inflatedFragLayout.findViewById(R.id.instMsgFragSvcNewCntTv);
        reqNewCountText = (TextView) inflatedFragLayout.findViewById(R.id.instMsgFragReqNewCntTv);
        Button svcActive = (Button) inflatedFragLayout.findViewById(R.id.instMsgFragSvcActiveBtn);
        Button svcHistory = (Button) inflatedFragLayout.findViewById(R.id.instMsgFragSvcHistBtn);
        Button reqActive = (Button) inflatedFragLayout.findViewById(R.id.instMsgFragReqActiveBtn);
        Button reqHistory = (Button) inflatedFragLayout.findViewById(R.id.instMsgFragReqHistBtn);

        //....define action for tab buttons
        svcActive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { showSvcActive();  }
        });
        svcHistory.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {  showSvcHistory(); }
        });
        reqActive.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {  showReqActive(); }
        });
        reqHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { showReqHistory(); }
        });

        // Without this call the framework never calls onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);

        return inflatedFragLayout;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setIcon(R.mipmap.ic_sa_messages);
        View applyV = activity.getLayoutInflater().inflate(R.layout.action_bar, null);
        TextView title = (TextView) applyV.findViewById(R.id.actionBarTitleTv);
        title.setText(getString(R.string.lblMessages));
        title.setOnTouchListener(new PressStateListener(null, btnDownDrawable, new PressStateListener.ReleaseCallback() {
            @Override
            public void onRelease() {
                callbacks.onNavigate(ScreenId.HELP_SUPPORT, new Bundle());
            }
        }));
        actionBar.setCustomView(applyV);

        // Cleared first so items already in the menu are not duplicated by the inflate below.
        menu.clear();
        inflater.inflate(R.menu.sa_all_ab_mn, menu);

        //....home
        MenuItem home = menu.findItem(R.id.abMnHomeItem);
        home.getActionView().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                callbacks.onNavigate(ScreenId.SA_MAIN, new Bundle());
            }
        });
        home.setVisible(true);

        //.....refresh
        MenuItem refresh = menu.findItem(R.id.mainActAbMnRefreshItem);
        View refreshV = refresh.getActionView();
        final ImageView refreshImg = (ImageView) refreshV.findViewById(R.id.saAbMnMessageRefreshImg);
        refreshV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Animation rotation = AnimationUtils.loadAnimation(activity, R.anim.ic_sa_rotate);
                refreshImg.startAnimation(rotation);
                Bundle bundle = new Bundle();
                // The sync request is passed to the host through onAlert under "SvcType_Key". The
                // spinning icon is only started here.
                bundle.putInt("SvcType_Key", SyncOperation.SYNC_USER_APP_STATE.getCode());
                callbacks.onAlert(bundle);
            }
        });
        refresh.setVisible(true);//...must force to display

        noticeItem = menu.findItem(R.id.mainActAbMnNoticeItem);
        View noticeItemV = noticeItem.getActionView();
        noticeIndicator = (ImageView) noticeItemV.findViewById(R.id.saAbMnNoticeIndicatorL1Img);
        noticeItemV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callbacks.onNavigate(ScreenId.REQ_NOTICE, new Bundle());
            }
        });
        setNoticeVisible(hasNotice);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * noticeItem stays null until onCreateOptionsMenu runs. Until then only hasNotice records the
     * state.
     */
    private void setNoticeVisible(boolean isVisible) {
        if (noticeItem != null){
            noticeItem.setVisible(isVisible);
            // Passing null removes the fade animation from the indicator.
            Animation anim = isVisible ? AppConstants.getFadeAnimation() : null;
            noticeIndicator.setAnimation(anim);
        }
    }

    @Override
    public void onResume() {
        //....force screen reset once we return
        super.onResume();
        //....re-establish loaders
        getLoaderManager().initLoader(ViewType.INST_MSG_REQ_VW_STAT.getCode(), null, this);
        getLoaderManager().initLoader(ViewType.INST_MSG_SVC_VW_STAT.getCode(), null, this);
        getLoaderManager().initLoader(ViewType.INST_MSG_REQ_VW.getCode(), null, this);
        getLoaderManager().initLoader(ViewType.INST_MSG_SVC_VW.getCode(), null, this);
        getLoaderManager().initLoader(ViewType.DASHBOARD_CNT.getCode(), null, this);

        updateTabButtons();
        restartCurrentLoader();
        updateListVisibility();
    }

    /**
     * restartLoader is used rather than initLoader because initLoader would reuse the existing
     * loader and its old selection. The filter is read only in onCreateLoader, so a changed filter
     * needs a fresh loader.
     */
    private void restartCurrentLoader() {
        if (tabIndex == 0) {
            getLoaderManager().restartLoader(ViewType.INST_MSG_REQ_VW.getCode(), null, this);
        } else {
            // Tab 1 shows service-view rows, so only INST_MSG_SVC_VW is requeried.
            getLoaderManager().restartLoader(ViewType.INST_MSG_SVC_VW.getCode(), null, this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;
        String selection = null;
        String[] selectionArgs = null;

        switch (ViewType.fromCode(id)) {
            case INST_MSG_REQ_VW_STAT:
                //....unread messages, for the new count
                selection = SwiftProviderContract.InstMsgReqView.MSG_TYPE + " in(1, 2) and " + SwiftProviderContract.InstMsgReqView.HAS_READ + " = 0";
                loader = new CursorLoader(activity, SwiftProviderContract.InstMsgReqView.uri, SwiftProviderContract.InstMsgReqView.projection, selection, null, null);
                break;
            case INST_MSG_REQ_VW:
                // Active is status in (ACCEPT, RENDERED) and history is its complement. Under SQL
                // rules a row with NULL status matches neither "in" nor "not in", so it appears in
                // no list.
                selectionArgs = new String[]{Integer.toString(RequestStatus.ACCEPT.getCode()), Integer.toString(RequestStatus.RENDERED.getCode())};
                selection = reqFilter == 1 ? SwiftProviderContract.InstMsgReqView.STATUS + " in(?, ?)" : SwiftProviderContract.InstMsgReqView.STATUS + " not in(?, ?)";
                String sortOrder = SwiftProviderContract.InstMsgReqView.INST_MSG_ID + " DESC";
                loader = new CursorLoader(activity, SwiftProviderContract.InstMsgReqView.uri, SwiftProviderContract.InstMsgReqView.projection, selection, selectionArgs, sortOrder);
                break;
            case INST_MSG_SVC_VW_STAT:
                //....unread messages, for the new count
                selection = SwiftProviderContract.InstMsgSvcView.MSG_TYPE + " in(0, 3) and " + SwiftProviderContract.InstMsgSvcView.HAS_READ + " = 0";
                loader = new CursorLoader(activity, SwiftProviderContract.InstMsgSvcView.uri, SwiftProviderContract.InstMsgSvcView.projection, selection, null, null);
                break;
            case INST_MSG_SVC_VW:
                selectionArgs = new String[]{Integer.toString(RequestStatus.ACCEPT.getCode()), Integer.toString(RequestStatus.RENDERED.getCode())};
                selection = svcFilter == 1 ? SwiftProviderContract.InstMsgSvcView.STATUS + " in(?, ?)" : SwiftProviderContract.InstMsgSvcView.STATUS + " not in(?, ?)";
                // sortOrder is declared in the earlier case. All cases share one switch scope, so
                // it is assigned here, not declared again.
                sortOrder = SwiftProviderContract.InstMsgSvcView.INST_MSG_ID + " DESC";
                loader = new CursorLoader(activity, SwiftProviderContract.InstMsgSvcView.uri, SwiftProviderContract.InstMsgSvcView.projection, selection, selectionArgs, sortOrder);
                break;
            case DASHBOARD_CNT:
                loader = new CursorLoader(activity, SwiftProviderContract.DashBoardCountView.uri, null, null, null, null);
                break;
            // An unknown id returns a null loader.
            default:
                Log.i("SwiftApp", className + ".onCreateLoader(....)--->DFLT");
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader loader, Object output) {
        // Raw Loader types are cast here; every loader this fragment creates is a CursorLoader.
        handleLoadResult((Loader<Cursor>) loader, (Cursor) output);
    }

    public void handleLoadResult(Loader<Cursor> loader, Cursor cr) {
        ViewType viewType = ViewType.fromCode(loader.getId());
        // A CursorLoader can hand back the same cursor again after it has already been read to the
        // end, so it is rewound to before the first row before any helper reads it.
        cr.moveToPosition(-1);
        switch (viewType) {
            case DASHBOARD_CNT:
                DashboardCntMapper rowDataDashBoardCnt = new DashboardCntMapper();
                List<DashboardCntVw> countView = rowDataDashBoardCnt.readDashboardCntList(cr);
                // Expects at least one row; an empty cursor makes get(0) throw.
                DashboardCntVw vw = countView.get(0);
                // Stored so onCreateOptionsMenu can apply it if the load finishes before the menu
                // exists.
                hasNotice = vw.getSvcNotice() > 0;
                setNoticeVisible(hasNotice);
                break;
            case INST_MSG_REQ_VW_STAT:
                int cnt = cr.getCount();
                String dispStr = "";
                if (cnt > 0) {
                    dispStr = String.format(activity.getString(R.string.valStrNew), cnt);
                }
                // The request-view count goes to the svc tab's text, because the svc tab lists
                // request-view rows (tab 0 loads INST_MSG_REQ_VW).
                svcNewCountText.setText(dispStr);
                break;
            case INST_MSG_SVC_VW_STAT:
                cnt = cr.getCount();
                dispStr = "";
                if (cnt > 0) {
                    dispStr = String.format(activity.getString(R.string.valStrNew), cnt);
                }
                // Likewise, the service-view count goes to the req tab's text.
                reqNewCountText.setText(dispStr);
                break;
            case INST_MSG_REQ_VW:
                InstMsgReqDBHelper rowDataReq = new InstMsgReqDBHelper();
                List<InstMsgReqVw> reqRowsWithSvcResp = rowDataReq.fromCursor(cr);
                List<InstMsgReqVw> reqFilteredByOwnerAsc;
                reqFilteredByOwnerAsc = filterLatestReq(reqRowsWithSvcResp);
                attachReqResponses(reqFilteredByOwnerAsc, reqRowsWithSvcResp);

                // The filter at the time the load finishes decides which list gets the adapter.
                // The hidden list keeps its previous adapter.
                if (reqFilter == 1) {
                    InstMsgReqAdapter instMsgReqAdapter = new InstMsgReqAdapter(activity, reqFilteredByOwnerAsc);
                    reqActiveList.setAdapter(instMsgReqAdapter);
                }
                else{
                    InstMsgReqAdapter instMsgReqAdapter = new InstMsgReqAdapter(activity, reqFilteredByOwnerAsc);
                    reqHistList.setAdapter(instMsgReqAdapter);
                }

                if (reqRowsWithSvcResp.size() != 0) {
                } else {
                }

                break;
            case INST_MSG_SVC_VW:

                InstMsgSvcDBHelper rowDataSvc = new InstMsgSvcDBHelper();
                List<InstMsgSvcVw> svcRowsWithReqResp = rowDataSvc.fromCursor(cr);
                List<InstMsgSvcVw> svcFilteredByOwnerAsc;
                svcFilteredByOwnerAsc = filterLatestSvc(svcRowsWithReqResp);
                attachSvcResponses(svcFilteredByOwnerAsc, svcRowsWithReqResp);
                if (svcFilter == 1) {
                    InstMsgSvcAdapter instMsgSvcAdapter = new InstMsgSvcAdapter(activity, svcFilteredByOwnerAsc);
                    svcActiveList.setAdapter(instMsgSvcAdapter);
                }else{
                    InstMsgSvcAdapter instMsgSvcAdapter = new InstMsgSvcAdapter(activity, svcFilteredByOwnerAsc);
                    svcHistList.setAdapter(instMsgSvcAdapter);
                }
                if (svcRowsWithReqResp.size() != 0) {
                } else {
                }
                break;
            default:
                Log.i("SwiftApp", className + ".onLoadFinished(....)--->DFLT");
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }
}
