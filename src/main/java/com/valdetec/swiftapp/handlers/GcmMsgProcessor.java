/*
 * Turns a push message into local state changes and user-visible notices. handleGcmJson parses the
 * payload into a GcmMsgType and starts a worker thread running MsgCountSender. MsgCountSender
 * encrypts a MsgCntReq built from the push fields and the stored user identity, posts it to the
 * message-count endpoint, and decrypts the reply. dispatchMessage reads that reply as a WbsMsg
 * and, by MessageType, writes its data entity to a repoHub store, saves any NotifUpd and shows a
 * notification through fragmentNav. Toasts and service request ids go back through two Handlers
 * bound to the thread that called handleGcmJson.
 */
package com.valdetec.swiftapp.handlers;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.valdetec.lib.model.GcmMsgType;
import com.valdetec.lib.model.InstMsg;
import com.valdetec.lib.model.MsgCntReq;
import com.valdetec.lib.model.NotifUpd;
import com.valdetec.lib.model.ReqNotice;
import com.valdetec.lib.model.ReqSvcStatus;
import com.valdetec.lib.model.SecMsgReq;
import com.valdetec.lib.model.SecMsgResp;
import com.valdetec.lib.model.SvcAssign;
import com.valdetec.lib.model.SvcAssignExt;
import com.valdetec.lib.model.SvcAssignRptExt;
import com.valdetec.lib.model.SvcFeedback;
import com.valdetec.lib.model.SvcReq;
import com.valdetec.lib.model.SvcReqStatus;
import com.valdetec.lib.model.UserAppState;
import com.valdetec.lib.model.UserInfo;
import com.valdetec.lib.model.WbsMsg;
import com.valdetec.lib.util.Codes.MessageType;
import com.valdetec.lib.util.Codes.NotificationType;
import com.valdetec.lib.util.Codes.Recurrence;
import com.valdetec.lib.util.Codes.RequestStatus;
import com.valdetec.lib.util.Codes.ScreenId;
import com.valdetec.lib.util.Codes.ServiceCategory;
import com.valdetec.lib.util.CryptoHelper;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.lib.util.ServiceHttpClient;
import com.valdetec.lib.util.net.Endpoints;
import com.valdetec.swiftapp.R;
import com.valdetec.swiftapp.listitem.NotificationHelper;
import com.valdetec.swiftapp.service.ManagerHub;
import com.valdetec.swiftapp.service.RefsListener;
import com.valdetec.swiftapp.service.UserService;

import java.util.Arrays;
import java.util.Date;

/**
 * The single instance keeps the dependencies passed on the first getInstance call.
 */
public class GcmMsgProcessor {

	/**
	 * Static and set by the constructor; used only as a log prefix.
	 */
	private static String className;
	private static Gson gson = SaUtil.createGson();
	private static UserService appState = UserService.getInstance();
	private static CryptoHelper cipher = CryptoHelper.getInstance();
	/**
	 * Status code passed as the last argument of each encrypted request built in MsgCountSender.
	 */
	private static int activeStatus = RequestStatus.ACTIVE.getCode();
	private static GcmMsgProcessor instance;
	private ServiceHttpClient wsClient;
	private ManagerHub repoHub;
	private NotificationHelper fragmentNav;
	private Context context;
	/**
	 * Receives the service request id of each RENDERABLE message, by way of SvcReqIdHandler.
	 */
	private RefsListener svcReqCanceller;

	private GcmMsgProcessor() {
		super();
		wsClient = ServiceHttpClient.getInstance();
		className = getClass().getSimpleName();
	}

	/**
	 * Only the first call builds the instance and stores its arguments. Later calls return that
	 * instance and ignore their arguments, so the Context and listeners stay those of the first
	 * caller.
	 */
	public static GcmMsgProcessor getInstance(Context context, ManagerHub repoHub,
			NotificationHelper fragmentNav, RefsListener svcReqCanceller) {
		if (instance == null) {
			instance = new GcmMsgProcessor();
			instance.context = context;
			instance.repoHub = repoHub;
			instance.fragmentNav = fragmentNav;
			instance.svcReqCanceller = svcReqCanceller;
		}
		return instance;
	}

	/**
	 * Called from the MsgCountSender message count web service call
	 */
	private void dispatchMessage(GcmMsgType gcmMsgType, Handler handler, String resp, Handler cancelHandler) {
		// Runs on the MsgCountSender worker thread, so store writes and showNotification calls
		// happen off the thread that received the push.
		MessageType messageType = MessageType.fromCode(gcmMsgType.getWhat());
		// The push description becomes the toast text under Desc_Key.
		String alert = gcmMsgType.getDesc();
		WbsMsg wbsMsg;
		try {
			wbsMsg = gson.fromJson(resp, WbsMsg.class);
			Bundle bundle = new Bundle();
			bundle.putString("Desc_Key", alert);
			// The message targets ToastHandler, but a toast appears only where sendToTarget is
			// called. USER_VERIF, the STD kind of SVC_REQ_STATUS, REQ_SVC_STATUS, SVC_ASSIGN,
			// SVC_REQ_NOTICE and INST_MSG always send it. SVC_REQ_NOTICE_EXP,
			// SVC_REQ_NOTICE_CANCELLED and SVC_REQ_CANCELABLE send it only when a NotifUpd came
			// with the reply.
			Message dialogMsg = Message.obtain(handler);
			dialogMsg.setData(bundle);
			// Gson yields null for a null or empty reply, which ends in the BAD-RESP log below.
			if (wbsMsg != null) {
				switch (messageType) {
				case PING: {
					Log.i("SwiftApp", className
							+ ".processRs(GcmMsgType gcmMsgType, Handler handler, String resp)--->PING<" + wbsMsg.getData()
							+ ">");
					// The data field carries a full UserAppState. It replaces the cached state
					// before the contact store is refreshed with the user id and verification
					// status.
					UserAppState userAppState = gson.fromJson(wbsMsg.getData(), UserAppState.class);
					appState.updateAppState(userAppState);
					repoHub.getContactStore().refreshInfo(appState.getUserId(), userAppState.getVerifStatus());
				}
					break;
				case TEST: {
					Log.i("SwiftApp", className
							+ ".processRs(GcmMsgType gcmMsgType, Handler handler, String resp)--->TEST");
				}
					break;
				case USER_VERIF: {
					UserInfo userInfo = gson.fromJson(wbsMsg.getData(), UserInfo.class);
					repoHub.getContactStore().updateVerifStatus(userInfo, gcmMsgType);
					// In each case the msg field holds an optional NotifUpd as JSON and data holds
					// the entity; an absent msg gives a null NotifUpd.
					NotifUpd notifUpd = gson.fromJson(wbsMsg.getMsg(), NotifUpd.class);
					if (notifUpd != null) {
						repoHub.getNotifUpdHandler().saveNotifUpd(notifUpd);
						Bundle navBundle = new Bundle();
						// This bundle has no FragId_Key, unlike the service request cases.
						fragmentNav.showNotification(navBundle, notifUpd.getMsg());
					}
					dialogMsg.sendToTarget();
				}
					break;
				case SVC_REQ_STATUS: {
					// For this type the push code selects a NotificationType sub-kind. Each branch
					// applies the SvcReqStatus to the media store, and the branches differ only in
					// how they use the NotifUpd.
					NotificationType profileFlag = NotificationType.fromCode(gcmMsgType.getCode());
					NotifUpd notifUpd = gson.fromJson(wbsMsg.getMsg(), NotifUpd.class);
					if (profileFlag == NotificationType.STD) {
						SvcReqStatus svcReqStatus = gson.fromJson(wbsMsg.getData(), SvcReqStatus.class);
						repoHub.getMediaStore().updateStatus(svcReqStatus, gcmMsgType);
						if (notifUpd != null) {
							repoHub.getNotifUpdHandler().saveNotifUpd(notifUpd);
						}
						dialogMsg.sendToTarget();
						Bundle navBundle = new Bundle();
						// Cancelled requests open the history screen; any other status opens the
						// management screen.
						if (svcReqStatus.getStatus() == RequestStatus.CANCELLED.getCode()) {
							navBundle.putInt("FragId_Key", ScreenId.SVC_REQ_HIST.getCode());
						} else {
							navBundle.putInt("FragId_Key", ScreenId.SVC_REQ_MGT.getCode());
						}
						if (notifUpd != null) {
							fragmentNav.showNotification(navBundle, notifUpd.getMsg());
						} else {
							// Without a NotifUpd the text is built from the category name: a
							// rsrcType whose name is X gives "X service request status updated.".
							fragmentNav.showNotification(navBundle,
									ServiceCategory.nameFromCode(svcReqStatus.getRsrcType())
											+ " service request status updated.");
						}
					} else if (profileFlag == NotificationType.SVC_GEO_LOC) {
						SvcReqStatus svcReqStatus = gson.fromJson(wbsMsg.getData(), SvcReqStatus.class);
						repoHub.getMediaStore().updateStatus(svcReqStatus, gcmMsgType);
						if (notifUpd != null) {
							// Only the NotifUpd id is recorded in the cached app state; the update
							// itself is not saved and nothing is shown.
							UserAppState userAppState = appState.getAppState();
							userAppState.setNotifUpd(notifUpd.getNotifUpdId());
							appState.updateAppState(userAppState);
						}
					} else if (profileFlag == NotificationType.SVC_MATCH_RS) {
						SvcReqStatus svcReqStatus = gson.fromJson(wbsMsg.getData(), SvcReqStatus.class);
						repoHub.getMediaStore().updateStatus(svcReqStatus, gcmMsgType);
						// Saved and its id recorded, but no notification or toast follows.
						if (notifUpd != null) {
							repoHub.getNotifUpdHandler().saveNotifUpd(notifUpd);
							UserAppState userAppState = appState.getAppState();
							userAppState.setNotifUpd(notifUpd.getNotifUpdId());
							appState.updateAppState(userAppState);
						}
					} else if (profileFlag == NotificationType.PMT_POST) {
						SvcReqStatus svcReqStatus = gson.fromJson(wbsMsg.getData(), SvcReqStatus.class);
						repoHub.getMediaStore().updateStatus(svcReqStatus, gcmMsgType);
						// Handled the same as SVC_MATCH_RS: saved and recorded, nothing shown.
						if (notifUpd != null) {
							repoHub.getNotifUpdHandler().saveNotifUpd(notifUpd);
							UserAppState userAppState = appState.getAppState();
							userAppState.setNotifUpd(notifUpd.getNotifUpdId());
							appState.updateAppState(userAppState);
						}
					} else if (profileFlag == NotificationType.SVC_ACCEPT) {
						// When ref2Id equals the DAILY recurrence code, the data is a
						// SvcAssignRptExt. Its top-level status is applied first, then each
						// occurrence adds its request, status and assignment to three stores; an
						// empty list inserts nothing.
						if (gcmMsgType.getRef2Id() == Recurrence.DAILY.getCode()) {
							SvcAssignRptExt svcAssignRptExt = gson.fromJson(wbsMsg.getData(), SvcAssignRptExt.class);
							SvcReqStatus svcReqStatus = svcAssignRptExt.getSvcReqStatus();
							repoHub.getMediaStore().updateStatus(svcReqStatus, gcmMsgType);
							for (SvcAssignExt svcAssignExt : svcAssignRptExt.getSvcAssignExts()) {
								SvcReq svcReq = svcAssignExt.getSvcReq();
								SvcReqStatus status = svcAssignExt.getSvcReqStatus();
								SvcAssign svcAssign = svcAssignExt.getSvcAssign();
								repoHub.getAvatarStore().insertReq(svcReq);
								repoHub.getMediaStore().insertStatus(status);
								repoHub.getSettingsStore().insertAssign(svcAssign);
							}
						} else {
							// Any other recurrence sends a plain SvcReqStatus.
							SvcReqStatus svcReqStatus = gson.fromJson(wbsMsg.getData(), SvcReqStatus.class);
							repoHub.getMediaStore().updateStatus(svcReqStatus, gcmMsgType);
						}
						if (notifUpd != null) {
							repoHub.getNotifUpdHandler().saveNotifUpd(notifUpd);
							Bundle navBundle = new Bundle();
							navBundle.putInt("FragId_Key", ScreenId.SVC_REQ_MGT.getCode());
							fragmentNav.showNotification(navBundle, notifUpd.getMsg());
							UserAppState userAppState = appState.getAppState();
							userAppState.setNotifUpd(notifUpd.getNotifUpdId());
							appState.updateAppState(userAppState);
						}
					} else if (profileFlag == NotificationType.SVC_RENDER) {
						// Same steps as SVC_ACCEPT without recurrence: status update, then saved
						// NotifUpd, management-screen notification and recorded id.
						SvcReqStatus svcReqStatus = gson.fromJson(wbsMsg.getData(), SvcReqStatus.class);
						repoHub.getMediaStore().updateStatus(svcReqStatus, gcmMsgType);
						if (notifUpd != null) {
							repoHub.getNotifUpdHandler().saveNotifUpd(notifUpd);
							Bundle navBundle = new Bundle();
							navBundle.putInt("FragId_Key", ScreenId.SVC_REQ_MGT.getCode());
							fragmentNav.showNotification(navBundle, notifUpd.getMsg());
							UserAppState userAppState = appState.getAppState();
							userAppState.setNotifUpd(notifUpd.getNotifUpdId());
							appState.updateAppState(userAppState);
						}
					} else {
						// Every remaining sub-kind follows the SVC_RENDER steps.
						SvcReqStatus svcReqStatus = gson.fromJson(wbsMsg.getData(), SvcReqStatus.class);
						repoHub.getMediaStore().updateStatus(svcReqStatus, gcmMsgType);
						if (notifUpd != null) {
							repoHub.getNotifUpdHandler().saveNotifUpd(notifUpd);
							Bundle navBundle = new Bundle();
							navBundle.putInt("FragId_Key", ScreenId.SVC_REQ_MGT.getCode());
							fragmentNav.showNotification(navBundle, notifUpd.getMsg());
							UserAppState userAppState = appState.getAppState();
							userAppState.setNotifUpd(notifUpd.getNotifUpdId());
							appState.updateAppState(userAppState);
						}
					}

				}
					break;
				case REQ_SVC_STATUS: {
					ReqSvcStatus reqSvcStatus = gson.fromJson(wbsMsg.getData(), ReqSvcStatus.class);
					repoHub.getCacheStore().updateStatus(reqSvcStatus, gcmMsgType);
					NotifUpd notifUpd = gson.fromJson(wbsMsg.getMsg(), NotifUpd.class);
					if (notifUpd != null) {
						repoHub.getNotifUpdHandler().saveNotifUpd(notifUpd);
					}
					dialogMsg.sendToTarget();
					Bundle navBundle = new Bundle();
					// COMPLETE or CANCELLED opens the history screen; any other status opens the
					// management screen.
					if (reqSvcStatus.getStatus() == RequestStatus.COMPLETE.getCode()
							|| reqSvcStatus.getStatus() == RequestStatus.CANCELLED.getCode()) {
						navBundle.putInt("FragId_Key", ScreenId.REQ_SVC_HIST.getCode());
					} else {
						navBundle.putInt("FragId_Key", ScreenId.REQ_SVC_MGT.getCode());
					}
					if (notifUpd == null) {
						// The fallback text comes from a string resource, so the stored context
						// has to stay usable for the singleton's life.
						fragmentNav.showNotification(navBundle, context.getString(R.string.gcmSvcReqSvcStatus));
					} else {
						fragmentNav.showNotification(navBundle, notifUpd.getMsg());
					}
				}
					break;
				case SVC_ASSIGN: {
					SvcAssign svcAssign = gson.fromJson(wbsMsg.getData(), SvcAssign.class);
					repoHub.getSettingsStore().updateStatus(svcAssign, gcmMsgType);
					NotifUpd notifUpd = gson.fromJson(wbsMsg.getMsg(), NotifUpd.class);
					if (notifUpd != null) {
						repoHub.getNotifUpdHandler().saveNotifUpd(notifUpd);
						Bundle navBundle = new Bundle();
						navBundle.putInt("FragId_Key", ScreenId.SVC_REQ_MGT.getCode());
						fragmentNav.showNotification(navBundle, notifUpd.getMsg());
					}
					dialogMsg.sendToTarget();
				}
					break;
				case SVC_REQ_NOTICE: {
					ReqNotice reqNotice = gson.fromJson(wbsMsg.getData(), ReqNotice.class);
					repoHub.getDeviceStore().handleNotice(reqNotice, gcmMsgType);
					NotifUpd notifUpd = gson.fromJson(wbsMsg.getMsg(), NotifUpd.class);
					if (notifUpd != null) {
						repoHub.getNotifUpdHandler().saveNotifUpd(notifUpd);
						Bundle navBundle = new Bundle();
						navBundle.putInt("FragId_Key", ScreenId.REQ_NOTICE.getCode());
						fragmentNav.showNotification(navBundle, notifUpd.getMsg());
					}
					dialogMsg.sendToTarget();
				}
					break;
				case SVC_REQ_NOTICE_EXP: {
					ReqNotice reqNotice = gson.fromJson(wbsMsg.getData(), ReqNotice.class);
					// The expired notice is removed from the device store; toast and notification
					// follow only with a NotifUpd.
					repoHub.getDeviceStore().deleteNotice(reqNotice, gcmMsgType);
					NotifUpd notifUpd = gson.fromJson(wbsMsg.getMsg(), NotifUpd.class);
					if (notifUpd != null) {
						repoHub.getNotifUpdHandler().saveNotifUpd(notifUpd);
						dialogMsg.sendToTarget();
						fragmentNav.showNotification(new Bundle(), notifUpd.getMsg());
					}
				}
					break;
				case SVC_REQ_NOTICE_CANCELLED: {
					ReqNotice reqNotice = gson.fromJson(wbsMsg.getData(), ReqNotice.class);
					// Handled exactly as SVC_REQ_NOTICE_EXP.
					repoHub.getDeviceStore().deleteNotice(reqNotice, gcmMsgType);
					NotifUpd notifUpd = gson.fromJson(wbsMsg.getMsg(), NotifUpd.class);
					if (notifUpd != null) {
						repoHub.getNotifUpdHandler().saveNotifUpd(notifUpd);
						dialogMsg.sendToTarget();
						fragmentNav.showNotification(new Bundle(), notifUpd.getMsg());
					}
				}
					break;
				case SVC_REQ_CANCELABLE: {
					SvcReqStatus svcReqStatus = gson.fromJson(wbsMsg.getData(), SvcReqStatus.class);
					repoHub.getMediaStore().updateStatus(svcReqStatus, gcmMsgType);
					NotifUpd notifUpd = gson.fromJson(wbsMsg.getMsg(), NotifUpd.class);
					if (notifUpd != null) {
						repoHub.getNotifUpdHandler().saveNotifUpd(notifUpd);
						Bundle navBundle = new Bundle();
						navBundle.putInt("FragId_Key", ScreenId.SVC_REQ_MGT.getCode());
						fragmentNav.showNotification(navBundle, notifUpd.getMsg());
						dialogMsg.sendToTarget();
					}
				}
					break;
				case AVAIL_SVC: {
					Log.i("SwiftApp", className + ".processRs(...)--->AVAIL_SVC");
				}
					break;
				case RENDERABLE: {
					ReqSvcStatus reqSvcStatus = gson.fromJson(wbsMsg.getData(), ReqSvcStatus.class);
					repoHub.getCacheStore().updateStatus(reqSvcStatus, gcmMsgType);
					NotifUpd notifUpd = gson.fromJson(wbsMsg.getMsg(), NotifUpd.class);
					if (notifUpd != null) {
						repoHub.getNotifUpdHandler().saveNotifUpd(notifUpd);
					}
					// The request id goes to cancelHandler instead of the toast handler, and this
					// case shows no toast or notification. SvcReqIdHandler passes the id to
					// svcReqCanceller on its own Looper.
					Bundle bundle2 = new Bundle();
					bundle2.putLong("SvcReqId_Key", reqSvcStatus.getSvcReqId());
					Message msg = Message.obtain(cancelHandler);
					msg.setData(bundle2);
					msg.sendToTarget();
				}
					break;
				case SVC_FEEDBACK: {
					SvcFeedback svcFeedback = gson.fromJson(wbsMsg.getData(), SvcFeedback.class);
					// Feedback is stored, and any NotifUpd is saved, with nothing shown.
					repoHub.getPrefsStore().insertFeedback(svcFeedback);
					NotifUpd notifUpd = gson.fromJson(wbsMsg.getMsg(), NotifUpd.class);
					if (notifUpd != null) {
						repoHub.getNotifUpdHandler().saveNotifUpd(notifUpd);
					}
				}
					break;
				case INST_MSG: {
					InstMsg inst = gson.fromJson(wbsMsg.getData(), InstMsg.class);
					repoHub.getInstMsgHandler().saveInstMsg(inst);
					NotifUpd notifUpd = gson.fromJson(wbsMsg.getMsg(), NotifUpd.class);
					if (notifUpd != null) {
						repoHub.getNotifUpdHandler().saveNotifUpd(notifUpd);
					}
					dialogMsg.sendToTarget();
					Bundle bundle3 = new Bundle();
					// Generic resource text with no target screen.
					fragmentNav.showNotification(bundle3, context.getString(R.string.gcmInstMsg));
				}
					break;
				default: {
					Log.i("SwiftApp", className + ".processRs(...)--->DFLT");
				}
					break;
				}
			} else {
				Log.i("SwiftApp", className + ".processRs(...)--->BAD-RESP");
			}
		} catch (RuntimeException ex) {
			Log.i("SwiftApp", className + ".procWsRs(...)--->RNX<" + ex.getMessage() + ">");
		}
	}

	/**
	 * Parses the GCM message type and reports it to the server on a background thread.
	 * 
	 * @param json the GCM message type as JSON
	 */
	public void handleGcmJson(String json) {
		// A parse failure is logged and leaves gcmMsgType null, so no request is sent.
		GcmMsgType gcmMsgType = null;
		try {
			gcmMsgType = gson.fromJson(json, GcmMsgType.class);
		} catch (RuntimeException e) {
			Log.i("SwiftApp", className + ".procWsRs(String json)--->RNX<" + e.getMessage() + ">");
		}
		if (gcmMsgType != null) {
			// Both handlers use Handler's no-argument constructor here. It binds them to the
			// calling thread's Looper and throws if that thread has none, so this method must run
			// on a Looper thread.
			Thread thread = new Thread(new MsgCountSender(gcmMsgType, new ToastHandler(context),
					new SvcReqIdHandler(svcReqCanceller)));
			thread.start();
		}
	}

	/**
	 * Non-static so run can reach wsClient and dispatchMessage on the outer instance; each push
	 * gets its own thread.
	 */
	private class MsgCountSender implements Runnable {
		private GcmMsgType gcmMsgType;
		private Handler toastHandler;
		private Handler cancelHandler;

		MsgCountSender(GcmMsgType gcmMsgType, Handler toastHandler, Handler cancelHandler) {
			this.gcmMsgType = gcmMsgType;
			this.toastHandler = toastHandler;
			this.cancelHandler = cancelHandler;
		}

		@Override
		public void run() {
			// Echoes each routing field of the push back with the user id, account code and phone
			// number, stamped with the current time.
			MsgCntReq msgCountReq = new MsgCntReq();
			msgCountReq.setUserId(appState.getUserId());
			msgCountReq.setMsgId(gcmMsgType.getMsgId());
			msgCountReq.setWhat(gcmMsgType.getWhat());
			msgCountReq.setCode(gcmMsgType.getCode());
			msgCountReq.setToken(gcmMsgType.getToken());
			msgCountReq.setNotifUpdId(gcmMsgType.getNotifUpdId());
			msgCountReq.setRef1Id(gcmMsgType.getRef1Id());
			msgCountReq.setRef2Id(gcmMsgType.getRef2Id());
			msgCountReq.setAccessCode(appState.getAccountCode());
			msgCountReq.setPhoneNbr(appState.getPhoneNumber());
			msgCountReq.setCrtDt(new Date());
			msgCountReq.setMsgStateId(gcmMsgType.getMsgStateId());
			msgCountReq.setRefIds(gcmMsgType.getRefIds());

			try {
				// The JSON request is wrapped for the server with its public key; the reply is
				// unwrapped below with the user's private key.
				SecMsgReq reqObj = cipher.buildRequest(0, appState.getServerPublicKey(), gson.toJson(msgCountReq),
						activeStatus);
				String secRsp = wsClient.postJson(Endpoints.MSG_COUNT_URL, gson.toJson(reqObj));
				SecMsgResp secMsgResp = gson.fromJson(secRsp, SecMsgResp.class);
				// A null or empty reply body parses to null and is dropped without dispatch.
				if (secMsgResp != null) {
					String json = cipher.decryptResponse(appState.getPrivateKey(), secMsgResp);
					dispatchMessage(gcmMsgType, toastHandler, json, cancelHandler);
				}
			} catch (RuntimeException e) {
				// Network, crypto and parse failures end the thread after a log line, with no
				// retry.
				Log.i("SwiftApp", className + ".run()--->RNX<" + e.getMessage() + ">");
			}
		}
	}

	/**
	 * Static nested, so it holds no reference to the processor.
	 */
	private static class SvcReqIdHandler extends Handler {

		private RefsListener canceler;

		SvcReqIdHandler(RefsListener canceler) {
			this.canceler = canceler;
		}

		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			// The long is autoboxed into a one-element List<Long>; a missing key gives 0 from
			// Bundle.getLong.
			canceler.onRefsLoaded(Arrays.asList(bundle.getLong("SvcReqId_Key")));
		}
	}

	/**
	 * Shows the Desc_Key text as a long toast on the Looper of the thread that created it.
	 */
	private static class ToastHandler extends Handler {

		private Context context;

		ToastHandler(Context context) {
			this.context = context;
		}

		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			Toast toast = Toast.makeText(context, bundle.getString("Desc_Key"), Toast.LENGTH_LONG);
			toast.show();
		}
	}
}
