/*
 * Turns a certificate request made by the engine into three files: the CA certificate, the client
 * certificate and the request's private key. It keeps them only if the engine verifies them.
 * generateCertificateRequestWithUri must run before importCertificate, because the import reads
 * the key from the stored request. After a write failure or failed verification all three paths
 * are deleted, with failed deletes only logged.
 */
package com.dorsarex.voipengine.provisioning;

import com.dorsarex.logging.Log2;
import com.dorsarex.voipengine.VoIpEngine;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class CertificateManager {
	private static final String TAG = "CertificateManager";
	private final VoIpEngine engine;
	/**
	 * Set only by generateCertificateRequestWithUri and read by importCertificate; null until the
	 * first request.
	 */
	private CSR csr;
	private final String zrtpCertificatePath;
	private final String zrtpCertificateKeyPath;
	private final String zrtpCaPath;

	public CertificateManager(VoIpEngine engine, String zrtpCertificatePath, String zrtpCertificateKeyPath, String zrtpCaPath) {
		this.engine = engine;
		this.zrtpCertificatePath = zrtpCertificatePath;
		this.zrtpCertificateKeyPath = zrtpCertificateKeyPath;
		this.zrtpCaPath = zrtpCaPath;
	}

	/**
	 * Generates a new certificate request for the given URI.
	 * 
	 * @return the new certificate request
	 */
	public CSR generateCertificateRequestWithUri(String uri) {
		// Each call replaces the stored request, so the next import uses the key of the most
		// recent request.
		this.csr = this.engine.generateCSR(uri);
		return this.csr;
	}
	
	/**
	 * Stores the client certificate, the CA certificate and the key of the last certificate
	 * request and verifies them. If saving or verification fails, the files are deleted.
	 * @return true, if the certificate was saved and verified.
	 */
	public boolean importCertificate(String clientCertificate, String caCertificate) {
		boolean saved = false;
		String clientKey = this.csr.getKey();
		// An empty answer, or one starting with "Error", skips saving and verification and returns
		// false, leaving files already at the paths untouched.
		if (!"".equals(clientCertificate) && !clientCertificate.startsWith("Error")) {
			try {
				saveFiles(clientCertificate, caCertificate, clientKey);
			} catch (IOException e) {
				// Removes whatever part of the set was written before the failure; paths never
				// created only log a delete error.
				deleteFiles();
				return saved;
			}
			// Verify the certs and keep them only if they are valid.
			boolean valid = engine.verifyClientCert(this.zrtpCaPath, this.zrtpCertificatePath, this.zrtpCertificateKeyPath);
			if (!valid) {
				deleteFiles();
			} else {
				saved = true;
			}
		}
		return saved;
	}
	
	/**
	 * Writes the CA certificate, the client certificate, then the key, closing each writer in
	 * finally; a failing step stops the later ones and the exception reaches the caller.
	 */
	private void saveFiles(String clientCertificate, String caCertificate, String clientKey) throws IOException {
		{
			Log2.debug(TAG, "Saving CA certificate to " + this.zrtpCaPath);
			FileWriter fw = new FileWriter(this.zrtpCaPath);
            try {
    			fw.write(caCertificate); 
    			fw.flush();
            } catch(IOException e){
                throw e;
            } finally {
    			fw.close();
            }
		}
		{
			Log2.debug(TAG, "Saving client certificate to " + this.zrtpCertificatePath);
			FileWriter fw = new FileWriter(this.zrtpCertificatePath);
            try {
    			fw.write(clientCertificate); 
    			fw.flush();
            } catch(IOException e){
                throw e;
            } finally {
    			fw.close();
            }
		}
		{
			Log2.debug(TAG, "Saving client key to " + this.zrtpCertificateKeyPath);
			FileWriter fw = new FileWriter(this.zrtpCertificateKeyPath);
            try {
    			fw.write(clientKey); 
    			fw.flush(); 
            } catch(IOException e){
                throw e;
            } finally {
    			fw.close();
            }
		}
	}
	
	/**
	 * Tries all three deletes even when an earlier one fails; failures are logged, not thrown.
	 */
	private void deleteFiles() {
		Log2.debug(TAG, "Deleting CA certificate at " + this.zrtpCaPath);
		File f = new File(this.zrtpCaPath);
		if (!f.delete()) {
			Log2.error(TAG, "Unable to delete CA certificate at " + this.zrtpCaPath);
		}
		Log2.debug(TAG, "Deleting client certificate at " + this.zrtpCertificatePath);
		f = new File(this.zrtpCertificatePath);
		if (!f.delete()) {
			Log2.error(TAG, "Unable to delete client certificate at " + this.zrtpCertificatePath);
		}
		Log2.debug(TAG, "Deleting client private key at " + this.zrtpCertificateKeyPath);
		f = new File(this.zrtpCertificateKeyPath);
		if (!f.delete()) {
			Log2.error(TAG, "Unable to delete client private key at " + this.zrtpCertificateKeyPath);
		}
	}
}
