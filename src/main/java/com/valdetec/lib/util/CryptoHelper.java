/*
 * Wraps a hybrid RSA/AES scheme for secure messages. getInstance creates the single instance and
 * sets up an RSA key-pair generator and an AES key generator; buildRequest encrypts a message with
 * a fresh AES key and wraps that key with the caller's RSA public key, while decryptResponse and
 * decryptResponseJson undo the same steps with a private key. Each cipher step logs and returns
 * null on failure instead of throwing, so callers must check results. Two helpers rebuild RSA keys
 * from modulus and exponent.
 */
package com.valdetec.lib.util;

import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.valdetec.lib.model.SecMsgReq;
import com.valdetec.lib.model.SecMsgResp;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoHelper{

	/**
	 * Singleton holder; buildRequest and the decrypt methods call through it, so getInstance must
	 * run before them.
	 */
	private static CryptoHelper instance;
	/**
	 * Stays null until initKeys succeeds; generateKeyPair depends on it.
	 */
	private static KeyPairGenerator keyPairGenerator;
	/**
	 * Stays null until initKeys succeeds; generateAesKey, and so buildRequest, depends on it.
	 */
	private static KeyGenerator aesKeyGenerator;
	private static String rsaAlgorithm="RSA";
	private static String aesAlgorithm="AES";
	private static Gson gson=SaUtil.createGson();

	/**
	 * Both encrypt and decrypt paths use these exact transforms, so changing one breaks round
	 * trips with the peer that uses the other.
	 */
	private static String aesTransform="AES/CBC/PKCS5Padding";
	private static String rsaTransform="RSA/ECB/PKCS1Padding";

	/**
	 * Log prefix, assigned by the constructor to the class's simple name, so it is null until the
	 * first instance exists.
	 */
	private static String tag;

	private CryptoHelper(){
		this.tag = getClass().getSimpleName();
	}
	/**
	 * Lazily creates the instance and runs initKeys once; synchronized so concurrent first calls
	 * do not build two instances.
	 */
	public static synchronized CryptoHelper getInstance(){
		if (instance==null){
			instance = new CryptoHelper();
			instance.initKeys();
		}
		return instance;
	}

	/**
	 * Returns the plain bytes, or null when the key does not match, the input is not a valid
	 * PKCS#1 block, or the cipher fails; the exception is only logged.
	 */
	private synchronized byte[] decryptRsa(PrivateKey privateKey,
			byte[] ins) {
		byte[] result = null;
		try {
			Cipher cipher = Cipher.getInstance(rsaTransform);
			cipher.init(Cipher.DECRYPT_MODE, privateKey);
			result = cipher.doFinal(ins);
		} catch (Exception e) {
			Log.i("SwiftApp",tag+".Decrypt(PrivateKey privateKey, byte[] ins)---->Exception"+e.getMessage()+">");
		}
		return result;
	}

	/**
	 * A null public key skips encryption and returns null; with PKCS#1 padding a 2048-bit key
	 * takes at most 245 input bytes, ample for a 16-byte AES key.
	 */
	private synchronized byte[] encryptRsa(PublicKey publicKey,
			byte[] ins) {
		byte[] result = null;		
		if(publicKey!=null){
			Cipher cipher;
			try {
				cipher = Cipher.getInstance(rsaTransform);
				cipher.init(Cipher.ENCRYPT_MODE, publicKey);
				result = cipher.doFinal(ins);
			} catch (Exception e) {
				Log.i("SwiftApp",tag+".Encrypt(PrivateKey privateKey, byte[] ins)--->Exception"+e.getMessage()+">");
			}
		}	
		return result;
	}
	
	private byte[] encryptAes(SecretKey secretKey, byte[] ins){
    	byte[] result = null;
        Cipher aesCipher;
		try {
			aesCipher = Cipher.getInstance(aesTransform);
			// The IV is a block-size byte array (16 bytes for AES) built the same way in
			// decryptAes; both sides must construct it identically or the first block decrypts
			// wrongly.
			aesCipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(new byte[aesCipher.getBlockSize()]));
	        result = aesCipher.doFinal(ins);
		} catch (Exception e) {
			Log.i("SwiftApp",tag+".encryptAES(SecretKey secretKey, byte[] ins)---->Exception-->"+e.getMessage()+">");
		}
        return result;
    }
	/**
	 * Returns null on a wrong key or corrupt data, since doFinal checks the PKCS5 padding.
	 */
	private byte[] decryptAes(SecretKey secretKey, byte[] ins){
    	byte[] result = null;
        Cipher aesCipher;
		try {
			aesCipher = Cipher.getInstance(aesTransform);
			aesCipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[aesCipher.getBlockSize()]));
	        result = aesCipher.doFinal(ins);			
		} catch (Exception e) {
			Log.i("SwiftApp",tag+".decryptAES(SecretKey secretKey, byte[] ins)---->Exception-->"+e.getMessage()+">");
		}
        return result;
    }

	
	/**
	 * Called once from getInstance; fixes key sizes at 2048 bits for RSA pairs and 128 bits for
	 * AES keys.
	 */
	private void initKeys(){
		try {
			keyPairGenerator = KeyPairGenerator.getInstance(rsaAlgorithm);
			keyPairGenerator.initialize(2048);
			aesKeyGenerator = KeyGenerator.getInstance(aesAlgorithm);
			aesKeyGenerator.init(128);
		} catch (NoSuchAlgorithmException e) {
		}
	}
	/**
	 * Each call yields a new random AES key, so every request carries its own session key.
	 */
	private SecretKey generateAesKey(){
    		return aesKeyGenerator.generateKey();    	
    }
	
	/**
	 * Steps: new AES key, RSA-wrap its raw encoded bytes with pk, AES-encrypt the message bytes in
	 * the platform default charset, then copy code and status. If pk is null or a cipher fails,
	 * the matching field is null; a null msg throws.
	 */
	public SecMsgReq buildRequest(int msgCode,PublicKey pk,String msg,int msgStatus){
    	SecretKey secKey = generateAesKey();
    	SecMsgReq sm = new SecMsgReq();
    	sm.setMsgCode(msgCode);
    	sm.setSecKey(instance.encryptRsa(pk,secKey.getEncoded()));
    	sm.setMsg(instance.encryptAes(secKey, msg.getBytes()));
    	sm.setStatus(msgStatus);
    	return sm;
    }
    
	/**
	 * Reverses buildRequest for a response: the secKey and msg fields arrive as Base64 text, are
	 * decoded, the AES key is unwrapped with privateKey and then applied to the message. Null
	 * inputs or any failed step give null; the text is decoded with the platform default charset,
	 * matching how buildRequest encodes.
	 */
	public String decryptResponse(PrivateKey privateKey, SecMsgResp msr){
    	if (privateKey==null || msr==null)
    			return null;    	
        byte[] keyBytes = instance.decryptRsa(privateKey, Base64.decode(msr.getSecKey().getBytes(), Base64.DEFAULT));
        if (keyBytes==null)
        	return null;
     // reconstruct the key for the message that used it
        SecretKey secKey = new SecretKeySpec(keyBytes, aesAlgorithm);
        byte[] decryptedBytes = instance.decryptAes(secKey, Base64.decode(msr.getMsg().getBytes(), Base64.DEFAULT));
        if (decryptedBytes==null)
        	return null;
        return new String(decryptedBytes);
    }

	/**
	 * Parses json into a SecMsgResp with the shared Gson, then follows the same steps as
	 * decryptResponse; only a null parse result is checked up front, not privateKey.
	 */
	public String decryptResponseJson(PrivateKey privateKey, String json){
        SecMsgResp msr = gson.fromJson(json, SecMsgResp.class);
        if(msr==null)
    			return null;
        byte[] keyBytes = instance.decryptRsa(privateKey, Base64.decode(msr.getSecKey().getBytes(), Base64.DEFAULT));
        if (keyBytes==null)
        	return null;
     // reconstruct the key for the message that used it
        SecretKey secKey = new SecretKeySpec(keyBytes, aesAlgorithm);
        byte[] decryptedBytes = instance.decryptAes(secKey, Base64.decode(msr.getMsg().getBytes(), Base64.DEFAULT));
        if (decryptedBytes==null)
        	return null;
        return new String(decryptedBytes);
    }

	/**
	 * Builds an RSA private key from its modulus and private exponent; returns null if the spec is
	 * rejected.
	 */
	public PrivateKey getPrivateKey2(BigInteger modulus, BigInteger privateExponent) {
		PrivateKey key = null;
		RSAPrivateKeySpec keySpec = new RSAPrivateKeySpec(modulus,privateExponent);
		try {
			KeyFactory	keyFactory = KeyFactory.getInstance(rsaAlgorithm);
			key = keyFactory.generatePrivate(keySpec);
		} catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
			Log.i("SwiftApp",tag+".getPrivateKey(...)---->Exception"+e.getMessage()+">");
		}
		return key;
	}


	/**
	 * Each call returns a new 2048-bit pair from the generator set up by initKeys.
	 */
	public synchronized KeyPair generateKeyPair(){
				return keyPairGenerator.genKeyPair();		
	}

	/**
	 * Public-key counterpart of getPrivateKey2, built from modulus and public exponent; returns
	 * null on failure.
	 */
	public PublicKey getPublicKey2(BigInteger modulus, BigInteger publicExponent)
	 {
		PublicKey key = null;
		RSAPublicKeySpec keySpec = new RSAPublicKeySpec(modulus, publicExponent);
		try {
			KeyFactory keyFactory = KeyFactory.getInstance(rsaAlgorithm);
			key = keyFactory.generatePublic(keySpec);
		} catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
			Log.i("SwiftApp",tag+".getPublicKey(...)---->Exception"+e.getMessage()+">");
		}
		return key;
	 }


	
}
