/*
 * Mirrors per-request service status rows, keyed by SvcReqId, into the local table through a
 * ContentResolver. fetchAsync runs a background task that posts an encrypted request, decrypts the
 * reply and passes it to syncStatuses. syncStatuses replaces each status row and stores a status
 * marker in the user's app state. updateStatus overwrites selected columns of one row, while
 * insertStatus and handleResponse only insert. The resolver is bound on the first getInstance
 * call.
 */
package com.valdetec.swiftapp.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valdetec.lib.model.BasicUserReq;
import com.valdetec.lib.model.GcmMsgType;
import com.valdetec.lib.model.ReqSvcStatus;
import com.valdetec.lib.model.SecMsgReq;
import com.valdetec.lib.model.SecMsgResp;
import com.valdetec.lib.model.UserAppState;
import com.valdetec.lib.util.Codes;
import com.valdetec.lib.util.Codes.RequestStatus;
import com.valdetec.lib.util.CryptoHelper;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.lib.util.ServiceHttpClient;
import com.valdetec.lib.util.SwiftProviderContract.ReqSvcStatus2;
import com.valdetec.lib.util.net.Endpoints;
import com.valdetec.swiftapp.anim.ContentMapper;

import java.util.List;

public class ReqSvcStatusService implements WsHandler<ReqSvcStatus> {
	private static ReqSvcStatusService instance;
	private static String tag;
	private ServiceHttpClient httpClient;
	private ContentResolver resolver;
	private static UserService userState = UserService.getInstance();
	private static ContentMapper feedbackValues = ContentMapper.getInstance();
	private static Gson gson = SaUtil.createGson();
	private static CryptoHelper crypto = CryptoHelper.getInstance();
	private static int activeStatus = RequestStatus.ACTIVE.getCode();
	
	private ReqSvcStatusService() {
		httpClient = ServiceHttpClient.getInstance();
		tag = this.getClass().getSimpleName();
		
	}
	
	/**
	 * Once the instance exists, later Contexts are ignored, so the resolver always belongs to the
	 * first caller's Context.
	 */
	public static ReqSvcStatusService getInstance(Context ctx) {
		if(instance == null) {
			instance = new ReqSvcStatusService();
			instance.resolver = ctx.getContentResolver();
		}
		return instance;
	}
	
	/**
	 * Sets the app state status marker from the message type's state id, then updates the row
	 * matching the status's SvcReqId. Columns not listed keep their stored values. The method
	 * returns 0 whatever the update affected.
	 */
	public int updateStatus(ReqSvcStatus status, 
			GcmMsgType type) {
		UserAppState appState = userState.getAppState();
		appState.setReqSvcStatus(type.getMsgStateId());
		userState.updateAppState(appState);
		
		int pmtStatus = status.getStatus();
		long svcReqId = status.getSvcReqId();
		ContentValues values = new ContentValues();
		values.put("Status", pmtStatus);
		values.put("PmtStatus", status.getPmtStatus());
		values.put("PmtEst", status.getPmtEst());
		values.put("PmtRef", status.getPmtRef());
		// The modification date is stored as text in the DT_TM_FMT pattern.
		values.put("ModDt", 
				SaUtil.formatDateTime(status.getModDt(), Codes.DateFormatPattern.DT_TM_FMT));
		values.put("SvcDur", status.getSvcDur());
		values.put("Renderable", status.getRenderable());
		resolver.update(ReqSvcStatus2.updUri, values, "SvcReqId = ?",
				new String[] {Long.toString(svcReqId)});
		
		return 0;
	}
	
	/**
	 * Plain insert with no existence check; returns the resolver's Uri for the new row.
	 */
	public Uri insertStatus(ReqSvcStatus status) {
		return resolver.insert(ReqSvcStatus2.insUri, feedbackValues.reqSvcStatusToValues(status));
	}
	
	/**
	 * Background sync task. refId goes only into the request, and newId is stored as the marker
	 * after the reply parses into a list.
	 */
	private class ReqSvcStatusFetchTask implements Runnable {
		private long refId;
		private long newId;
		
		ReqSvcStatusFetchTask(long refId, long newId) {
			this.refId = refId;
			this.newId = newId;
		}
		
		@Override
		public void run() {
			try {
				String json = null;
				BasicUserReq refreq = userState.createUserReq();
				refreq.setRefId(refId);
				SecMsgReq scrq = crypto.buildRequest(0, userState.getServerPublicKey(), 
						gson.toJson(refreq), activeStatus);

				json = gson.toJson(scrq);
				String jsonResp = httpClient.postJson(Endpoints.reqSvcStatusSync, json);
				SecMsgResp isresponse = gson.fromJson(jsonResp, SecMsgResp.class);
				// A null parsed reply skips the sync, so neither the table nor the marker changes.
				if(isresponse != null) {
					String response = crypto.decryptResponse(userState.getPrivateKey(), isresponse);
					syncStatuses(response, newId);
				}
			} catch(RuntimeException rx) {
				Log.i("SwiftApp", tag + ".run()--->RNX<" + rx.getMessage() + ">");
			}
		}
	}

	@Override
	public String getEndpoint() {
		return Endpoints.reqSvcStatus;
	}

	/**
	 * Starts a new thread on every call and returns at once.
	 */
	public void fetchAsync(long refId, long newId) {
		ReqSvcStatusFetchTask rsFetchTask = new ReqSvcStatusFetchTask(refId, newId);
		Thread exec = new Thread(rsFetchTask);
		exec.start();
	}
	
	@Override
	public void handleResponse(String json) {
		try {
			// Statuses are only inserted here; rows with the same SvcReqId are not removed first.
			List<ReqSvcStatus> statuses = gson.fromJson(json, new TypeToken<List<ReqSvcStatus>>(){}.getType());
			if(statuses != null) {
				for(ReqSvcStatus status : statuses) {
					insertStatus(status);
				}
			}				
		} catch(RuntimeException rx) {
			Log.i("SwiftApp", tag + ".procWsRs(String json)--->RNX<" + rx.getMessage() + ">");
		}
	}
	
	/**
	 * Example: a reply holding statuses for requests 12 and 15 deletes any stored rows for 12 and
	 * 15, inserts the new ones, and then sets the marker to newStatusId. Parse failures are logged
	 * and leave the table as it was.
	 */
	public void syncStatuses(String json, long newStatusId) {
		try {
			List<ReqSvcStatus> statuses = gson.fromJson(json, new TypeToken<List<ReqSvcStatus>>(){}.getType());
			if(statuses != null) {
				for(ReqSvcStatus status : statuses) {
		    		resolver.delete(ReqSvcStatus2.delUri, "SvcReqId = ?", 
		    				new String[] {Long.toString(status.getSvcReqId())});
		    		insertStatus(status);
		    	}
				
				UserAppState appState = userState.getAppState();
				appState.setReqSvcStatus(newStatusId);
				userState.updateAppState(appState);
			}
		} catch(RuntimeException rx) {
			Log.i("SwiftApp", tag + ".syncWsRs(String json, long id)--->RNX<" + rx.getMessage() + ">");
		}		
	}
}
