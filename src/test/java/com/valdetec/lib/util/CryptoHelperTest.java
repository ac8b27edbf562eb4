/*
 * Checks CryptoHelper against decryption done directly with the JDK ciphers. A request built for a
 * server key is opened here with the server's private key and AES. A reply sealed by the reply
 * helper below is opened by both decryptResponse and decryptResponseJson. The null and empty cases
 * are checked as well. The tests run under Robolectric.
 */
package com.valdetec.lib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.valdetec.lib.model.SecMsgReq;
import com.valdetec.lib.model.SecMsgResp;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The secure message that every server call rests on: RSA PKCS#1 wrapping an AES-128/CBC key
 * with a zero IV; requests carry byte arrays, replies Base64 strings.
 */
@RunWith(RobolectricTestRunner.class)
public class CryptoHelperTest {

    private final CryptoHelper crypto = CryptoHelper.getInstance();
    private final Gson gson = SaUtil.createGson();

    @Test
    public void keysExchangedAsDecimalStringsCarryARequestAndItsReply() throws Exception {
        KeyPair server = crypto.generateKeyPair();
        KeyPair client = crypto.generateKeyPair();
        // The keys travel and are stored as decimal modulus and exponent, as UserService keeps them.
        RSAPublicKey serverPub = (RSAPublicKey) server.getPublic();
        // Rebuilding the key from decimal text shows that a key sent as strings still encrypts a
        // request the server's private key can open.
        PublicKey serverKeyOnClient = crypto.getPublicKey2(new BigInteger(serverPub.getModulus().toString()),
                new BigInteger(serverPub.getPublicExponent().toString()));
        RSAPrivateKey clientPriv = (RSAPrivateKey) client.getPrivate();
        // The private key is rebuilt from only its modulus and private exponent.
        PrivateKey clientKeyFromDb = crypto.getPrivateKey2(clientPriv.getModulus(), clientPriv.getPrivateExponent());

        String json = "{\"userId\":7,\"username\":\"ann@example.com\",\"refId\":-1}";
        String wire = gson.toJson(crypto.buildRequest(0, serverKeyOnClient, json, 1));
        // Gson writes the request's wrapped key as a JSON number array, while replies carry Base64
        // strings.
        assertTrue(wire.contains("\"secKey\":[") && wire.contains("\"status\":1"));

        SecMsgReq req = gson.fromJson(wire, SecMsgReq.class);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, server.getPrivate());
        // Unwrapping with the server's private key must give exactly 16 bytes, an AES-128 key.
        byte[] aesKey = rsa.doFinal(req.getSecKey());
        assertEquals(16, aesKey.length);
        assertEquals(json, new String(aes(Cipher.DECRYPT_MODE, aesKey, req.getMsg()), StandardCharsets.UTF_8));

        // The non-ASCII character checks that reply bytes are decoded as UTF-8.
        String reply = "{\"userId\":7,\"accCode\":\"Zé\"}";
        String respJson = gson.toJson(reply(client.getPublic(), reply, 4));
        // Both entry points must give the same text: one takes the raw JSON, the other the parsed
        // SecMsgResp.
        assertEquals(reply, crypto.decryptResponseJson(clientKeyFromDb, respJson));
        assertEquals(reply, crypto.decryptResponse(clientKeyFromDb, gson.fromJson(respJson, SecMsgResp.class)));
    }

    @Test
    public void missingKeyOrReplyGivesNull() throws Exception {
        KeyPair client = crypto.generateKeyPair();
        // A null key or a null reply gives null rather than an exception.
        assertNull(crypto.decryptResponse(null, reply(client.getPublic(), "{}", 4)));
        assertNull(crypto.decryptResponse(client.getPrivate(), null));
        // An empty body is no reply at all.
        assertNull(crypto.decryptResponseJson(client.getPrivate(), ""));
        // Before the server key is known the request goes out without a key.
        assertTrue(!gson.toJson(crypto.buildRequest(0, null, "{}", 1)).contains("secKey"));
    }

    private static byte[] aes(int mode, byte[] key, byte[] in) throws Exception {
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The IV must match the one the helper under test uses, or the ciphertexts would not
        // agree.
        aes.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        return aes.doFinal(in);
    }

    /**
     * Builds a reply as a server would: a random AES key is wrapped with RSA for the client and
     * Base64-encoded. The JSON is encrypted under that key and Base64-encoded. The status is set
     * as given, and 4 reads as VALID.
     */
    private static SecMsgResp reply(PublicKey clientKey, String json, int status) throws Exception {
        byte[] aesKey = new byte[16];
        // A new random key for each reply, so no check rests on a fixed key.
        new java.security.SecureRandom().nextBytes(aesKey);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, clientKey);
        SecMsgResp resp = new SecMsgResp();
        resp.setSecKey(Base64.getEncoder().encodeToString(rsa.doFinal(aesKey)));
        resp.setMsg(Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, aesKey, json.getBytes(StandardCharsets.UTF_8))));
        resp.setStatus(status);
        return resp;
    }
}
