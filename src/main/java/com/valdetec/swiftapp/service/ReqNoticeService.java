/*
 * Mirrors server request notices into the local notice table through a ContentResolver. fetchAsync
 * runs a background task that posts an encrypted request with a reference id, decrypts the reply
 * and hands it to syncNotices, which replaces notices by id and records a notice marker in the
 * user's app state. insertNotice, handleNotice and deleteNotice apply single notices and move the
 * same marker. handleResponse bulk-inserts without a duplicate check. The resolver is bound on the
 * first getInstance call.
 */
package com.valdetec.swiftapp.service;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valdetec.lib.model.BasicUserReq;
import com.valdetec.lib.model.GcmMsgType;
import com.valdetec.lib.model.ReqNotice;
import com.valdetec.lib.model.SecMsgReq;
import com.valdetec.lib.model.SecMsgResp;
import com.valdetec.lib.model.UserAppState;
import com.valdetec.lib.util.Codes.RequestStatus;
import com.valdetec.lib.util.CryptoHelper;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.lib.util.ServiceHttpClient;
import com.valdetec.lib.util.SwiftProviderContract.ReqNotice2;
import com.valdetec.lib.util.net.Endpoints;
import com.valdetec.swiftapp.anim.ContentMapper;

import java.util.List;

public class ReqNoticeService implements WsHandler<ReqNotice> {
	private static ReqNoticeService instance;
	private static String tag;
	private ServiceHttpClient httpClient;
	private ContentResolver resolver;
	private static UserService userState = UserService.getInstance();
	private static Gson gson = SaUtil.createGson();
	private static ContentMapper feedbackValues = ContentMapper.getInstance();
	private static CryptoHelper crypto = CryptoHelper.getInstance();
	private static int activeStatus = RequestStatus.ACTIVE.getCode();
	
	private ReqNoticeService() {
		httpClient = ServiceHttpClient.getInstance();
		tag = this.getClass().getSimpleName();
		
	}
	
	/**
	 * Once the instance exists, later Contexts are ignored, so the resolver always belongs to the
	 * first caller's Context.
	 */
	public static ReqNoticeService getInstance(Context ctx) {
		if(instance == null) {
			instance = new ReqNoticeService();
			instance.resolver = ctx.getContentResolver();
		}
		return instance;
	}
	
	/**
	 * Background sync task. refId is sent in the request, and newId is stored as the notice marker
	 * only when the decrypted reply parses into a list.
	 */
	private class ReqNoticeFetchTask implements Runnable {
		private long refId;
		private long newId;
		
		ReqNoticeFetchTask(long refId, long newId) {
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
				String jsonResp = httpClient.postJson(Endpoints.reqNoticeSync, json);
				SecMsgResp isresponse = gson.fromJson(jsonResp, SecMsgResp.class);
				// A null parsed reply skips the sync, so neither the table nor the marker changes.
				if(isresponse != null) {
					String response = crypto.decryptResponse(userState.getPrivateKey(), isresponse);
					syncNotices(response, refId, newId);
				}
			} catch(RuntimeException rx) {
				Log.i("SwiftApp", tag + ".run()--->RNX<" + rx.getMessage() + ">");
			}
		}
	}

	@Override
	public String getEndpoint() {
		return Endpoints.reqNotice;
	}

	/**
	 * Starts a new thread on every call and returns at once.
	 */
	public void fetchAsync(long refId, long newReqNoticeId) {
		ReqNoticeFetchTask rnFetchTask = new ReqNoticeFetchTask(refId, newReqNoticeId);
		Thread exec = new Thread(rnFetchTask);
		exec.start();
	}
	
	/**
	 * The marker is set from the message type's state id, not from the notice id, before the
	 * delete. The returned value is the number of rows the resolver reports deleted.
	 */
	public int deleteNotice(ReqNotice notice, GcmMsgType type) {
		UserAppState appState = userState.getAppState();
		appState.setReqNotice(type.getMsgStateId());
		userState.updateAppState(appState);
		return resolver.delete(ReqNotice2.delUri, "ReqNoticeId = ?", 
				new String[] {Long.toString(notice.getReqNoticeId())});
	}
	
	/**
	 * Delegates to insertNotice and returns the fixed insert Uri rather than a Uri for the new
	 * row.
	 */
	public Uri handleNotice(ReqNotice notice, GcmMsgType type) {
		insertNotice(notice);
		return ReqNotice2.insUri;
	}
	
	/**
	 * Each notice's row is deleted by id and then inserted again, so a notice that already exists
	 * is replaced rather than duplicated. Example: if server notices 5 and 9 arrive and 5 is
	 * already stored, both end up as one row each, and the marker becomes newReqNoticeId.
	 */
	private void syncNotices(String json, long refId, long newReqNoticeId) {
		try {
			List<ReqNotice> notices = gson.fromJson(json, new TypeToken<List<ReqNotice>>(){}.getType());
			if(notices != null) {
				for(ReqNotice rn : notices) {
					String reqNoticeId = "ReqNoticeId =  ?"; 
					resolver.delete(ReqNotice2.delUri, reqNoticeId, 
								new String[] {Long.toString(rn.getReqNoticeId())});
					resolver.insert(ReqNotice2.insUri, feedbackValues.reqNoticeToValues(rn));
				}
				UserAppState appState = userState.getAppState();
				appState.setReqNotice(newReqNoticeId);
				userState.updateAppState(appState);
			}
		} catch(RuntimeException rx) {
			Log.i("SwiftApp", tag + ".syncWsRs(...)--->RNX<" + rx.getMessage() + ">");
		}
	}
	
	public Uri insertNotice(ReqNotice notice) {
		//avoid duplicate inserts
		Cursor c = resolver.query(ReqNotice2.selUri, 
				null, "ReqNoticeId in(?)",
				new String[] { Long.toString(notice.getReqNoticeId()) }, null);
		// The insert happens only when the query returned a cursor with zero matching rows. A null
		// cursor skips the insert, but the marker below still moves.
		if(c != null && c.getCount() == 0) {
			resolver.insert(ReqNotice2.insUri, feedbackValues.reqNoticeToValues(notice));
		}
		if(c != null) {
			c.close();
		}
		
		// The marker becomes this notice's id even when the notice was already present.
		UserAppState appState = userState.getAppState();
		appState.setReqNotice(notice.getReqNoticeId());
		userState.updateAppState(appState);
		
		return ReqNotice2.insUri;
	}

	@Override
	public void handleResponse(String json) {
		try {
			// Unlike insertNotice, rows are inserted here without checking for existing ids.
			List<ReqNotice> rns = gson.fromJson(json, new TypeToken<List<ReqNotice>>(){}.getType());
			if(rns != null) {
				for(ReqNotice rn : rns) {
					resolver.insert(ReqNotice2.insUri, feedbackValues.reqNoticeToValues(rn));
				}
			}
		} catch(RuntimeException rx) {
			Log.i("SwiftApp", tag + ".procWsRs(String json)--->RNX<" + rx.getMessage() + ">");
		}		
	}
}
