/*
 * Runs a five-step provisioning exchange with the server on its own daemon thread. Each step makes
 * one ProvisioningClient request, reads the result the client leaves in its package-visible
 * fields, and reports progress or failure to the optional listener. The steps must run in this
 * order. The first step seeds the SecurityPolicy with the server fingerprint that later steps
 * check against each new connection's certificates, and the certificate step needs the
 * provisioning data and CA certificate fetched before it. run stops at the first failing step or
 * at an interrupt seen between steps, and hands the data to the result callback only after all
 * five succeed.
 */
package com.teltemex.cgphone.provisioning;

import com.teltemex.cgphone.provisioning.payload.ProvisioningData;
import com.teltemex.cgphone.provisioning.payload.ServerFingerprint;
import com.dorsarex.logging.Log2;
import com.dorsarex.voipengine.VoIpEngine;
import com.dorsarex.voipengine.provisioning.CertificateManager;
import com.dorsarex.voipengine.provisioning.SecurityPolicy;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.security.cert.Certificate;

/**
 * Provisioning workflow.
 * 1. Authenticate Server and exchange fingerprints
 * 2. Retrieve ProvisioningData
 * 3. Retrieve Server CA Certificate
 * 4. Post a client certificate request and import the issued Client Certificate
 * 5. Confirm Provisioning is done.
 * <p/>
 * <p/>
 * Implementation of {@link Thread} that executes the provisioning steps of a client with the
 * server one after another.
 */
public final class ProvisioningThread extends Thread {
  private final ProvisioningCallback callback;
  /**
   * Built from the secret. It supplies the client and activation fingerprints sent to the server
   * and keeps the server fingerprint that authenticateServer computes, which
   * verifyServerFingerprint then relies on.
   */
  private final SecurityPolicy securityPolicy;
  private final ProvisioningClient client;
  private final CertificateManager certificateManager;
  /**
   * Certificate directory; it is handed unchanged to the result callback, which resolves the same
   * ProvisioningFile names against it.
   */
  private final String baseDir;
  /**
   * Not final because interrupt sets it to null; every use below checks for null first, so
   * progress events stop once the thread is interrupted.
   */
  private ProvisioningListener listener;
  /**
   * Starts as an empty instance and is replaced in retrieveProvisioningData with what the client
   * parsed. postClientCertificate later reads the full name, user name and domain from it.
   */
  private ProvisioningData provisioningData = new ProvisioningData();

  /**
   * Ctor
   *
   * @param listener        callback implementation for receiving progress information
   * @param resultCallback  callback implementation for processing of the provisioned values
   * @param secret          secret the security policy is created from
   * @param server          server address to provision against
   * @param certificatePath path of the directory to store the generated keys and certificates in
   * @param voIpEngine      voip engine for generating the client certificates and requests
   */
  public ProvisioningThread(final ProvisioningListener listener, final ProvisioningCallback resultCallback,
                            final String secret, final String server,
            final String certificatePath, final VoIpEngine voIpEngine) {
    this.listener = listener;
    this.callback = resultCallback;
    this.baseDir = certificatePath;
    // Adding the thread id gives each run a distinct name, and every log line below is prefixed
    // with it. As a daemon thread it does not keep the JVM alive.
    this.setName("ProvisioningThread" + this.getId());
    this.setDaemon(true);
    this.securityPolicy = new SecurityPolicy(secret);
    // The manager gets the same three resolved paths that EnrollmentApplier later stores in the
    // preferences, so the key and certificates it writes are the files the engine is pointed at.
    this.certificateManager = new CertificateManager(voIpEngine,
            ProvisioningFile.CLIENT_CERT.resolvePath(certificatePath),
            ProvisioningFile.CLIENT_KEY.resolvePath(certificatePath),
            ProvisioningFile.CA_CERT.resolvePath(certificatePath));
    this.client = new ProvisioningClient(server);

    // The server address is logged but the secret is replaced by a fixed mask.
    Log2.info("Provisioning",
            String.format("%s:  + Provisioning: \"%s\" with \"%s\"", this.getName(), server, "****"));
  }

  /**
   * Codes with a specific meaning reach the listener as onErrorStatus with the code itself;
   * NOT_FOUND and any other value fall through to the generic onProvisioningFailed. Callers pass
   * it only codes their own switch did not handle.
   */
  private void handleErrorStatus(final HttpResponseCode httpResponseCode) {
    switch (httpResponseCode) {
      case ALREADY_ACTIVATED:
      case WRONG_CODE_OR_FINGERPRINT:
      case CSR_INVALID:
      case METHOD_NOT_ALLOWED:
      case MAX_ATTEMPTS:
      case BLACKLISTED:
        if (null != this.listener) {
          this.listener.onErrorStatus(httpResponseCode);
        }
        break;

      case NOT_FOUND:
      default:
        if (null != this.listener) {
          this.listener.onProvisioningFailed();
        }
    }
  }

  /**
   * Takes the certificates of the client's most recent request and asks the security policy to
   * validate them. Steps two to five call this after every 200 response, so a failed check stops
   * the run with a mismatch event even though the server answered OK.
   */
  private boolean verifyServerFingerprint() {
    boolean success = false;
    final Certificate[] certs = this.client.getServerCertificates();

    if (!this.securityPolicy.validateServerFingerprint(certs)) {
      //ABORT
      Log2.info("Provisioning", String.format("%s: Server fingerprint mismatch!", this.getName()));
      if (null != this.listener) {
        this.listener.onServerFingerprintMismatch();
      }
    } else {
      success = true;
    }

    return success;
  }

  /**
   * Run method for the thread. Actually does the provisioning process.
   */
  @Override
  public final void run() {
    // Each step has already notified the listener before returning false, so run only logs and
    // returns.
    if (!this.authenticateServer()) {
      Log2.info("Provisioning", String.format("%s: Provisioning aborted in server authentication step with error", this.getName()));
      return;
    }

    // Interruption is checked only between steps; a request already in progress is not cancelled.
    // isInterrupted leaves the flag set.
    if (this.isInterrupted()) {
      Log2.info("Provisioning", String.format("%s: Provisioning aborted by user in server authentication step with error", this.getName()));
      return;
    }

    if (!this.retrieveProvisioningData()) {
      Log2.info("Provisioning", String.format("%s: Provisioning aborted in provisioning data retrieval step with error", this.getName()));
      return;
    }

    if (this.isInterrupted()) {
      Log2.info("Provisioning", String.format("%s: Provisioning aborted by user in provisioning data retrieval step with error", this.getName()));
      return;
    }

    if (!this.retrieveCaCertificate()) {
      Log2.info("Provisioning", String.format("%s: Provisioning aborted in server CA certificate retrieval step with error", this.getName()));
      return;
    }

    if (this.isInterrupted()) {
      Log2.info("Provisioning", String.format("%s: Provisioning aborted by user in server CA certificate retrieval step with error", this.getName()));
      return;
    }

    if (!this.postClientCertificate()) {
      Log2.info("Provisioning", String.format("%s: Provisioning aborted in provisioning data retrieval step with error", this.getName()));
      return;
    }

    if (this.isInterrupted()) {
      Log2.info("Provisioning", String.format("%s: Provisioning aborted by user in provisioning data retrieval step with error", this.getName()));
      return;
    }

    if (!this.confirmProvisioning()) {
      Log2.info("Provisioning", String.format("%s: Provisioning aborted in confirmation step with error.", this.getName()));
      return;
    }

    if (this.isInterrupted()) {
      Log2.info("Provisioning", String.format("%s: Provisioning aborted by user in confirmation step with error.", this.getName()));
      return;
    }

    // The callback runs on this thread before onProvisioningConfirmed, so the listener hears of
    // success only after the provisioned data has been handed over.
    this.callback.onProvisioned(this.provisioningData, this.baseDir);
    if (null != this.listener) {
      this.listener.onProvisioningConfirmed();
    }
    Log2.debug("Provisioning", String.format("%s: End of provisioning run", this.getName()));
  }

  /**
   * Authenticates the provisioning server against the client side stored information.
   *
   * @return true if the server could be authenticated, otherwise false
   */
  private boolean authenticateServer() {
    HttpResponseCode responseCode;
    boolean success = false;

    // Sent as the clientFingerprint query parameter of the first request.
    final String clientFingerprint = this.securityPolicy.getClientFingerprint();

    try {
      responseCode = this.client.authenticate(clientFingerprint);

      switch (responseCode) {
        case OK:
          // The client fills this only on a 200 response, from the parsed JSON body, so it can
          // still be null here.
          final ServerFingerprint serverFprint = this.client.serverFingerprint;
          final String activationFingerprint;
          if (null != serverFprint) {
            activationFingerprint = serverFprint.getFingerPrint();
          } else {
            activationFingerprint = null;
          }

          final Certificate[] certs = this.client.getServerCertificates();
          // The reference fingerprint is computed from the certificates presented on this very
          // connection, and the later verifyServerFingerprint calls are checked against it.
          this.securityPolicy.calculateInitialServerFingerprint(certs);

          // If any piece is missing, the peer is not treated as a provisioning server: the
          // listener gets a generic failure and success stays false.
          if (null == serverFprint
                  || null == activationFingerprint
                  || 0 == certs.length
                  || null == this.securityPolicy.getServerFingerprint()
                  || "".equals(this.securityPolicy.getServerFingerprint()) ) {
            Log2.info("Provisioning", String.format("%s: Not a valid provisioning server!", this.getName()));
            if (null != this.listener) {
              this.listener.onProvisioningFailed();
            }
            break;
          }

          // The fingerprint the server reports in its body must equal the one computed locally
          // from its certificate chain. For example, if both read "AB12" the server counts as
          // authenticated; any difference raises a mismatch event instead.
          if (!activationFingerprint.equals(this.securityPolicy.getServerFingerprint())) {
            Log2.info("Provisioning", String.format("%s: Fingerprint reported by server doesn't match fingerprint calculated from server certificates!", this.getName()));
            Log2.trace("Provisioning", String.format("%s: expected: %s", this.getName(), this.securityPolicy.getServerFingerprint()));
            Log2.trace("Provisioning", String.format("%s: received: %s", this.getName(), activationFingerprint));
            if (null != this.listener) {
              this.listener.onServerFingerprintMismatch();
            }
          } else {
            Log2.debug("Provisioning", String.format("%s: Reported and calculated server fingerprints match: %s", this.getName(), activationFingerprint));
            if (null != this.listener) {
              this.listener.onServerAuthenticated();
            }
            success = true;
          }
          break;

        default:
          this.handleErrorStatus(responseCode);
      }
    } catch (final UnknownHostException e) {
      if (null != this.listener) {
        this.listener.onConnectionError();
      }
    } catch (final IOException e) {
      Log2.error("Provisioning", String.format("%s: %s", this.getName(), e.getLocalizedMessage()));
      Log2.logThrowable(e);
      if (null != this.listener) {
        this.listener.onConnectionError();
      }
    }

    return success;
  }

  /**
   * Downloads the provisioning data.
   *
   * @return true if the provisioning data could be fetched, otherwise false.
   */
  private boolean retrieveProvisioningData() {
    HttpResponseCode responseCode;
    boolean success = false;

    // The activation fingerprint is placed in the URL path of this and every later request.
    final String activationFingerprint = this.securityPolicy.getActivationFingerprint();

    try {
      responseCode = this.client.fetchProvisioningData(activationFingerprint);

      switch (responseCode) {
        case OK:
          // Assigned before it is checked, so after a failure the field may be null or invalid;
          // run stops at that point and never reads it.
          this.provisioningData = this.client.provisioningData;
          // The fingerprint is checked before the data, so a foreign server is reported as a
          // mismatch rather than as bad provisioning data.
          boolean proceed = this.verifyServerFingerprint();
          if (proceed) {
            if (null == this.provisioningData
                    || !this.provisioningData.isValid()) {
              Log2.info("Provisioning", String.format("%s: No valid provisioning data! Wrong server? Are we outdated?", this.getName()));
              if (null != this.listener) {
                this.listener.onProvisioningFailed();
              }
            } else {
              Log2.debug("Provisioning", String.format("%s: Got provisioning data:%n%s", this.getName(), this.provisioningData.toString()));
              if (null != this.listener) {
                this.listener.onProvisioningDataReceived();
              }
              success = true;
            }
          }
          break;

        default:
          this.handleErrorStatus(responseCode);
          break;
      }
    } catch (final IOException e) {
      Log2.error("Provisioning", String.format("%s: %s", this.getName(), e.getLocalizedMessage()));
      Log2.logThrowable(e);
      if (null != this.listener) {
        this.listener.onConnectionError();
      }
    }

    return success;
  }

  /**
   * Downloads the servers CA certificate.
   *
   * @return true if the CA certificate was successfully downloaded.
   */
  private boolean retrieveCaCertificate() {
    HttpResponseCode responseCode;
    boolean success = false;

    final String activationFingerprint = this.securityPolicy.getActivationFingerprint();

    try {
      responseCode = this.client.fetchCaCertificate(activationFingerprint);

      switch (responseCode) {
        case OK:
          boolean proceed = this.verifyServerFingerprint();

          if (proceed) {
            // The client sets this field only on a 200 response, from the body lines joined with
            // newlines. An empty string here means the body had no lines.
            final String caCert = this.client.caCertificate;
            if (null == caCert || "".equals(caCert)) {
              Log2.info("Provisioning", String.format("%s: No valid server CA certificate!", this.getName()));
              if (null != this.listener) {
                this.listener.onCertificateError();
              }
            } else {
              Log2.debug("Provisioning", String.format("%s: Got server CA certificate", this.getName()));
              if (null != this.listener) {
                this.listener.onCaCertificateReceived();
              }
              success = true;
            }
          }
          break;

        default:
          this.handleErrorStatus(responseCode);
          break;
      }
    } catch (final IOException e) {
      Log2.error("Provisioning", String.format("%s: %s", this.getName(), e.getLocalizedMessage()));
      Log2.logThrowable(e);
      if (null != this.listener) {
        this.listener.onConnectionError();
      }
    }

    return success;
  }

  /**
   * Generates a client certificate request and sends it to the server to generate a client
   * certificate.
   *
   * @return true if the client certificate was successfully generated and verifies.
   */
  private boolean postClientCertificate() {
    HttpResponseCode responseCode;
    boolean success = false;

    final String activationFingerprint = this.securityPolicy.getActivationFingerprint();

    // create client certificate request
    try {
      // The URI embedded in the certificate request is built from the account data received in
      // step two.
      final String zrtpAbUri = SecurityPolicy.getZrtpAbUri(this.provisioningData.getFullName(),
              this.provisioningData.getUserName(),
              this.provisioningData.getDomain());
      final String clientCsr = this.certificateManager.generateCertificateRequestWithUri(zrtpAbUri).getRequest();

      responseCode = this.client.postCsr(activationFingerprint, clientCsr);

      switch (responseCode) {
        // In this step a 403 is reported as a certificate error rather than going through
        // handleErrorStatus.
        case WRONG_CODE_OR_FINGERPRINT:
          if (null != this.listener) {
            this.listener.onCertificateError();
          }
          break;
        case OK:
          final boolean proceed = this.verifyServerFingerprint();
          if (proceed) {
            // Imports the newly issued client certificate together with the CA certificate kept by
            // the same client since step three. Returning false here counts as a certificate
            // error, not a server error.
            final boolean accepted = this.certificateManager.importCertificate(this.client.clientCertificate, this.client.caCertificate);
            if (accepted) {
              Log2.trace("Provisioning", String.format("%s: Server accepted our certificate.", this.getName()));
              if (null != this.listener) {
                this.listener.onClientCertificateAccepted();
              }
              success = true;
            } else {
              Log2.trace("Provisioning", String.format("%s: Something went wrong verifying certificates!", this.getName()));
              if (null != this.listener) {
                this.listener.onCertificateError();
              }
            }
          }
          break;
        default:
          this.handleErrorStatus(responseCode);
          break;
      }
    } catch (final IOException e) {
      Log2.error("Provisioning", String.format("%s: %s", this.getName(), e.getLocalizedMessage()));
      Log2.logThrowable(e);
      if (null != this.listener) {
        this.listener.onConnectionError();
      }
    }

    return success;
  }

  /**
   * Performs confirmation step with the provisioning server. Informs server that we are done with
   * provisioning actions and returns result.
   *
   * @return true, if the confirmation step was successful, otherwise false.
   */
  private boolean confirmProvisioning() {
    HttpResponseCode responseCode;
    boolean success = false;

    final String activationFingerprint = this.securityPolicy.getActivationFingerprint();

    try {
      // A PUT with no request body; only the response code and the fingerprint check decide the
      // outcome.
      responseCode = this.client.confirmActivation(activationFingerprint);

      switch (responseCode) {
        case OK:
          final boolean proceed = this.verifyServerFingerprint();
          if (proceed) {
            Log2.trace("Provisioning", String.format("%s: Confirmation acknowledged. Extension is now activated", this.getName()));
            success = true;
          }
          break;

        default:
          this.handleErrorStatus(responseCode);
          break;
      }
    } catch (final IOException e) {
      Log2.error("Provisioning", String.format("%s: %s", this.getName(), e.getLocalizedMessage()));
      Log2.logThrowable(e);
      if (null != this.listener) {
        this.listener.onConnectionError();
      }
    }

    return success;
  }

  /**
   * Delegates the call to the parent implementation and then dereferences the listener.
   */
  @Override
  public final void interrupt() {
    // The interrupt flag set here is what run checks between steps. Clearing the listener
    // afterwards stops any further callbacks to it.
    super.interrupt();
    this.listener = null;
  }

  /**
   * {@link Enum} declaring the filenames stored on the file system in the given certificate path.
   */
  public enum ProvisioningFile {
    /**
     * File names inside the certificate directory for the CA certificate, the client certificate
     * and the client private key.
     */
    CA_CERT("ca.cert"), CLIENT_CERT("client.pem"), CLIENT_KEY("client.key");

    private final String fileName;

    ProvisioningFile(final String fileName) {
      this.fileName = fileName;
    }

    /**
     * Constructs final filename for the given base-path
     *
     * @param basePath base path to resolve actual filename against
     * @return path to the file pointed to by {@link ProvisioningFile} instance
     */
    public final String resolvePath(final String basePath) {
      // Joins the two with the platform separator; for example "/data/certs" with CLIENT_KEY gives
      // "/data/certs/client.key" where the separator is '/'.
      return basePath + File.separator + this.fileName;
    }
  }
}
