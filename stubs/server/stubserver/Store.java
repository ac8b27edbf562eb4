/*
 * Part of the replacement for the app's server (see ReplacementServer): its records, in memory for
 * one run. One map per record type. Ids come from one counter, and every record carries a stamp
 * from the same counter, set when it is made and again whenever it changes; a new record's stamp
 * is its id. The app's markers (UserAppState) are the newest stamps, and a sync returns the
 * records stamped after the marker it sends.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.valdetec.lib.model.BtPmtTrans;
import com.valdetec.lib.model.BtToken;
import com.valdetec.lib.model.GcmMsgType;
import com.valdetec.lib.model.HelpSupport;
import com.valdetec.lib.model.InstMsg;
import com.valdetec.lib.model.NotifUpd;
import com.valdetec.lib.model.ReqCancel;
import com.valdetec.lib.model.ReqNotice;
import com.valdetec.lib.model.ReqSvcStatus;
import com.valdetec.lib.model.SvcAccept;
import com.valdetec.lib.model.SvcAssign;
import com.valdetec.lib.model.SvcFeedback;
import com.valdetec.lib.model.SvcGeoLoc;
import com.valdetec.lib.model.SvcMatchRsExt;
import com.valdetec.lib.model.SvcPf;
import com.valdetec.lib.model.SvcPhoto;
import com.valdetec.lib.model.SvcReq;
import com.valdetec.lib.model.SvcReqStatus;
import com.valdetec.lib.model.SysStatus;
import com.valdetec.lib.model.User;
import com.valdetec.lib.model.UserCred;
import com.valdetec.lib.model.UserInfo;
import com.valdetec.lib.model.UserLoc;
import com.valdetec.lib.model.UserPhoto;
import com.valdetec.lib.model.Zone;
import com.valdetec.lib.util.Codes;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Store {

    /** The app's own zip table, read for distances, time zones and zones. */
    static final String ZIP_SQL = "src/main/sql/swiftapp.sql";

    private long seq = 0;
    private final Map<Object, Long> stamps = new IdentityHashMap<>();

    final Map<String, PublicKey> keys = new HashMap<>();
    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<Long, UserInfo> infos = new LinkedHashMap<>();
    final Map<Long, UserCred> creds = new LinkedHashMap<>();
    final Map<Long, UserLoc> locs = new LinkedHashMap<>();
    final Map<Long, UserPhoto> photos = new LinkedHashMap<>();
    final Map<Long, SvcPhoto> svcPhotos = new LinkedHashMap<>();
    final Map<Long, SvcPf> pfs = new LinkedHashMap<>();
    final Map<Long, SvcReq> reqs = new LinkedHashMap<>();
    final Map<Long, SvcMatchRsExt> matches = new LinkedHashMap<>();
    /** By svcReqId. */
    final Map<Long, SvcReqStatus> reqStatuses = new LinkedHashMap<>();
    final Map<Long, SvcAssign> assigns = new LinkedHashMap<>();
    final Map<Long, ReqNotice> notices = new LinkedHashMap<>();
    final Map<Long, SvcAccept> accepts = new LinkedHashMap<>();
    /** By svcAcceptId. */
    final Map<Long, ReqSvcStatus> svcStatuses = new LinkedHashMap<>();
    final Map<Long, SvcFeedback> feedbacks = new LinkedHashMap<>();
    final Map<Long, InstMsg> instMsgs = new LinkedHashMap<>();
    final Map<Long, ReqCancel> cancels = new LinkedHashMap<>();
    final Map<Long, HelpSupport> tickets = new LinkedHashMap<>();
    final Map<Long, BtToken> tokens = new LinkedHashMap<>();
    final Map<Long, BtPmtTrans> payments = new LinkedHashMap<>();
    final Map<Long, SvcGeoLoc> geoLocs = new LinkedHashMap<>();
    final Map<Long, NotifUpd> notifs = new LinkedHashMap<>();
    final List<SysStatus> sysStatuses = new ArrayList<>();
    final List<Zone> zones = new ArrayList<>();

    /** Zip to {latitude, longitude, zone}; zip to time zone and to city. */
    final Map<String, double[]> zips = new HashMap<>();
    final Map<String, String> zipTz = new HashMap<>();
    final Map<String, String> zipCity = new HashMap<>();

    /** Push payloads by msgId ({userId, data, msg}), each user's queued pushes, and last ping time. */
    final Map<Long, JsonObject> pushes = new HashMap<>();
    final Map<Long, List<GcmMsgType>> queues = new HashMap<>();
    final Map<Long, Long> pinged = new HashMap<>();

    Store() throws Exception {
        Pattern row = Pattern.compile("insert into ZipCode values \\('([^']*)', '([^']*)', '([^']*)', '[^']*', '[^']*', '[^']*', "
                + "'[^']*', '[^']*', '([^']*)', '[^']*', ([-0-9.]+), ([-0-9.]+), ([0-9]+)\\);", Pattern.CASE_INSENSITIVE);
        Map<Integer, String> metros = new LinkedHashMap<>();
        for (String line : Files.readAllLines(Paths.get(ZIP_SQL))) {
            Matcher m = row.matcher(line);
            if (m.find()) {
                zips.put(m.group(3), new double[] { Double.parseDouble(m.group(5)), Double.parseDouble(m.group(6)),
                        Integer.parseInt(m.group(7)) });
                zipTz.put(m.group(3), m.group(4));
                zipCity.put(m.group(3), m.group(1) + ", " + m.group(2));
                metros.putIfAbsent(Integer.parseInt(m.group(7)), m.group(1));
            }
        }
        // Every zone offers every category: a '1' at (category code - 1), as the app reads it.
        char[] avail = "00000000000".toCharArray();
        for (Codes.ServiceCategory cat : Codes.ServiceCategory.values()) {
            avail[cat.getCode() - 1] = '1';
        }
        for (Map.Entry<Integer, String> e : metros.entrySet()) {
            zones.add(new Zone(e.getKey(), e.getValue(), 1, new String(avail)));
        }
        SysStatus up = new SysStatus();
        up.setSysStatusId((int) next(up));
        up.setStatusCode("SERVER");
        up.setDesc("Replacement server");
        up.setStatusValue("UP");
        up.setStatus(Codes.RequestStatus.ACTIVE.getCode());
        up.setModDt(new Date());
        sysStatuses.add(up);
    }

    /** A new id, which is also the record's first stamp. */
    long next(Object record) {
        stamps.put(record, ++seq);
        return seq;
    }

    /** Marks a record changed; returns its new stamp. */
    long touch(Object record) {
        stamps.put(record, ++seq);
        return seq;
    }

    long stamp(Object record) {
        Long s = stamps.get(record);
        return s == null ? 0 : s;
    }

    <T> List<T> mine(Collection<T> records, Predicate<T> owned) {
        List<T> out = new ArrayList<>();
        for (T r : records) {
            if (owned.test(r)) out.add(r);
        }
        return out;
    }

    /** The owned records stamped after the marker. */
    <T> List<T> newer(Collection<T> records, Predicate<T> owned, long marker) {
        return mine(records, r -> owned.test(r) && stamp(r) > marker);
    }

    /** The newest stamp among the owned records, 0 when there are none. */
    <T> long newest(Collection<T> records, Predicate<T> owned) {
        long max = 0;
        for (T r : mine(records, owned)) max = Math.max(max, stamp(r));
        return max;
    }

    User byName(String username) {
        for (User u : users.values()) {
            if (u.getUsername() != null && u.getUsername().equals(username)) return u;
        }
        return null;
    }

    PublicKey keyOf(long userId) {
        User u = users.get(userId);
        return u == null ? null : keys.get(u.getUsername());
    }

    /** UserLoc has no getter for its owner; it travels as the JSON field userId. */
    static long owner(UserLoc loc) {
        return Envelope.gson.toJsonTree(loc).getAsJsonObject().get("userId").getAsLong();
    }

    /** Miles between two zips of the table, or -1 when either is unknown. */
    double miles(String zip1, String zip2) {
        double[] a = zips.get(zip1);
        double[] b = zips.get(zip2);
        if (a == null || b == null) return -1;
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLon = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLon / 2), 2);
        return 3958.8 * 2 * Math.asin(Math.sqrt(h));
    }

    /**
     * Queues a push for the user: a NotifUpd (the text the app lists and notifies with), the
     * payload MSG_COUNT_URL answers for the push's msgId, and the GcmMsgType itself.
     */
    GcmMsgType push(long userId, Codes.MessageType what, Codes.NotificationType code, long ref2Id, Object data,
                    long svcReqId, long stateId, String text) {
        NotifUpd notif = new NotifUpd();
        notif.setNotifUpdId(next(notif));
        notif.setMsgType(what.getCode());
        notif.setRefId(svcReqId);
        notif.setMsgCode(code.getCode());
        notif.setMsg(text);
        notif.setUserId(userId);
        notif.setStatus(Codes.RequestStatus.ACTIVE.getCode());
        notif.setCrtDt(new Date());
        notifs.put(notif.getNotifUpdId(), notif);

        GcmMsgType msg = new GcmMsgType();
        msg.setWhat(what.getCode());
        msg.setCode(code.getCode());
        msg.setRef1Id(svcReqId);
        msg.setRef2Id(ref2Id);
        msg.setNotifUpdId(notif.getNotifUpdId());
        msg.setMsgId(next(msg));
        msg.setMsgStateId(stateId);
        msg.setCrtDt(notif.getCrtDt());
        msg.setDesc(text);
        msg.setRefIds(new ArrayList<Long>());

        JsonObject payload = new JsonObject();
        payload.addProperty("userId", userId);
        payload.addProperty("data", Envelope.gson.toJson(data));
        payload.addProperty("msg", Envelope.gson.toJson(notif));
        pushes.put(msg.getMsgId(), payload);
        queues.computeIfAbsent(userId, k -> new ArrayList<>()).add(msg);
        return msg;
    }

    /** Empties the queue of the user with that username into a JSON array. */
    JsonArray poll(String username) {
        User u = byName(username);
        List<GcmMsgType> queued = u == null ? null : queues.remove(u.getUserId());
        return Envelope.gson.toJsonTree(queued == null ? new ArrayList<GcmMsgType>() : queued).getAsJsonArray();
    }
}
