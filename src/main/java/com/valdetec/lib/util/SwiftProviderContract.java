/*
 * Maps content URIs under one provider authority to integer codes, and gives callers, per table or
 * view, the parsed URIs and column lists they pass to a ContentResolver. The static block fills
 * the shared UriMatcher once, when the class is first loaded, pairing each path of the form
 * Name/op with a code. match(uri) then returns that code, or NO_MATCH (-1) for anything not
 * registered. Each nested class holds Uri constants for some of the same paths and, in many cases,
 * projection arrays and column-name strings, so a request built from them lines up with a
 * registered code. The authority and path strings are written out separately in the static block
 * and in every nested class, and must stay character-for-character identical.
 */
package com.valdetec.lib.util;

import android.content.UriMatcher;
import android.net.Uri;

/**
 * Content URIs, URI matcher and projections for the app's content provider.
 */
public class SwiftProviderContract {

    /**
     * Shared matcher built with NO_MATCH as its root code, so a URI whose authority or path was
     * never added below makes match() return -1 instead of a table code. It is filled only inside
     * the static block that follows, which the JVM runs once, under the class-initialization lock,
     * before any other code can read this field.
     */
    public final static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        String au = "com.valdetec.swiftapp.contentprovider";

        // Each name gets a numeric prefix and each code is prefix times one hundred plus the
        // operation: sel is 1, ins 2, upd 3, del 4. SaStatus has prefix 1, so sel gives 101 and
        // del gives 104. Codes must stay unique across the whole table, because a caller can tell
        // entity and operation apart only by the number that match() returns.
        uriMatcher.addURI(au, "/SaStatus/sel", 101);
        uriMatcher.addURI(au, "/SaStatus/ins", 102);
        uriMatcher.addURI(au, "/SaStatus/upd", 103);
        uriMatcher.addURI(au, "/SaStatus/del", 104);
        uriMatcher.addURI(au, "/SysStatus/sel", 201);
        uriMatcher.addURI(au, "/SysStatus/ins", 202);
        uriMatcher.addURI(au, "/SysStatus/upd", 203);
        uriMatcher.addURI(au, "/SysStatus/del", 204);
        // Zone uses prefix 3, so Zone/del traces to 3 * 100 + 4 = 304. The upd code 303 is
        // registered here even though Zone2 below declares no update Uri.
        uriMatcher.addURI(au, "/Zone/sel", 301);
        uriMatcher.addURI(au, "/Zone/ins", 302);
        uriMatcher.addURI(au, "/Zone/upd", 303);
        uriMatcher.addURI(au, "/Zone/del", 304);
        // UserInfo breaks the one- or two-digit prefix sequence with prefix 39 (3901 to 3903) and
        // has no del entry, so a UserInfo delete URI gets NO_MATCH.
        uriMatcher.addURI(au, "/UserInfo/sel", 3901);
        uriMatcher.addURI(au, "/UserInfo/ins", 3902);
        uriMatcher.addURI(au, "/UserInfo/upd", 3903);
        // UserLoc uses prefix 4; no sel path is added for it, but its read-only view UserLocVw is
        // added next.
        uriMatcher.addURI(au, "/UserLoc/sel", 401);
        uriMatcher.addURI(au, "/UserLoc/ins", 402);
        uriMatcher.addURI(au, "/UserLoc/upd", 403);
        uriMatcher.addURI(au, "/UserLoc/del", 404);
        uriMatcher.addURI(au, "/UserCred/sel", 601);
        uriMatcher.addURI(au, "/UserCred/ins", 602);
        uriMatcher.addURI(au, "/UserCred/upd", 603);
        uriMatcher.addURI(au, "/UserCred/del", 604);
        // View paths, named with the Vw suffix, register only sel (here 701). An insert, update or
        // delete aimed at a view has no code and yields NO_MATCH.
        uriMatcher.addURI(au, "/UserLocVw/sel", 701);
        uriMatcher.addURI(au, "/SvcReq/sel", 1001);
        uriMatcher.addURI(au, "/SvcReq/ins", 1002);
        uriMatcher.addURI(au, "/SvcReq/upd", 1003);
        uriMatcher.addURI(au, "/SvcReq/del", 1004);
        // SvcMatchRsExt (prefix 13) is added before SvcReqStatus (11) and SvcReqVw (12).
        // Registration order does not change the code a literal path returns, so the prefixes need
        // not be added in ascending order.
        uriMatcher.addURI(au, "/SvcMatchRsExt/sel", 1301);
        uriMatcher.addURI(au, "/SvcMatchRsExt/ins", 1302);
        uriMatcher.addURI(au, "/SvcMatchRsExt/upd", 1303);
        uriMatcher.addURI(au, "/SvcMatchRsExt/del", 1304);
        uriMatcher.addURI(au, "/SvcReqStatus/sel", 1101);
        uriMatcher.addURI(au, "/SvcReqStatus/ins", 1102);
        uriMatcher.addURI(au, "/SvcReqStatus/upd", 1103);
        uriMatcher.addURI(au, "/SvcReqStatus/del", 1104);
        // SvcReqVw gets 1201; SvcReqView.uri below resolves here.
        uriMatcher.addURI(au, "/SvcReqVw/sel", 1201);
        uriMatcher.addURI(au, "/SvcAssign/sel", 1401);
        uriMatcher.addURI(au, "/SvcAssign/ins", 1402);
        uriMatcher.addURI(au, "/SvcAssign/upd", 1403);
        uriMatcher.addURI(au, "/SvcAssign/del", 1404);
        uriMatcher.addURI(au, "/UserPhoto/sel", 1501);
        uriMatcher.addURI(au, "/UserPhoto/ins", 1502);
        uriMatcher.addURI(au, "/UserPhoto/upd", 1503);
        uriMatcher.addURI(au, "/UserPhoto/del", 1504);
        uriMatcher.addURI(au, "/ReqNotice/sel", 1701);
        uriMatcher.addURI(au, "/ReqNotice/ins", 1702);
        uriMatcher.addURI(au, "/ReqNotice/upd", 1703);
        uriMatcher.addURI(au, "/ReqNotice/del", 1704);
        uriMatcher.addURI(au, "/SvcAccept/sel", 1801);
        uriMatcher.addURI(au, "/SvcAccept/ins", 1802);
        uriMatcher.addURI(au, "/SvcAccept/upd", 1803);
        uriMatcher.addURI(au, "/SvcAccept/del", 1804);
        // ReqSvcVw (2001) is added ahead of ReqSvcStatus (1901), again without affecting matching.
        uriMatcher.addURI(au, "/ReqSvcVw/sel", 2001);
        uriMatcher.addURI(au, "/ReqSvcStatus/sel", 1901);
        uriMatcher.addURI(au, "/ReqSvcStatus/ins", 1902);
        uriMatcher.addURI(au, "/ReqSvcStatus/upd", 1903);
        uriMatcher.addURI(au, "/ReqSvcStatus/del", 1904);
        uriMatcher.addURI(au, "/SvcPf/sel", 2401);
        uriMatcher.addURI(au, "/SvcPf/ins", 2402);
        uriMatcher.addURI(au, "/SvcPf/upd", 2403);
        uriMatcher.addURI(au, "/SvcPf/del", 2404);
        // SvcThumbPhoto registers sel, ins and del but skips upd, so code 2603 is never produced
        // and SvcThumbPhoto/upd returns NO_MATCH.
        uriMatcher.addURI(au, "/SvcThumbPhoto/sel", 2601);
        uriMatcher.addURI(au, "/SvcThumbPhoto/ins", 2602);
        uriMatcher.addURI(au, "/SvcThumbPhoto/del", 2604);
        uriMatcher.addURI(au, "/SvcMatchRsExtVw/sel", 2801);
        // ReqThumbPhoto follows the same sel/ins/del pattern; 2703 is unassigned.
        uriMatcher.addURI(au, "/ReqThumbPhoto/sel", 2701);
        uriMatcher.addURI(au, "/ReqThumbPhoto/ins", 2702);
        uriMatcher.addURI(au, "/ReqThumbPhoto/del", 2704);
        uriMatcher.addURI(au, "/ReqNoticeVw/sel", 2901);
        // SvcPhoto registers all four operations, 3001 to 3004, although SvcPhoto2 exposes only
        // three of them.
        uriMatcher.addURI(au, "/SvcPhoto/sel", 3001);
        uriMatcher.addURI(au, "/SvcPhoto/ins", 3002);
        uriMatcher.addURI(au, "/SvcPhoto/upd", 3003);
        uriMatcher.addURI(au, "/SvcPhoto/del", 3004);
        uriMatcher.addURI(au, "/NotifUpd/sel", 3101);
        uriMatcher.addURI(au, "/NotifUpd/ins", 3102);
        uriMatcher.addURI(au, "/NotifUpd/upd", 3103);
        uriMatcher.addURI(au, "/NotifUpd/del", 3104);
        // UserAppState registers del (3204), but UserAppState2 declares no delete Uri.
        uriMatcher.addURI(au, "/UserAppState/sel", 3201);
        uriMatcher.addURI(au, "/UserAppState/ins", 3202);
        uriMatcher.addURI(au, "/UserAppState/upd", 3203);
        uriMatcher.addURI(au, "/UserAppState/del", 3204);
        // DashBoardCntVw, code 3301, is the single path behind DashBoardCountView.uri.
        uriMatcher.addURI(au, "/DashBoardCntVw/sel", 3301);
        uriMatcher.addURI(au, "/SvcFeedback/sel", 3401);
        uriMatcher.addURI(au, "/SvcFeedback/ins", 3402);
        uriMatcher.addURI(au, "/SvcFeedback/upd", 3403);
        uriMatcher.addURI(au, "/SvcFeedback/del", 3404);
        uriMatcher.addURI(au, "/InstMsg/sel", 3501);
        uriMatcher.addURI(au, "/InstMsg/ins", 3502);
        uriMatcher.addURI(au, "/InstMsg/upd", 3503);
        uriMatcher.addURI(au, "/InstMsg/del", 3504);
        uriMatcher.addURI(au, "/InstMsgVw/sel", 3601);
        // User has sel, ins and upd only (3701 to 3703), so no User delete path matches.
        uriMatcher.addURI(au, "/User/sel", 3701);
        uriMatcher.addURI(au, "/User/ins", 3702);
        uriMatcher.addURI(au, "/User/upd", 3703);
        // UserSecKey has only sel and ins, 4101 and 4102; no update or delete path is registered
        // for it.
        uriMatcher.addURI(au, "/UserSecKey/sel", 4101);
        uriMatcher.addURI(au, "/UserSecKey/ins", 4102);
        uriMatcher.addURI(au, "/UserSetting/sel", 4201);
        uriMatcher.addURI(au, "/UserSetting/ins", 4202);
        uriMatcher.addURI(au, "/UserSetting/upd", 4203);
        uriMatcher.addURI(au, "/SvcPhotoVw/sel", 4301);
        // ZipCode is registered for sel only (4401) and is not marked as a view, yet it behaves
        // like one: it can only be read.
        uriMatcher.addURI(au, "/ZipCode/sel", 4401);
        // BtPmtTrans registers only ins (4502), so nothing under that name can be selected,
        // updated or deleted through this matcher.
        uriMatcher.addURI(au, "/BtPmtTrans/ins", 4502);
        // The last two views use prefixes 50 and 51; each registers only sel (5001 and 5101).
        uriMatcher.addURI(au, "/InstMsgReqVw/sel", 5001);
        uriMatcher.addURI(au, "/InstMsgSvcVw/sel", 5101);
    }

    /**
     * Each Uri here is parsed once, when the nested class is first used, and then shared.
     * android.net.Uri is immutable, so the constants can be passed around freely. selUri resolves
     * to 101 and updUri to 103.
     */
    public static final class SaStatus2 {

        public final static Uri selUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/SaStatus/sel");
        public final static Uri updUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/SaStatus/upd");
    }

    /**
     * Only the insert Uri (202) is exposed, although sel, upd and del codes for SysStatus are also
     * registered.
     */
    public static final class SysStatus2 {
        public final static Uri insUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/SysStatus/ins");
    }

    public static final class Zone2 {
        public final static Uri selUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/Zone/sel");
        public final static Uri insUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/Zone/ins");
        public final static Uri delUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/Zone/del");
        /**
         * Column names passed as the projection argument. Their order fixes the cursor column
         * indices: getString(1) on a cursor from this projection reads Description, and index 3 is
         * AvailRsrc.
         */
        public static final String [] projection = {"ZoneId", "Description", "Status", "AvailRsrc"};
    }

    public static final class UserLoc2 {
        public final static Uri insUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/UserLoc/ins");
        public final static Uri updUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/UserLoc/upd");
        public final static Uri delUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/UserLoc/del");
    }

    /**
     * Read-only view holder; its single Uri is named uri rather than selUri and resolves to 701.
     */
    public static final class UserLocView {
        public static final Uri uri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/UserLocVw/sel");
        /**
         * Ten columns in fixed order, so IsDflt sits at index 8 and ModDt at index 9. Inserting a
         * name in the middle shifts every later index.
         */
        public static final String[] projection = {"UserLocId", "LocName", "Addr1", "Addr2", "City", "State", "Zip", "Status", "IsDflt", "ModDt"};
    }

    /**
     * Covers all four UserCred operations, 601 to 604, and a seven-column projection whose first
     * column is UserCredId.
     */
    public static class UserCred2 {
        public final static Uri selUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/UserCred/sel");
        public final static Uri insUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/UserCred/ins");
        public final static Uri updUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/UserCred/upd");
        public final static Uri delUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/UserCred/del");
        public static final String[] projection = {"UserCredId",
                                                   "CredType",
                                                   "CredLvl",
                                                   "Cert",
                                                   "Description",
                                                   "Status",
                                                   "ModDt"};
    }

    /**
     * Table Uris for SvcReq, resolving to 1001 through 1004. Reads of the combined request data go
     * through SvcReqView instead.
     */
    public static class SvcReq2 {
        public final static Uri selUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/SvcReq/sel");
        public final static Uri insUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/SvcReq/ins");
        public final static Uri updUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/SvcReq/upd");
        public final static Uri delUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/SvcReq/del");
    }

    public static class SvcMatchRsExt2 {
        public final static Uri selUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/SvcMatchRsExt/sel");
        public final static Uri insUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/SvcMatchRsExt/ins");
        public final static Uri updUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/SvcMatchRsExt/upd");
        public final static Uri delUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/SvcMatchRsExt/del");
    }

    /**
     * Read-only view Uri resolving to 1201, with three alternative projections for the same query.
     */
    public static class SvcReqView {
        public final static Uri uri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/SvcReqVw/sel");
        /**
         * A single SQL aggregate with the alias cnt. Where a provider places the projection into a
         * SELECT list, the cursor has exactly one row and one column named cnt holding the row
         * count.
         */
        public static final String [] countProjection = {"count(*) cnt"};
        /**
         * Full column list for the request view. Positions run from SvcReqId at index 0 to
         * SvcLongitude at the end, so any code that reads by index must be updated if names are
         * added or reordered.
         */
        public static final String [] projection = {"SvcReqId", "RefId", "Description", "RsrcType", "Cat1", "Cat2", "ReqDt",
                "Dur", "DurType", "LocId", "Addr1", "Addr2", "City", "State", "Zip", "MinAge",
                "MaxAge", "Sex", "EdLvl", "Cert", "KidsOk", "PetsOk", "RptType",
                "RptDow", "PSvcReqId", "Cancelable", "ReqStatus", "PmtStatus", "PmtRef", "CrtDt", "ModDt", "SvcMatchRsId",
                "SvcUserId", "SvcName", "Rate", "ThumbPhoto", "ThumbSize", "Rating", "SvcAge", "SvcSex", "SvcLoc", "Distance",
                "SvcDesc", "SvcDur", "CfmDur", "PmtAmount", "SvcCnt", "SvcLatitude",
                "SvcLongitude"};
        /**
         * Eight-column subset of projection, all present there, but in a different order:
         * ReqStatus is index 5 here and much later in the full list. Indices are therefore not
         * shared between the two arrays, and lookups by name are the only portable way across
         * them.
         */
        public static final String [] keyProjection = {"SvcReqId", "RefId", "RptType", "RptDow", "PSvcReqId", "ReqStatus", "Cancelable", "SvcDur"};
    }

    /**
     * Insert, update and delete Uris for SvcReqStatus (1102 to 1104); no select Uri is declared,
     * although 1101 is registered.
     */
    public static class SvcReqStatus2 {
        public final static Uri insUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/SvcReqStatus/ins");
        public final static Uri updUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/SvcReqStatus/upd");
        public final static Uri delUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/SvcReqStatus/del");
    }

    /**
     * All four SvcAssign operations, 1401 to 1404, with no projection array; a query on selUri
     * passes whatever projection the caller supplies.
     */
    public static class SvcAssign2 {
        public final static Uri selUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/SvcAssign/sel");
        public final static Uri insUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/SvcAssign/ins");
        public final static Uri updUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/SvcAssign/upd");
        public final static Uri delUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/SvcAssign/del");
    }

    /**
     * Select, insert and delete Uris map to 1501, 1502 and 1504; the registered update code 1503
     * has no constant here.
     */
    public static class UserPhoto2 {
        public final static Uri selUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/UserPhoto/sel");
        public final static Uri insUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/UserPhoto/ins");
        public final static Uri delUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/UserPhoto/del");
        /**
         * Carries both ThumbPhoto and Photo, so a query with this projection returns both image
         * columns for every row.
         */
        public static final String [] projection = {"UserPhotoId", "FileName", "ThumbPhoto", "Photo"};
    }

    /**
     * ReqNotice table Uris, 1701 to 1704. The read-oriented joined form is ReqNoticeView, matched
     * at 2901.
     */
    public static class ReqNotice2 {
        public final static Uri selUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/ReqNotice/sel");
        public final static Uri insUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/ReqNotice/ins");
        public final static Uri updUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/ReqNotice/upd");
        public final static Uri delUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/ReqNotice/del");
    }

    /**
     * SvcAccept table Uris covering 1801 to 1804.
     */
    public static class SvcAccept2 {
        public final static Uri selUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/SvcAccept/sel");
        public final static Uri insUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/SvcAccept/ins");
        public final static Uri updUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/SvcAccept/upd");
        public final static Uri delUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/SvcAccept/del");
    }

    /**
     * ReqSvcStatus table Uris covering 1901 to 1904.
     */
    public static class ReqSvcStatus2 {
        public final static Uri selUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/ReqSvcStatus/sel");
        public final static Uri insUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/ReqSvcStatus/ins");
        public final static Uri updUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/ReqSvcStatus/upd");
        public final static Uri delUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/ReqSvcStatus/del");
    }

    /**
     * Read-only view Uri resolving to 2001, with a count projection and a full projection.
     */
    public static class ReqSvcView {
        public final static Uri uri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/ReqSvcVw/sel");
        /**
         * Same aggregate-with-alias form as SvcReqView.countProjection but a separate array, so
         * the two can be changed independently.
         */
        public static final String [] countProjection = {"count(*) cnt"};
        /**
         * Column order fixes cursor indices from SvcAcceptId at 0 through Renderable at the end.
         */
        public static final String [] projection = {"SvcAcceptId", "ReqNoticeId",
                                                    "SvcReqId", "ReqUserId", "ReqUser", "RefId", "RsrcType", "Cat1", "Cat2", "LocId", "LocP1",
                                                    "LocP2", "ReqDt", "Rate", "RateType", "Dur", "DurType", "Description",
                                                    "RptType", "RptDow", "Distance", "ReqStatus", "HasFeedback", "PmtStatus", "PmtEst",
                                                    "PmtRef", "CrtDt", "ModDt", "ThumbPhoto", "ThumbSize", "SvcPhotoCnt",
                                                    "Rating", "Feedback", "SvcDur", "Renderable"};
    }

    /**
     * All four SvcPf operations (2401 to 2404), a full projection and a key-only projection.
     */
    public static class SvcPf2 {
        public final static Uri selUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/SvcPf/sel");
        public final static Uri insUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/SvcPf/ins");
        public final static Uri updUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/SvcPf/upd");
        public final static Uri delUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/SvcPf/del");
        /**
         * Nineteen columns, from SvcPfId first to ModDt last.
         */
        public final static String[] projection = {"SvcPfId", "RsrcType",
                                                   "Cat1", "Cat2",
                                                   "Dow", "TmFrm",
                                                   "TmTo", "Rate",
                                                   "RateType", "Dur",
                                                   "DurType", "RngFrm",
                                                   "LocId", "KidsOk",
                                                   "PetsOk", "Cert",
                                                   "Description", "Status",
                                                   "ModDt"};
        /**
         * Single-column projection, so a cursor from it has SvcPfId at index 0 and nothing else.
         */
        public final static String[] keyProjection = {"SvcPfId"};
    }

    /**
     * Select, insert and delete only, matching 2601, 2602 and 2604; there is no update path to
     * pair with.
     */
    public static final class SvcThumbPhoto2 {
        public final static Uri selUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/SvcThumbPhoto/sel");
        public final static Uri insUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/SvcThumbPhoto/ins");
        public final static Uri delUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/SvcThumbPhoto/del");
        /**
         * Three columns, with UserId at index 0.
         */
        public final static String[] projection = {"UserId", "ThumbPhoto", "ThumbSize"};
    }

    /**
     * Insert and delete Uris (2702 and 2704) only; the registered select code 2701 has no constant
     * here.
     */
    public static final class ReqThumbPhoto2 {
        public final static Uri insUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/ReqThumbPhoto/ins");
        public final static Uri delUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/ReqThumbPhoto/del");
    }

    /**
     * Read-only view Uri resolving to 2801; its seventeen-column projection ends with ThumbPhoto
     * and ThumbSize.
     */
    public static class SvcMatchRsExtView {
        public final static Uri uri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/SvcMatchRsExtVw/sel");
        public static final String [] projection = {"SvcMatchRsId", "SvcReqId",
                                                    "SvcUserId", "SvcName", "RsrcType", "Rate", "Rating",
                                                    "RatingCnt", "Sex", "Age", "Loc", "RsRank",
                                                    "Status", "CrtDt", "SvcCreds", "ThumbPhoto", "ThumbSize"};
    }

    /**
     * Read-only view Uri resolving to 2901.
     */
    public static class ReqNoticeView {
        public final static Uri uri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/ReqNoticeVw/sel");
        /**
         * Column order fixes indices; ReqNoticeId is 0 and ThumbSize is last.
         */
        public static final String [] projection = {"ReqNoticeId", "SvcReqId", "ReqUserId", "SvcAssignId",
                "RsrcType", "Cat1", "Cat2", "ReqName", "RefId",
                "LocId", "LocP1", "LocP2", "ReqDt", "Rate",
                "RateType", "Dur", "DurType", "Description", "ExpDt",
                "Status", "ReqPhotoId", "RptType", "RptDow", "Distance",
                "ThumbId", "ThumbPhoto", "ThumbSize"};
    }

    /**
     * Select, insert and delete Uris for 3001, 3002 and 3004, although update 3003 is also
     * registered.
     */
    public static class SvcPhoto2 {
        public final static Uri selUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/SvcPhoto/sel");
        public final static Uri insUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/SvcPhoto/ins");
        public final static Uri delUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/SvcPhoto/del");
    }

    /**
     * Select, insert and delete Uris for 3101, 3102 and 3104; update 3103 is registered without a
     * constant.
     */
    public static class NotifUpd2 {
        public final static Uri selUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/NotifUpd/sel");
        public final static Uri insUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/NotifUpd/ins");
        public final static Uri delUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/NotifUpd/del");
        public static final String [] projection = {"NotifUpdId", "MsgType", "RefId",
                                                    "Msg", "CrtDt", "MsgCode", "Status"};
    }

    /**
     * Select, insert and update Uris (3201 to 3203) plus a projection and matching name strings.
     */
    public static class UserAppState2 {
        public final static Uri selUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/UserAppState/sel");
        public final static Uri insUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/UserAppState/ins");
        public final static Uri updUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/UserAppState/upd");
        /**
         * Eleven columns, from SvcMatchRs first to SysMsg last.
         */
        public static final String [] projection = {"SvcMatchRs", "ReqNotice",
                                                    "SvcReqStatus", "ReqSvcStatus",
                                                    "SvcAssign", "NotifUpd",
                                                    "Feedback", "InstMsg",
                                                    "VerifStatus", "AvailZone",
                                                    "SysMsg"};
        /**
         * Each name string below equals the projection entry at the same position: SVC_MATCH_RS is
         * projection[0] and SYS_MSG is projection[10]. Column lookups by these names therefore
         * resolve to the same columns the projection requests.
         */
        public static String SVC_MATCH_RS     = "SvcMatchRs";
        public static String REQ_NOTICE       = "ReqNotice";
        public static String SVC_REQ_STATUS   = "SvcReqStatus";
        public static String REQ_SVC_STATUS   = "ReqSvcStatus";
        public static String SVC_ASSIGN       = "SvcAssign";
        public static String NOTIF_UPD        = "NotifUpd";
        public static String FEEDBACK         = "Feedback";
        public static String INST_MSG         = "InstMsg";
        public static String VERIF_STATUS     = "VerifStatus";
        public static String AVAIL_ZONE       = "AvailZone";
        public static String SYS_MSG          = "SysMsg";
    }

    /**
     * Only a read Uri (3301) and eight name strings; unlike the other view classes it declares no
     * projection array.
     */
    public static class DashBoardCountView {
        public final static Uri uri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/DashBoardCntVw/sel");
        /**
         * Name strings for the dashboard counts. Their spelling must match whatever column or key
         * names the caller reads, since nothing here ties them to a projection.
         */
        public static String CREDENTIAL       = "Credential";
        public static String LOCATION         = "Location";
        public static String ACTIVE_REQ       = "ActiveReq";
        public static String COMP_REQ         = "CompReq";
        public static String REQ_NOTICE       = "ReqNotice";
        public static String ACTIVE_SVC       = "ActiveSvc";
        public static String COMP_SVC         = "CompSvc";
        public static String SVC_FEEDBACK     = "SvcFeedback";
    }

    /**
     * Select, insert and delete Uris for 3401, 3402 and 3404; update 3403 is registered without a
     * constant.
     */
    public static class SvcFeedback2 {
        public final static Uri selUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/SvcFeedback/sel");
        public final static Uri insUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/SvcFeedback/ins");
        public final static Uri delUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/SvcFeedback/del");
        /**
         * Eleven columns in fixed order, with SvcFeedbackId at index 0 and CrtDt last.
         */
        public static final String [] projection = {"SvcFeedbackId", "ReqUserId", "ReqName",
                                                    "SvcUserId", "SvcName", "SvcReqId",
                                                    "FeedbackType", "RsrcType", "Feedback",
                                                    "Rating", "CrtDt"};
        /**
         * Name strings spelled identically to the projection entries and declared in the same
         * order, so each one can stand in for its projection element.
         */
        public static String SVC_FEEDBACK_ID   = "SvcFeedbackId";
        public static String REQ_USER_ID       = "ReqUserId";
        public static String REQ_NAME          = "ReqName";
        public static String SVC_USER_ID       = "SvcUserId";
        public static String SVC_NAME          = "SvcName";
        public static String SVC_REQ_ID        = "SvcReqId";
        public static String FEEDBACK_TYPE     = "FeedbackType";
        public static String RSRC_TYPE         = "RsrcType";
        public static String FEEDBACK          = "Feedback";
        public static String RATING            = "Rating";
        public static String CRT_DT            = "CrtDt";
    }

    /**
     * All four InstMsg operations, 3501 to 3504.
     */
    public static class InstMsg2 {
        public final static Uri selUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/InstMsg/sel");
        public final static Uri insUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/InstMsg/ins");
        public final static Uri updUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/InstMsg/upd");
        public final static Uri delUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/InstMsg/del");
        /**
         * Thirteen columns; the three InstMsg views below repeat these same thirteen names in the
         * same order as their leading columns.
         */
        public static final String [] projection = {"InstMsgId", "ReqUserId", "ReqName",
                                                    "SvcUserId", "SvcName", "SvcReqId",
                                                    "RsrcType", "RefId", "ReqDt",
                                                    "MsgType", "Msg", "CrtDt", "HasRead"};
        /**
         * These constants are not declared in projection order, and INST_MSG holds "Msg" rather
         * than a value spelled like its own name; lookups by constant still hit the right columns
         * because the strings match the projection entries.
         */
        public static String HAS_READ = "HasRead";
        public static String INST_MSG_ID = "InstMsgId";
        public static String INST_MSG = "Msg";
        public static String REQ_USER_ID = "ReqUserId";
        public static String REQ_NAME = "ReqName";
        public static String SVC_USER_ID = "SvcUserId";
        public static String SVC_NAME = "SvcName";
        public static String SVC_REQ_ID = "SvcReqId";
        public static String RSRC_TYPE = "RsrcType";
        public static String REF_ID = "RefId";
        public static String REQ_DT = "ReqDt";
        public static String MSG_TYPE = "MsgType";
        public static String CRT_DT = "CrtDt";
    }

    /**
     * Read-only view Uri resolving to 3601.
     */
    public static class InstMsgView {
        public final static Uri uri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/InstMsgVw/sel");
        /**
         * The first thirteen entries equal InstMsg2.projection index for index. LocP1, LocP2,
         * Cat1, Cat2, SvcAge, SvcSex and SvcLoc follow, so Cat1 sits at index 15 here.
         */
        public static final String [] projection = {"InstMsgId", "ReqUserId", "ReqName",
                                                    "SvcUserId", "SvcName", "SvcReqId",
                                                    "RsrcType", "RefId", "ReqDt", "MsgType",
                                                    "Msg", "CrtDt", "HasRead", "LocP1", "LocP2",
                                                    "Cat1", "Cat2", "SvcAge", "SvcSex",
                                                    "SvcLoc"};
        /**
         * Name strings mirror the view's projection; INST_MSG again maps to "Msg".
         */
        public static String INST_MSG_ID       = "InstMsgId";
        public static String REQ_USER_ID       = "ReqUserId";
        public static String REQ_NAME          = "ReqName";
        public static String SVC_USER_ID       = "SvcUserId";
        public static String SVC_NAME          = "SvcName";
        public static String SVC_REQ_ID        = "SvcReqId";
        public static String RSRC_TYPE         = "RsrcType";
        public static String REF_ID            = "RefId";
        public static String REQ_DT            = "ReqDt";
        public static String MSG_TYPE          = "MsgType";
        public static String INST_MSG          = "Msg";
        public static String CRT_DT            = "CrtDt";
        public static String HAS_READ          = "HasRead";
        public static String LOC_P1            = "LocP1";
        public static String LOC_P2            = "LocP2";
        public static String CAT1              = "Cat1";
        public static String CAT2              = "Cat2";
        public static String SVC_AGE           = "SvcAge";
        public static String SVC_SEX           = "SvcSex";
        public static String SVC_LOC           = "SvcLoc";
    }

    /**
     * Read-only view Uri resolving to 5001.
     */
    public static class InstMsgReqView {
        public final static Uri uri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/InstMsgReqVw/sel");
        /**
         * Shares the thirteen leading InstMsg columns, then adds Cat1, Cat2, SvcAge, SvcSex,
         * SvcLoc and Status without LocP1 and LocP2. Cat1 is index 13 here rather than 15 as in
         * InstMsgView, so index-based reads cannot be reused across the three views.
         */
        public static final String [] projection = {"InstMsgId", "ReqUserId", "ReqName",
                                                    "SvcUserId", "SvcName", "SvcReqId",
                                                    "RsrcType", "RefId", "ReqDt", "MsgType",
                                                    "Msg", "CrtDt", "HasRead", "Cat1", "Cat2",
                                                    "SvcAge", "SvcSex", "SvcLoc", "Status"};
        /**
         * Name strings for this view; STATUS is the one column not present in InstMsgView.
         */
        public static String INST_MSG_ID       = "InstMsgId";
        public static String REQ_USER_ID       = "ReqUserId";
        public static String REQ_NAME          = "ReqName";
        public static String SVC_USER_ID       = "SvcUserId";
        public static String SVC_NAME          = "SvcName";
        public static String SVC_REQ_ID        = "SvcReqId";
        public static String RSRC_TYPE         = "RsrcType";
        public static String REF_ID            = "RefId";
        public static String REQ_DT            = "ReqDt";
        public static String MSG_TYPE          = "MsgType";
        public static String INST_MSG          = "Msg";
        public static String CRT_DT            = "CrtDt";
        public static String HAS_READ          = "HasRead";
        public static String CAT1              = "Cat1";
        public static String CAT2              = "Cat2";
        public static String SVC_AGE           = "SvcAge";
        public static String SVC_SEX           = "SvcSex";
        public static String SVC_LOC           = "SvcLoc";
        public static String STATUS            = "Status";
    }

    /**
     * Read-only view Uri resolving to 5101.
     */
    public static class InstMsgSvcView {
        public final static Uri uri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/InstMsgSvcVw/sel");
        /**
         * After the same thirteen leading columns it adds LocP1, LocP2, Cat1, Cat2, Dur, DurType
         * and Status, so Status lands at index 19 here but at index 18 in InstMsgReqView.
         */
        public static final String [] projection = {"InstMsgId", "ReqUserId", "ReqName",
                                                    "SvcUserId", "SvcName", "SvcReqId",
                                                    "RsrcType", "RefId", "ReqDt", "MsgType",
                                                    "Msg", "CrtDt", "HasRead", "LocP1", "LocP2",
                                                    "Cat1", "Cat2", "Dur", "DurType", "Status"};
        /**
         * Name strings for this view, including DUR and DUR_TYPE, which the other two InstMsg
         * views lack.
         */
        public static String INST_MSG_ID       = "InstMsgId";
        public static String REQ_USER_ID       = "ReqUserId";
        public static String REQ_NAME          = "ReqName";
        public static String SVC_USER_ID       = "SvcUserId";
        public static String SVC_NAME          = "SvcName";
        public static String SVC_REQ_ID        = "SvcReqId";
        public static String RSRC_TYPE         = "RsrcType";
        public static String REF_ID            = "RefId";
        public static String REQ_DT            = "ReqDt";
        public static String MSG_TYPE          = "MsgType";
        public static String INST_MSG          = "Msg";
        public static String CRT_DT            = "CrtDt";
        public static String HAS_READ          = "HasRead";
        public static String LOC_P1            = "LocP1";
        public static String LOC_P2            = "LocP2";
        public static String CAT1              = "Cat1";
        public static String CAT2              = "Cat2";
        public static String DUR               = "Dur";
        public static String DUR_TYPE          = "DurType";
        public static String STATUS            = "Status";
    }

    /**
     * Select, insert and update Uris (3701 to 3703); the matcher registers no User delete path.
     */
    public static class User2 {
        public final static Uri selUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/User/sel");
        public final static Uri insUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/User/ins");
        public final static Uri updUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/User/upd");
        /**
         * Twelve columns in fixed order, from UserId to ModDt.
         */
        public static final String [] projection = {"UserId", "SubId", "Username",
                                                    "AccCode", "DispName", "FName",
                                                    "MName", "LName", "PhoneNbr",
                                                    "Status", "CrtDt", "ModDt"};
        /**
         * Name strings equal to the projection entries in the same order; USER_NAME holds
         * "Username".
         */
        public static String USER_ID      = "UserId";
        public static String SUB_ID       = "SubId";
        public static String USER_NAME    = "Username";
        public static String ACC_CODE     = "AccCode";
        public static String DISP_NAME    = "DispName";
        public static String FNAME        = "FName";
        public static String MNAME        = "MName";
        public static String LNAME        = "LName";
        public static String PHONE_NBR    = "PhoneNbr";
        public static String STATUS       = "Status";
        public static String CRT_DT       = "CrtDt";
        public static String MOD_DT       = "ModDt";
    }

    /**
     * Select, insert and update Uris for 3901 to 3903, matching the registered prefix-39 entries.
     */
    public static class UserInfo2 {
        public final static Uri selUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/UserInfo/sel");
        public final static Uri insUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/UserInfo/ins");
        public final static Uri updUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/UserInfo/upd");
        /**
         * Twenty-two columns with DfltLocId last; the narrower projections below select subsets of
         * these.
         */
        public static final String[] projection = {"UserId", "Dob", "Sex",
                                                   "Addr1", "Addr2", "City",
                                                   "State", "Zip", "BtNonce",
                                                   "CustId", "PmtLbl", "PmtDesc",
                                                   "PmtStatus", "PmtMsg", "RcvEAddr",
                                                   "MerchId", "AcceptTerms", "Status",
                                                   "StatusMsg", "CrtDt", "ModDt", "DfltLocId"};
        /**
         * Five-column subset, so a cursor from it has Addr1 at index 0 and Zip at index 4, unlike
         * their positions in the full projection.
         */
        public final static String[] addressProjection = {"Addr1", "Addr2", "City", "State", "Zip"};
        /**
         * Single-column projection whose cursor has DfltLocId at index 0.
         */
        public final static String[] dfltLocProjection = {"DfltLocId"};
        /**
         * Name strings spelled as in the projection; PMT_LABEL holds "PmtLbl" and RCV_E_ADDR holds
         * "RcvEAddr".
         */
        public static String USER_ID        = "UserId";
        public static String DOB            = "Dob";
        public static String SEX            = "Sex";
        public static String ADDR1          = "Addr1";
        public static String ADDR2          = "Addr2";
        public static String CITY           = "City";
        public static String STATE          = "State";
        public static String ZIP            = "Zip";
        public static String BT_NONCE       = "BtNonce";
        public static String CUST_ID        = "CustId";
        public static String PMT_LABEL      = "PmtLbl";
        public static String PMT_DESC       = "PmtDesc";
        public static String PMT_STATUS     = "PmtStatus";
        public static String PMT_MSG        = "PmtMsg";
        public static String RCV_E_ADDR     = "RcvEAddr";
        public static String MERCH_ID       = "MerchId";
        public static String ACCEPT_TERMS   = "AcceptTerms";
        public static String STATUS         = "Status";
        public static String STATUS_MSG     = "StatusMsg";
        public static String CRT_DT         = "CrtDt";
        public static String MOD_DT         = "ModDt";
        public static String DFLT_LOC_ID    = "DfltLocId";
    }

    /**
     * Read-only view Uri resolving to 4301, whose projection includes both ThumbPhoto and Photo.
     */
    public static class SvcPhotoView {
        public final static Uri uri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/SvcPhotoVw/sel");
        public static final String [] projection = {"SvcReqId", "ReqName",
                                                    "RsrcType", "RefId",
                                                    "ReqDt", "SvcPhotoId",
                                                    "ThumbPhoto", "Photo"};
    }

    /**
     * Read-only lookup Uri resolving to 4401, with thirteen columns ending in Latitude, Longitude
     * and Zone.
     */
    public static class ZipCode {
        public final static Uri uri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/ZipCode/sel");
        public static final String [] projection = {"City", "State",
                                                    "Zip", "Country",
                                                    "Pref", "Ac",
                                                    "Fips", "County",
                                                    "Tz", "Dst",
                                                    "Latitude", "Longitude",
                                                    "Zone"};
    }

    /**
     * Select and insert Uris only (4101 and 4102), the same two operations the matcher registers.
     */
    public static class UserSecKey2 {
        public final static Uri selUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/UserSecKey/sel");
        public final static Uri insUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/UserSecKey/ins");
        /**
         * Six columns in fixed order; the names must stay exactly as written, since column lookups
         * are literal string matches.
         */
        public static final String [] projection = {"PrivMod", "PrivExp",
                                                    "PubMod", "PubExp",
                                                    "SvrPubMod", "SrvPubExp"};
    }

    /**
     * Select, insert and update Uris for 4201 to 4203 with a three-column projection: SetType,
     * Value1 and Value2.
     */
    public static class UserSetting2 {
        public final static Uri selUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/UserSetting/sel");
        public final static Uri insUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/UserSetting/ins");
        public final static Uri updUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/UserSetting/upd");
        public static final String [] projection = {"SetType", "Value1",
                                                    "Value2"};
    }

    /**
     * Holds only the insert Uri, matching 4502, and six name strings, with no projection array; no
     * select path is registered for BtPmtTrans.
     */
    public static class BtPmtTrans2 {
        public final static Uri insUri = Uri.parse("content://com.valdetec.swiftapp.contentprovider/BtPmtTrans/ins");
        /**
         * Name strings for this table; their spelling has to match the names the insert handler
         * reads, because nothing else in this class checks them.
         */
        public static String BT_PMT_TRANS_ID = "BtPmtTransId";
        public static String SVC_REQ_ID      = "SvcReqId";
        public static String AMOUNT          = "Amount";
        public static String PMT_STATUS      = "PmtStatus";
        public static String CRT_DT          = "CrtDt";
        public static String DUR             = "Dur";
    }

}
