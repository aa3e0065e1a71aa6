package com.teltemex.cgphone.provisioning;

/**
 * Receives the progress and the failures of a {@link ProvisioningThread}, and keeps the thread so
 * that it can be interrupted.
 */
public interface ProvisioningListener {

    void onServerAuthenticated();

    void onProvisioningDataReceived();

    void onCaCertificateReceived();

    void onClientCertificateAccepted();

    void onProvisioningConfirmed();

    /** The server answered with an error code. */
    void onErrorStatus(HttpResponseCode code);

    void onProvisioningFailed();

    void onServerFingerprintMismatch();

    void onConnectionError();

    void onCertificateError();

    Thread getWorkerThread();

    void setWorkerThread(Thread thread);
}
