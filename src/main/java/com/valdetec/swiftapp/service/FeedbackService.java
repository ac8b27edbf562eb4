/*
 * Keeps the local service-feedback table in step with the server through a ContentResolver.
 * fetchAsync starts a background thread that posts an encrypted request carrying a reference id,
 * decrypts the reply and passes it to syncFeedbacks. syncFeedbacks replaces the rows above that id
 * and stores a new feedback marker in the user's app state. handleResponse only inserts parsed
 * rows, and insertFeedback stores one locally created record. The resolver comes from the Context
 * given to the first getInstance call, so getInstance must run before any other member is used.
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
import com.valdetec.lib.model.SecMsgReq;
import com.valdetec.lib.model.SecMsgResp;
import com.valdetec.lib.model.SvcFeedback;
import com.valdetec.lib.model.UserAppState;
import com.valdetec.lib.util.Codes;
import com.valdetec.lib.util.Codes.ActorRole;
import com.valdetec.lib.util.Codes.RequestStatus;
import com.valdetec.lib.util.CryptoHelper;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.lib.util.ServiceHttpClient;
import com.valdetec.lib.util.SwiftProviderContract.ReqSvcStatus2;
import com.valdetec.lib.util.SwiftProviderContract.SvcFeedback2;
import com.valdetec.lib.util.net.Endpoints;
import com.valdetec.swiftapp.anim.ContentMapper;

import java.util.List;

public class FeedbackService implements WsHandler<SvcFeedback> {
	/**
	 * Single shared instance, created lazily by getInstance.
	 */
	private static FeedbackService instance;
	private static String tag;
	private ServiceHttpClient httpClient;
	private static UserService userState = UserService.getInstance();
	private static ContentMapper feedbackValues = ContentMapper.getInstance();
	private static CryptoHelper crypto = CryptoHelper.getInstance();
	private ContentResolver resolver;
	private static Gson gson = SaUtil.createGson();
	/**
	 * Status code passed to every encrypted request this class builds.
	 */
	private static int activeStatus = RequestStatus.ACTIVE.getCode();
	
	private FeedbackService() {
		httpClient = ServiceHttpClient.getInstance();
		tag = this.getClass().getSimpleName();
		
	}
	
	/**
	 * Once the instance exists, later Contexts are ignored, so the resolver always belongs to the
	 * first caller's Context.
	 */
	public static FeedbackService getInstance(Context ctx) {
		if(instance == null) {
			instance = new FeedbackService();
			instance.resolver = ctx.getContentResolver();
		}
		return instance;
	}
	
	/**
	 * Performs one network sync off the caller's thread. refId selects what the server returns and
	 * which local rows are cleared. feedbackId becomes the stored marker only after a reply parses
	 * into a list.
	 */
	private class FeedbackFetchTask implements Runnable {
		private long refId;
		private long feedbackId;
		
		FeedbackFetchTask(long refId, long feedbackId) {
			this.refId = refId;
			this.feedbackId = feedbackId;
		}
		
		@Override
		public void run() {
			try {
				String json = null;
				BasicUserReq refreq = userState.createUserReq();
				refreq.setRefId(refId);
				// The user request is serialized to JSON and wrapped with the server's public key
				// before it is posted as JSON.
				SecMsgReq scrq = crypto.buildRequest(0, userState.getServerPublicKey(), 
						gson.toJson(refreq), activeStatus);

				json = gson.toJson(scrq);
				String jsonResp = httpClient.postJson(Endpoints.feedbackSync, json);
				SecMsgResp isresponse = gson.fromJson(jsonResp, SecMsgResp.class);
				// A null parsed reply skips the sync entirely, so local rows and the app state
				// marker stay unchanged.
				if(isresponse != null) {
					String response = crypto.decryptResponse(userState.getPrivateKey(), isresponse);
					syncFeedbacks(response, refId, feedbackId);
				}
			} catch(RuntimeException rx) {
				Log.i("SwiftApp", tag + ".run()--->RNX<" + rx.getMessage() + ">");
			}

		}
	}

	@Override
	public String getEndpoint() {
		return Endpoints.feedback;
	}

	/**
	 * Returns at once, and each call starts its own thread, so two calls made close together can
	 * sync at the same time.
	 */
	public void fetchAsync(long refId, long feedbackId) {
		FeedbackFetchTask matchFetchTask = new FeedbackFetchTask(refId, feedbackId);
		Thread exec = new Thread(matchFetchTask);
		exec.start();
	}
	
	@Override
	public void handleResponse(String json) {
		try {
			// The TypeToken keeps the List element type for Gson; a null result, as from empty
			// input, inserts nothing.
			List<SvcFeedback> feedbacks = gson.fromJson(json, new TypeToken<List<SvcFeedback>>(){}.getType()); 
			if(feedbacks != null) {
				for(SvcFeedback fb : feedbacks) {
					resolver.insert(SvcFeedback2.insUri, feedbackValues.svcFeedbackToValues(fb));
				}
			}
		} catch(RuntimeException rx) {
			Log.i("SwiftApp", tag + ".procWsRs(String json)--->RNX<" + rx.getMessage() + ">");
		}
	}
	
	
	/**
	 * Example: with refId 40, every row whose feedback id is above 40 is deleted, each server row
	 * is inserted, and the app state feedback marker becomes newId.
	 */
	private void syncFeedbacks(String json, long refId, long newId) {
		try {
			List<SvcFeedback> feedbacks = gson.fromJson(json, new TypeToken<List<SvcFeedback>>(){}.getType());
			if(feedbacks != null) {
				// Deletion runs only after parsing produced a list, so an unparseable reply leaves
				// the existing rows in place.
				resolver.delete(SvcFeedback2.delUri, SvcFeedback2.SVC_FEEDBACK_ID + " > ?",
						new String[] {Long.toString(refId)});
				for(SvcFeedback fb : feedbacks) {
					resolver.insert(SvcFeedback2.insUri, feedbackValues.svcFeedbackToValues(fb));
				}				

				UserAppState appState = userState.getAppState();
				appState.setFeedback(newId);
				userState.updateAppState(appState);
			}
		} catch(RuntimeException rx) {
			Log.i("SwiftApp", tag + ".syncWsRs(String json)--->RNX<" + rx.getMessage() + ">");
		}
	}
	
	public Uri insertFeedback(SvcFeedback feedback) {
		// The feedback type code is read as an ActorRole, and only the SVC role touches the
		// request status table.
		ActorRole role = ActorRole.fromCode(feedback.getFeedbackType());
		// feedback on a service marks its request as having feedback
		if(role == ActorRole.SVC) {
			ContentValues values = new ContentValues();
			values.put("HasFeedback", 1);
			values.put("ModDt", 
					SaUtil.formatDateTime(feedback.getCrtDt(), Codes.DateFormatPattern.DT_TM_FMT));
			resolver.update(ReqSvcStatus2.updUri, values, "SvcReqId = ?", 
					new String[] {Long.toString(feedback.getSvcReqId())});
		}
		
		// The app state marker moves to this feedback's id before the feedback row itself is
		// inserted.
		UserAppState appState = userState.getAppState();
		appState.setFeedback(feedback.getSvcFeedbackId());
		userState.updateAppState(appState);
		ContentValues values = feedbackValues.svcFeedbackToValues(feedback);
		return resolver.insert(SvcFeedback2.insUri, values);
	}
}
