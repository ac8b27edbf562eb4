/*
 * Part of the replacement for the app's server (see ReplacementServer): the secure envelope as the
 * app speaks it. A request is a SecMsgReq whose secKey and msg are arrays of signed bytes: an
 * AES-128 key wrapped with RSA PKCS#1 v1.5 for the server's key, and the JSON encrypted with it
 * (AES/CBC/PKCS5Padding, zero IV). A reply is a SecMsgResp whose secKey and msg are Base64 strings,
 * made the same way for the caller's key.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.valdetec.lib.model.SecMsgReq;
import com.valdetec.lib.model.SecMsgResp;

import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

class Envelope {

    /** The app's Gson settings (SaUtil.createGson). */
    static final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create();

    static final String KEY_STORE = "target/server.p12";
    private static final char[] PASSWORD = "changeit".toCharArray();

    final SSLContext ssl;
    /** The server's fixed message key pair: the pair of the TLS certificate's alias. */
    final PrivateKey privateKey;
    final RSAPublicKey publicKey;

    Envelope() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            ks.load(in, PASSWORD);
        }
        privateKey = (PrivateKey) ks.getKey("server", PASSWORD);
        publicKey = (RSAPublicKey) ks.getCertificate("server").getPublicKey();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // Makes the TLS engine's tables now: under Robolectric a security provider installed later
        // (Conscrypt) can't build them, and every handshake would then fail.
        ssl.createSSLEngine();
    }

    static PublicKey clientKey(String mod, String exp) throws Exception {
        return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(new BigInteger(mod), new BigInteger(exp)));
    }

    /** The decrypted JSON of a SecMsgReq. */
    String open(String body) throws Exception {
        SecMsgReq req = gson.fromJson(body, SecMsgReq.class);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, privateKey);
        byte[] key = rsa.doFinal(req.getSecKey());
        return new String(aes(Cipher.DECRYPT_MODE, key, req.getMsg()), StandardCharsets.UTF_8);
    }

    /** A SecMsgResp carrying json encrypted for the client key to. */
    static String seal(PublicKey to, int status, String json) throws Exception {
        KeyGenerator gen = KeyGenerator.getInstance("AES");
        gen.init(128);
        byte[] key = gen.generateKey().getEncoded();
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, to);
        SecMsgResp resp = new SecMsgResp();
        resp.setSecKey(Base64.getEncoder().encodeToString(rsa.doFinal(key)));
        resp.setMsg(Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, key, json.getBytes(StandardCharsets.UTF_8))));
        resp.setStatus(status);
        return gson.toJson(resp);
    }

    /** A failure the app shows as it is: a status and plain text, no key. */
    static String plain(int status, String text) {
        SecMsgResp resp = new SecMsgResp();
        resp.setMsg(text);
        resp.setStatus(status);
        return gson.toJson(resp);
    }

    private static byte[] aes(int mode, byte[] key, byte[] in) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        return c.doFinal(in);
    }
}
