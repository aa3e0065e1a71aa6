/*
 * Derives fingerprints from an activation code with SHA-256 and HMAC-SHA256, and uses them to pin
 * a server certificate. The client and activation fingerprints are computed on first request and
 * cached, with the empty string meaning "not yet computed". Server trust needs two calls in order.
 * calculateInitialServerFingerprint records a value from a first chain, and
 * validateServerFingerprint recomputes it from a later chain, trusting only an equal, non-empty
 * match.
 */
package com.dorsarex.voipengine.provisioning;

import android.util.Base64;

import com.dorsarex.logging.Log2;

import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SecurityPolicy {
	private static final String HMAC_NAME = "HmacSHA256";
	private static final String HASH_NAME = "SHA-256";
	private static final Charset CHARSET = Charset.forName("US-ASCII");
	private static final String TAG = "SecurityPolicy";
	private static final int BASE64_OPTS = Base64.NO_WRAP;

	private String clientFingerprint = "";
	private String serverFingerprint = "";
	private final String activationCode;
	private String activationFingerprint = "";
	private boolean serverTrusted = false;
	
	public SecurityPolicy(String activationCode) {
		this.activationCode = activationCode;
	}

	private static SecretKeySpec makeKey(byte[] key) {
		return new SecretKeySpec(key, HMAC_NAME);
	}
	
	/**
	 * HMAC-SHA256 over the message's US-ASCII bytes; a missing algorithm or a rejected key ends
	 * the process instead of returning.
	 */
	private static byte[] encode(Key key, String message) {
		byte[] mac = {};
	    try {
  			Mac hmac = Mac.getInstance(HMAC_NAME);
			hmac.init(key);
			mac = hmac.doFinal(CHARSET.encode(message).array());
		} catch (NoSuchAlgorithmException e) {
			//Can't happen Android has HmacSHA256
			e.printStackTrace();
			System.exit(1);
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			System.exit(1);
		}
		return mac;
	}
	
	/**
	 * Hashes the message in the platform default charset, unlike encode; a missing algorithm ends
	 * the process.
	 */
	private static byte[] hash(String message) {
		byte[] digest = {};
		try {
			MessageDigest messageDigest = MessageDigest.getInstance(HASH_NAME);
			messageDigest.update(message.getBytes(Charset.defaultCharset()));
			digest = messageDigest.digest();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			Log2.error(TAG, String.format("Android doesn't support %s?!", HASH_NAME));
			System.exit(1);
		}
		return digest;
	}
	
	private static String hexify(byte [] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// Adding 0x100 forces three hex digits, so substring(1) keeps two with a leading zero.
			// For example, byte 0x0a gives 266, then "10a", then "0a". 32 digest bytes make 64
			// characters.
			sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
		}
		return sb.toString();
	}
	
	/**
	 * ZRTP Authentication Database entry.
	 */
	public static String getZrtpAbUri(String calleeDisplayName, String calleeUsername, String calleeDomain) {
		return String.format("%s %s@%s", calleeDisplayName, calleeUsername, calleeDomain);
	}
	
	private void calculateClientFingerprint() {
		byte[] hashAc = hash(this.activationCode);
		// The key is the SHA-256 of the activation code and the message is a fixed label, so the
		// result depends only on the activation code.
		byte[] hmacCf = encode(makeKey(hashAc), "Client Fingerprint");
		
		this.clientFingerprint = Base64.encodeToString(hmacCf, BASE64_OPTS);
	}
	
	public String getClientFingerprint() {
		if ("".equals(clientFingerprint)) {
			calculateClientFingerprint();
		}
		return this.clientFingerprint;
	}
	
	private String calculateServerFingerprint(Certificate... chain) {
		X509Certificate ourCert = null;
		// With no break, the last X509Certificate in the chain is used, not the first.
		for (Certificate c : chain) {
			if (c instanceof X509Certificate) {
				ourCert = (X509Certificate) c;
			}
		}
		if (ourCert == null) {
			Log2.info(TAG, "Didn't receive X509 certificates!");
			// Every failure path returns the empty string, which validateServerFingerprint never
			// counts as a match.
			return "";
		}
		byte[] encoded = null;
		try {
			encoded = ourCert.getEncoded();
		} catch (CertificateEncodingException e) {
			Log2.info(TAG, "Received certificate is invalid!");
			return "";
		}
		String hashB64 = "";
		try {
			MessageDigest digester = MessageDigest.getInstance(HASH_NAME);
			digester.update(encoded);
			byte[] digested = digester.digest();
			hashB64 = Base64.encodeToString(digested, BASE64_OPTS);
		} catch (NoSuchAlgorithmException nsae) {
			Log2.error(TAG, "Unsupported hash algorithm: " + HASH_NAME);
			return "";
		}
		
		// The Base64 SHA-256 of the certificate's encoding is joined with the activation code and
		// hashed again, so the pin depends on both.
		byte[] digest = hash(hashB64 + this.activationCode);
		return Base64.encodeToString(digest, BASE64_OPTS);
	}
	
	public final void calculateInitialServerFingerprint(Certificate... chain) {
		this.serverFingerprint = calculateServerFingerprint(chain);
	} 
	
	public final boolean validateServerFingerprint(Certificate... chain) {
		String fp = calculateServerFingerprint(chain);
		// Until calculateInitialServerFingerprint has stored a non-empty value, this sets
		// serverTrusted to false.
		this.serverTrusted = this.serverFingerprint.equals(fp) && !"".equals(this.serverFingerprint) && !"".equals(fp);
		return isServerTrusted();
	}

	private boolean isServerTrusted() {
		return serverTrusted;
	}

	public String getServerFingerprint() {
		return this.serverFingerprint;
	}
	
	private void calculateActivationFingerprint() {
		byte[] digest = hash(this.activationCode);
		this.activationFingerprint = hexify(digest);
	}
	
	public String getActivationFingerprint() {
		if ("".equals(this.activationFingerprint)) {
			calculateActivationFingerprint();
		}
		return this.activationFingerprint;
	}

	public String getActivationFingerprintPW(String password) {
		Log2.trace(TAG, "Building activation fingerprint");
		// Not cached: each call hashes the activation code followed by the password and returns
		// the digest as 44 Base64 characters without line breaks.
		byte[] digest = hash(this.activationCode + password);
		return Base64.encodeToString(digest, BASE64_OPTS);
	}
}
