/*
 * Part of the replacement for the app's server (see ReplacementServer): the jobs between
 * requesters and servicers. Service profiles; requests and their matches against other users'
 * active profiles; assignment, which sends the servicer a request notice; the servicer's accept or
 * decline; rendering; payment; cancelling; feedback; instant messages; the servicer's position;
 * and the initial loads and incremental syncs of these records. Each step moves the statuses on
 * both sides and queues a push for the other party, and so does the passing of time (notices
 * expire, jobs come due), checked as each request comes in.
 */
package stubserver;

import com.google.gson.reflect.TypeToken;
import com.valdetec.lib.model.BasicUserReq;
import com.valdetec.lib.model.BtPmtTrans;
import com.valdetec.lib.model.InstMsg;
import com.valdetec.lib.model.ReqCancel;
import com.valdetec.lib.model.ReqNotice;
import com.valdetec.lib.model.ReqSvcStatus;
import com.valdetec.lib.model.SvcAccept;
import com.valdetec.lib.model.SvcAcceptExt;
import com.valdetec.lib.model.SvcAcceptRpt;
import com.valdetec.lib.model.SvcAssign;
import com.valdetec.lib.model.SvcAssignExt;
import com.valdetec.lib.model.SvcAssignRptExt;
import com.valdetec.lib.model.SvcDecline;
import com.valdetec.lib.model.SvcFeedback;
import com.valdetec.lib.model.SvcGeoLoc;
import com.valdetec.lib.model.SvcMatchRsExt;
import com.valdetec.lib.model.SvcPf;
import com.valdetec.lib.model.SvcReq;
import com.valdetec.lib.model.SvcReqExt;
import com.valdetec.lib.model.SvcReqStatus;
import com.valdetec.lib.model.User;
import com.valdetec.lib.model.UserCred;
import com.valdetec.lib.model.UserInfo;
import com.valdetec.lib.model.UserLoc;
import com.valdetec.lib.util.Codes;
import com.valdetec.lib.util.Codes.MessageType;
import com.valdetec.lib.util.Codes.NotificationType;
import com.valdetec.lib.util.Codes.RequestStatus;
import com.valdetec.lib.util.net.Endpoints;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

class Jobs extends Operations {

    private static final int ASSIGNED = RequestStatus.ASSIGNED.getCode();
    private static final int ACCEPT = RequestStatus.ACCEPT.getCode();
    private static final int DECLINE = RequestStatus.DECLINE.getCode();
    private static final int RENDERED = RequestStatus.RENDERED.getCode();
    private static final int COMPLETE = RequestStatus.COMPLETE.getCode();
    private static final int EXPIRED = RequestStatus.EXPIRED.getCode();
    private static final int CANCELLED = RequestStatus.CANCELLED.getCode();
    private static final int YES = Codes.YesNo.YES.getCode();
    private static final int NO = Codes.YesNo.NO.getCode();

    Jobs(ReplacementServer server) {
        super(server);
    }

    @Override
    void register() {
        server.secure(Endpoints.SVC_PF_ADD, c -> savePf(c, true));
        server.secure(Endpoints.SVC_PF_UPD, c -> savePf(c, false));
        server.secure(Endpoints.SVC_REQ_ADD, c -> saveReq(c, true));
        server.secure(Endpoints.SVC_REQ_UPD, c -> saveReq(c, false));
        server.secure(Endpoints.SVC_ASSIGN_ADD, c -> assign(c, false));
        server.secure(Endpoints.SVC_ASSIGN_UPD, c -> assign(c, true));
        server.secure(Endpoints.SVC_ACCEPT_ADD, this::accept);
        server.secure(Endpoints.SVC_DECLINE_ADD, this::decline);
        server.secure(Endpoints.reqSvcStatusUpdUrl, this::render);
        server.secure(Endpoints.PMT_ADD_URL, this::pay);
        server.secure(Endpoints.REQ_CANCEL_ADD, this::cancel);
        server.secure(Endpoints.SVC_FEEDBACK_ADD, this::feedback);
        server.secure(Endpoints.instMsgAdd, c -> instMsg(c, true));
        server.secure(Endpoints.instMsgUpd, c -> instMsg(c, false));
        server.secure(Endpoints.SVC_GEO_LOC, this::geoLoc);
        server.secure(Endpoints.svcFeedback, c -> {
            BasicUserReq in = c.in(BasicUserReq.class);
            return ok(in.getUserId(), aboutServicer(in.getRefId()));
        });
        // Initial loads (all of the caller's records) and syncs (those newer than the marker refId)
        server.secure(Endpoints.SVC_PF, c -> { long u = caller(c); return ok(u, store.mine(store.pfs.values(), r -> r.getUserId() == u)); });
        server.secure(Endpoints.SVC_REQ, c -> { long u = caller(c); return ok(u, store.mine(store.reqs.values(), r -> r.getReqUserId() == u)); });
        server.secure(Endpoints.SVC_REQ_STATUS, c -> { long u = caller(c); return ok(u, store.mine(store.reqStatuses.values(), r -> r.getReqUserId() == u)); });
        server.secure(Endpoints.SVC_ASSIGN, c -> { long u = caller(c); return ok(u, store.mine(store.assigns.values(), r -> r.getReqUserId() == u)); });
        server.secure(Endpoints.svcAccept, c -> { long u = caller(c); return ok(u, store.mine(store.accepts.values(), r -> r.getSvcUserId() == u)); });
        server.secure(Endpoints.reqNotice, c -> { long u = caller(c); return ok(u, store.mine(store.notices.values(), r -> r.getSvcUserId() == u)); });
        server.secure(Endpoints.reqSvcStatus, c -> { long u = caller(c); return ok(u, store.mine(store.svcStatuses.values(), r -> r.getSvcUserId() == u)); });
        server.secure(Endpoints.feedback, c -> { long u = caller(c); return ok(u, store.mine(store.feedbacks.values(), r -> r.getReqUserId() == u || r.getSvcUserId() == u)); });
        server.secure(Endpoints.reqNoticeSync, c -> { BasicUserReq in = c.in(BasicUserReq.class); long u = in.getUserId();
            return ok(u, store.newer(store.notices.values(), r -> r.getSvcUserId() == u, in.getRefId())); });
        server.secure(Endpoints.reqSvcStatusSync, c -> { BasicUserReq in = c.in(BasicUserReq.class); long u = in.getUserId();
            return ok(u, store.newer(store.svcStatuses.values(), r -> r.getSvcUserId() == u, in.getRefId())); });
        server.secure(Endpoints.feedbackSync, c -> { BasicUserReq in = c.in(BasicUserReq.class); long u = in.getUserId();
            return ok(u, store.newer(store.feedbacks.values(), r -> r.getReqUserId() == u || r.getSvcUserId() == u, in.getRefId())); });
        // The app gives a synced assignment's status to its request too: only declines and expiries are synced.
        server.secure(Endpoints.SVC_ASSIGN_SYNC, c -> { BasicUserReq in = c.in(BasicUserReq.class); long u = in.getUserId();
            return ok(u, store.newer(store.assigns.values(), r -> r.getReqUserId() == u
                    && (r.getStatus() == DECLINE || r.getStatus() == EXPIRED), in.getRefId())); });
        server.secure(Endpoints.SVC_REQ_STATUS_SYNC, c -> { BasicUserReq in = c.in(BasicUserReq.class); long u = in.getUserId();
            List<SvcAssignRptExt> out = new ArrayList<>();
            for (SvcReqStatus st : store.newer(store.reqStatuses.values(), r -> r.getReqUserId() == u, in.getRefId())) {
                out.add(new SvcAssignRptExt(st, series(st.getSvcReqId())));
            }
            return ok(u, out); });
    }

    // *** Profiles ***

    private ReplacementServer.Reply savePf(ReplacementServer.Call c, boolean add) throws Exception {
        SvcPf in = c.in(SvcPf.class);
        if (!known(in.getUserId())) return fail("Unknown user");
        if (add) {
            in.setPfId(store.next(in));
        } else {
            SvcPf old = store.pfs.get(in.getPfId());
            if (old == null || old.getUserId() != in.getUserId()) return fail("Unknown profile");
            store.touch(in);
        }
        in.setModDt(new Date());
        store.pfs.put(in.getPfId(), in);
        return ok(in.getUserId(), in);
    }

    // *** Requests and matches ***

    /** SvcReqExt in: the request is stored (or updated) and matched afresh; the reply lists the matches. */
    private ReplacementServer.Reply saveReq(ReplacementServer.Call c, boolean add) throws Exception {
        SvcReq in = c.in(SvcReqExt.class).getSvcReq();
        long u = in.getReqUserId();
        if (!known(u) || in.getReqDt() == null) return fail("Invalid request");
        if (add) {
            in.setSvcReqId(store.next(in));
            in.setStatus(ACTIVE);
        } else {
            SvcReq old = store.reqs.get(in.getSvcReqId());
            if (old == null || old.getReqUserId() != u) return fail("Unknown request");
            in.setStatus(old.getStatus());
            in.setPSvcReqId(old.getPSvcReqId());
            store.touch(in);
            for (SvcMatchRsExt m : store.mine(store.matches.values(), m -> m.getSvcReqId() == old.getSvcReqId())) {
                m.setStatus(Codes.RequestStatus.INACTIVE.getCode());
                store.touch(m);
            }
        }
        if (in.getCrtDt() == null) in.setCrtDt(new Date());
        store.reqs.put(in.getSvcReqId(), in);
        return ok(u, new SvcReqExt(in, match(in)));
    }

    /**
     * Other users' active profiles of the request's category that cover its day(s) and hours,
     * reach its zip from their location, meet its flags (kids, pets, certified) and whose user
     * has the requested sex, an age in range and the education level; nearest first.
     */
    private List<SvcMatchRsExt> match(SvcReq req) {
        List<SvcMatchRsExt> out = new ArrayList<>();
        TimeZone tz = TimeZone.getTimeZone(store.zipTz.getOrDefault(req.getZip(), "UTC"));
        Calendar at = Calendar.getInstance(tz);
        at.setTime(req.getReqDt());
        int day = at.get(Calendar.DAY_OF_WEEK) - 1;
        int start = at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE);
        int end = start + (req.getDurType() == Codes.TimeUnit.HR.getCode() ? (int) Math.round(req.getDur() * 60) : 0);
        for (SvcPf pf : store.pfs.values()) {
            UserInfo info = store.infos.get(pf.getUserId());
            // Location -1 is the billing address, the user info's.
            UserLoc loc = pf.getLocId() != -1 || info == null ? store.locs.get(pf.getLocId()) : new UserLoc(-1L, pf.getUserId(),
                    "", info.getAddr1(), info.getAddr2(), info.getCity(), info.getState(), info.getZip(), ACTIVE, 0, info.getModDt());
            User svc = store.users.get(pf.getUserId());
            if (pf.getStatus() != ACTIVE || pf.getRsrcType() != req.getRsrcType() || pf.getUserId() == req.getReqUserId()
                    || svc == null || loc == null || pf.getCat1() != req.getCat1() || pf.getCat2() != req.getCat2()) continue;
            double miles = store.miles(req.getZip(), loc.getZip());
            if (miles < 0 || miles > pf.getRngFrm()) continue;
            String dow = pf.getDow() == null ? "" : pf.getDow();
            if (dow.length() < 7 || dow.charAt(day) != '1' || !covers(dow, req.getRptDow())) continue;
            int from = minutes(pf.getTmFrm());
            int to = minutes(pf.getTmTo());
            if (to <= from) to = 24 * 60;
            if (start < from || end > to) continue;
            if ((req.getKidsOk() == YES && pf.getKidsOk() != YES) || (req.getPetsOk() == YES && pf.getPetsOk() != YES)
                    || (req.getCert() == YES && pf.getCert() != YES)) continue;
            if (req.getSex() != Codes.Gender.NA.ordinal() && (info == null || info.getSex() != req.getSex())) continue;
            int age = age(info, req.getReqDt());
            if (req.getMaxAge() > 0 && (age < req.getMinAge() || age > req.getMaxAge())) continue;
            if (req.getEdLvl() != Codes.EducationLevel.NA.ordinal() && !educated(pf.getUserId(), req.getEdLvl())) continue;

            SvcMatchRsExt m = new SvcMatchRsExt();
            m.setSvcMatchRsId(store.next(m));
            m.setSvcReqId(req.getSvcReqId());
            m.setReqUserId(req.getReqUserId());
            m.setSvcUserId(pf.getUserId());
            m.setRsrcType(req.getRsrcType());
            m.setRate(pf.getRate() == null ? 0 : pf.getRate());
            List<SvcFeedback> about = aboutServicer(pf.getUserId());
            double sum = 0;
            for (SvcFeedback f : about) sum += f.getRating();
            m.setRating(about.isEmpty() ? 0 : sum / about.size());
            m.setRatingCnt(about.size());
            m.setStatus(ACTIVE);
            m.setDistance(Math.round(miles * 10) / 10.0);
            m.setCrtDt(new Date());
            m.setSvcDesc(pf.getDesc());
            m.setSvcName(svc.getFname());
            m.setSex(info == null ? Codes.Gender.NA.ordinal() : info.getSex());
            m.setAge(age);
            m.setLoc(store.zipCity.getOrDefault(loc.getZip(), loc.getCity() + ", " + loc.getState()));
            StringBuilder creds = new StringBuilder();
            for (UserCred cr : store.mine(store.creds.values(), cr -> cr.getUserId() == pf.getUserId() && cr.getStatus() == ACTIVE)) {
                creds.append(creds.length() > 0 ? ", " : "").append(cr.getDesc());
            }
            m.setSvcCreds(creds.toString());
            out.add(m);
        }
        out.sort(Comparator.comparingDouble(SvcMatchRsExt::getDistance).thenComparing(m -> -m.getRating()));
        for (int i = 0; i < out.size(); i++) {
            out.get(i).setRsRank(i + 1);
            store.matches.put(out.get(i).getSvcMatchRsId(), out.get(i));
        }
        return out;
    }

    /** Every day of a repeat mask is also a day of the profile's mask. */
    private static boolean covers(String dow, String rptDow) {
        for (int i = 0; rptDow != null && i < rptDow.length() && i < 7; i++) {
            if (rptDow.charAt(i) == '1' && dow.charAt(i) != '1') return false;
        }
        return true;
    }

    /** Minutes of the day of a time such as "08:00 AM"; 0 when unreadable. */
    private static int minutes(String time) {
        try {
            Calendar t = Calendar.getInstance();
            t.setTime(new SimpleDateFormat("hh:mm a", Locale.US).parse(time.trim()));
            return t.get(Calendar.HOUR_OF_DAY) * 60 + t.get(Calendar.MINUTE);
        } catch (Exception e) {
            return 0;
        }
    }

    /** Whole years from the birth date to the day, -1 when unknown. */
    private static int age(UserInfo info, Date on) {
        if (info == null || info.getDob() == null) return -1;
        Calendar b = Calendar.getInstance();
        b.setTime(info.getDob());
        Calendar d = Calendar.getInstance();
        d.setTime(on);
        int years = d.get(Calendar.YEAR) - b.get(Calendar.YEAR);
        if (d.get(Calendar.DAY_OF_YEAR) < b.get(Calendar.DAY_OF_YEAR)) years--;
        return years;
    }

    private boolean educated(long userId, int level) {
        for (UserCred cr : store.creds.values()) {
            if (cr.getUserId() == userId && cr.getStatus() == ACTIVE
                    && cr.getCredType() == Codes.QualificationType.EDUCATION.getCode() && cr.getLvl() >= level) return true;
        }
        return false;
    }

    /** Requesters' feedback about the servicer. */
    private List<SvcFeedback> aboutServicer(long svcUserId) {
        return store.mine(store.feedbacks.values(),
                f -> f.getSvcUserId() == svcUserId && f.getFeedbackType() == Codes.ActorRole.REQ.getCode());
    }

    // *** Assignment, accept, decline ***

    /**
     * SvcAssignExt in: the requester picks one of the request's matches. The assignment and the
     * request's status become ASSIGNED, and the servicer gets a request notice. UPD reassigns:
     * the open assignment and its notice are cancelled first.
     */
    private ReplacementServer.Reply assign(ReplacementServer.Call c, boolean reassign) throws Exception {
        SvcAssign in = c.in(SvcAssignExt.class).getSvcAssign();
        long u = in.getReqUserId();
        SvcReq req = store.reqs.get(in.getSvcReqId());
        SvcMatchRsExt m = store.matches.get(in.getSvcMatchRsId());
        if (req == null || req.getReqUserId() != u || m == null || m.getSvcReqId() != req.getSvcReqId()
                || m.getStatus() != ACTIVE) return fail("The request or its match is no longer open");
        SvcAssign open = openAssign(req.getSvcReqId());
        if (open != null && !reassign) return fail("The request is already assigned");
        if (open != null) {
            close(open, CANCELLED);
        }
        SvcAssign a = new SvcAssign();
        a.setSvcAssignId(store.next(a));
        a.setSvcMatchRsId(m.getSvcMatchRsId());
        a.setSvcReqId(req.getSvcReqId());
        a.setReqUserId(u);
        a.setSvcUserId(m.getSvcUserId());
        a.setStatus(ASSIGNED);
        a.setModDt(new Date());
        a.setSvcLoc(m.getLoc());
        a.setSvcName(m.getSvcName());
        a.setSvcAge(m.getAge());
        a.setSvcSex(m.getSex());
        a.setRate(m.getRate());
        a.setRating(m.getRating());
        a.setDistance(m.getDistance());
        a.setSvcDesc(m.getSvcDesc());
        store.assigns.put(a.getSvcAssignId(), a);

        SvcReqStatus st = store.reqStatuses.get(req.getSvcReqId());
        if (st == null) {
            st = new SvcReqStatus();
            st.setSvcReqId(req.getSvcReqId());
            st.setReqUserId(u);
            st.setRsrcType(req.getRsrcType());
            st.setReqDt(req.getReqDt());
            st.setPmtStatus(Codes.PaymentStatus.PENDING.getCode());
            st.setPmtRef("");
            store.reqStatuses.put(req.getSvcReqId(), st);
        }
        st.setStatus(ASSIGNED);
        st.setCancelable(YES);
        st.setModDt(a.getModDt());
        store.touch(st);

        ReqNotice n = notice(req, a);
        store.push(n.getSvcUserId(), MessageType.SVC_REQ_NOTICE, NotificationType.STD, req.getRptType(), n, req.getSvcReqId(),
                store.stamp(n), "New " + category(req) + " request from " + n.getReqName());
        return ok(u, new SvcAssignExt(req, st, a));
    }

    /** The request's assignment that is still ASSIGNED while the request is ASSIGNED or ACCEPT, if any. */
    private SvcAssign openAssign(long svcReqId) {
        SvcReqStatus st = store.reqStatuses.get(svcReqId);
        for (SvcAssign a : store.assigns.values()) {
            if (a.getSvcReqId() == svcReqId && a.getStatus() == ASSIGNED && (st.getStatus() == ASSIGNED || st.getStatus() == ACCEPT)) return a;
        }
        return null;
    }

    private ReqNotice notice(SvcReq req, SvcAssign a) {
        User requester = store.users.get(req.getReqUserId());
        ReqNotice n = new ReqNotice();
        n.setReqNoticeId(store.next(n));
        n.setDistance(a.getDistance());
        n.setSvcReqId(req.getSvcReqId());
        n.setStatus(ASSIGNED);
        n.setSvcAssignId(a.getSvcAssignId());
        n.setLocId(req.getLocId());
        n.setReqUserId(req.getReqUserId());
        n.setRsrcType(req.getRsrcType());
        n.setSvcUserId(a.getSvcUserId());
        n.setCat1(req.getCat1());
        n.setCat2(req.getCat2());
        n.setRptType(req.getRptType());
        n.setRptDow(req.getRptDow());
        n.setReqDt(req.getReqDt());
        n.setDesc(req.getDesc());
        n.setCrtDt(new Date());
        n.setLocP1(req.getAddr1() + (req.getAddr2() == null || req.getAddr2().isEmpty() ? "" : ", " + req.getAddr2()));
        n.setLocP2(req.getCity() + ", " + req.getState() + " " + req.getZip());
        n.setRate(a.getRate());
        n.setRateType(req.getDurType());
        n.setDur(req.getDur());
        n.setDurType(req.getDurType());
        n.setReqPhotoId(current(req.getReqUserId()) == null ? -1L : current(req.getReqUserId()).getUserPhotoId());
        // Open until the job's time, at most a day.
        n.setExpDt(new Date(Math.min(req.getReqDt().getTime(), n.getCrtDt().getTime() + 24L * 3600 * 1000)));
        n.setRefId(req.getRefId());
        n.setReqName(requester == null ? "" : requester.getFname());
        store.notices.put(n.getReqNoticeId(), n);
        return n;
    }

    private static String category(SvcReq req) {
        return Codes.ServiceCategory.nameFromCode(req.getRsrcType());
    }

    /**
     * Ends an assignment with the status given, with its notice and the servicer's status; a
     * servicer who had the notice open gets SVC_REQ_NOTICE_CANCELLED. An accepted notice stays
     * accepted, so the job stays in the servicer's history; the servicer's status ends and a
     * cancelled one is pushed as REQ_SVC_STATUS. The assignment of a cancelled request stays ASSIGNED.
     */
    private void close(SvcAssign a, int status) {
        Date now = new Date();
        if (store.reqStatuses.get(a.getSvcReqId()).getStatus() != CANCELLED) {
            a.setStatus(status);
            a.setModDt(now);
            store.touch(a);
        }
        for (ReqNotice n : store.mine(store.notices.values(), n -> n.getSvcAssignId() == a.getSvcAssignId())) {
            boolean open = n.getStatus() == ASSIGNED;
            if (n.getStatus() != ACCEPT) {
                n.setStatus(status);
                store.touch(n);
            }
            for (ReqSvcStatus s : store.mine(store.svcStatuses.values(), s -> s.getReqNoticeId() == n.getReqNoticeId())) {
                s.setStatus(status);
                s.setModDt(now);
                store.touch(s);
                if (status == CANCELLED) {
                    store.push(s.getSvcUserId(), MessageType.REQ_SVC_STATUS, NotificationType.STD, n.getRptType(), s, n.getSvcReqId(),
                            store.stamp(s), "The " + Codes.ServiceCategory.nameFromCode(n.getRsrcType()) + " job " + n.getRefId()
                                    + " was cancelled");
                }
            }
            if (open && status == CANCELLED) {
                store.push(n.getSvcUserId(), MessageType.SVC_REQ_NOTICE_CANCELLED, NotificationType.STD, n.getRptType(), n,
                        n.getSvcReqId(), store.stamp(n), "The " + Codes.ServiceCategory.nameFromCode(n.getRsrcType())
                                + " request " + n.getRefId() + " was cancelled");
            }
        }
    }

    /**
     * SvcAccept in: the servicer takes the notice. Creates the acceptance and the servicer's
     * status, moves the notice and the requester's status to ACCEPT, and tells
     * the requester. A daily request's other days of the week are made then, each accepted.
     */
    private ReplacementServer.Reply accept(ReplacementServer.Call c) throws Exception {
        SvcAccept in = c.in(SvcAccept.class);
        ReqNotice n = store.notices.get(in.getReqNoticeId());
        if (n == null || n.getSvcUserId() != in.getSvcUserId() || n.getStatus() != ASSIGNED) return fail("The notice is no longer open");
        SvcReq req = store.reqs.get(n.getSvcReqId());
        SvcAcceptExt ext = new SvcAcceptExt();
        SvcAcceptRpt main = acceptOne(req, n);
        ext.setSvcAccept(main.getSvcAccept());
        ext.setReqSvcStatus(main.getReqSvcStatus());
        List<SvcAcceptRpt> days = new ArrayList<>();
        List<Long> dayIds = new ArrayList<>();
        if (req.getRptType() == Codes.Recurrence.DAILY.getCode()) {
            for (SvcReq child : days(req)) {
                ReqNotice cn = notice(child, assignCopy(store.assigns.get(n.getSvcAssignId()), child));
                days.add(acceptOne(child, cn));
                dayIds.add(child.getSvcReqId());
            }
        }
        ext.setSvcAcceptRpts(days);
        SvcReqStatus st = store.reqStatuses.get(req.getSvcReqId());
        Object data = req.getRptType() == Codes.Recurrence.DAILY.getCode() ? new SvcAssignRptExt(st, series(req.getSvcReqId())) : st;
        User svc = store.users.get(n.getSvcUserId());
        store.push(req.getReqUserId(), MessageType.SVC_REQ_STATUS, NotificationType.SVC_ACCEPT, req.getRptType(), data,
                req.getSvcReqId(), store.stamp(st), "Your " + category(req) + " request " + req.getRefId() + " was accepted by "
                        + svc.getFname()).setRefIds(dayIds);
        return ok(in.getSvcUserId(), ext);
    }

    /**
     * Accepts one notice: the acceptance, the servicer's status with the request's duration, and
     * ACCEPT on both sides; the assignment stays ASSIGNED.
     */
    private SvcAcceptRpt acceptOne(SvcReq req, ReqNotice n) {
        Date now = new Date();
        SvcAccept acc = new SvcAccept();
        acc.setSvcAcceptId(store.next(acc));
        acc.setSvcReqId(req.getSvcReqId());
        acc.setReqUserId(req.getReqUserId());
        acc.setSvcUserId(n.getSvcUserId());
        acc.setReqNoticeId(n.getReqNoticeId());
        acc.setStatus(ACCEPT);
        acc.setCrtDt(now);
        store.accepts.put(acc.getSvcAcceptId(), acc);

        ReqSvcStatus s = new ReqSvcStatus();
        s.setSvcReqId(req.getSvcReqId());
        s.setSvcAcceptId(acc.getSvcAcceptId());
        s.setSvcUserId(n.getSvcUserId());
        s.setStatus(ACCEPT);
        s.setReqDt(req.getReqDt());
        s.setModDt(now);
        s.setRsrcType(req.getRsrcType());
        s.setPmtEst(n.getRate() * req.getDur());
        s.setSvcDur(req.getDur());
        s.setPmtStatus(Codes.PaymentStatus.PENDING.getCode());
        s.setPmtRef("");
        s.setReqNoticeId(n.getReqNoticeId());
        s.setReqUserId(req.getReqUserId());
        s.setHasFeedback(NO);
        s.setRenderable(YES);
        store.next(s);
        store.svcStatuses.put(acc.getSvcAcceptId(), s);

        n.setStatus(ACCEPT);
        store.touch(n);
        SvcReqStatus st = store.reqStatuses.get(req.getSvcReqId());
        st.setStatus(ACCEPT);
        st.setModDt(now);
        store.touch(st);
        return new SvcAcceptRpt(n, acc, s);
    }

    /**
     * What the passing of time does, checked as each request comes in. A notice still open when
     * its expiry comes expires with its assignment and the request's status; the servicer and the
     * requester are told. An accepted job whose time came is due and its request closes for
     * cancelling; the servicer and the requester are told.
     */
    void timePasses() {
        Date now = new Date();
        for (ReqNotice n : store.mine(store.notices.values(), n -> n.getStatus() == ASSIGNED && !n.getExpDt().after(now))) {
            SvcAssign a = store.assigns.get(n.getSvcAssignId());
            close(a, EXPIRED);
            SvcReqStatus st = store.reqStatuses.get(n.getSvcReqId());
            st.setStatus(EXPIRED);
            st.setModDt(now);
            store.touch(st);
            String what = Codes.ServiceCategory.nameFromCode(n.getRsrcType()) + " request " + n.getRefId();
            store.push(n.getSvcUserId(), MessageType.SVC_REQ_NOTICE_EXP, NotificationType.STD, n.getRptType(), n, n.getSvcReqId(),
                    store.stamp(n), "The " + what + " expired");
            store.push(n.getReqUserId(), MessageType.SVC_ASSIGN, NotificationType.STD, n.getRptType(), a, n.getSvcReqId(),
                    store.stamp(a), "Your " + what + " expired before " + a.getSvcName() + " answered");
        }
        for (ReqSvcStatus s : store.mine(store.svcStatuses.values(), s -> s.getStatus() == ACCEPT && !s.getReqDt().after(now)
                && store.reqStatuses.get(s.getSvcReqId()).getCancelable() == YES)) {
            s.setModDt(now);
            store.touch(s);
            SvcReq req = store.reqs.get(s.getSvcReqId());
            store.push(s.getSvcUserId(), MessageType.RENDERABLE, NotificationType.STD, req.getRptType(), s, req.getSvcReqId(),
                    store.stamp(s), "The " + category(req) + " job " + req.getRefId() + " is due");
            SvcReqStatus st = store.reqStatuses.get(s.getSvcReqId());
            st.setCancelable(NO);
            st.setModDt(now);
            store.touch(st);
            store.push(st.getReqUserId(), MessageType.SVC_REQ_CANCELABLE, NotificationType.STD, req.getRptType(), st,
                    req.getSvcReqId(), store.stamp(st), "Your " + category(req) + " request " + req.getRefId() + " is due");
        }
    }

    /**
     * The other days of a daily request's week: one-off requests whose parent is the request,
     * each with its status and assignment.
     */
    private List<SvcReq> days(SvcReq parent) {
        List<SvcReq> out = new ArrayList<>();
        TimeZone tz = TimeZone.getTimeZone(store.zipTz.getOrDefault(parent.getZip(), "UTC"));
        Calendar at = Calendar.getInstance(tz);
        at.setTime(parent.getReqDt());
        for (int d = 1; d < 7; d++) {
            at.add(Calendar.DAY_OF_MONTH, 1);
            if (parent.getRptDow() == null || parent.getRptDow().length() < 7
                    || parent.getRptDow().charAt(at.get(Calendar.DAY_OF_WEEK) - 1) != '1') continue;
            SvcReq child = Envelope.gson.fromJson(Envelope.gson.toJson(parent), SvcReq.class);
            child.setSvcReqId(store.next(child));
            child.setPSvcReqId(parent.getSvcReqId());
            child.setRptType(Codes.Recurrence.NONE.getCode());
            child.setRptDow("0000000");
            child.setReqDt(at.getTime());
            child.setRefId(dayRefId(parent.getRefId(), at));
            store.reqs.put(child.getSvcReqId(), child);
            SvcReqStatus st = Envelope.gson.fromJson(Envelope.gson.toJson(store.reqStatuses.get(parent.getSvcReqId())), SvcReqStatus.class);
            st.setSvcReqId(child.getSvcReqId());
            st.setReqDt(child.getReqDt());
            store.next(st);
            store.reqStatuses.put(child.getSvcReqId(), st);
            out.add(child);
        }
        return out;
    }

    /** The parent's reference (Category_EEE_MMMdd_hh:mmAAyy + initial) for another day. */
    private static String dayRefId(String refId, Calendar day) {
        String[] p = refId == null ? new String[0] : refId.split("_");
        int n = p.length;
        if (n < 4 || p[n - 1].length() < 9) return refId + "-" + day.get(Calendar.DAY_OF_MONTH);
        SimpleDateFormat f = new SimpleDateFormat("EEE_MMMdd_", Locale.US);
        f.setTimeZone(day.getTimeZone());
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n - 3; i++) b.append(p[i]).append('_');
        return b.append(f.format(day.getTime())).append(p[n - 1], 0, 7)
                .append(String.format("%02d", day.get(Calendar.YEAR) % 100)).append(p[n - 1].substring(9)).toString();
    }

    private SvcAssign assignCopy(SvcAssign a, SvcReq child) {
        SvcAssign copy = Envelope.gson.fromJson(Envelope.gson.toJson(a), SvcAssign.class);
        copy.setSvcAssignId(store.next(copy));
        copy.setSvcReqId(child.getSvcReqId());
        store.assigns.put(copy.getSvcAssignId(), copy);
        return copy;
    }

    /** A daily request's days with their status and assignment; empty for other requests. */
    private List<SvcAssignExt> series(long svcReqId) {
        List<SvcAssignExt> out = new ArrayList<>();
        for (SvcReq child : store.mine(store.reqs.values(), r -> r.getPSvcReqId() == svcReqId && r.getSvcReqId() != svcReqId)) {
            SvcAssign a = null;
            for (SvcAssign x : store.assigns.values()) {
                if (x.getSvcReqId() == child.getSvcReqId()) a = x;
            }
            out.add(new SvcAssignExt(child, store.reqStatuses.get(child.getSvcReqId()), a));
        }
        return out;
    }

    /**
     * SvcDecline in: the notice, the assignment, its match and the requester's status become
     * DECLINE; the requester is told.
     */
    private ReplacementServer.Reply decline(ReplacementServer.Call c) throws Exception {
        SvcDecline in = c.in(SvcDecline.class);
        ReqNotice n = store.notices.get(in.getReqNoticeId());
        if (n == null || n.getSvcUserId() != in.getSvcUserId() || n.getStatus() != ASSIGNED) return fail("The notice is no longer open");
        SvcAssign a = store.assigns.get(n.getSvcAssignId());
        close(a, DECLINE);
        SvcMatchRsExt m = store.matches.get(a.getSvcMatchRsId());
        m.setStatus(DECLINE);
        store.touch(m);
        SvcReqStatus st = store.reqStatuses.get(n.getSvcReqId());
        st.setStatus(DECLINE);
        st.setModDt(a.getModDt());
        store.touch(st);
        store.push(n.getReqUserId(), MessageType.SVC_ASSIGN, NotificationType.SVC_DECLINE, n.getRptType(), a, n.getSvcReqId(),
                store.stamp(a), "Your " + Codes.ServiceCategory.nameFromCode(n.getRsrcType()) + " request " + n.getRefId()
                        + " was declined by " + a.getSvcName());
        in.setStatus(DECLINE);
        in.setCrtDt(a.getModDt());
        return ok(in.getSvcUserId(), in);
    }

    // *** Render, pay, cancel ***

    /** ReqSvcStatus in (RENDERED): the servicer's and the requester's statuses become RENDERED. */
    private ReplacementServer.Reply render(ReplacementServer.Call c) throws Exception {
        ReqSvcStatus in = c.in(ReqSvcStatus.class);
        ReqSvcStatus s = store.svcStatuses.get(in.getSvcAcceptId());
        if (s == null || s.getSvcUserId() != in.getSvcUserId() || s.getStatus() != ACCEPT || s.getRenderable() != YES) {
            return fail("The job can't be rendered");
        }
        Date now = new Date();
        s.setStatus(RENDERED);
        s.setSvcDur(in.getSvcDur());
        s.setPmtEst(in.getSvcDur() * store.notices.get(s.getReqNoticeId()).getRate());
        s.setModDt(now);
        store.touch(s);
        SvcAssign a = store.assigns.get(store.notices.get(s.getReqNoticeId()).getSvcAssignId());
        SvcReqStatus st = store.reqStatuses.get(s.getSvcReqId());
        st.setStatus(RENDERED);
        st.setSvcDur(in.getSvcDur());
        st.setCancelable(NO);
        st.setModDt(now);
        store.touch(st);
        SvcReq req = store.reqs.get(s.getSvcReqId());
        store.push(s.getReqUserId(), MessageType.SVC_REQ_STATUS, NotificationType.SVC_RENDER, req.getRptType(), st, req.getSvcReqId(),
                store.stamp(st), "Your " + category(req) + " request " + req.getRefId() + " was rendered by " + a.getSvcName());
        return ok(s.getSvcUserId(), s);
    }

    /**
     * BtPmtTrans in: refused without a payment method nonce, as user info without one is not
     * verified; otherwise the payment is recorded (a stand-in: nothing is charged). The request and
     * its related days become COMPLETE, with the payment SUBMITTED for the requester and
     * PENDING_SETTLEMENT for the servicer; the rating, if any, becomes the requester's feedback on
     * the servicer.
     */
    private ReplacementServer.Reply pay(ReplacementServer.Call c) throws Exception {
        BtPmtTrans in = c.in(BtPmtTrans.class);
        long u = in.getUserId();
        if (in.getNonce() == null || in.getNonce().isEmpty()) return fail("A payment method is needed");
        List<Long> ids = new ArrayList<>();
        ids.add(in.getSvcReqId());
        if (in.getRefIds() != null) ids.addAll(in.getRefIds());
        for (Long id : ids) {
            SvcReqStatus st = store.reqStatuses.get(id);
            if (st == null || st.getReqUserId() != u || st.getStatus() == CANCELLED || st.getStatus() == COMPLETE) {
                return fail("Request " + id + " can't be paid");
            }
        }
        in.setBtPmtTransId(store.next(in));
        in.setPmtStatus(Codes.PaymentStatus.SUBMITTED.getCode());
        in.setCrtDt(new Date());
        in.setReceipt("Payment " + in.getBtPmtTransId() + " of " + in.getAmount() + " for " + in.getRefId());
        store.payments.put(in.getBtPmtTransId(), in);
        String ref = Long.toString(in.getBtPmtTransId());
        for (Long id : ids) {
            SvcReqStatus st = store.reqStatuses.get(id);
            st.setStatus(COMPLETE);
            st.setPmtStatus(in.getPmtStatus());
            st.setPmtRef(ref);
            st.setCancelable(NO);
            st.setModDt(in.getCrtDt());
            store.touch(st);
            SvcReq req = store.reqs.get(id);
            for (ReqSvcStatus s : store.mine(store.svcStatuses.values(), s -> s.getSvcReqId() == id
                    && (s.getStatus() == ACCEPT || s.getStatus() == RENDERED))) {
                s.setStatus(COMPLETE);
                // The servicer's side sees the submitted payment awaiting settlement.
                s.setPmtStatus(Codes.PaymentStatus.PENDING_SETTLEMENT.getCode());
                s.setPmtRef(ref);
                s.setModDt(in.getCrtDt());
                store.touch(s);
                store.push(s.getSvcUserId(), MessageType.REQ_SVC_STATUS, NotificationType.PMT_POST, req.getRptType(), s, id,
                        store.stamp(s), "Payment submitted for " + category(req) + " job " + req.getRefId());
            }
        }
        if (in.getRating() > 0) {
            SvcFeedback f = new SvcFeedback();
            f.setReqUserId(u);
            f.setReqName(store.users.get(u).getFname());
            f.setSvcUserId(in.getSvcUserId());
            f.setSvcName(in.getSvcName());
            f.setSvcReqId(in.getSvcReqId());
            f.setFeedbackType(Codes.ActorRole.REQ.getCode());
            f.setRsrcType(in.getRsrcType());
            f.setFeedback(in.getFeedback());
            f.setRating(in.getRating());
            addFeedback(f, in.getSvcUserId());
        }
        return ok(u, in);
    }

    /**
     * A list of ReqCancel in: each of the requester's requests still open is CANCELLED, with its
     * status, the servicer's notice and status (its assignment stays ASSIGNED); servicers are told.
     */
    private ReplacementServer.Reply cancel(ReplacementServer.Call c) throws Exception {
        List<ReqCancel> in = c.in(new TypeToken<List<ReqCancel>>() {}.getType());
        if (in == null || in.isEmpty()) return fail("Nothing to cancel");
        long u = in.get(0).getReqUserId();
        List<ReqCancel> done = new ArrayList<>();
        for (ReqCancel rc : in) {
            SvcReq req = store.reqs.get(rc.getSvcReqId());
            SvcReqStatus st = store.reqStatuses.get(rc.getSvcReqId());
            if (req == null || req.getReqUserId() != u || req.getStatus() == CANCELLED
                    || (st != null && (st.getStatus() == RENDERED || st.getStatus() == COMPLETE || st.getStatus() == CANCELLED))) continue;
            SvcAssign a = openAssign(req.getSvcReqId());
            Date now = new Date();
            req.setStatus(CANCELLED);
            store.touch(req);
            if (st != null) {
                st.setStatus(CANCELLED);
                st.setCancelable(NO);
                st.setModDt(now);
                store.touch(st);
            }
            if (a != null) close(a, CANCELLED);
            rc.setReqCancelId(store.next(rc));
            rc.setStatus(CANCELLED);
            rc.setCrtDt(now);
            store.cancels.put(rc.getReqCancelId(), rc);
            done.add(rc);
        }
        if (done.isEmpty()) return fail("No request could be cancelled");
        return ok(u, done);
    }

    // *** Feedback, messages, position ***

    /** SvcFeedback in: by the requester (REQ) or the servicer (SVC); the other party is told. */
    private ReplacementServer.Reply feedback(ReplacementServer.Call c) throws Exception {
        SvcFeedback in = c.in(SvcFeedback.class);
        boolean bySvc = in.getFeedbackType() == Codes.ActorRole.SVC.getCode();
        long author = bySvc ? in.getSvcUserId() : in.getReqUserId();
        if (!known(author)) return fail("Unknown user");
        if (bySvc) {
            for (ReqSvcStatus s : store.mine(store.svcStatuses.values(), s -> s.getSvcReqId() == in.getSvcReqId()
                    && s.getSvcUserId() == author)) {
                s.setHasFeedback(YES);
                store.touch(s);
            }
        }
        addFeedback(in, bySvc ? in.getReqUserId() : in.getSvcUserId());
        return ok(author, in);
    }

    private void addFeedback(SvcFeedback f, long to) {
        f.setSvcFeedbackId(store.next(f));
        f.setCrtDt(new Date());
        store.feedbacks.put(f.getSvcFeedbackId(), f);
        store.push(to, MessageType.SVC_FEEDBACK, NotificationType.SVC_FEEDBACK, 0, f, f.getSvcReqId(), f.getSvcFeedbackId(),
                "New feedback: " + f.getRating() + " of 5");
    }

    /**
     * InstMsg in. ADD: from the requester (REQ) or the servicer (SVC), stored and pushed to the
     * other party. UPD: the receiver marks it read.
     */
    private ReplacementServer.Reply instMsg(ReplacementServer.Call c, boolean add) throws Exception {
        InstMsg in = c.in(InstMsg.class);
        int type = in.getMsgType();
        boolean fromReq = type == Codes.ActorRole.REQ.getCode() || type == Codes.ActorRole.SYS_SVC.getCode();
        long sender = fromReq ? in.getReqUserId() : in.getSvcUserId();
        long receiver = fromReq ? in.getSvcUserId() : in.getReqUserId();
        if (add) {
            if (!known(sender) || !known(receiver)) return fail("Unknown user");
            in.setInstMsgId(store.next(in));
            in.setHasRead(NO);
            in.setCrtDt(new Date());
            store.instMsgs.put(in.getInstMsgId(), in);
            store.push(receiver, MessageType.INST_MSG, NotificationType.NO_DISPLAY, 0, in, in.getSvcReqId(), in.getInstMsgId(),
                    "Message about " + in.getRefId());
            return ok(sender, in);
        }
        InstMsg msg = store.instMsgs.get(in.getInstMsgId());
        if (msg == null || !known(receiver)) return fail("Unknown message");
        msg.setHasRead(YES);
        store.touch(msg);
        return ok(receiver, msg);
    }

    /**
     * SvcGeoLoc in: a position given is stored, and the requesters of the servicer's accepted
     * jobs among its refs are told; the answer is the servicer's latest position.
     */
    private ReplacementServer.Reply geoLoc(ReplacementServer.Call c) throws Exception {
        SvcGeoLoc in = c.in(SvcGeoLoc.class);
        if (!known(in.getSvcUserId())) return fail("Unknown user");
        if (in.getLatitude() != 0 || in.getLongitude() != 0) {
            in.setSvcGeoLocId(store.next(in));
            in.setCrtDt(new Date());
            store.geoLocs.put(in.getSvcGeoLocId(), in);
            for (Long id : in.getRefs() == null ? new ArrayList<Long>() : in.getRefs()) {
                SvcReqStatus st = store.reqStatuses.get(id);
                SvcAssign a = openAssign(id);
                if (st == null || a == null || a.getSvcUserId() != in.getSvcUserId() || st.getStatus() != ACCEPT) continue;
                st.setSvcLat(in.getLatitude());
                st.setSvcLong(in.getLongitude());
                store.touch(st);
                store.push(st.getReqUserId(), MessageType.SVC_REQ_STATUS, NotificationType.SVC_GEO_LOC, 0, st, id, store.stamp(st),
                        a.getSvcName() + " is on the way");
            }
        }
        SvcGeoLoc last = null;
        for (SvcGeoLoc g : store.geoLocs.values()) {
            if (g.getSvcUserId() == in.getSvcUserId()) last = g;
        }
        return last == null ? fail("No position") : ok(in.getSvcUserId(), last);
    }
}
