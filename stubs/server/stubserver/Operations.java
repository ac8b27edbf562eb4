/*
 * Part of the replacement for the app's server (see ReplacementServer): the account's operations
 * (key exchange, sign-in check, user, credentials, locations, user info, photos, payment token,
 * help tickets), the initial loads of those records, zones, system status, the app state markers,
 * the ping of a quiet push connection and the push follow-up MSG_COUNT_URL. Each operation reads
 * its caller from the decrypted payload and answers encrypted for that user's key.
 */
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valdetec.lib.model.BasicUserReq;
import com.valdetec.lib.model.BasicUserReqR2;
import com.valdetec.lib.model.BtToken;
import com.valdetec.lib.model.HelpSupport;
import com.valdetec.lib.model.MsgCntReq;
import com.valdetec.lib.model.SvcPhoto;
import com.valdetec.lib.model.SvcPhotoLimited;
import com.valdetec.lib.model.SvcPhotoVw;
import com.valdetec.lib.model.User;
import com.valdetec.lib.model.UserAppState;
import com.valdetec.lib.model.UserCred;
import com.valdetec.lib.model.UserExt;
import com.valdetec.lib.model.UserInfo;
import com.valdetec.lib.model.UserLoc;
import com.valdetec.lib.model.UserPhoto;
import com.valdetec.lib.model.UserSecKey;
import com.valdetec.lib.model.UserSetting;
import com.valdetec.lib.util.AppConfig;
import com.valdetec.lib.util.Codes;
import com.valdetec.lib.util.net.Endpoints;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

class Operations {

    static final int VALID = Codes.RequestStatus.VALID.getCode();
    static final int ACTIVE = Codes.RequestStatus.ACTIVE.getCode();

    final ReplacementServer server;
    final Store store;

    Operations(ReplacementServer server) {
        this.server = server;
        this.store = server.store;
    }

    /** VALID and body, encrypted for the user's key. */
    ReplacementServer.Reply ok(long userId, Object body) throws Exception {
        return ReplacementServer.Reply.sealed(store.keyOf(userId), VALID, body);
    }

    static ReplacementServer.Reply fail(String text) {
        return ReplacementServer.Reply.fail(text);
    }

    boolean known(long userId) {
        return store.users.containsKey(userId);
    }

    void register() {
        server.on(Endpoints.KEY, this::key);
        server.secure(Endpoints.USER_SVC_KEY, this::check);
        server.secure(Endpoints.USER_ADD, this::addUser);
        server.secure(Endpoints.USER_UPD, this::updUser);
        server.secure(Endpoints.USER_CRED_ADD, c -> saveCred(c, true));
        server.secure(Endpoints.USER_CRED_UPD, c -> saveCred(c, false));
        server.secure(Endpoints.USER_LOC_ADD, c -> saveLoc(c, true));
        server.secure(Endpoints.USER_LOC_UPD, c -> saveLoc(c, false));
        server.secure(Endpoints.USER_INFO_ADD_URL, this::saveInfo);
        server.secure(Endpoints.USER_INFO_UPD_URL, this::saveInfo);
        server.secure(Endpoints.TOKEN_URL, this::token);
        server.secure(Endpoints.ADD_HELP_SUPPORT, this::help);
        server.on(Endpoints.USER_PHOTO_ADD_URL, this::addUserPhoto);
        server.on(Endpoints.UPLOAD_PHOTO, this::addSvcPhoto);
        server.secure(Endpoints.SVC_PHOTO_DELETE, this::deleteSvcPhoto);
        server.secure(Endpoints.USER_PHOTO, this::userPhoto);
        server.secure(Endpoints.USER_PHOTO_THUMB, c -> ReplacementServer.Reply.image(userImage(c.in(BasicUserReq.class).getRefId(), true)));
        server.secure(Endpoints.PHOTO_THUMB, c -> ReplacementServer.Reply.image(photoImage(c, true)));
        server.secure(Endpoints.PHOTO_FULL, c -> ReplacementServer.Reply.image(photoImage(c, false)));
        server.secure(Endpoints.SVC_PHOTO_THUMB, c -> ReplacementServer.Reply.image(svcImage(c, true)));
        server.secure(Endpoints.SVC_PHOTO_IMAGE, c -> ReplacementServer.Reply.image(svcImage(c, false)));
        server.secure(Endpoints.SVC_PHOTO, this::svcPhotos);
        server.secure(Endpoints.USER_CRED, c -> { long u = caller(c); return ok(u, store.mine(store.creds.values(), r -> r.getUserId() == u)); });
        server.secure(Endpoints.USER_LOC, c -> { long u = caller(c); return ok(u, store.mine(store.locs.values(), r -> Store.owner(r) == u)); });
        server.secure(Endpoints.USER_INFO, c -> { long u = caller(c); return ok(u, store.infos.get(u)); });
        server.secure(Endpoints.ZONE_SYNC, c -> ok(caller(c), store.zones));
        server.secure(Endpoints.SYS_STATUS, c -> ok(caller(c), store.sysStatuses));
        server.secure(Endpoints.USER_APP_STATE, c -> { long u = caller(c); return ok(u, appState(u)); });
        server.secure(Endpoints.MSG_COUNT_URL, this::msgCount);
    }

    /** The caller of a BasicUserReq (also read from a BasicUserReqR2). */
    long caller(ReplacementServer.Call c) {
        return c.in(BasicUserReq.class).getUserId();
    }

    // *** Sign-in ***

    /** Plain UserSecKey in: keeps the client's key for its username, answers with the server's key. */
    private ReplacementServer.Reply key(ReplacementServer.Call c) throws Exception {
        UserSecKey in = Envelope.gson.fromJson(c.body, UserSecKey.class);
        store.keys.put(in.getUsername(), Envelope.clientKey(in.getPubMod(), in.getPubExp()));
        UserSecKey out = new UserSecKey();
        out.setUsername(in.getUsername());
        out.setPubMod(server.envelope.publicKey.getModulus().toString());
        out.setPubExp(server.envelope.publicKey.getPublicExponent().toString());
        out.setCrtDt(new Date());
        out.setStatus(ACTIVE);
        return ReplacementServer.Reply.sealed(store.keys.get(in.getUsername()), VALID, out);
    }

    /**
     * UserCheck in: the status is an ExistenceState. The Google ID token must name the same
     * account (its e-mail and subject). A known user whose names or phone changed is updated and
     * answered UPDATE_REQ.
     */
    private ReplacementServer.Reply check(ReplacementServer.Call c) throws Exception {
        JsonObject in = c.tree();
        String username = str(in, "username");
        java.security.PublicKey to = store.keys.get(username);
        JsonObject token = idToken(str(in, "gIdToken"));
        if (token == null || !username.equals(str(token, "email")) || !str(in, "subId").equals(str(token, "sub"))) {
            return ReplacementServer.Reply.sealed(to, Codes.RequestStatus.INVALID.getCode(), new JsonObject());
        }
        User user = store.byName(username);
        if (user == null) {
            return ReplacementServer.Reply.sealed(to, Codes.ExistenceState.NON_EXISTING.getCode(), new JsonObject());
        }
        Codes.ExistenceState state = Codes.ExistenceState.EXISTING;
        if (!str(in, "firstName").equals(user.getFname()) || !str(in, "lastName").equals(user.getLname())
                || !str(in, "displayName").equals(user.getDispName()) || !str(in, "phoneNbr").equals(user.getPhoneNbr())) {
            user.updUser(str(in, "displayName"), str(in, "firstName"), str(in, "middleName"), str(in, "lastName"),
                    str(in, "phoneNbr"), new Date());
            store.touch(user);
            state = Codes.ExistenceState.UPDATE_REQ;
        }
        return ReplacementServer.Reply.sealed(to, state.getCode(), userExt(user));
    }

    static String str(JsonObject o, String field) {
        return o.has(field) && !o.get(field).isJsonNull() ? o.get(field).getAsString() : "";
    }

    /** The payload of an ID token (header.payload.signature, Base64url), or null. */
    private static JsonObject idToken(String token) {
        try {
            String payload = token.split("\\.")[1];
            return JsonParser.parseString(new String(Base64.getUrlDecoder().decode(payload), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException rx) {
            return null;
        }
    }

    private UserExt userExt(User user) {
        UserExt ext = new UserExt();
        ext.setUser(user);
        ext.setUserSettings(new ArrayList<UserSetting>());
        ext.setStatus(user.getStatus());
        return ext;
    }

    /** User in (id -1): a new user with an id and an access code, bound to the username's key. */
    private ReplacementServer.Reply addUser(ReplacementServer.Call c) throws Exception {
        User in = c.in(User.class);
        if (!store.keys.containsKey(in.getUsername())) return fail("No key for " + in.getUsername());
        if (store.byName(in.getUsername()) != null) return fail("User already exists");
        in.setUserId(store.next(in));
        in.setAccCode(UUID.randomUUID().toString().substring(0, 8));
        in.setStatus(ACTIVE);
        Date now = new Date();
        in.setCrtDt(now);
        in.setModDt(now);
        store.users.put(in.getUserId(), in);
        return ok(in.getUserId(), userExt(in));
    }

    /** User in: names and phone change. */
    private ReplacementServer.Reply updUser(ReplacementServer.Call c) throws Exception {
        User in = c.in(User.class);
        User user = store.users.get(in.getUserId());
        if (user == null) return fail("Unknown user");
        user.updUser(in.getDispName(), in.getFname(), in.getMname(), in.getLname(), in.getPhoneNbr(), new Date());
        store.touch(user);
        return ok(user.getUserId(), user);
    }

    // *** Credentials, locations, user info ***

    private ReplacementServer.Reply saveCred(ReplacementServer.Call c, boolean add) throws Exception {
        UserCred in = c.in(UserCred.class);
        if (!known(in.getUserId())) return fail("Unknown user");
        if (add) {
            in.setCredId(store.next(in));
        } else {
            UserCred old = store.creds.get(in.getCredId());
            if (old == null || old.getUserId() != in.getUserId()) return fail("Unknown credential");
            store.touch(in);
        }
        in.setModDt(new Date());
        store.creds.put(in.getCredId(), in);
        return ok(in.getUserId(), in);
    }

    /** A default location clears the others' flag and becomes the user info's default. */
    private ReplacementServer.Reply saveLoc(ReplacementServer.Call c, boolean add) throws Exception {
        UserLoc in = c.in(UserLoc.class);
        long userId = Store.owner(in);
        if (!known(userId)) return fail("Unknown user");
        if (add) {
            in.setLocId(store.next(in));
        } else {
            UserLoc old = store.locs.get(in.getLocId());
            if (old == null || Store.owner(old) != userId) return fail("Unknown location");
            store.touch(in);
        }
        in.setModDt(new Date());
        store.locs.put(in.getLocId(), in);
        if (in.getIsDflt() == Codes.BooleanFlag.TRUE.getCode()) {
            for (UserLoc other : store.mine(store.locs.values(), r -> Store.owner(r) == userId && r != in)) {
                other.setIsDflt(Codes.BooleanFlag.FALSE.getCode());
            }
        }
        UserInfo info = store.infos.get(userId);
        if (info != null) {
            info.setDfltLocId(defaultLoc(userId));
            store.touch(info);
        }
        return ok(userId, in);
    }

    long defaultLoc(long userId) {
        for (UserLoc l : store.locs.values()) {
            if (Store.owner(l) == userId && l.getIsDflt() == Codes.BooleanFlag.TRUE.getCode()) return l.getLocId();
        }
        return -1L;
    }

    /**
     * UserInfo in (always PENDING from the form). The payment side is a stand-in: a new payment
     * method nonce, or one verified before, makes the payment VERIFIED and the user VERIFIED;
     * without one the user stays PENDING. A stored user whose verification changed is told.
     */
    private ReplacementServer.Reply saveInfo(ReplacementServer.Call c) throws Exception {
        UserInfo in = c.in(UserInfo.class);
        long userId = in.getUserId();
        if (!known(userId)) return fail("Unknown user");
        UserInfo old = store.infos.get(userId);
        boolean verified = in.getBtNonce() != null && !in.getBtNonce().isEmpty();
        if (verified) {
            in.setCustId("cust-" + userId);
            in.setMerchId("merch-" + userId);
        } else if (old != null && old.getPmtStatus() == Codes.PaymentResult.VERIFIED.getCode()) {
            verified = true;
            in.setCustId(old.getCustId());
            in.setMerchId(old.getMerchId());
            in.setPmtLbl(old.getPmtLbl());
            in.setPmtDesc(old.getPmtDesc());
        }
        in.setBtNonce("");
        if (verified) {
            in.setPmtStatus(Codes.PaymentResult.VERIFIED.getCode());
            in.setPmtMsg(Codes.PaymentResult.VERIFIED.toString());
            in.setStatus(Codes.VerificationStatus.VERIFIED.getCode());
            in.setStatusMsg("");
        } else {
            in.setStatus(Codes.VerificationStatus.PENDING.getCode());
            in.setStatusMsg("A payment method is needed");
        }
        in.setDfltLocId(defaultLoc(userId));
        in.setCrtDt(old != null ? old.getCrtDt() : new Date());
        in.setModDt(new Date());
        store.infos.put(userId, in);
        store.touch(in);
        if (old != null && old.getStatus() != in.getStatus()) {
            store.push(userId, Codes.MessageType.USER_VERIF, Codes.NotificationType.STD, 0, in, 0, store.stamp(in),
                    verified ? "Your user info is verified" : "Your user info needs attention: " + in.getStatusMsg());
        }
        return ok(userId, in);
    }

    // *** Payment token, help ***

    /** BtToken in: a generated client token for the drop-in (the payment side is a stand-in). */
    private ReplacementServer.Reply token(ReplacementServer.Call c) throws Exception {
        BtToken in = c.in(BtToken.class);
        if (!known(in.getUserId())) return fail("Unknown user");
        in.setBtTokenId(store.next(in));
        JsonObject t = new JsonObject();
        t.addProperty("version", 2);
        t.addProperty("authorizationFingerprint", UUID.randomUUID().toString());
        t.addProperty("environment", "sandbox");
        in.setClientToken(Base64.getEncoder().encodeToString(t.toString().getBytes(StandardCharsets.UTF_8)));
        in.setCrtDt(new Date());
        store.tokens.put(in.getBtTokenId(), in);
        return ok(in.getUserId(), in);
    }

    private ReplacementServer.Reply help(ReplacementServer.Call c) throws Exception {
        HelpSupport in = c.in(HelpSupport.class);
        if (!known(in.getCustId())) return fail("Unknown user");
        in.setHelpSupportId(store.next(in));
        in.setStatus(ACTIVE);
        in.setCrtDt(new Date());
        in.setModDt(in.getCrtDt());
        store.tickets.put(in.getHelpSupportId(), in);
        return ok(in.getCustId(), in);
    }

    // *** Photos ***

    /** Multipart userId, status, fileName, Photo_Key, ThumbPhoto_Key: answers the new id, bare. */
    private ReplacementServer.Reply addUserPhoto(ReplacementServer.Call c) throws Exception {
        Map<String, byte[]> parts = c.parts();
        long userId = Long.parseLong(text(parts, "userId"));
        if (!known(userId)) return fail("Unknown user");
        UserPhoto photo = new UserPhoto();
        photo.setUserPhotoId(store.next(photo));
        photo.setUserId(userId);
        photo.setFileName(text(parts, "fileName"));
        photo.setPhoto(parts.get("Photo_Key"));
        photo.setThumbPhoto(parts.get("ThumbPhoto_Key"));
        photo.setStatus(ACTIVE);
        photo.setCrtDt(new Date());
        store.photos.put(photo.getUserPhotoId(), photo);
        return ok(userId, photo.getUserPhotoId());
    }

    static String text(Map<String, byte[]> parts, String name) {
        byte[] b = parts.get(name);
        return b == null ? "" : new String(b, StandardCharsets.ISO_8859_1).trim();
    }

    /** Multipart SvcPhoto fields and bytes; the id is the app's own. */
    private ReplacementServer.Reply addSvcPhoto(ReplacementServer.Call c) throws Exception {
        Map<String, byte[]> parts = c.parts();
        SvcPhoto photo = new SvcPhoto();
        photo.setSvcPhotoId(Long.parseLong(text(parts, "svcPhotoId")));
        photo.setSvcUserId(Long.parseLong(text(parts, "svcUserId")));
        photo.setReqUserId(Long.parseLong(text(parts, "reqUserId")));
        photo.setSvcReqId(Long.parseLong(text(parts, "svcReqId")));
        photo.setRsrcType(Integer.parseInt(text(parts, "rsrcType")));
        photo.setThumbSize(Integer.parseInt(text(parts, "thumbSize")));
        photo.setPhotoSize(Integer.parseInt(text(parts, "photoSize")));
        photo.setIsPublic(Integer.parseInt(text(parts, "isPublic")));
        photo.setIsUpload(Codes.BooleanFlag.TRUE.getCode());
        String fileName = text(parts, "fileName");
        photo.setFileName(fileName.endsWith("\"") ? fileName.substring(0, fileName.length() - 1) : fileName);
        try {
            photo.setCrtDt(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text(parts, "crtDt")));
        } catch (java.text.ParseException pex) {
            photo.setCrtDt(new Date());
        }
        photo.setPhoto(parts.get("Photo_Key"));
        photo.setThumbPhoto(parts.get("ThumbPhoto_Key"));
        if (!known(photo.getSvcUserId())) return fail("Unknown user");
        store.svcPhotos.put(photo.getSvcPhotoId(), photo);
        store.touch(photo);
        return ok(photo.getSvcUserId(), limited(photo));
    }

    /** The photo's record without its bytes. */
    private static SvcPhotoLimited limited(SvcPhoto p) {
        return new SvcPhotoLimited(p.getSvcPhotoId(), p.getSvcUserId(), p.getReqUserId(), p.getSvcReqId(), p.getRsrcType(),
                p.getFileName(), p.getThumbSize(), p.getPhotoSize(), p.getIsPublic(), p.getCrtDt(), p.getIsUpload());
    }

    private ReplacementServer.Reply deleteSvcPhoto(ReplacementServer.Call c) throws Exception {
        SvcPhotoVw in = c.in(SvcPhotoVw.class);
        SvcPhoto photo = store.svcPhotos.get(in.getSvcPhotoId());
        if (photo == null || photo.getSvcUserId() != in.getSvcUserId()) return fail("Unknown photo");
        store.svcPhotos.remove(photo.getSvcPhotoId());
        return ok(in.getSvcUserId(), limited(photo));
    }

    /** Service photos the caller took or that were taken for the caller's requests. */
    private ReplacementServer.Reply svcPhotos(ReplacementServer.Call c) throws Exception {
        long u = caller(c);
        java.util.List<SvcPhotoLimited> out = new ArrayList<>();
        for (SvcPhoto p : store.mine(store.svcPhotos.values(), p -> p.getSvcUserId() == u || p.getReqUserId() == u)) {
            out.add(limited(p));
        }
        return ok(u, out);
    }

    /**
     * Asked for JSON: the caller's current photo record (the bytes come from PHOTO_THUMB/FULL).
     * Asked for an image: the full photo of the user refId.
     */
    private ReplacementServer.Reply userPhoto(ReplacementServer.Call c) throws Exception {
        BasicUserReq in = c.in(BasicUserReq.class);
        if (c.accept.contains("image")) return ReplacementServer.Reply.image(userImage(in.getRefId(), false));
        UserPhoto current = current(in.getUserId());
        UserPhoto meta = null;
        if (current != null) {
            meta = new UserPhoto();
            meta.setUserPhotoId(current.getUserPhotoId());
            meta.setUserId(current.getUserId());
            meta.setFileName(current.getFileName());
            meta.setStatus(current.getStatus());
            meta.setCrtDt(current.getCrtDt());
        }
        return ok(in.getUserId(), meta);
    }

    /** The user's newest photo. */
    UserPhoto current(long userId) {
        UserPhoto last = null;
        for (UserPhoto p : store.photos.values()) {
            if (p.getUserId() == userId) last = p;
        }
        return last;
    }

    private byte[] userImage(long userId, boolean thumb) {
        UserPhoto p = current(userId);
        return p == null ? null : thumb ? p.getThumbPhoto() : p.getPhoto();
    }

    private byte[] photoImage(ReplacementServer.Call c, boolean thumb) {
        BasicUserReq in = c.in(BasicUserReq.class);
        UserPhoto p = store.photos.get(in.getRefId());
        return p == null || p.getUserId() != in.getUserId() ? null : thumb ? p.getThumbPhoto() : p.getPhoto();
    }

    /** BasicUserReqR2: refId the servicer, refId2 the photo. */
    private byte[] svcImage(ReplacementServer.Call c, boolean thumb) {
        BasicUserReqR2 in = c.in(BasicUserReqR2.class);
        SvcPhoto p = store.svcPhotos.get(in.getRefId2());
        return p == null || p.getSvcUserId() != in.getRefId() ? null : thumb ? p.getThumbPhoto() : p.getPhoto();
    }

    // *** App state and pushes ***

    /** The user's markers: the newest stamp of each kind of record the user sees. */
    UserAppState appState(long u) {
        UserAppState s = new UserAppState();
        s.setUserId(u);
        s.setSvcMatchRs(store.newest(store.matches.values(), r -> r.getReqUserId() == u));
        s.setReqNotice(store.newest(store.notices.values(), r -> r.getSvcUserId() == u));
        s.setSvcReqStatus(store.newest(store.reqStatuses.values(), r -> r.getReqUserId() == u));
        s.setReqSvcStatus(store.newest(store.svcStatuses.values(), r -> r.getSvcUserId() == u));
        s.setSvcAssign(store.newest(store.assigns.values(), r -> r.getReqUserId() == u));
        s.setNotifUpd(store.newest(store.notifs.values(), r -> r.getUserId() == u));
        s.setFeedback(store.newest(store.feedbacks.values(), r -> r.getReqUserId() == u || r.getSvcUserId() == u));
        s.setInstMsg(store.newest(store.instMsgs.values(), r -> r.getReqUserId() == u || r.getSvcUserId() == u));
        s.setVerifStatus(store.stamp(store.infos.get(u)));
        s.setAvailZone(store.zones.size());
        s.setSysMsg("");
        return s;
    }

    /**
     * The push connection of a user with nothing queued is pinged with the user's app state, at
     * most once in the app's poll interval.
     */
    void ping(String username) {
        User u = store.byName(username);
        long now = System.currentTimeMillis();
        if (u == null || store.queues.containsKey(u.getUserId())
                || now - store.pinged.getOrDefault(u.getUserId(), 0L) < AppConfig.Limits.pollIntervalMs) return;
        store.pinged.put(u.getUserId(), now);
        store.push(u.getUserId(), Codes.MessageType.PING, Codes.NotificationType.NO_DISPLAY, 0, appState(u.getUserId()), 0, 0, "");
    }

    /** MsgCntReq in: the payload of the push msgId as WbsMsg {data, msg}, for its own user only. */
    private ReplacementServer.Reply msgCount(ReplacementServer.Call c) throws Exception {
        MsgCntReq in = c.in(MsgCntReq.class);
        User user = store.users.get(in.getUserId());
        JsonObject push = store.pushes.get(in.getMsgId());
        if (user == null || !user.getAccCode().equals(in.getAccessCode())) return fail("Unknown user");
        if (push == null || push.get("userId").getAsLong() != user.getUserId()) return fail("Unknown message");
        JsonObject wbs = new JsonObject();
        wbs.add("data", push.get("data"));
        wbs.add("msg", push.get("msg"));
        return ok(user.getUserId(), wbs);
    }
}
