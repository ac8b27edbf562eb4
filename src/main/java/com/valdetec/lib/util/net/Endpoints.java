/*
 * Builds every URL once, when the class is loaded, as BASE plus a fixed path. Several fields are
 * aliases holding the same string as another field under a second name.
 */
package com.valdetec.lib.util.net;

/**
 * The server's operations, each an https URL on one base URL. The base URL is the setting
 * swift.server (a system property), by default this machine. Names that callers use for the same
 * operation share one URL.
 */
public class Endpoints {

	/**
	 * BASE comes from System.getProperty rather than a constant, so it is read when the class
	 * loads. The property must be set before any code first touches Endpoints, or the default is
	 * used for every URL. With no property set, KEY is the built-in default followed by /user/key.
	 */
	public static final String BASE = System.getProperty("swift.server", "https://localhost:8443");

	// Sign-in and the user
	public static final String KEY = BASE + "/user/key";
	/**
	 * Despite the KEY in its name, this is the /user/check path.
	 */
	public static final String USER_SVC_KEY = BASE + "/user/check";
	public static final String USER_ADD = BASE + "/user/add";
	public static final String USER_UPD = BASE + "/user/upd";
	public static final String USER_CRED = BASE + "/user/cred";
	public static final String USER_CRED_ADD = BASE + "/user/cred/add";
	public static final String USER_CRED_UPD = BASE + "/user/cred/upd";
	public static final String USER_LOC = BASE + "/user/loc";
	public static final String USER_LOC_ADD = BASE + "/user/loc/add";
	public static final String USER_LOC_UPD = BASE + "/user/loc/upd";
	public static final String USER_INFO = BASE + "/user/info";
	public static final String USER_INFO_ADD_URL = BASE + "/user/info/add";
	public static final String USER_INFO_UPD_URL = BASE + "/user/info/upd";
	public static final String USER_APP_STATE = BASE + "/user/state";
	public static final String SYS_STATUS = BASE + "/sys/status";
	public static final String ZONE_SYNC = BASE + "/zone/sync";
	public static final String ADD_HELP_SUPPORT = BASE + "/support/add";

	// Payments
	public static final String TOKEN_URL = BASE + "/pmt/token";
	/**
	 * Alias of TOKEN_URL. Java forbids reading a static field declared further down by its simple
	 * name, so each alias must stay below its target.
	 */
	public static final String TOKEN_ENDPOINT = TOKEN_URL;
	public static final String PMT_ADD_URL = BASE + "/pmt/add";

	// Photos: images come back as raw bytes. USER_PHOTO is the user's photo record when asked for
	// JSON, and the full photo of the user refId when asked for an image.
	public static final String USER_PHOTO = BASE + "/user/photo";
	/**
	 * Same string as USER_PHOTO. Whether the server returns JSON or image bytes depends on the
	 * request, not on which name is used.
	 */
	public static final String photo = USER_PHOTO;
	public static final String USER_PHOTO_THUMB = BASE + "/user/photo/thumb";
	/**
	 * USER_THUMB_PHOTO, SVC_USER_THUMB and reqThumbPhoto all equal USER_PHOTO_THUMB. Changing that
	 * path changes all four.
	 */
	public static final String USER_THUMB_PHOTO = USER_PHOTO_THUMB;
	public static final String SVC_USER_THUMB = USER_PHOTO_THUMB;
	public static final String reqThumbPhoto = USER_PHOTO_THUMB;
	/**
	 * The paths under /photo are separate from the user and service photo paths above.
	 */
	public static final String PHOTO_THUMB = BASE + "/photo/thumb";
	public static final String PHOTO_FULL = BASE + "/photo/full";
	public static final String USER_PHOTO_ADD_URL = BASE + "/user/photo/add";
	public static final String SVC_PHOTO = BASE + "/svc/photo";
	public static final String UPLOAD_PHOTO = BASE + "/svc/photo/add";
	public static final String SVC_PHOTO_DELETE = BASE + "/svc/photo/del";
	public static final String SVC_PHOTO_THUMB = BASE + "/svc/photo/thumb";
	public static final String SVC_PHOTO_IMAGE = BASE + "/svc/photo/image";

	// Requests, profiles, matches and assignments
	public static final String SVC_REQ = BASE + "/svc/req";
	public static final String SVC_REQ_ADD = BASE + "/svc/req/add";
	/**
	 * K holds the same URL as SVC_REQ_ADD.
	 */
	public static final String K = SVC_REQ_ADD;
	public static final String SVC_REQ_UPD = BASE + "/svc/req/upd";
	/**
	 * L holds the same URL as SVC_REQ_UPD.
	 */
	public static final String L = SVC_REQ_UPD;
	public static final String SVC_REQ_STATUS = BASE + "/svc/req/status";
	/**
	 * Each list endpoint with a sync variant appends /sync to its own path. For example,
	 * SVC_REQ_STATUS becomes SVC_REQ_STATUS_SYNC.
	 */
	public static final String SVC_REQ_STATUS_SYNC = BASE + "/svc/req/status/sync";
	public static final String REQ_CANCEL_ADD = BASE + "/svc/req/cancel";
	public static final String SVC_PF = BASE + "/svc/pf";
	public static final String SVC_PF_ADD = BASE + "/svc/pf/add";
	/**
	 * SVC_PF_ADD_URL and SVC_PF_UPD_URL below are aliases of the plain add and update names.
	 */
	public static final String SVC_PF_ADD_URL = SVC_PF_ADD;
	public static final String SVC_PF_UPD = BASE + "/svc/pf/upd";
	public static final String SVC_PF_UPD_URL = SVC_PF_UPD;
	public static final String SVC_ASSIGN = BASE + "/svc/assign";
	public static final String SVC_ASSIGN_ADD = BASE + "/svc/assign/add";
	public static final String SVC_ASSIGN_UPD = BASE + "/svc/assign/upd";
	public static final String SVC_ASSIGN_SYNC = BASE + "/svc/assign/sync";
	public static final String SVC_GEO_LOC = BASE + "/svc/geoloc";

	// The servicer's side: notices, acceptances, statuses
	public static final String reqNotice = BASE + "/req/notice";
	/**
	 * These notice and status paths begin with /req rather than /svc, except svcAccept and the
	 * accept and decline adds.
	 */
	public static final String reqNoticeSync = BASE + "/req/notice/sync";
	public static final String svcAccept = BASE + "/svc/accept";
	public static final String SVC_ACCEPT_ADD = BASE + "/svc/accept/add";
	public static final String SVC_DECLINE_ADD = BASE + "/svc/decline/add";
	public static final String reqSvcStatus = BASE + "/req/svc/status";
	public static final String reqSvcStatusSync = BASE + "/req/svc/status/sync";
	public static final String reqSvcStatusUpdUrl = BASE + "/req/svc/status/upd";

	// Feedback and messages
	public static final String feedback = BASE + "/feedback";
	public static final String feedbackSync = BASE + "/feedback/sync";
	/**
	 * svcFeedback goes under /feedback/svc, while adding feedback posts to /feedback/add.
	 */
	public static final String svcFeedback = BASE + "/feedback/svc";
	public static final String SVC_FEEDBACK_ADD = BASE + "/feedback/add";
	public static final String instMsgAdd = BASE + "/instmsg/add";
	public static final String instMsgUpd = BASE + "/instmsg/upd";
	/**
	 * MSG_COUNT_URL is the last path, /msg/count.
	 */
	public static final String MSG_COUNT_URL = BASE + "/msg/count";
}
