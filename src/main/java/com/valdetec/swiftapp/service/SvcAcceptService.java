/*
 * Stores service acceptances from a server reply, then downloads one thumbnail photo for each user
 * who has a stored request notice. handleResponse inserts the parsed acceptances and reads
 * distinct requesting users with their photo ids from the notice table. It then posts an encrypted
 * request per user to fetch image bytes and inserts each image into the thumbnail table. The
 * resolver is bound on the first getInstance call.
 */
package com.valdetec.swiftapp.service;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valdetec.lib.model.BasicUserReq;
import com.valdetec.lib.model.ReqThumbPhoto;
import com.valdetec.lib.model.SecMsgReq;
import com.valdetec.lib.model.SvcAccept;
import com.valdetec.lib.util.Codes.RequestStatus;
import com.valdetec.lib.util.CryptoHelper;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.lib.util.ServiceHttpClient;
import com.valdetec.lib.util.SwiftProviderContract.ReqNotice2;
import com.valdetec.lib.util.SwiftProviderContract.ReqThumbPhoto2;
import com.valdetec.lib.util.SwiftProviderContract.SvcAccept2;
import com.valdetec.lib.util.net.Endpoints;
import com.valdetec.swiftapp.anim.ContentMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SvcAcceptService implements WsHandler<SvcAccept> {
	private static SvcAcceptService instance;
	private static String tag;
	private ServiceHttpClient httpClient;
	private ContentResolver resolver;
	private static UserService userState = UserService.getInstance();
	private static ContentMapper feedbackValues = ContentMapper.getInstance();
	private static Gson gson = SaUtil.createGson();
	private static CryptoHelper crypto = CryptoHelper.getInstance();
	private static int activeStatus = RequestStatus.ACTIVE.getCode();
	
	private SvcAcceptService() {
		httpClient = ServiceHttpClient.getInstance();
		tag = this.getClass().getSimpleName();
		
	}
	
	/**
	 * Once the instance exists, later Contexts are ignored, so the resolver always belongs to the
	 * first caller's Context.
	 */
	public static SvcAcceptService getInstance(Context ctx) {
		if(instance == null) {
			instance = new SvcAcceptService();
			instance.resolver = ctx.getContentResolver();
		}
		return instance;
	}

	@Override
	public String getEndpoint() {
		return Endpoints.svcAccept;
	}

	@Override
	public void handleResponse(String json) {
		try {
			List<SvcAccept> svcaccepts = gson.fromJson(json, new TypeToken<List<SvcAccept>>(){}.getType());
			// A null parse result skips the inserts and the photo fetch.
			if(svcaccepts != null) {
				for(SvcAccept sa : svcaccepts) {
					resolver.insert(SvcAccept2.insUri, feedbackValues.svcAcceptToValues(sa));
				}
				
				// fetch a thumbnail photo for each distinct requesting user
				String[] columns = {"distinct ReqUserId", "ReqPhotoId"};
				// Rows are ordered by SvcReqId descending, so the first row seen for a user comes
				// from that user's highest request id.
				Cursor c = resolver.query(ReqNotice2.selUri, columns, null, null, "SvcReqId DESC");
				if(c != null && c.getCount() > 0) {
					// Keeps only the first photo id per user. Example: rows (user 7, photo 3) then
					// (user 7, photo 2) leave 7 mapped to 3.
					Map<Long, Long> reqUsers = new HashMap<Long, Long>();
					while(c.moveToNext()) {
						long reqUserId = c.getLong(0);
						if(!reqUsers.containsKey(reqUserId)) {
							reqUsers.put(reqUserId, c.getLong(1));
						}
					}
					
					// One request object is reused, and only its refId changes for each user.
					BasicUserReq refreq = userState.createUserReq();
					// This try wraps the whole loop, so the first failure is logged and the
					// remaining users get no thumbnail, while rows already inserted stay.
					try {
						for(Map.Entry<Long, Long> rentry : reqUsers.entrySet()) {
							long reqUserId = rentry.getKey();	
							refreq.setRefId(reqUserId);
							SecMsgReq scrq = crypto.buildRequest(0, userState.getServerPublicKey(), 
									gson.toJson(refreq), activeStatus);
							byte[] image = httpClient.fetchImageWithBody(Endpoints.reqThumbPhoto, gson.toJson(scrq));
							// The image's byte length is stored alongside the bytes.
							ReqThumbPhoto reqphoto = new ReqThumbPhoto(reqUserId, rentry.getValue(),
									image, image.length);
							resolver.insert(ReqThumbPhoto2.insUri, feedbackValues.reqThumbPhotoToValues(reqphoto));
						}
					} catch(Exception ex) {
						Log.i("SwiftApp", tag + ".run()--->Exception<" + ex.getMessage() + ">");
					}
				}
				
				// The cursor is closed whenever it is non-null, including when it held no rows.
				if(c != null) {
					c.close();
				}
			}
		} catch(RuntimeException rx) {
			Log.i("SwiftApp", tag + ".procWsRs(String json)--->RNX<" + rx.getMessage() + ">");
		}
	}
}
