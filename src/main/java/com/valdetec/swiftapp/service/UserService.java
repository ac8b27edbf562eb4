/*
 * Holds the app's single signed-in user and its RSA keys, loading the user row, the newest key row
 * and two setting rows from a content provider when first built, and writing changes back to it.
 * Sign-in is a chain: initGoogleUser makes a client key pair and posts its public part, the reply
 * comes back to handleMessage as a KEY message and is decrypted and stored, then verifyUserCheck
 * starts a GIdTokenTask whose onTokenReady encrypts a check under the server key and posts it, and
 * that reply returns as a USER_SVC message for the auth listener. User add and update run on
 * worker threads that encrypt the request, decrypt a VALID reply and persist it before telling a
 * listener. The instance, userLoaded flag and settings are static, so every caller in the process
 * shares them.
 */
package com.valdetec.swiftapp.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.valdetec.lib.mapper.UserAppStateMapper;
import com.valdetec.lib.mapper.UserInfoMapper;
import com.valdetec.lib.mapper.UserMapper;
import com.valdetec.lib.mapper.ZoneMapper;
import com.valdetec.lib.model.BasicUserReq;
import com.valdetec.lib.model.BasicUserReqR2;
import com.valdetec.lib.model.SecMsgReq;
import com.valdetec.lib.model.SecMsgResp;
import com.valdetec.lib.model.User;
import com.valdetec.lib.model.UserAppState;
import com.valdetec.lib.model.UserCheck;
import com.valdetec.lib.model.UserExt;
import com.valdetec.lib.model.UserInfo;
import com.valdetec.lib.model.UserLoc;
import com.valdetec.lib.model.UserSecKey;
import com.valdetec.lib.model.UserSecKeyExt;
import com.valdetec.lib.model.UserSetting;
import com.valdetec.lib.model.Zone;
import com.valdetec.lib.util.Codes;
import com.valdetec.lib.util.CryptoHelper;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.lib.util.ServiceHttpClient;
import com.valdetec.lib.util.SwiftProviderContract;
import com.valdetec.lib.util.net.Endpoints;
import com.valdetec.lib.util.Codes.ActionType;
import com.valdetec.swiftapp.R;
import com.valdetec.swiftapp.handlers.NotifListener;
import com.valdetec.swiftapp.handlers.WsResponseListener;
import com.valdetec.swiftapp.runnable.GIdTokenTask;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;
import java.util.List;

/**
 * Extends Handler so worker threads can hand server replies back as Messages whose what field is a
 * ResourceKind code. The implicit Handler() call in the constructor binds the instance to the
 * Looper of the thread that first calls getInstance(Context), and handleMessage runs on that
 * thread.
 */
public class UserService extends Handler implements GIdTokenTask.IGIdTokenTask {

    /**
     * Static, but set from the class's simple name in the constructor, so it is null until the
     * first instance exists.
     */
    private static String logTag;

    /**
     * Created by the first getInstance(Context) call and kept for the life of the process.
     */
    private static UserService instance = null;
    private static Gson gson = SaUtil.createGson();
    private static CryptoHelper cryptoUtil = CryptoHelper.getInstance();
    private static int activeStatus = Codes.RequestStatus.ACTIVE.getCode();
    private static Codes.RequestStatus successStatus = Codes.RequestStatus.SUCCESS;
    private static Codes.RequestStatus failStatus = Codes.RequestStatus.FAIL;
    private static Codes.RequestStatus validStatus = Codes.RequestStatus.VALID;
    /**
     * Set true when loadFromDb finds both a user row and a key row, and on every insertUser or
     * updateUser call. Set false only when loadFromDb gets both cursors but one of them is empty.
     */
    private static boolean userLoaded = false;
    /**
     * Defaults with id -1 and string values. loadFromDb replaces setting1 and setting2 when rows
     * of SetType 1 or 2 exist. getSettingEnum parses these strings as UpdateKind codes, so default
     * setting1 gives code 3 for Value1 and code 0 for Value2.
     */
    private static UserSetting setting1 = new UserSetting(-1L, 1, "3", "0");
    private static UserSetting setting2 = new UserSetting(-1L, 2, "0", "0");
    private static UserSetting setting3 = new UserSetting(-1L, 3, "0", "1");

    private com.google.android.gms.plus.a.a.a googleAccount;
    private ServiceHttpClient secureSender;
    private String googleUsername;
    private Context context;
    private ContentResolver resolver;

    /**
     * Client key pair, either rebuilt from the newest stored key row or made fresh by
     * generateKeys. Requests are encrypted with serverPublicKey and replies decrypted with
     * privateKey. All three stay null until one of those paths runs.
     */
    private RSAPrivateKey privateKey;
    private RSAPublicKey publicKey;
    private PublicKey serverPublicKey;

    private WsResponseListener authListener;
    private String phoneNumber;

    private User user;

    /**
     * The resolver must be set before loadFromDb, which reads every row through it.
     */
    private UserService(Context context) {

        logTag = this.getClass().getSimpleName();

        this.context = context;
        this.resolver = this.context.getContentResolver();
        loadFromDb(resolver);
        this.secureSender = ServiceHttpClient.getInstance();
    }

    /**
     * Only logs when nothing has been built yet, so callers get null until getInstance(Context)
     * has run once.
     */
    public static UserService getInstance() {
        if (instance == null) {
            // User not instantiated
            Log.i("SwiftApp", "UserSvc()------------------->USER_SVC HAS NOT BEEN INITIALIZED!");
        }
        return instance;
    }

    /**
     * Only the first call's context is kept. Contexts passed on later calls are ignored.
     */
    public static UserService getInstance(Context context) {
        if (instance == null) {
            instance = new UserService(context);
        }
        return instance;
    }

    /**
     * Reads only the first row after one moveToNext. Columns are read by position, 0 to 5: private
     * modulus, private exponent, public modulus, public exponent, server modulus, server exponent.
     * Each is a decimal string, which is the form saveSecKey writes through BigInteger.toString().
     * The caller sorts by rowid descending, so this first row is the newest key.
     */
    private UserSecKeyExt readSecKeyExt(Cursor csrSecKey) {
        UserSecKeyExt extItem = new UserSecKeyExt();
        csrSecKey.moveToNext();
        extItem.setPrivMod(new BigInteger(csrSecKey.getString(0)));
        extItem.setPrivExp(new BigInteger(csrSecKey.getString(1)));
        extItem.setPubMod(new BigInteger(csrSecKey.getString(2)));
        extItem.setPubExp(new BigInteger(csrSecKey.getString(3)));
        extItem.setSvrPubMod(new BigInteger(csrSecKey.getString(4)));
        extItem.setSvrPubExp(new BigInteger(csrSecKey.getString(5)));
        return extItem;
    }

    // *** DB functions ***

    private void loadFromDb(ContentResolver resolver) {

        // Both projections must list their columns in the order that readSecKeyExt and UserMapper
        // read them by position.
        Cursor csrUser = resolver.query(SwiftProviderContract.User2.selUri,
                 SwiftProviderContract.User2.projection, null, null, null);

        Cursor csrSecKey = resolver.query(SwiftProviderContract.UserSecKey2.selUri,
                SwiftProviderContract.UserSecKey2.projection, null, null, "rowid desc");

        // If either query returns null, userLoaded keeps its previous value and the keys stay as
        // they were.
        if (csrUser != null && csrSecKey != null) {
            // A user row without a key row, or the reverse, counts as not loaded.
            if (csrUser.getCount() > 0 && csrSecKey.getCount() > 0) {
                userLoaded = true;
                UserMapper userMapper = new UserMapper();
                List<User> users = userMapper.readUserList(csrUser);
                // Only the first user row is used. The table is treated as holding a single user.
                this.user = users.get(0);

                UserSecKeyExt extItem = readSecKeyExt(csrSecKey);

                privateKey = (RSAPrivateKey) cryptoUtil.getPrivateKey2(
                        extItem.getPrivMod(), extItem.getPrivExp());

                publicKey = (RSAPublicKey) cryptoUtil.getPublicKey2(
                        extItem.getPubMod(), extItem.getPubExp());

                serverPublicKey = cryptoUtil.getPublicKey2(
                        extItem.getSvrPubMod(), extItem.getSvrPubExp());

            } else {
                userLoaded = false;
            }
        }

        // Settings are loaded whether or not a user was found. When a SetType has no row, its
        // static default stays in place.
        String selection = "SetType = ?";
        String[] selArgs = { "1" };
        Cursor curSet1 = resolver.query(SwiftProviderContract.UserSetting2.selUri,
                SwiftProviderContract.UserSetting2.projection, selection, selArgs, null);
        if (curSet1 != null && curSet1.getCount() > 0) {
            loadSetting1(curSet1);
        }
        selArgs = new String[] { "2" };
        Cursor curSet2 = resolver.query(SwiftProviderContract.UserSetting2.selUri,
                SwiftProviderContract.UserSetting2.projection, selection, selArgs, null);
        if (curSet2 != null && curSet2.getCount() > 0) {
            loadSetting2(curSet2);
        }

        if (csrUser != null) { csrUser.close(); }
        if (csrSecKey != null) { csrSecKey.close(); }
        if (curSet1 != null) { curSet1.close(); }
        if (curSet2 != null) { curSet2.close(); }
    }

    /**
     * A null observer notifies every observer registered on the User2 URI. The failure paths in
     * UserSaveTask call this so screens reload the stored row rather than keep the edited values.
     */
    private void notifyUserChanged() {
        resolver.notifyChange(SwiftProviderContract.User2.selUri, null);
    }

    /**
     * The in-memory user, userLoaded and phoneNumber are set before the insert, so they change
     * even if the provider insert returns null.
     */
    private Uri insertUser(User itemVal) {
        Uri itemUri;
        this.user = itemVal;
        userLoaded = true;
        phoneNumber = this.user.getPhoneNbr();

        ContentValues itemValues = userToValues(itemVal);
        itemUri = resolver.insert(SwiftProviderContract.User2.insUri, itemValues);
        return itemUri;
    }

    /**
     * Only the User part of the UserExt is persisted. Its other contents are dropped here.
     */
    public Uri insertUserExt(UserExt userExt) {
        Uri valUriUser;
        valUriUser = insertUser(userExt.getUser());
        return valUriUser;
    }

    /**
     * The new pair lives only in memory until the KEY reply arrives and handleMessage calls
     * saveSecKey. Only the public modulus and exponent, as decimal strings, are sent. The post
     * runs on its own thread and its reply reaches this handler's queue under the bundle key
     * "Key".
     */
    private void generateKeys(String loginName) {
        KeyPair pair  = cryptoUtil.generateKeyPair();
        publicKey     = (RSAPublicKey) pair.getPublic();
        privateKey    = (RSAPrivateKey)pair.getPrivate();

        UserSecKey userSecKey = new UserSecKey();
        userSecKey.setPubMod(publicKey.getModulus().toString());
        userSecKey.setPubExp(publicKey.getPublicExponent().toString());
        userSecKey.setStatus(Codes.RequestStatus.ACTIVE.getCode());
        userSecKey.setCrtDt(new Date());
        userSecKey.setUsername(loginName);

        new Thread(new KeySendTask(this, Codes.ResourceKind.KEY, "Key",
                Endpoints.KEY, userSecKey)).start();
    }

    /**
     * The update has no selection, so it rewrites every row in the User2 table. UserId, SubId,
     * username and CrtDt are not written. userLoaded and phoneNumber change whatever the result,
     * while the in-memory user is replaced only when exactly one row was updated.
     */
    private int updateUser(User itemVal) {
        int itemCnt;
        ContentValues updValues = new ContentValues();

        updValues.put(SwiftProviderContract.User2.ACC_CODE, itemVal.getAccCode());
        updValues.put(SwiftProviderContract.User2.DISP_NAME, itemVal.getDispName());
        updValues.put(SwiftProviderContract.User2.FNAME, itemVal.getFname());
        updValues.put(SwiftProviderContract.User2.MNAME, itemVal.getMname());
        updValues.put(SwiftProviderContract.User2.LNAME, itemVal.getLname());
        updValues.put(SwiftProviderContract.User2.PHONE_NBR, itemVal.getPhoneNbr());
        updValues.put(SwiftProviderContract.User2.STATUS, itemVal.getStatus());
        updValues.put(SwiftProviderContract.User2.MOD_DT,
                SaUtil.formatDateTime(itemVal.getModDt(), Codes.DateFormatPattern.DT_TM_FMT));

        userLoaded = true;
        phoneNumber = itemVal.getPhoneNbr();

        itemCnt = resolver.update(SwiftProviderContract.User2.updUri, updValues, null, null);
        if (itemCnt == 1) {
            this.user = itemVal;
        }
        return itemCnt;
    }

    /**
     * Columns are read by position: 0 is the set type, 1 is Value1 and 2 is Value2. Only the first
     * matching row is read.
     */
    private void loadSetting1(Cursor curItem) {
        setting1 = new UserSetting();
        curItem.moveToNext();
        setting1.setSetType(curItem.getInt(0));
        setting1.setValue1(curItem.getString(1));
        setting1.setValue2(curItem.getString(2));
    }

    private void loadSetting2(Cursor curItem) {
        setting2 = new UserSetting();
        curItem.moveToNext();
        setting2.setSetType(curItem.getInt(0));
        setting2.setValue1(curItem.getString(1));
        setting2.setValue2(curItem.getString(2));
    }


    /**
     * The server key columns take the PubMod/PubExp of the decrypted server reply. Each call
     * inserts another row, and loadFromDb reads the newest.
     */
    private void saveSecKey(UserSecKey userSecKey) {
        // privateKey and publicKey must already hold the pair from generateKeys, because this
        // writes them alongside the server key.
        ContentValues secKeyVals = new ContentValues();
        secKeyVals.put("PrivMod", privateKey.getModulus().toString());
        secKeyVals.put("PrivExp", privateKey.getPrivateExponent().toString());
        secKeyVals.put("PubMod", publicKey.getModulus().toString());
        secKeyVals.put("PubExp", publicKey.getPublicExponent().toString());
        secKeyVals.put("SvrPubMod", userSecKey.getPubMod());
        secKeyVals.put("SrvPubExp", userSecKey.getPubExp());

        resolver.insert(SwiftProviderContract.UserSecKey2.insUri, secKeyVals);
    }

    // *** Support functions ***

    private ContentValues userToValues(User itemVal) {

        // Builds the full row for an insert, including the ids, username and both dates. Dates are
        // formatted with DT_TM_FMT, the same pattern updateUser uses for MOD_DT.
        ContentValues userValues = new ContentValues();
        userValues.put(SwiftProviderContract.User2.USER_ID, itemVal.getUserId());
        userValues.put(SwiftProviderContract.User2.SUB_ID, itemVal.getSubId());
        userValues.put(SwiftProviderContract.User2.USER_NAME, itemVal.getUsername());
        userValues.put(SwiftProviderContract.User2.ACC_CODE, itemVal.getAccCode());
        userValues.put(SwiftProviderContract.User2.DISP_NAME, itemVal.getDispName());
        userValues.put(SwiftProviderContract.User2.FNAME, itemVal.getFname());
        userValues.put(SwiftProviderContract.User2.MNAME, itemVal.getMname());
        userValues.put(SwiftProviderContract.User2.LNAME, itemVal.getLname());
        userValues.put(SwiftProviderContract.User2.PHONE_NBR, itemVal.getPhoneNbr());
        userValues.put(SwiftProviderContract.User2.STATUS, itemVal.getStatus());
        userValues.put(SwiftProviderContract.User2.CRT_DT,
                SaUtil.formatDateTime(itemVal.getCrtDt(), Codes.DateFormatPattern.DT_TM_FMT));
        userValues.put(SwiftProviderContract.User2.MOD_DT,
                SaUtil.formatDateTime(itemVal.getModDt(), Codes.DateFormatPattern.DT_TM_FMT));
        return userValues;
    }

    private ContentValues appStateToValues(UserAppState itemVal) {
        ContentValues itemValues = new ContentValues();

        // Copies each app-state field into its column. No user id is written, since the update
        // this feeds has no selection.
        itemValues.put(SwiftProviderContract.UserAppState2.SVC_MATCH_RS, itemVal.getSvcMatchRs());
        itemValues.put(SwiftProviderContract.UserAppState2.REQ_NOTICE, itemVal.getReqNotice());
        itemValues.put(SwiftProviderContract.UserAppState2.SVC_REQ_STATUS, itemVal.getSvcReqStatus());
        itemValues.put(SwiftProviderContract.UserAppState2.REQ_SVC_STATUS, itemVal.getReqSvcStatus());
        itemValues.put(SwiftProviderContract.UserAppState2.SVC_ASSIGN, itemVal.getSvcAssign());
        itemValues.put(SwiftProviderContract.UserAppState2.NOTIF_UPD, itemVal.getNotifUpd());
        itemValues.put(SwiftProviderContract.UserAppState2.FEEDBACK, itemVal.getFeedback());
        itemValues.put(SwiftProviderContract.UserAppState2.INST_MSG, itemVal.getInstMsg());
        itemValues.put(SwiftProviderContract.UserAppState2.VERIF_STATUS, itemVal.getVerifStatus());
        itemValues.put(SwiftProviderContract.UserAppState2.AVAIL_ZONE, itemVal.getAvailZone());
        itemValues.put(SwiftProviderContract.UserAppState2.SYS_MSG, itemVal.getSysMsg());
        return itemValues;
    }

    /**
     * A usTypeInt of 0 reads setting1's Value1 and any other value reads its Value2. The string is
     * parsed with Integer.parseInt, which throws NumberFormatException if it is not an integer.
     * For example, with the defaults, 0 gives fromCode(3) and 1 gives fromCode(0).
     */
    public Codes.UpdateKind getSettingEnum(int usTypeInt) {

        Codes.UpdateKind updEnum = null;
        if (usTypeInt == 0) {
            updEnum = Codes.UpdateKind.fromCode(Integer.parseInt(setting1.getValue1()));
        } else {
            updEnum = Codes.UpdateKind.fromCode(Integer.parseInt(setting1.getValue2()));
        }
        return updEnum;
    }

    /**
     * Mirrors getSettingEnum. The UpdateKind code is stored as a decimal string in memory and in
     * the SetType 1 row, and only the chosen column is updated. For example, a code of 2 is
     * written as "2" into Value1 when usTypeInt is 0.
     */
    public void setSettingEnum(int usTypeInt, Codes.UpdateKind updEnum) {

        ContentValues updValues = new ContentValues();
        if (usTypeInt == 0) {
            setting1.setValue1(Integer.toString(updEnum.getCode()));
            updValues.put("Value1", setting1.getValue1());
        } else {
            setting1.setValue2(Integer.toString(updEnum.getCode()));
            updValues.put("Value2", setting1.getValue2());
        }
        String selection = "SetType = ?";
        String[] selArgs = { "1" };
        resolver.update(SwiftProviderContract.UserSetting2.updUri, updValues,
                selection, selArgs);
    }

    /**
     * Starts sign-in. The fields set here must be in place before the KEY reply arrives, because
     * handleMessage uses authListener and verifyUserCheck reads googleAccount, googleUsername and
     * phoneNumber.
     */
    public void initGoogleUser(com.google.android.gms.plus.a.a.a googleAccount,
                               WsResponseListener authListener,
                               String displayName,
                               String phoneNumber) {
        this.googleAccount = googleAccount;
        this.authListener = authListener;
        this.googleUsername = displayName;
        this.phoneNumber = phoneNumber;
        generateKeys(this.googleUsername);
    }

    /**
     * Returns at once. The outcome is reported only through dbListener, and that call is made on
     * the worker thread.
     */
    public void addUserAsync(User itemVal, NotifListener dbListener) {
        new Thread(new UserService.UserSaveTask(ActionType.ADD, dbListener, itemVal)).start();
    }

    public void updateUserAsync(User itemVal, NotifListener dbListener) {
        new Thread(new UserService.UserSaveTask(ActionType.UPD, dbListener, itemVal)).start();
    }

    /**
     * Synchronized on this instance together with getAppState. The update has no selection, so
     * every app-state row gets these values.
     */
    public synchronized void updateAppState(UserAppState itemState) {

        ContentValues stateValues = appStateToValues(itemState);

        resolver.update(SwiftProviderContract.UserAppState2.updUri, stateValues, null, null);
    }

    // IGIdTokenTask interface
    @Override
    public void onTokenReady(UserCheck userCheck) {
        // With no token, nothing is sent and authListener is never called. The check is encrypted
        // under serverPublicKey, so the KEY step must have set it first. The reply comes back as a
        // USER_SVC message under "UserSvc_Key".
        if (userCheck.getgIdToken() != null) {
            SecMsgReq secMsgReq;
            secMsgReq = cryptoUtil.buildRequest(0, this.getServerPublicKey(),
                    gson.toJson(userCheck), Codes.RequestStatus.ACTIVE.getCode());
            new Thread(new UserService.UserSvcSendTask(this, Codes.ResourceKind.USER_SVC,
                    "UserSvc_Key", Endpoints.USER_SVC_KEY, secMsgReq)).start();
        }
    }

    public boolean isSameUser(com.google.android.gms.plus.a.a.a googleAccount, String googleUsername) {
        // Dereferences user, so it needs a loaded user. It compares the stored SubId with
        // googleAccount.g() and the stored username with the given name.
        return (user.getSubId().equals(googleAccount.g()) &&
                user.getUsername().equals(googleUsername));
    }

    public boolean matchesProfile(com.google.android.gms.plus.a.a.a googleAccount, String googleUsername,
                                  String phoneNumber) {
        // Returns false when no user is loaded. All four values must match: first and last name
        // against fields of googleAccount.h(), the display name against googleAccount.e(), and the
        // phone against the argument.
        boolean matchesProfile =  false;
        if (user != null) {
            com.google.android.gms.plus.a.a.a.a_2 gName = googleAccount.h();
            if (user.getFname().equals(gName.f()) &&
                    user.getLname().equals(gName.e()) &&
                    user.getDispName().equals(googleAccount.e()) &&
                    user.getPhoneNbr().equals(phoneNumber)) {
                matchesProfile = true;
            }
        }
        return matchesProfile;
    }

    // Handle attached service response
    @Override
    public void handleMessage(Message msg) {

        SecMsgResp secResp = null;
        Bundle bundle = msg.getData();
        // The send tasks set msg.what from their ResourceKind code, and this maps it back to
        // choose the branch.
        Codes.ResourceKind resourceKind = Codes.ResourceKind.fromCode(msg.what);

        try {
            switch (resourceKind) {
                case USER_SVC:

                    String sUserEnc = bundle.getString("UserSvc_Key");
                    String sUserLoc;
                    // Gson returns null for a null or empty body: the listener hears a failed post
                    // as no existence state. Any other RuntimeException is logged and reported below.
                    secResp = gson.fromJson(sUserEnc, SecMsgResp.class);
                    // The parsed response serves here as a null check and supplies the status.
                    // Decryption is done on the raw JSON string through decryptResponseJson.
                    if (secResp != null) {
                        sUserLoc = cryptoUtil.decryptResponseJson(getPrivateKey(), sUserEnc);
                        authListener.onServerResponse(Codes.EntityKind.USER, secResp.getStatus(),
                                "UserSvc_Key", sUserLoc);

                    }
                    else {
                        authListener.onServerResponse(Codes.EntityKind.USER, -1, "UserSvc_Key", null);
                    }
                    break;
                // The decrypted reply is a UserSecKey carrying the server's public modulus and
                // exponent as decimal strings. The order matters: saveSecKey stores the current
                // client pair with it, and serverPublicKey must be set before verifyUserCheck
                // because onTokenReady encrypts with it.
                case KEY:

                    String sUserKeyEnc = bundle.getString("Key");
                    String sUserKeyLoc;
                    secResp = gson.fromJson(sUserKeyEnc, SecMsgResp.class);
                    if (secResp != null) {
                        sUserKeyLoc = cryptoUtil.decryptResponse(getPrivateKey(), secResp);
                        UserSecKey userSecKey = gson.fromJson(sUserKeyLoc, UserSecKey.class);
                        saveSecKey(userSecKey);
                        serverPublicKey = cryptoUtil.getPublicKey2(
                                new BigInteger(userSecKey.getPubMod()),
                                new BigInteger(userSecKey.getPubExp()));

                        verifyUserCheck();
                    }
                    else {
                        authListener.onServerResponse(Codes.EntityKind.USER, -1, "Key", null);
                    }
                default:
                    break;
            }
        }
        catch (RuntimeException rnx) {
            Log.i("SwiftApp", logTag + ".handleMessage(Message msg)--->RNX<" + rnx.getMessage() + ">");
            // authListener is null if initGoogleUser never ran. The key name passed along tells
            // the listener which step failed.
            if (authListener != null) {
                authListener.onServerResponse(Codes.EntityKind.USER, -1,
                        resourceKind == Codes.ResourceKind.KEY ? "Key" : "UserSvc_Key", null);
            }
        }
    }

    private void verifyUserCheck() {
        // Needs initGoogleUser to have run, since googleAccount, googleUsername and phoneNumber
        // all come from it. Each profile field is copied from googleAccount or from its h()
        // result.
        UserCheck userCheck = new UserCheck();
        userCheck.setSubId(googleAccount.g());
        userCheck.setUsername(googleUsername);
        userCheck.setDisplayName(googleAccount.e());
        com.google.android.gms.plus.a.a.a.a_2 gName = googleAccount.h();
        userCheck.setFirstName(gName.f());
        userCheck.setMiddleName(gName.g());
        userCheck.setLastName(gName.e());
        userCheck.setGender(googleAccount.f());
        userCheck.setPhoneNbr(this.phoneNumber);

        // The task reports back through this.onTokenReady
        new GIdTokenTask(context, this, userCheck).execute();
    }

    /**
     * These getters read the in-memory user, so they throw NullPointerException until a user is
     * loaded or inserted.
     */
    public long    getUserId() {
        return user.getUserId();
    }
    public String  getPhoneNumber() {
        return user.getPhoneNbr();
    }
    public String  getDisplayName() {
        return user.getDispName();
    }
    public String  getAccountCode() {
        return user.getAccCode();
    }
    /**
     * Returns null before loadFromDb finds a key row or before generateKeys has run.
     */
    public PrivateKey getPrivateKey() { return privateKey; }
    public PublicKey getServerPublicKey() { return  serverPublicKey; }
    public User    getUser() {
        return user;
    }

    public boolean isUserLoaded() {
        return userLoaded;
    }

    /**
     * Returns the first UserInfo row, or null when the query returns nothing.
     */
    public UserInfo getUserInfo() {
        UserInfo itemVal = null;
        Cursor cursor = resolver.query(SwiftProviderContract.UserInfo2.selUri,
                SwiftProviderContract.UserInfo2.projection, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            UserInfoMapper infoMapper = new UserInfoMapper();
            List<UserInfo> infoList = infoMapper.readUserInfoList(cursor);
            itemVal = infoList.get(0);
        }
        if (cursor != null) { cursor.close(); }
        return itemVal;
    }

    /**
     * Builds the location from the first UserInfo row, with id -1 and the fixed label and flag
     * values shown. It calls getUserId, so a user must be loaded. It returns null when there is no
     * UserInfo row.
     */
    public UserLoc getBillingLocation() {

        UserLoc userLoc = null;
        Cursor csrUserInfo = resolver.query(SwiftProviderContract.UserInfo2.selUri,
                SwiftProviderContract.UserInfo2.projection, null, null, null);

        if (csrUserInfo != null && csrUserInfo.getCount() > 0) {
            UserInfoMapper userMapper = new UserInfoMapper();
            List<UserInfo> users = userMapper.readUserInfoList(csrUserInfo);
            UserInfo userLocal = users.get(0);

            userLoc = new UserLoc(-1L, this.getUserId(), "Billing Addr",
                    userLocal.getAddr1(), userLocal.getAddr2(),
                    userLocal.getCity(), userLocal.getState(), userLocal.getZip(),
                    1, 0, userLocal.getModDt());
        }

        // Determine if we need to close cursor(s)
        if (csrUserInfo != null) { csrUserInfo.close(); }

        return userLoc;
    }

    /**
     * Takes every field from the loaded user and sets refId to -1. createBasicReq below differs
     * only in taking the phone number from its argument.
     */
    public BasicUserReq createUserReq() {
        BasicUserReq basicUserReq = new BasicUserReq();
        basicUserReq.setUserId(user.getUserId());
        basicUserReq.setUsername(user.getUsername());
        basicUserReq.setPhoneNbr(user.getPhoneNbr());
        basicUserReq.setRefId(-1L);

        return basicUserReq;
    }

    public BasicUserReq createBasicReq(String phoneNumber) {
        BasicUserReq basicUserReq = new BasicUserReq();
        basicUserReq.setUserId(user.getUserId());
        basicUserReq.setUsername(user.getUsername());
        basicUserReq.setPhoneNbr(phoneNumber);
        basicUserReq.setRefId(-1L);

        return basicUserReq;
    }

    /**
     * reqId goes into RefId and refId goes into RefId2.
     */
    public BasicUserReqR2 createBasicReqR2(long reqId, long refId) {
        BasicUserReqR2 basicUserReqR2 = new BasicUserReqR2();
        basicUserReqR2.setUserId(user.getUserId());
        basicUserReqR2.setUsername(user.getUsername());
        basicUserReqR2.setPhoneNbr(user.getPhoneNbr());
        basicUserReqR2.setRefId(reqId);
        basicUserReqR2.setRefId2(refId);

        return basicUserReqR2;
    }

    /**
     * Returns the first app-state row with the loaded user's id filled in, or null when there are
     * no rows. Because it calls getUserId, it needs a loaded user.
     */
    public synchronized UserAppState getAppState() {
        UserAppState uas;

        Cursor csrAppState = resolver.query(SwiftProviderContract.UserAppState2.selUri,
                SwiftProviderContract.UserAppState2.projection, null, null, null);
        UserAppStateMapper mapUas = new UserAppStateMapper();
        List<UserAppState> uasList = mapUas.readUserAppStateList(csrAppState);
        if (uasList.size() > 0) {
            uas = uasList.get(0);
            uas.setUserId(this.getUserId());
        } else {
            uas = null;
        }
        return uas;
    }

    /**
     * Returns only zones whose Status column equals "1".
     */
    public List<Zone> getZones() {

        String selection = "Status = ?";
        String[] selArgs = { "1" };
        Cursor csrZone = resolver.query(SwiftProviderContract.Zone2.selUri,
                SwiftProviderContract.Zone2.projection, selection, selArgs, null);
        ZoneMapper mapZone = new ZoneMapper();
        return mapZone.readZoneList(csrZone);
    }


    // *** Send a UserSecKey and post the response to the handler ***
    private class KeySendTask implements Runnable {

        /**
         * Instances are built only by generateKeys. The reply is posted back as a message rather
         * than handled on this worker thread.
         */
        private UserSecKey key;
        private Handler handler;
        private Codes.ResourceKind msgType;
        private String dataKey;
        private String serviceCode;

        /**
         * The serviceUrl argument is stored as serviceCode and used as the post target.
         */
        KeySendTask(Handler handler, Codes.ResourceKind msgType, String dataKey, String serviceUrl,
                    UserSecKey key) {
            this.handler = handler;
            this.msgType = msgType;
            this.dataKey = dataKey;
            this.serviceCode = serviceUrl;
            this.key = key;
        }
        @Override
        public void run() {
            String sJsonResponse;
            // When the handler or URL is null, nothing is sent and no message is posted, so no
            // listener ever hears back.
            if (handler != null && serviceCode != null) {
                // A blocking post on the worker thread. The response string, which may be null, is
                // put in the bundle under dataKey so handleMessage can read it.
                sJsonResponse = secureSender.postJson(this.serviceCode, gson.toJson(key));

                // Message.obtain takes a message from the shared pool, sets its target to the
                // handler and its what field to the resource kind code. sendToTarget then queues
                // it on the handler's looper.
                Message msgObj = Message.obtain(handler, this.msgType.getCode());
                Bundle bundle = new Bundle();
                bundle.putString(this.dataKey, sJsonResponse);
                msgObj.setData(bundle);

                msgObj.sendToTarget();
            }
        }
    }

    // *** Send a secure request and post the response to the handler ***
    private class UserSvcSendTask implements Runnable {

        /**
         * Same flow as KeySendTask, but the body is an encrypted SecMsgReq built by onTokenReady.
         */
        private SecMsgReq request;
        private Handler handler;
        private Codes.ResourceKind msgType;
        private String dataKey;
        private String serviceCode;


        UserSvcSendTask(Handler handler, Codes.ResourceKind msgType, String dataKey,
                        String serviceUrl, SecMsgReq request) {
            this.handler = handler;
            this.msgType = msgType;
            this.dataKey = dataKey;
            this.serviceCode = serviceUrl;
            this.request = request;
        }

        @Override
        public void run() {
            String sJsonResponse;
            if (handler != null && serviceCode != null) {

                sJsonResponse = secureSender.postJson(this.serviceCode, gson.toJson(request));

                Message msgObj = Message.obtain(handler, this.msgType.getCode());
                Bundle bundle = new Bundle();
                bundle.putString(this.dataKey, sJsonResponse);
                msgObj.setData(bundle);

                msgObj.sendToTarget();
            }
        }
    }

    // *** UserSave, async with DB persist on success ***
    private class UserSaveTask implements Runnable {

        /**
         * Runs one add or update entirely on a worker thread, including the provider write and the
         * listener call.
         */
        ActionType operation;
        private User user;
        private NotifListener listener;

        UserSaveTask(ActionType operation, NotifListener listener, User itemVal) {
            this.operation = operation;
            this.listener = listener;
            this.user = itemVal;
        }

        @Override
        public void run() {
            SecMsgReq secMsgReq;
            String itemResp;
            SecMsgResp secResp;
            try {
                // Encrypts the user JSON under the server key with ACTIVE status. Only a reply
                // whose status maps to VALID is decrypted and stored, and the listener then
                // receives the plain JSON. A null reply or any other status leaves the stored row
                // untouched and reports the fail message as both data and text.
                switch (operation) {
                    case ADD:
                        // Create and call service layer method for add
                        secMsgReq = cryptoUtil.buildRequest(0, getServerPublicKey(),
                                gson.toJson(this.user),
                                activeStatus);
                        itemResp = secureSender.postJson(Endpoints.USER_ADD, gson.toJson(secMsgReq));
                        secResp = gson.fromJson(itemResp, SecMsgResp.class);
                        if (secResp != null && Codes.RequestStatus.fromCode(secResp.getStatus()) == validStatus) {
                            String sUserLoc = cryptoUtil.decryptResponse(UserService.this.getPrivateKey(), secResp);
                            UserExt userExt = gson.fromJson(sUserLoc, UserExt.class);
                            insertUserExt(userExt);
                            listener.onNotifUpdate(Codes.SyncOperation.USER_ADD, "User", sUserLoc, successStatus,
                                    context.getString(R.string.msgUserAddSuccess));
                        } else {
                            notifyUserChanged();
                            listener.onNotifUpdate(Codes.SyncOperation.USER_ADD, "User",
                                    context.getString(R.string.msgUserAddFail), failStatus,
                                    context.getString(R.string.msgUserAddFail));
                        }
                        break;
                    case UPD:
                        // Create and call service layer method for save
                        secMsgReq = cryptoUtil.buildRequest(0, getServerPublicKey(),
                                gson.toJson(this.user),
                                activeStatus);
                        itemResp = secureSender.postJson(Endpoints.USER_UPD, gson.toJson(secMsgReq));
                        secResp = gson.fromJson(itemResp, SecMsgResp.class);
                        if (secResp != null && Codes.RequestStatus.fromCode(secResp.getStatus()) == validStatus) {
                            String sUserLoc = cryptoUtil.decryptResponse(UserService.this.getPrivateKey(), secResp);
                            // The user is replaced with the server's decrypted copy before
                            // updateUser, so the stored row holds the server's values, not the
                            // ones that were sent.
                            this.user = gson.fromJson(sUserLoc, User.class);
                            updateUser(this.user);
                            listener.onNotifUpdate(Codes.SyncOperation.USER_UPD, "User", sUserLoc, successStatus,
                                    context.getString(R.string.msgUserUpdSuccess));
                        } else {
                            notifyUserChanged();
                            listener.onNotifUpdate(Codes.SyncOperation.USER_UPD, "User",
                                    context.getString(R.string.msgUserUpdFail), failStatus,
                                    context.getString(R.string.msgUserUpdFail));
                        }
                        break;
                    default:
                        break;
                }
            } catch (RuntimeException rnx) {
                // Exceptions are logged and reported to the listener as a failure.
                Log.i("SwiftApp", logTag + ".run()--->RNX<" + rnx.getMessage() + ">");
                // Errors from encryption, parsing or null keys end up here. The failure is
                // reported with the operation that was running, and nothing at all is reported
                // when listener is null.
                if (listener != null) {
                    boolean isUpd = (operation == ActionType.UPD);
                    String failMsg = context.getString(isUpd ? R.string.msgUserUpdFail : R.string.msgUserAddFail);
                    listener.onNotifUpdate(isUpd ? Codes.SyncOperation.USER_UPD : Codes.SyncOperation.USER_ADD,
                            "User", failMsg, failStatus, failMsg);
                }
            }
        }
    }
}
