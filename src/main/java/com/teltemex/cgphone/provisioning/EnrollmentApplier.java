package com.teltemex.cgphone.provisioning;

import android.util.Base64;

import com.google.common.base.Preconditions;
import com.google.common.io.Closeables;
import com.google.common.io.Files;
import com.google.common.io.OutputSupplier;
import com.teltemex.cgphone.core.AppConfigManager;
import com.teltemex.cgphone.provisioning.payload.ProvisioningData;
import com.dorsarex.logging.Log2;
import com.dorsarex.settings.SettingsTransaction;
import com.dorsarex.voipengine.VoIpEngine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * {@link ProvisioningCallback} that stores the account information of the {@link ProvisioningData}
 * bundle as well as the paths to the provisioned certificates and hands the enrollment data to the
 * VoIP engine.
 * <b>Note:</b> For the enrollment data this implementation uses a temporary file on the file system
 * which is deleted after it has been imported by the VoIP engine.
 */
public final class EnrollmentApplier implements ProvisioningCallback {

  private final VoIpEngine voipEngine;
  private final SettingsTransaction accountStore;
  private final SettingsTransaction provisionStore;

  /**
   * Ctor
   *
   * @param appConfigManager instance of application configuration manager
   * @param voipEngine       instance of the VoIP engine
   */
  public EnrollmentApplier(final AppConfigManager appConfigManager,
                           final VoIpEngine voipEngine) {
    this.voipEngine = voipEngine;
    this.accountStore = appConfigManager.getAccountPreferences();
    this.provisionStore = appConfigManager.getAppPreferences();
  }

  @Override
  public final void onProvisioned(final ProvisioningData provisioningData,
                                  final String pathToCertificateDirectory) {
    try {
      // Store account data
      this.accountStore.suspend();
      this.accountStore.setString("accUsername", provisioningData.getUserName());
      this.accountStore.setString("accDomain", provisioningData.getDomain());
      this.accountStore.setString("accPassword", provisioningData.getPassword());
      this.accountStore.setString("accExtension", provisioningData.getExtension());
      this.accountStore.setString("accDisplayName", provisioningData.getFullName());
      this.accountStore.resume();

      // prepare to deliver enrollment bundle to engine
      final File enrollmentFile = new File(pathToCertificateDirectory + "/enrollment.dat");
      final byte[] enrollmentData = Base64.decode(provisioningData.getZrtp(), Base64.DEFAULT);
      Preconditions.checkNotNull(enrollmentFile);
      final OutputSupplier<FileOutputStream> outputSupplier = Files.newOutputStreamSupplier(enrollmentFile);
      Preconditions.checkNotNull(enrollmentData);
      final OutputStream stream = outputSupplier.getOutput();
      try {
        stream.write(enrollmentData);
      } catch (final Throwable throwable) {
        // close quietly and rethrow the original failure
        Closeables.close(stream, true);
        throw throwable;
      }
      Closeables.close(stream, false);

      // Provision engine with the enrollment bundle
      this.voipEngine.importEnrollmentBundle(enrollmentFile.getAbsolutePath());

      // delete temporary enrollment file
      final boolean deleted = enrollmentFile.delete();
      if (!deleted) {
        Log2.error("Provisioning", "Unable to delete enrollment file!");
      }

      // increment provision attempts counter
      final int provisionAttempts = this.provisionStore.getInt("provisionAttempts", 0);

      this.provisionStore.suspend();
      this.provisionStore.setString("pathToSASSignCert",
              ProvisioningThread.ProvisioningFile.CLIENT_CERT.resolvePath(pathToCertificateDirectory));
      this.provisionStore.setString("pathToSASSignKey",
              ProvisioningThread.ProvisioningFile.CLIENT_KEY.resolvePath(pathToCertificateDirectory));
      this.provisionStore.setString("pathToCAFile",
              ProvisioningThread.ProvisioningFile.CA_CERT.resolvePath(pathToCertificateDirectory));
      this.provisionStore.setInt("provisionAttempts", provisionAttempts + 1);
      this.provisionStore.resume();

    } catch (final IOException e) {
      Log2.error("Provisioning", String.format("Error processing provisioning data: %s", e.getMessage()));
      Log2.logThrowable(e);
    }
  }
}
