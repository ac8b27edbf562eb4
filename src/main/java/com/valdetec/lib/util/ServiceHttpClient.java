/*
 * Sends HTTPS requests through one lazily created instance: plain GETs for text or image bytes,
 * JSON POSTs, and multipart/form-data POSTs that upload a photo and its thumbnail together with
 * metadata fields. Each request method is synchronized on that instance, so only one request runs
 * at a time. Text responses are read with SaUtil.readStream, and image responses with a chunked
 * read bounded by the reported content length. Failures are caught rather than thrown: text
 * methods return an empty string, and image methods return null or the bytes that arrived before
 * the error.
 */
package com.valdetec.lib.util;

import com.valdetec.lib.model.SvcPhoto;
import com.valdetec.lib.model.UserPhoto;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

/**
 * HTTPS client used to fetch text and image data and to upload photos.
 */
public class ServiceHttpClient {
    private static String tag;
    private static ServiceHttpClient instance;
    /**
     * Multipart boundary, sent in the Content-Type header and between parts. It must not occur
     * inside any part's content, photo bytes included, or the body is split at that point.
     */
    private static final String bnd = "3i2ndDfv2rTHiSisAbouNdArYfORSwift";
    /**
     * Each part header starts with this; callers append the field name and its closing quote.
     */
    private static String contentDispositionPrefix = "Content-Disposition: form-data; name=\"";

    private ServiceHttpClient() {
        tag = getClass().getSimpleName();
    }

    /**
     * Created on the first call. Later calls return the same object, and its synchronized methods
     * then run requests one at a time.
     */
    public static ServiceHttpClient getInstance() {
        if (instance == null)
            instance = new ServiceHttpClient();
        return instance;
    }

    /**
     * An HTTP error status makes getInputStream throw IOException, so HTTP errors and network
     * failures both come back as an empty string.
     */
    public synchronized String fetchText(String url)  {
        String jsonResponse = "";
        HttpsURLConnection cn;
        InputStream is;

        try {
            cn = (HttpsURLConnection) ( new URL(url)).openConnection();
            cn.setRequestMethod("GET");
            is = cn.getInputStream();

            jsonResponse = SaUtil.readStream(is);
        }
        catch (IOException iox) {
            // failures yield an empty response
        }
        return jsonResponse;
    }

    /**
     * Synchronized method to upload a service photo as a multipart form.
     *
     * @param url - String representing URL of upload path.
     * @param photo - SvcPhoto object being uploaded.
     * @return String response from the POST request, or empty on failure.
     */
    public synchronized String uploadPhoto(String url, SvcPhoto photo) {
        final String crlf = "\r\n";
        final String twoHyphens = "--";

        HttpsURLConnection conn;
        DataOutputStream dos;
        String ret = "";
        try {
            // The method and headers are set before getOutputStream, because that call connects
            // and header changes after connecting are rejected.
            conn = (HttpsURLConnection) (new URL(url)).openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Charset", "UTF-8");

            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + bnd);
            dos = new DataOutputStream(conn.getOutputStream());
            // Each text part is a boundary line, a Content-Disposition header, a blank line and
            // then the value. writeBytes keeps only the low byte of each char, so values go out
            // one byte per character.
            dos.writeBytes(twoHyphens + bnd + crlf);
            dos.writeBytes(contentDispositionPrefix + "svcPhotoId\"" + crlf + crlf + photo.getSvcPhotoId() + crlf);
            dos.writeBytes(twoHyphens + bnd + crlf);
            dos.writeBytes(contentDispositionPrefix + "svcUserId\"" + crlf + crlf + photo.getSvcUserId() + crlf);
            dos.writeBytes(twoHyphens + bnd + crlf);
            dos.writeBytes(contentDispositionPrefix + "reqUserId\"" + crlf + crlf + photo.getReqUserId() + crlf);
            dos.writeBytes(twoHyphens + bnd + crlf);
            dos.writeBytes(contentDispositionPrefix + "svcReqId\"" + crlf + crlf + photo.getSvcReqId() + crlf);
            dos.writeBytes(twoHyphens + bnd + crlf);
            dos.writeBytes(contentDispositionPrefix + "rsrcType\"" + crlf + crlf + photo.getRsrcType() + crlf);
            dos.writeBytes(twoHyphens + bnd + crlf);
            dos.writeBytes(contentDispositionPrefix + "thumbSize\"" + crlf + crlf + photo.getThumbSize() + crlf);
            dos.writeBytes(twoHyphens + bnd + crlf);
            dos.writeBytes(contentDispositionPrefix + "photoSize\"" + crlf + crlf + photo.getPhotoSize() + crlf);
            dos.writeBytes(twoHyphens + bnd + crlf);
            dos.writeBytes(contentDispositionPrefix + "isPublic\"" + crlf + crlf + photo.getIsPublic() + crlf);
            dos.writeBytes(twoHyphens + bnd + crlf);
            dos.writeBytes(contentDispositionPrefix + "crtDt\"" + crlf + crlf +
                    SaUtil.formatDateTime(photo.getCrtDt(), Codes.DateFormatPattern.DT_TM_FMT) + crlf);
            dos.writeBytes(twoHyphens + bnd + crlf);
            dos.writeBytes(contentDispositionPrefix + "isUpload\"" + crlf + crlf + photo.getIsUpload() + crlf);
            dos.writeBytes(twoHyphens + bnd + crlf);
            dos.writeBytes(contentDispositionPrefix + "fileName\";filename=\"" + crlf + crlf + photo.getFileName() + "\"" + crlf);
            dos.writeBytes(twoHyphens + bnd + crlf);
            dos.writeBytes(contentDispositionPrefix + "Photo_Key\"" + crlf);
            dos.writeBytes(crlf);

            // Image bytes are written unchanged. A null photo or thumbnail throws
            // NullPointerException out of the method, because only IOExceptions are caught.
            dos.write(photo.getPhoto(), 0, photo.getPhoto().length);
            dos.writeBytes(crlf);
            dos.writeBytes(twoHyphens + bnd + crlf);
            dos.writeBytes(contentDispositionPrefix + "ThumbPhoto_Key\"" + crlf);
            dos.writeBytes(crlf);
            dos.write(photo.getThumbPhoto(), 0, photo.getThumbPhoto().length);
            dos.writeBytes(crlf);
            // The closing delimiter ends in two extra hyphens. Reading the input stream after
            // closing the output sends the request and returns the server's reply.
            dos.writeBytes(twoHyphens + bnd + twoHyphens + crlf);
            dos.flush();
            dos.close();
            ret = SaUtil.readStream(conn.getInputStream());
        } catch (java.net.MalformedURLException mux) {
            // failures yield an empty response
        } catch (java.net.ProtocolException pex) {
        } catch (IOException iox) {
        }

        return ret;
    }

    public synchronized String uploadUserPhoto(String url, UserPhoto photo) {
        final String crlf = "\r\n";
        final String twoHyphens = "--";

        HttpsURLConnection conn;
        DataOutputStream dos;
        String ret = "";
        try {
            conn = (HttpsURLConnection) (new URL(url)).openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Charset", "UTF-8");

            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + bnd);
            dos = new DataOutputStream(conn.getOutputStream());
            dos.writeBytes(twoHyphens + bnd + crlf);
            dos.writeBytes(contentDispositionPrefix + "userId\"" + crlf + crlf + photo.getUserId() + crlf);
            dos.writeBytes(twoHyphens + bnd + crlf);
            // The status field is always the ACTIVE request-status code, whatever the UserPhoto
            // holds.
            dos.writeBytes(contentDispositionPrefix + "status\"" + crlf + crlf + Integer.toString(Codes.RequestStatus.ACTIVE.getCode()) + crlf);
            dos.writeBytes(twoHyphens + bnd + crlf);
            dos.writeBytes(contentDispositionPrefix + "fileName\";filename=" + crlf + crlf + photo.getFileName() + crlf);
            dos.writeBytes(twoHyphens + bnd + crlf);
            dos.writeBytes(contentDispositionPrefix + "Photo_Key\"" + crlf);
            dos.writeBytes(crlf);
            dos.write(photo.getPhoto(), 0, photo.getPhoto().length);
            dos.writeBytes(crlf);
            dos.writeBytes(twoHyphens + bnd + crlf);
            dos.writeBytes(contentDispositionPrefix + "ThumbPhoto_Key\"" + crlf);
            dos.writeBytes(crlf);
            dos.write(photo.getThumbPhoto(), 0, photo.getThumbPhoto().length);
            dos.writeBytes(crlf);
            dos.writeBytes(twoHyphens + bnd + twoHyphens + crlf);
            dos.flush();
            dos.close();
            ret = SaUtil.readStream(conn.getInputStream());
        } catch (java.net.MalformedURLException mux) {
            // failures yield an empty response
        } catch (java.net.ProtocolException pex) {
        } catch (IOException iox) {
        }

        return ret;
    }

    /**
     * Sends json as the request body with an image Accept header and returns the response bytes,
     * read in the same bounded way as fetchImage.
     */
    public synchronized byte[] fetchImageWithBody(String url, String json) {
        HttpsURLConnection con;
        InputStream is;
        byte[] imgBuffer = null;
        ByteArrayOutputStream body = null;

        try {
            con = (HttpsURLConnection) (new URL(url)).openConnection();
            con.setRequestProperty("Accept", "image/jpeg");
            con.setRequestProperty("Content-type", "application/json");
            con.setRequestMethod("GET");
            con.setDoOutput(true);
            OutputStream os = con.getOutputStream();
            os = con.getOutputStream();
            os.write(json.getBytes(StandardCharsets.UTF_8));
            os.close();
            // Content length is -1 when the server does not report it, and the loop then reads to
            // end of stream.
            int len = con.getContentLength();
            is = con.getInputStream();
            body = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            int ofs = 0;
            // Each read is capped at the bytes still expected, so no more than len bytes are kept;
            // e.g. len 20000 reads 8192, 8192 and then 3616. The loop also stops when read returns
            // -1 before that.
            while ((len < 0 || ofs < len)
                    && ((n = is.read(chunk, 0, len < 0 ? chunk.length : Math.min(chunk.length, len - ofs))) > 0)) {
                body.write(chunk, 0, n);
                ofs += n;
            }
            imgBuffer = body.toByteArray();
            is.close();

        }
        catch (IOException iox) {
            // null if the request failed, else the bytes read so far
            if (body != null)
                imgBuffer = body.toByteArray();
        }
        return imgBuffer;
    }

    /**
     * Posts json encoded as UTF-8 and returns the reply as one line of text, or an empty string on
     * any I/O failure, including an error status.
     */
    public synchronized String postJson(String url, String json) {
        HttpsURLConnection con;
        OutputStream os;
        String ret = "";

        try {
            con = (HttpsURLConnection) (new URL(url)).openConnection();
            con.setRequestProperty("Accept", "application/json");
            con.setRequestProperty("Content-type", "application/json");
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            os = con.getOutputStream();
            os.write(json.getBytes(StandardCharsets.UTF_8));
            os.close();
            ret = SaUtil.readStream(con.getInputStream());
        } catch (java.net.MalformedURLException pex) {
            // failures yield an empty response
        } catch (java.net.ProtocolException pex) {
        } catch (IOException iox) {
        }
        return ret;
    }

    /**
     * Reads the reply in chunks of up to 8192 bytes, capped by the content length when it is
     * known; sends no request body.
     */
    public synchronized byte[] fetchImage(String url) {
        HttpsURLConnection con;
        InputStream is;
        byte[] imgBuffer = null;
        ByteArrayOutputStream body = null;

        try {
            con = (HttpsURLConnection) (new URL(url)).openConnection();
            con.setRequestProperty("Accept", "image/jpeg");
            con.setRequestProperty("Content-type", "application/json");
            con.setRequestMethod("GET");
            con.setDoOutput(true);
            int len = con.getContentLength();
            is = con.getInputStream();
            body = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            int ofs = 0;
            while ((len < 0 || ofs < len)
                    && ((n = is.read(chunk, 0, len < 0 ? chunk.length : Math.min(chunk.length, len - ofs))) > 0)) {
                body.write(chunk, 0, n);
                ofs += n;
            }
            imgBuffer = body.toByteArray();
            is.close();

        }
        catch (IOException iox) {
            // null if the request failed, else the bytes read so far
            if (body != null)
                imgBuffer = body.toByteArray();
        }
        return imgBuffer;
    }

}
