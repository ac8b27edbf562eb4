/*
 * Turns a server list of photo metadata into full local photo rows. For each entry, handleResponse
 * builds an encrypted request naming the service user and photo, then downloads the thumbnail and
 * the full image with that same request body. It copies the metadata and both byte arrays into a
 * SvcPhoto and inserts it through the content resolver. Requests use the session's server public
 * key and the ACTIVE request-status code.
 */
package com.valdetec.swiftapp.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valdetec.lib.model.BasicUserReqR2;
import com.valdetec.lib.model.SecMsgReq;
import com.valdetec.lib.model.SvcPhoto;
import com.valdetec.lib.model.SvcPhotoLimited;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.lib.util.ServiceHttpClient;
import com.valdetec.lib.util.SwiftProviderContract.SvcPhoto2;
import com.valdetec.lib.util.net.Endpoints;
import com.valdetec.swiftapp.anim.ContentMapper;

import java.lang.reflect.Type;
import java.util.List;

public class SvcPhotoStore implements WsHandler<SvcPhoto> {
    private static String logTag;

    private ContentResolver resolver;
    private static UserService session = UserService.getInstance();
    private static ContentMapper contentMapper = ContentMapper.getInstance();
    private static Gson gson = SaUtil.createGson();
    private static com.valdetec.lib.util.CryptoHelper cryptoHelper = com.valdetec.lib.util.CryptoHelper.getInstance();
    /**
     * Code of the ACTIVE request status, given as the last argument to buildRequest.
     */
    private static int activeFlag = com.valdetec.lib.util.Codes.RequestStatus.ACTIVE.getCode();
    private ServiceHttpClient httpClient = ServiceHttpClient.getInstance();

    private static SvcPhotoStore instance = null;

    private SvcPhotoStore() {
        logTag = this.getClass().getSimpleName();
    }

    public static SvcPhotoStore getInstance(Context ctx) {
        if (instance == null) {
            instance = new SvcPhotoStore();
            instance.resolver = ctx.getContentResolver();
        }
        return instance;
    }

    @Override
    public String getEndpoint() {
        return Endpoints.SVC_PHOTO;
    }

    @Override
    public void handleResponse(String stringResponse) {
        // The response holds SvcPhotoLimited entries, not SvcPhoto; the image bytes are fetched
        // separately for each entry.
        List<SvcPhotoLimited> svcPhotosLtd;
        SecMsgReq secReq;
        Type collectionType;

        // One try surrounds the whole loop, so a RuntimeException from a fetch, the encryption or
        // an insert ends processing. Photos after the failing entry are not saved, while earlier
        // ones stay inserted.
        try{
            collectionType = new TypeToken<List<SvcPhotoLimited>>() {}.getType();
            svcPhotosLtd = gson.fromJson(stringResponse, collectionType);
            if(svcPhotosLtd !=null){
                for(SvcPhotoLimited svcPhotoLtd : svcPhotosLtd){
                    // The request is keyed by the entry's service user id and photo id, and one
                    // encrypted request serves both image fetches.
                    BasicUserReqR2 basicUserReq = session.createBasicReqR2(
                            svcPhotoLtd.getSvcUserId(),
                            svcPhotoLtd.getSvcPhotoId()
                    );
                    // The JSON body is encrypted for the server with the session's server public
                    // key before either fetch.
                    secReq = cryptoHelper.buildRequest(
                            0,
                            session.getServerPublicKey(),
                            gson.toJson(basicUserReq),
                            SvcPhotoStore.activeFlag);
                    //Get thumbnail photo
                    byte[] thumbBytes = httpClient.fetchImageWithBody(Endpoints.SVC_PHOTO_THUMB, gson.toJson(secReq));
                    //Get photo
                    byte[] photoBytes = httpClient.fetchImageWithBody(Endpoints.SVC_PHOTO_IMAGE, gson.toJson(secReq));
                    // There are two blocking fetches per photo, so n entries mean 2n HTTP calls on
                    // the calling thread.
                    SvcPhoto svcPhoto = new SvcPhoto();
                    svcPhoto.setSvcPhotoId(svcPhotoLtd.getSvcPhotoId());
                    svcPhoto.setSvcUserId(svcPhotoLtd.getSvcUserId());
                    svcPhoto.setReqUserId(svcPhotoLtd.getReqUserId());
                    svcPhoto.setSvcReqId(svcPhotoLtd.getSvcReqId());
                    svcPhoto.setRsrcType(svcPhotoLtd.getRsrcType());
                    svcPhoto.setFileName(svcPhotoLtd.getFileName());
                    svcPhoto.setThumbPhoto(thumbBytes);
                    // Sizes come from the metadata, not from the lengths of the downloaded arrays.
                    svcPhoto.setThumbSize(svcPhotoLtd.getThumbSize());
                    svcPhoto.setPhoto(photoBytes);
                    svcPhoto.setPhotoSize(svcPhotoLtd.getPhotoSize());
                    svcPhoto.setIsPublic(svcPhotoLtd.getIsPublic());
                    svcPhoto.setCrtDt(svcPhotoLtd.getCrtDt());
                    svcPhoto.setIsUpload(svcPhotoLtd.getIsUpload());
                    //Save to db
                    ContentValues cv = contentMapper.svcPhotoToValues(svcPhoto);
                    this.resolver.insert(SvcPhoto2.insUri, cv);
                }
            }
        } catch (RuntimeException ex) {
            Log.i("SwiftApp",logTag + ".procWsRs(String json)--->RNX<" + ex.getMessage() + ">");
        }
    }
}
