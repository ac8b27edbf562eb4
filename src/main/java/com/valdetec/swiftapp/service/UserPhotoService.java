/*
 * Replaces the stored user photo with the one described by a web-service response. handleResponse
 * parses the photo record and makes two encrypted requests keyed by its photo id, one for the
 * thumbnail and one for the full image. It attaches both images to the record and stores it
 * through insertUserPhoto, which deletes existing photos before inserting. All of this runs on the
 * caller's thread. A failure before the insert is logged and leaves the previous photo in place.
 */
package com.valdetec.swiftapp.service;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;
import com.valdetec.lib.util.Codes;
import com.valdetec.lib.util.CryptoHelper;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.lib.util.ServiceHttpClient;
import com.valdetec.lib.util.SwiftProviderContract.UserPhoto2;
import com.valdetec.lib.util.net.Endpoints;
import com.valdetec.lib.model.BasicUserReq;
import com.valdetec.lib.model.SecMsgReq;
import com.valdetec.lib.model.UserPhoto;
import com.valdetec.swiftapp.anim.ContentMapper;

public class UserPhotoService implements WsHandler<UserPhoto>{
    private static UserPhotoService instance;
    private ContentResolver contentResolver;
    private static UserService sessionManager = UserService.getInstance();
    private static ContentMapper mapper = ContentMapper.getInstance();
    private static Gson gson = SaUtil.createGson();
    private static CryptoHelper crypto = CryptoHelper.getInstance();
    private static String logTag;
    private ServiceHttpClient secureClient;
    private static int activeState = Codes.RequestStatus.ACTIVE.getCode();

    public static UserPhotoService getInstance(Context context) {
        if (instance == null) {
            instance = new UserPhotoService();
            instance.contentResolver = context.getContentResolver();
        }
        return instance;
    }

    private UserPhotoService() {
        super();
        secureClient = ServiceHttpClient.getInstance();
        logTag = this.getClass().getSimpleName();
    }

    // replaces any stored photo with the given one
    public Uri insertUserPhoto(UserPhoto photo) {
        // The delete runs before the insert, so if the insert fails, no photo is left stored.
        contentResolver.delete(UserPhoto2.delUri, null, null);
        return contentResolver.insert(UserPhoto2.insUri, mapper.userPhotoToValues(photo));
    }

    @Override
    public String getEndpoint() {
        return Endpoints.USER_PHOTO;

    }

    @Override
    public void handleResponse(String jsonString) {
        try {
            UserPhoto photo = gson.fromJson(jsonString, UserPhoto.class);
            if (photo != null) {
                // fetch the thumbnail, then the full image, each with its own encrypted request
                BasicUserReq photoReq = sessionManager.createUserReq();
                photoReq.setRefId(photo.getUserPhotoId());
                // The thumbnail request carries the user request with the photo id as its
                // reference, encrypted for the server's public key.
                SecMsgReq encMsgReq = crypto.buildRequest(0
                        , sessionManager.getServerPublicKey(), gson.toJson(photoReq), activeState);
                // The response body is taken as the image itself and is set on the record before
                // the full image is requested.
                photo.setThumbPhoto(secureClient.fetchImageWithBody(Endpoints.PHOTO_THUMB, gson.toJson(encMsgReq)));
                photoReq.setRefId(photo.getUserPhotoId());
                // buildRequest is called again for the full image instead of reusing the
                // thumbnail's encrypted message.
                encMsgReq = crypto.buildRequest(0
                        , sessionManager.getServerPublicKey(), gson.toJson(photoReq), activeState);
                photo.setPhoto(secureClient.fetchImageWithBody(Endpoints.PHOTO_FULL, gson.toJson(encMsgReq)));
                // The record reaches the store only after both image requests return. A failure in
                // either one skips the delete and the insert.
                insertUserPhoto(photo);
            }
        }
        catch (RuntimeException rx) {
            // Parse, crypto, network and storage failures are logged and dropped, so callers of
            // handleResponse see no error.
            Log.i("SwiftApp", logTag + ".procWsRs(String json)--->RNX<" + rx.getMessage() + ">");
        }
    }
}
