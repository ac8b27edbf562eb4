/*
 * Holds the program's fixed code tables as nested enums. Most constants carry an int code, and
 * DateFormatPattern carries a pattern string instead. Many enums offer getCode and a static
 * fromCode that walks values() in order and returns the first constant whose code matches. On a
 * miss, fromCode returns either null or a fixed fallback constant, depending on the enum. Several
 * enums also fill static label tables in their static initializers: maps keyed by constant, or
 * lists of BasicPairLongStr pairs keyed by code. ServiceCategory builds its per-category default
 * objects from ScheduleType, Gender, EducationLevel, YesNo and BooleanFlag constants, so its first
 * use also initializes those enums.
 */
package com.valdetec.lib.util;

import com.valdetec.lib.model.BasicPairLongStr;
import com.valdetec.lib.model.RsrcPfDflt;
import com.valdetec.lib.model.RsrcReqDflt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All members are nested enums. Their static tables are built once, on the first use of each enum,
 * and are then shared by every caller.
 */
public class Codes {

    /**
     * Codes 0 to 3 follow declaration order.
     */
    public enum UpdateKind {
        DATE(0),
        MESSAGE(1),
        STATUS(2),
        UPDATES(3);
        private int code;

        UpdateKind(int c) { code = c; }
        public int getCode() { return code; }

        /**
         * Any code other than 0 to 3 falls back to DATE. For example, fromCode(9) and fromCode(0)
         * both give DATE, so a caller cannot tell an unknown code from a real DATE.
         */
        public static UpdateKind fromCode(int code) {
            for(UpdateKind cm : UpdateKind.values()) {
                if(cm.getCode() == code) {
                    return cm;
                }
            }
            return UpdateKind.DATE;
        }
    }

    public enum Recurrence {
        NONE(0),
        DAILY(1),
        WEEKLY(2),
        MONTHLY(3);
        private int code;

        Recurrence(int c) { code = c; }
        public int getCode() { return code; }

        /**
         * Unlike UpdateKind, a miss returns null. For example, fromCode(4) gives null, so callers
         * must check before calling getCode on the result.
         */
        public static Recurrence fromCode(int code) {
            for(Recurrence cm : Recurrence.values()) {
                if(cm.getCode() == code) {
                    return cm;
                }
            }
            return null;
        }
    }

    public enum IconType {
        CANCEL(0),
        COMPLETE(1),
        ASSIGN(2),
        ACCEPT(3),
        DECLINE(4),
        SUBMIT(5),
        FEEDBACK(6),
        CAMERA(7),
        GALLERY(8),
        MAP(9),
        SVC_LOC(10),
        INST_MSG(11),
        UPD(12),
        COPY(13),
        CONFLICT(13),
        ALERT(14),
        ARROW_UP(15),
        ARROW_DOWN(16),
        ARROW_LEFT(17),
        ARROW_RIGHT(18);
        private int code;

        IconType(int c) { code = c; }
    }

    /**
     * Codes 0 to 13 run in declaration order. There is only getCode here, with no reverse lookup.
     */
    public enum UiScreen {
        MAIN_FRAG(0),
        LOC_DLG(1),
        CRED_DLG(2),
        SVC_REQ_MAIN(3),
        SVC_REQ_VW_STATUS(4),
        SVC_MATCH_RS(5),
        SVC_PF(6),
        SVC_REQ_NOTICE(7),
        ACTIVE_SVC_EXT(8),
        REQ_SVC_HIST(9),
        USER_INFO_FRAG(10),
        SVC_PHOTO_VW(11),
        INST_MSG_LV_DLG(12),
        HELP_SUPPORT(13);

        private int code;

        UiScreen(int c) { code = c; }

        public int getCode() { return code; }
    }

    /**
     * The codes skip 7, jumping from DECLINE(6) to RENDERED(8).
     */
    public enum ActionType {
        TEST(0),
        SUBMIT(1),
        ADD(2),
        UPD(3),
        DEL(4),
        ACCEPT(5),
        DECLINE(6),
        RENDERED(8),
        FEEDBACK(9),
        CANCEL(10),
        MSG(11),
        CFM(12),
        ASSIGN(13),
        RETRIEVE(14),
        COPY(15),
        APN_MSG(16);
        private int code;

        ActionType(int c) { code = c; }

        public int getCode() { return code; }

        /**
         * A miss, including the skipped code 7, returns TEST. So fromCode(7) and fromCode(0) give
         * the same constant.
         */
        public static ActionType fromCode(int code) {
            for (ActionType cm : ActionType.values()) {
                if (cm.getCode() == code) {
                    return cm;
                }
            }
            return ActionType.TEST;
        }
    }

    /**
     * Uses the same numbers as YesNo: 0 for false and 1 for true. ServiceCategory passes
     * TRUE.getCode(), which is 1, into its request defaults.
     */
    public enum BooleanFlag {
        FALSE(0),
        TRUE(1);

        private int code;

        BooleanFlag(int c) { code = c; }

        public int getCode() { return code; }
    }

    /**
     * Codes 0 to 4 follow declaration order.
     */
    public enum QualificationType {
        EDUCATION(0),
        CERT_LICENSE(1),
        EXPERIENCE(2),
        VOCATIONAL(3),
        OTHER(4);

        /**
         * Java creates every enum constant before it runs the enum's other static initializers.
         * That is why EDUCATION.getCode() and the others already return their codes while this
         * list is built. The list order matches codes 0 to 4.
         */
        private static List<BasicPairLongStr> g = new ArrayList<>(Arrays.asList(
                new BasicPairLongStr(EDUCATION.getCode(), "Education"),
                new BasicPairLongStr(CERT_LICENSE.getCode(), "Certified/Licensed"),
                new BasicPairLongStr(EXPERIENCE.getCode(), "Experience"),
                new BasicPairLongStr(VOCATIONAL.getCode(), "Vocational"),
                new BasicPairLongStr(OTHER.getCode(), "Other")
        ));

        private int code;

        QualificationType(int c) { code = c; }

        /**
         * A miss falls back to EDUCATION. So fromCode(5) and fromCode(0) give the same constant.
         */
        public static QualificationType fromCode(int code) {
            for(QualificationType cm : QualificationType.values()) {
                if(cm.getCode() == code) {
                    return cm;
                }
            }
            return QualificationType.EDUCATION;
        }

        /**
         * Returns the enum's own static list, not a copy. Any change a caller makes is seen by
         * every later caller.
         */
        public static List<BasicPairLongStr> getLabels() {
            return g;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Each constant stores a date-format pattern string in place of a number. For example,
     * YY_MM_DD_HH_MM_SS yields 12 digits, two each for year, month, day, 24-hour hour (HH), minute
     * and second. Patterns that use hh are 12-hour and pair it with an am/pm marker (aa or aaa).
     */
    public enum DateFormatPattern {
        DT_FMT("MM/dd/yyyy"),
        DT_TM_FMT("yyyy-MM-dd HH:mm:ss"),
        DT_TM_1_FMT("yyyy-MM-dd HH:mm aaa"),
        DT_TM_Z_FMT("yyyy-MM-dd'T'HH:mm:ss.SSSZ"),
        TM_FMT("hh:mm aa"),
        DT_FMT_INTL("yyyy-MM-d"),
        DT_TM_A("MM/dd/yyyy hh:mm aaa"),
        DT_M_TM_A("MM/dd hh:mm aaa"),
        DT_TM_LONG("MMM d, yyyy hh:mm:aaa"),
        TM_AMPM("hh:mm aaa"),
        E_MMM_DD_YYYY("E, MMM dd, yyyy"),
        E_MMM_DD_YYYY_TM("E, MMM dd, yyyy hh:mm aaa"),
        E_MMM_DD_YYYY_TM_Z("E, MMM dd, yyyy hh:mm aaa z"),
        YY_MM_DD_HH_MM_SS("yyMMddHHmmss"),
        E_MMM_DD_YYYY_24TM("E, MMM dd, yyyy HH:mm"),
        DT_TM_Z_FMT_1("yyyy-MM-dd HH:mm aaa ZZZ"),
        DT_TM_FMT_REF("yyMMMddhh:mmaa"),
        E_TM_FMT("E hh:mm aa");
        private String label;

        DateFormatPattern(String l) { label = l; }

        public String getLabel() { return label; }
    }

    /**
     * Gives numeric codes 0 to 13 to a subset of the patterns. E_MMM_DD_YYYY_TM_Z,
     * E_MMM_DD_YYYY_24TM, DT_TM_Z_FMT_1 and DT_TM_FMT_REF have no constant here.
     */
    public enum DateTimeFormat {
        DT_FMT(0),
        DT_TM_FMT(1),
        DT_TM_1_FMT(2),
        DT_TM_Z_FMT(3),
        TM_FMT(4),
        DT_FMT_INTL(5),
        DT_TM_A(6),
        DT_M_TM_A(7),
        DT_TM_LONG(8),
        TM_AMPM(9),
        E_MMM_DD_YYYY(10),
        E_MMM_DD_YYYY_TM(11),
        YY_MM_DD_HH_MM_SS(12),
        E_TM_FMT(13);
        /**
         * Filled once by the static block below. It is read only through getLabel.
         */
        private static Map<DateTimeFormat, String> labels = new HashMap<>();

        private int code;

        DateTimeFormat(int c) { code = c; }

        static {
            // Most entries copy the pattern of the DateFormatPattern constant with the same name.
            // DT_FMT_INTL and E_TM_FMT get literals of their own. For example,
            // getLabel(DT_FMT_INTL) gives "yyyy-MM-dd", while
            // DateFormatPattern.DT_FMT_INTL.getLabel() gives "yyyy-MM-d". All 14 constants get an
            // entry.
            labels.put(DT_FMT, DateFormatPattern.DT_FMT.getLabel());
            labels.put(DT_TM_FMT, DateFormatPattern.DT_TM_FMT.getLabel());
            labels.put(DT_TM_1_FMT, DateFormatPattern.DT_TM_1_FMT.getLabel());
            labels.put(DT_TM_Z_FMT, DateFormatPattern.DT_TM_Z_FMT.getLabel());
            labels.put(TM_FMT, DateFormatPattern.TM_FMT.getLabel());
            labels.put(DT_FMT_INTL, "yyyy-MM-dd");
            labels.put(DT_TM_A, DateFormatPattern.DT_TM_A.getLabel());
            labels.put(DT_M_TM_A, DateFormatPattern.DT_M_TM_A.getLabel());
            labels.put(DT_TM_LONG, DateFormatPattern.DT_TM_LONG.getLabel());
            labels.put(TM_AMPM, DateFormatPattern.TM_AMPM.getLabel());
            labels.put(E_MMM_DD_YYYY, DateFormatPattern.E_MMM_DD_YYYY.getLabel());
            labels.put(E_MMM_DD_YYYY_TM, DateFormatPattern.E_MMM_DD_YYYY_TM.getLabel());
            labels.put(YY_MM_DD_HH_MM_SS, DateFormatPattern.YY_MM_DD_HH_MM_SS.getLabel());
            labels.put(E_TM_FMT, "E hh:mmaa");
        }

        /**
         * A miss returns null. For example, fromCode(14) is null, because the codes stop at 13.
         */
        public static DateTimeFormat fromCode(int code) {
            for(DateTimeFormat cm : DateTimeFormat.values()) {
                if(cm.getCode() == code) {
                    return cm;
                }
            }
            return null;
        }

        /**
         * Every constant has an entry, so this returns null only for a null argument.
         * HashMap.get(null) finds no entry, because no null key is ever stored.
         */
        public static String getLabel(DateTimeFormat q) {
            return labels.get(q);
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Codes 0 to 3 follow declaration order, and the labels list below uses the same order.
     */
    public enum Gender {
        MALE(0),
        FEMALE(1),
        OTHER(2),
        NA(3);

        /**
         * Index i holds the pair for code i. labelFromCode scans this list, not the constants.
         */
        private static List<BasicPairLongStr> labels = new ArrayList<>();
        /**
         * Assigned in the static block as a subList view of labels, not as a separate list.
         */
        private static List<BasicPairLongStr> trimmedLabels;

        private int code;

        Gender(int c) { code = c; }

        static {
            // The pairs are added in code order, and NA's entry has a blank name. subList(0, 3)
            // covers indices 0, 1 and 2, so the trimmed view leaves out NA. Because it is a view
            // backed by labels, adding to or removing from labels afterwards makes later use of
            // trimmedLabels throw ConcurrentModificationException.
            labels.add(new BasicPairLongStr(0L, "Male"));
            labels.add(new BasicPairLongStr(1L, "Female"));
            labels.add(new BasicPairLongStr(2L, "Other"));
            labels.add(new BasicPairLongStr(3L, "     "));
            trimmedLabels = labels.subList(0, 3);
        }

        /**
         * Walks labels comparing each pair's value with code and returns the first match's name.
         * For example, labelFromCode(1) gives "Female", code 3 gives NA's blank name, and a code
         * with no pair, such as 7, gives "".
         */
        public static String labelFromCode(int code) {
            for (BasicPairLongStr s : labels) {
                if (s.getValue() == code) {
                    return s.getName();
                }
            }
            return "";
        }

        /**
         * Returns the shared static list itself, so any change a caller makes affects all callers
         * and the trimmed view.
         */
        public static List<BasicPairLongStr> getLabels() {
            return labels;
        }

        /**
         * Returns the shared three-entry view. A structural change to labels invalidates it.
         */
        public static List<BasicPairLongStr> getTrimmedLabels() {
            return trimmedLabels;
        }
    }

    /**
     * Codes 0 to 5 follow declaration order, and labels index i holds code i.
     */
    public enum EducationLevel {
        HIGH_SCHOOL(0),
        ASSOCIATE(1),
        BACHELOR(2),
        MASTER(3),
        DOCTORAL(4),
        NA(5);

        private static List<BasicPairLongStr> labels = new ArrayList<>();
        private static List<BasicPairLongStr> trimmedLabels;

        private int code;

        EducationLevel(int c) { code = c; }

        static {
            // Built the same way as Gender's labels. subList(0, 5) keeps indices 0 to 4 and leaves
            // out NA's blank entry at index 5.
            labels.add(new BasicPairLongStr(0L, "High School"));
            labels.add(new BasicPairLongStr(1L, "Associate"));
            labels.add(new BasicPairLongStr(2L, "Bachelor"));
            labels.add(new BasicPairLongStr(3L, "Master"));
            labels.add(new BasicPairLongStr(4L, "Doctoral"));
            labels.add(new BasicPairLongStr(5L, "     "));
            trimmedLabels = labels.subList(0, 5);
        }

        /**
         * Returns the shared list, not a copy.
         */
        public static List<BasicPairLongStr> getLabels() {
            return labels;
        }

        /**
         * Returns the shared five-entry view, which stays valid only while labels is not
         * structurally changed.
         */
        public static List<BasicPairLongStr> getTrimmedLabels() {
            return trimmedLabels;
        }
    }

    /**
     * Codes 0 to 3 follow declaration order.
     */
    public enum ActorRole {
        REQ(0),
        SVC(1),
        SYS_REQ(2),
        SYS_SVC(3);
        private int code;
        ActorRole(int c) { code = c; }

        public int getCode() { return code; }

        /**
         * A miss returns null, so a code from outside 0 to 3 must be checked for null by the
         * caller.
         */
        public static ActorRole fromCode(int code) {
            for(ActorRole cm : ActorRole.values()) {
                if(cm.getCode() == code) {
                    return cm;
                }
            }
            return null;
        }
    }

    /**
     * Codes 0 to 8 follow declaration order.
     */
    public enum ResourceKind {
        USER_SVC(0),
        USER_APP_STATE(1),
        USER_SETTING(2),
        TOKEN(3),
        KEY(4),
        SVC_FEEDBACK(5),
        PHOTO(6),
        THUMB(7),
        LARGE(8);

        private int code;

        ResourceKind(int c) { code = c; }

        public int getCode() { return code; }

        /**
         * A miss falls back to PHOTO. For example, fromCode(9) gives PHOTO, just as fromCode(6)
         * does.
         */
        public static ResourceKind fromCode(int code) {
            for(ResourceKind cm : ResourceKind.values()) {
                if(cm.getCode() == code) {
                    return cm;
                }
            }
            return ResourceKind.PHOTO;
        }
    }

    /**
     * Codes 0 to 23 are contiguous and follow declaration order.
     */
    public enum ViewType {
        TEST(0),
        DASHBOARD_CNT(1),
        USER_INFO(2),
        USER_PHOTO(3),
        USER_CRED(4),
        USER_LOC_VW(5),
        NOTIF_UPD_MSG(6),
        INST_MSG_VW(7),
        SVC_REQ_VW(8),
        SVC_REQ_VW_STATS(9),
        SVC_REQ_VW_STATS_TODAY(10),
        SVC_REQ_VW_STATS_FILTERS(11),
        SVC_PF(12),
        SVC_PF_STATS(13),
        REQ_NOTICE(14),
        SVC_PHOTO_VW(15),
        REQ_SVC_VW(16),
        REQ_SVC_VW_STATS(17),
        REQ_SVC_VW_STATS_TODAY(18),
        REQ_SVC_VW_STATS_FILTERS(19),
        INST_MSG_REQ_VW(20),
        INST_MSG_SVC_VW(21),
        INST_MSG_REQ_VW_STAT(22),
        INST_MSG_SVC_VW_STAT(23);
        private int code;

        ViewType(int c) { code = c; }

        public int getCode() { return code; }

        /**
         * Any code outside 0 to 23 falls back to TEST, the code-0 constant.
         */
        public static ViewType fromCode(int code) {
            for(ViewType cm : ViewType.values()) {
                if(cm.getCode() == code) {
                    return cm;
                }
            }
            return ViewType.TEST;
        }
    }

    /**
     * Codes 0 to 2 follow declaration order.
     */
    public enum ExistenceState {
        NON_EXISTING(0),
        EXISTING(1),
        UPDATE_REQ(2);
        private int code;
        ExistenceState(int c) { code = c; }

        public int getCode() { return code; }

        /**
         * A miss returns null, for example fromCode(3).
         */
        public static ExistenceState fromCode(int code) {
            for(ExistenceState cm : ExistenceState.values()) {
                if(cm.getCode() == code) {
                    return cm;
                }
            }
            return null;
        }
    }

    /**
     * Codes 0 to 9 are contiguous.
     */
    public enum NotificationType {
        STD(0),
        NO_RS(1),
        SVC_GEO_LOC(2),
        SVC_FEEDBACK(3),
        SVC_ACCEPT(4),
        SVC_DECLINE(5),
        SVC_MATCH_RS(6),
        SVC_RENDER(7),
        PMT_POST(8),
        NO_DISPLAY(9);
        private int code;

        NotificationType(int c) { code = c; }

        public int getCode() { return code; }

        /**
         * A miss falls back to STD, so an unknown code reads the same as code 0.
         */
        public static NotificationType fromCode(int code) {
            for(NotificationType cm : NotificationType.values()) {
                if(cm.getCode() == code) {
                    return cm;
                }
            }
            return NotificationType.STD;
        }
    }

    /**
     * Codes 0 to 14 are contiguous.
     */
    public enum MessageType {
        TEST(0),
        PING(1),
        USER_VERIF(2),
        SVC_MATCH_RS_EXT(3),
        REQ_SVC_STATUS(4),
        SVC_ASSIGN(5),
        SVC_REQ_NOTICE(6),
        SVC_REQ_STATUS(7),
        SVC_REQ_NOTICE_EXP(8),
        SVC_REQ_CANCELABLE(9),
        SVC_REQ_NOTICE_CANCELLED(10),
        SVC_FEEDBACK(11),
        INST_MSG(12),
        AVAIL_SVC(13),
        RENDERABLE(14);
        private int code;

        MessageType(int c) { code = c; }

        public int getCode() { return code; }

        /**
         * Any code outside 0 to 14 falls back to TEST.
         */
        public static MessageType fromCode(int code) {
            for(MessageType cm : MessageType.values()) {
                if(cm.getCode() == code) {
                    return cm;
                }
            }
            return MessageType.TEST;
        }
    }

    /**
     * Most families take a block of ten, and the last digit marks the operation: 1 for add, 2 for
     * update, 3 for delete. For example, USER_LOC_ADD is 31, USER_LOC_UPD is 32 and USER_LOC_DEL
     * is 33. The notification pair at 600 and 601 and the message pair at 700 and 701 count from 0
     * instead. The codes 0 to 3 hold the plain operations.
     */
    public enum SyncOperation {
        TEST(0),
        REGISTER_CLIENT(1),
        UNREGISTER_CLIENT(2),
        SYNC_USER_APP_STATE(3),
        USER_LOC_ADD(31), USER_LOC_UPD(32), USER_LOC_DEL(33),
        USER_CRED_ADD(41), USER_CRED_UPD(42), USER_CRED_DEL(43),
        USER_INFO_ADD(51), USER_INFO_UPD(52),
        SVC_ASSIGN_ADD(71), SVC_ASSIGN_UPD(72), SVC_ASSIGN_DEL(73),
        SVC_MATCH_RS_EXT_ADD(81), SVC_MATCH_RS_EXT_UPD(82), SVC_MATCH_RS_EXT_DEL(83),
        USER_PHOTO_ADD(91),
        SVC_REQ_NOTICE_ADD(101), SVC_REQ_NOTICE_UPD(102), SVC_REQ_NOTICE_DEL(103),
        SVC_ACCEPT_ADD(111), SVC_ACCEPT_UPD(112), SVC_ACCEPT_DEL(113),
        SVC_DECLINE_ADD(121), SVC_DECLINE_UPD(122), SVC_DECLINE_DEL(123),
        REQ_SVC_STATUS_ADD(141), REQ_SVC_STATUS_UPD(142), REQ_SVC_STATUS_DEL(143),
        SVC_PF_ADD(161), SVC_PF_UPD(162), SVC_PF_DEL(163),
        SVC_REQ_ADD(171), SVC_REQ_UPD(172), SVC_REQ_DEL(173),
        SVC_REQ_STATUS_ADD(181), SVC_REQ_STATUS_UPD(182), SVC_REQ_STATUS_DEL(183),
        REQ_SVC_FEEDBACK_ADD(191),
        SVC_THUMB_PHOTO_ADD(201), SVC_THUMB_PHOTO_DEL(203),
        REQ_THUMB_PHOTO_ADD(211), REQ_THUMB_PHOTO_DEL(213),
        SVC_PHOTO_ADD(221), SVC_PHOTO_UPD(222), SVC_PHOTO_DEL(223),
        SVC_REQ_CANCEL_ADD(231),
        USER_ADD(251), USER_UPD(252),
        USER_SETTING_UPD(262),
        SVC_COMP_PMT_ADD(271),
        HELP_SUPPORT_ADD(281),
        ENABLE_NOTIF(600), DISABLE_NOTIF(601),
        INST_MSG_ADD(700), INST_MSG_UPD(701);

        private int code;

        SyncOperation(int c) { code = c; }

        public int getCode() { return code; }

        /**
         * Walks all constants linearly, and any unmatched code falls back to TEST. For example,
         * fromCode(202) gives TEST, because the SVC_THUMB_PHOTO family defines only 201 and 203.
         */
        public static SyncOperation fromCode(int code) {
            for(SyncOperation cm : SyncOperation.values()) {
                if(cm.getCode() == code) {
                    return cm;
                }
            }
            return SyncOperation.TEST;
        }
    }

    /**
     * Has no numeric code or fromCode. Constants can be told apart only by name or ordinal.
     */
    public enum AppState {
        INSTALLING,
        CONFIGURING,
        UPDATED,
        MAINTENANCE
    }

    /**
     * Has one constant, ALL, with code 0.
     */
    public enum Scope {
        ALL(0);
        private int code;

        Scope(int c) { code = c; }

        public int getCode() { return code; }
    }

    /**
     * Has one constant, DFLT, with code 0.
     */
    public enum DefaultKind {
        DFLT(0);
        private int code;

        DefaultKind(int c) { code = c; }

        public int getCode() { return code; }

        /**
         * Only code 0 matches, giving DFLT. Every other code returns null.
         */
        public static DefaultKind fromCode(int code) {
            for(DefaultKind cm : DefaultKind.values()) {
                if(cm.getCode() == code) {
                    return cm;
                }
            }
            return null;
        }
    }

    /**
     * Has no numeric code, only names and ordinals.
     */
    public enum EntityKind {
        PHOTO,
        USER,
        PAYMENT
    }

    /**
     * The codes skip 3, going from DELETE(2) to VALID(4), and then run contiguously up to
     * OVERDUE(22).
     */
    public enum RequestStatus {
        INACTIVE(0),
        ACTIVE(1),
        DELETE(2),
        VALID(4),
        INVALID(5),
        SUCCESS(6),
        FAIL(7),
        PENDING(8),
        PROCESSED(9),
        ASSIGNED(10),
        ACCEPT(11),
        DECLINE(12),
        RENDERED(13),
        COMPLETE(14),
        EXPIRED(15),
        CANCELLED(16),
        NORESULT(17),
        CONFIRM(18),
        SUSPENDED(19),
        EXCLUDE_TM(20),
        SVC_NA(21),
        OVERDUE(22);

        /**
         * Holds the longer display text for each status and is the only map getLabel reads.
         */
        private static Map<RequestStatus, String> labels = new HashMap<>();
        private static Map<RequestStatus, String> altLabels = new HashMap<>();

        private int code;

        RequestStatus(int c) { code = c; }

        static {
            // Each of the 22 constants gets an entry in both maps, so getLabel never returns null
            // for a non-null argument.
            labels.put(INACTIVE, "Inactive");
            labels.put(ACTIVE, "Active");
            labels.put(DELETE, "Delete");
            labels.put(VALID, "Valid");
            labels.put(INVALID, "Invalid");
            labels.put(SUCCESS, "Success");
            labels.put(FAIL, "Fail");
            labels.put(PENDING, "Pending");
            labels.put(PROCESSED, "Received, need to assign servicer");
            labels.put(ASSIGNED, "Assigned");
            labels.put(ACCEPT, "Servicer Accepted");
            labels.put(DECLINE, "Servicer Declined");
            labels.put(RENDERED, "Service Rendered");
            labels.put(COMPLETE, "Completed");
            labels.put(EXPIRED, "Servicer Assignment Expired");
            labels.put(CANCELLED, "Cancelled");
            labels.put(NORESULT, "No matching servicer");
            labels.put(CONFIRM, "Confirmed");
            labels.put(SUSPENDED, "Suspended");
            labels.put(EXCLUDE_TM, "Acme is unavailable during requested time, please choose a different time.");
            labels.put(SVC_NA, "Service not available at requested location");
            labels.put(OVERDUE, "Request date is no longer valid");

            altLabels.put(INACTIVE, "Inactive");
            altLabels.put(ACTIVE, "Active");
            altLabels.put(DELETE, "Delete");
            altLabels.put(VALID, "Valid");
            altLabels.put(INVALID, "Invalid");
            altLabels.put(SUCCESS, "Success");
            altLabels.put(FAIL, "Fail");
            altLabels.put(PENDING, "Pending");
            altLabels.put(PROCESSED, "Received");
            altLabels.put(ASSIGNED, "Assigned");
            altLabels.put(ACCEPT, "Accepted");
            altLabels.put(DECLINE, "Declined");
            altLabels.put(RENDERED, "Rendered");
            altLabels.put(COMPLETE, "Completed");
            altLabels.put(EXPIRED, "Expired");
            altLabels.put(CANCELLED, "Cancelled");
            altLabels.put(NORESULT, "No Servicer");
            altLabels.put(CONFIRM, "Confirmed");
            altLabels.put(SUSPENDED, "Suspended");
            altLabels.put(EXCLUDE_TM, "System offline for maintenance");
            altLabels.put(SVC_NA, "Service not available at requested location");
            altLabels.put(OVERDUE, "Request date is no longer valid");
        }

        /**
         * A miss falls back to INACTIVE. For example, fromCode(3), the skipped code, gives
         * INACTIVE, just as fromCode(0) does.
         */
        public static RequestStatus fromCode(int code) {
            for(RequestStatus cm : RequestStatus.values()) {
                if(cm.getCode() == code) {
                    return cm;
                }
            }
            return INACTIVE;
        }

        /**
         * Reads only labels. For example, getLabel(PROCESSED) gives "Received, need to assign
         * servicer".
         */
        public static String getLabel(RequestStatus q) {
            return labels.get(q);
        }

        public int getCode() { return code; }
    }

    /**
     * Codes 0 to 4 follow declaration order.
     */
    public enum VerificationStatus {
        PENDING(0),
        ACTIVE(1),
        SUSPENDED(2),
        UNRECOGNIZED(3),
        VERIFIED(4);
        /**
         * The static block fills all five constants, so getLabel returns null only for a null
         * argument.
         */
        private static Map<VerificationStatus, String> labels = new HashMap<>();

        private int code;

        VerificationStatus(int c) { code = c; }

        static {
            labels.put(PENDING, "Pending");
            labels.put(ACTIVE, "Active");
            labels.put(SUSPENDED, "Suspended");
            labels.put(UNRECOGNIZED, "Unrecognized");
            labels.put(VERIFIED, "Verified");
        }

        /**
         * A miss returns null, for example fromCode(5).
         */
        public static VerificationStatus fromCode(int code) {
            for(VerificationStatus cm : VerificationStatus.values()) {
                if(cm.getCode() == code) {
                    return cm;
                }
            }
            return null;
        }

        public static String getLabel(VerificationStatus q) {
            return labels.get(q);
        }

        public int getCode() { return code; }

    }

    /**
     * Codes 0 to 4 follow declaration order, and every constant has a label.
     */
    public enum PaymentStatus {
        PENDING(0),
        SUBMITTED(1),
        PENDING_SETTLEMENT(2),
        SETTLED(3),
        FAILED(4);
        private static Map<PaymentStatus, String> labels = new HashMap<>();

        private int code;

        PaymentStatus(int c) { code = c; }

        static {
            labels.put(PENDING, "Pending");
            labels.put(SUBMITTED, "Submitted");
            labels.put(PENDING_SETTLEMENT, "Pending Settlement");
            labels.put(SETTLED, "Settled");
            labels.put(FAILED, "Failed to submit payment");
        }

        /**
         * A miss falls back to PENDING. For example, fromCode(5) is the same constant as
         * fromCode(0).
         */
        public static PaymentStatus fromCode(int code) {
            for(PaymentStatus cm : PaymentStatus.values()) {
                if(cm.getCode() == code) {
                    return cm;
                }
            }
            return PaymentStatus.PENDING;
        }

        /**
         * For example, getLabel(FAILED) gives "Failed to submit payment".
         */
        public static String getLabel(PaymentStatus q) {
            return labels.get(q);
        }

        public int getCode() { return code; }

    }

    /**
     * Codes 0 to 5 follow declaration order. There is only getCode, with no reverse lookup.
     */
    public enum EscrowStatus {
        HELD(0),
        HOLD_PENDING(1),
        RELEASE_PENDING(2),
        RELEASED(3),
        REFUNDED(4),
        UNRECOGNIZED(5);
        private int code;

        EscrowStatus(int c) { code = c; }

        public int getCode() { return code; }

    }

    /**
     * Codes 0 to 4 follow declaration order, with getCode only.
     */
    public enum PaymentResult {
        FAILED(0),
        GATEWAY_REJECTED(1),
        PROCESSOR_DECLINED(2),
        UNRECOGNIZED(3),
        VERIFIED(4);
        private int code;

        PaymentResult(int c) { code = c; }

        public int getCode() { return code; }

    }

    /**
     * Has two constants, with codes 0 and 1.
     */
    public enum LegalDocument {
        TERMS_OF_SERVICE(0),
        PRIVACY_POLICY(1);
        private int code;

        LegalDocument(int c) { code = c; }

        public int getCode() { return code; }

        /**
         * A miss falls back to TERMS_OF_SERVICE, the code-0 constant.
         */
        public static LegalDocument fromCode(int code) {
            for(LegalDocument cm : LegalDocument.values()) {
                if(cm.getCode() == code) {
                    return cm;
                }
            }
            return LegalDocument.TERMS_OF_SERVICE;
        }
    }

    /**
     * Uses the same 0 and 1 numbering as BooleanFlag. ServiceCategory's request defaults pass
     * these codes, not the constants.
     */
    public enum YesNo {
        NO(0),
        YES(1);

        private int code;

        YesNo(int c) { code = c; }

        public int getCode() { return code; }
    }

    public enum EncodingType {
        STRING(0),
        BYTE(1);

        private int code;

        EncodingType(int c) { code = c; }

    }


    /**
     * The codes are 2, 3 and 5 to 11. No constant has 0, 1 or 4.
     */
    public enum ServiceCategory {
        PET_CARE(2),
        CHILD_CARE(3),
        LANDSCAPE(5),
        CLEANER(6),
        HELPER(7),
        ELECTRICIAN(8),
        PLUMBER(9),
        HANDYMAN(10),
        TUTORING(11);
        /**
         * Public and static, so the same string is shared by every reader.
         */
        public static String TYPE_NAME = "RsrcType";
        /**
         * The display names here contain spaces, such as "Pet Care". nameFromCode reads this list.
         * Like QualificationType, the constants exist before this initializer runs, so getCode
         * works here.
         */
        private static List<BasicPairLongStr> pairs = new ArrayList<>(Arrays.asList(
                new BasicPairLongStr(PET_CARE.getCode(), "Pet Care"),
                new BasicPairLongStr(CHILD_CARE.getCode(), "Child Care"),
                new BasicPairLongStr(LANDSCAPE.getCode(), "Landscape"),
                new BasicPairLongStr(CLEANER.getCode(), "Cleaner"),
                new BasicPairLongStr(HELPER.getCode(), "Helper"),
                new BasicPairLongStr(ELECTRICIAN.getCode(), "Electrician"),
                new BasicPairLongStr(PLUMBER.getCode(), "Plumber"),
                new BasicPairLongStr(HANDYMAN.getCode(), "Handyman"),
                new BasicPairLongStr(TUTORING.getCode(), "Tutoring")
        ));
        /**
         * Holds the names without spaces, such as "PetCare". getLabel reads this map, so
         * getLabel(PET_CARE) differs from nameFromCode(2).
         */
        private static Map<ServiceCategory, String> labels = new HashMap<>();
        /**
         * Filled in the static block with one object per category. getPfDefaults returns the
         * instance stored there on every call.
         */
        private static Map<ServiceCategory, RsrcPfDflt> pfDefaults = new HashMap<>();
        /**
         * Filled in the static block with one object per category. getReqDefaults returns the
         * stored instance.
         */
        private static Map<ServiceCategory, RsrcReqDflt> reqDefaults = new HashMap<>();

        private int code;

        ServiceCategory(int c) { code = c; }

        static {
            // Every category gets an entry in labels, pfDefaults and reqDefaults. A new constant
            // needs entries in all three maps and in pairs; otherwise its getters return null and
            // nameFromCode returns "". Building these objects touches ScheduleType, Gender,
            // EducationLevel, YesNo and BooleanFlag, so those enums are initialized here if they
            // are not already.
            labels.put(PET_CARE, "PetCare");
            labels.put(CHILD_CARE, "ChildCare");
            labels.put(LANDSCAPE, "Landscape");
            labels.put(CLEANER, "Cleaner");
            labels.put(HELPER, "Helper");
            labels.put(ELECTRICIAN, "Electrician");
            labels.put(PLUMBER, "Plumber");
            labels.put(HANDYMAN, "Handyman");
            labels.put(TUTORING, "Tutoring");
            // service default profile values
            pfDefaults.put(CHILD_CARE, new RsrcPfDflt(ScheduleType.DAILY, "06:00 AM", "08:00 PM", 30.00, 1, 4, 5, "94109", 1, 1, 1));
            pfDefaults.put(CLEANER, new RsrcPfDflt(ScheduleType.DAILY, "08:00 AM", "08:00 PM", 30.00, 1, 2, 5, "94109", 1, 1, 1));
            pfDefaults.put(PET_CARE, new RsrcPfDflt(ScheduleType.DAILY, "08:00 AM", "08:00 PM", 15.00, 1, 1, 5, "94109", 1, 1, 1));
            pfDefaults.put(LANDSCAPE, new RsrcPfDflt(ScheduleType.DAILY, "08:00 AM", "06:00 PM", 40.00, 1, 2, 5, "94109", 1, 1, 1));
            pfDefaults.put(HELPER, new RsrcPfDflt(ScheduleType.DAILY, "08:00 AM", "08:00 PM", 30.00, 1, 2, 5, "94109", 1, 1, 1));
            pfDefaults.put(ELECTRICIAN, new RsrcPfDflt(ScheduleType.DAILY, "08:00 AM", "08:00 PM", 60.00, 1, 2, 5, "94109", 1, 1, 1));
            pfDefaults.put(PLUMBER, new RsrcPfDflt(ScheduleType.DAILY, "08:00 AM", "08:00 PM", 60.00, 1, 1, 5, "94109", 1, 1, 1));
            pfDefaults.put(HANDYMAN, new RsrcPfDflt(ScheduleType.DAILY, "08:00 AM", "08:00 PM", 30.00, 1, 1, 5, "94109", 1, 1, 1));
            pfDefaults.put(TUTORING, new RsrcPfDflt(ScheduleType.DAILY, "08:00 AM", "08:00 PM", 20.00, 1, 1, 5, "94109", 1, 1, 1));
            // service request default values
            reqDefaults.put(CHILD_CARE, new RsrcReqDflt(13, 70, Gender.NA, EducationLevel.NA, 0, Codes.YesNo.YES.getCode(), Codes.YesNo.YES.getCode(), Codes.YesNo.NO.getCode(), Codes.YesNo.YES.getCode(), "06:00 AM", 30.00, 4, Codes.BooleanFlag.TRUE.getCode()));
            // CHILD_CARE, just above, and PET_CARE pass 13 first and YesNo.NO.getCode(), which is
            // 0, as the eighth argument. LANDSCAPE passes 16 first, the other six categories pass
            // 15, and all seven of these pass YES (1) eighth. Every category passes
            // BooleanFlag.TRUE.getCode(), which is 1, last.
            reqDefaults.put(PET_CARE, new RsrcReqDflt(13, 70, Gender.NA, EducationLevel.NA, 0, Codes.YesNo.YES.getCode(), Codes.YesNo.YES.getCode(), Codes.YesNo.NO.getCode(), Codes.YesNo.YES.getCode(), "08:00 AM", 15.00, 1, Codes.BooleanFlag.TRUE.getCode()));
            reqDefaults.put(LANDSCAPE, new RsrcReqDflt(16, 70, Gender.NA, EducationLevel.NA, 0, Codes.YesNo.YES.getCode(), Codes.YesNo.YES.getCode(), Codes.YesNo.YES.getCode(), Codes.YesNo.YES.getCode(), "08:00 AM", 30.00, 2, Codes.BooleanFlag.TRUE.getCode()));
            reqDefaults.put(CLEANER, new RsrcReqDflt(15, 70, Gender.NA, EducationLevel.NA, 0, Codes.YesNo.YES.getCode(), Codes.YesNo.YES.getCode(), Codes.YesNo.YES.getCode(), Codes.YesNo.YES.getCode(), "08:00 AM", 30.00, 2, Codes.BooleanFlag.TRUE.getCode()));
            reqDefaults.put(HELPER, new RsrcReqDflt(15, 70, Gender.NA, EducationLevel.NA, 0, Codes.YesNo.YES.getCode(), Codes.YesNo.YES.getCode(), Codes.YesNo.YES.getCode(), Codes.YesNo.YES.getCode(), "08:00 AM", 30.00, 2, Codes.BooleanFlag.TRUE.getCode()));
            reqDefaults.put(ELECTRICIAN, new RsrcReqDflt(15, 70, Gender.NA, EducationLevel.NA, 0, Codes.YesNo.YES.getCode(), Codes.YesNo.YES.getCode(), Codes.YesNo.YES.getCode(), Codes.YesNo.YES.getCode(), "08:00 AM", 60.00, 2, Codes.BooleanFlag.TRUE.getCode()));
            reqDefaults.put(PLUMBER, new RsrcReqDflt(15, 70, Gender.NA, EducationLevel.NA, 0, Codes.YesNo.YES.getCode(), Codes.YesNo.YES.getCode(), Codes.YesNo.YES.getCode(), Codes.YesNo.YES.getCode(), "08:00 AM", 60.00, 2, Codes.BooleanFlag.TRUE.getCode()));
            reqDefaults.put(HANDYMAN, new RsrcReqDflt(15, 70, Gender.NA, EducationLevel.NA, 0, Codes.YesNo.YES.getCode(), Codes.YesNo.YES.getCode(), Codes.YesNo.YES.getCode(), Codes.YesNo.YES.getCode(), "08:00 AM", 30.00, 2, Codes.BooleanFlag.TRUE.getCode()));
            reqDefaults.put(TUTORING, new RsrcReqDflt(15, 70, Gender.NA, EducationLevel.NA, 0, Codes.YesNo.YES.getCode(), Codes.YesNo.YES.getCode(), Codes.YesNo.YES.getCode(), Codes.YesNo.YES.getCode(), "08:00 AM", 20.00, 1, Codes.BooleanFlag.TRUE.getCode()));
        }

        /**
         * Scans pairs by code. For example, nameFromCode(2) gives "Pet Care", while a code with no
         * pair, such as 4, gives "".
         */
        public static String nameFromCode(int code) {
            for(BasicPairLongStr c : pairs) {
                if(c.getValue() == code) {
                    return c.getName();
                }
            }
            return "";
        }

        /**
         * Every constant has an entry, so this is null only for a null argument.
         */
        public static String getLabel(ServiceCategory q) {
            return labels.get(q);
        }

        public int getCode() { return code; }

        /**
         * A miss falls back to PET_CARE. For example, fromCode(4) and fromCode(2) both give
         * PET_CARE, unlike nameFromCode(4), which gives "".
         */
        public static ServiceCategory fromCode(int code) {
            for(ServiceCategory cm : ServiceCategory.values()) {
                if(cm.getCode() == code) {
                    return cm;
                }
            }
            return ServiceCategory.PET_CARE;
        }

        /**
         * Each of the nine categories has an entry, so the result is null only when q is null.
         */
        public static RsrcPfDflt getPfDefaults(ServiceCategory q) {
            return pfDefaults.get(q);
        }

        /**
         * Each of the nine categories has an entry, so the result is null only when q is null.
         */
        public static RsrcReqDflt getReqDefaults(ServiceCategory q) {
            return reqDefaults.get(q);
        }
    }

    /**
     * Codes 0 to 3 follow declaration order. There is no reverse lookup.
     */
    public enum TimeUnit {
        HR(0),
        DAY(1),
        WEEK(2),
        MONTH(3);
        private int code;

        TimeUnit(int c) { code = c; }

        public int getCode() { return code; }
    }

    /**
     * HR and DAY carry the same codes, 0 and 1, as TimeUnit's constants of the same names.
     */
    public enum BillingUnit {
        HR(0),
        DAY(1);
        private int code;

        BillingUnit(int c) { code = c; }

        public int getCode() { return code; }
    }

    /**
     * Codes 0 to 3 follow declaration order. ServiceCategory passes DAILY into every one of its
     * default objects.
     */
    public enum ScheduleType {
        WEEKDAY(0),
        DAILY(1),
        WEEKEND(2),
        NA(3);
        private int code;

        private static List<BasicPairLongStr> labels = new ArrayList<>(Arrays.asList(
                new BasicPairLongStr(0L, "Weekday"),
                new BasicPairLongStr(1L, "Daily"),
                new BasicPairLongStr(2L, "Weekend"),
                new BasicPairLongStr(3L, "     ")
        ));

        ScheduleType(int c) { code = c; }
    }

    /**
     * The codes have gaps, for example none at 1, 2, 21 to 29 or 31 to 39. The two category blocks
     * list categories in the same order, so each SVC_PF code is its SVC_REQ code plus 10 (PET_CARE
     * 40 and 50, TUTORING 48 and 58). These numbers do not match ServiceCategory's own codes.
     */
    public enum ScreenId {
        TEST_FRAG(0),
        SA_MAIN(3),
        USER_CRED(4),
        USER_LOC(5),
        SVC_REQ(6),
        SVC_REQ_MGT(7),
        SVC_MATCH_RS_EXT(8),
        SVC_REQ_HIST(9),
        SVC_PF(10),
        REQ_NOTICE(11),
        REQ_SVC_MGT(12),
        SVC_INFO(13),
        REQ_SVC_HIST(14),
        USER_INFO(15),
        SVC_PHOTO_VW(16),
        HELP_SUPPORT(17),
        PRIVACY_POLICY(18),
        TERMS_OF_SERVICE(19),
        SVC_PF_EDITOR(20),
        MGT_SYS(30),
        SVC_REQ_PET_CARE(40), SVC_REQ_CLEANER(41), SVC_REQ_HELPER(42), SVC_REQ_LANDSCAPE(43), SVC_REQ_ELECTRICIAN(44), SVC_REQ_HANDYMAN(45), SVC_REQ_PLUMBER(46), SVC_REQ_CHILD_CARE(47), SVC_REQ_TUTORING(48),
        SVC_PF_PET_CARE(50), SVC_PF_CLEANER(51), SVC_PF_HELPER(52), SVC_PF_LANDSCAPE(53), SVC_PF_ELECTRICIAN(54), SVC_PF_HANDYMAN(55), SVC_PF_PLUMBER(56), SVC_PF_CHILD_CARE(57), SVC_PF_TUTORING(58),
        INST_MSG_FRAG(60),
        REQ_CANCEL_FRAG(70),
        SVC_COMP_FRAG(71);

        private int code;

        ScreenId(int c) { code = c; }

        public int getCode() { return code; }

        /**
         * A miss returns null, so gap codes such as 1 or 35 must be checked for null by callers.
         */
        public static ScreenId fromCode(int code) {
            for(ScreenId c : ScreenId.values()) {
                if(c.getCode() == code) {
                    return c;
                }
            }
            return null;
        }
    }


}
