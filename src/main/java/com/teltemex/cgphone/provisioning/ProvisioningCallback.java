package com.teltemex.cgphone.provisioning;

import com.teltemex.cgphone.provisioning.payload.ProvisioningData;

/**
 * Simple interface to allow the {@link ProvisioningThread} to provide successful provisioned
 * information to the embedding software.
 */
public interface ProvisioningCallback {
  /**
   * Executed if the provisioning process succeeded and all information is available.
   *
   * @param provisioningData          Provisioned account information.
   * @param pathToCertificateStoreDir Path to certificate / enrollment data store.
   */
  void onProvisioned(ProvisioningData provisioningData,
                     String pathToCertificateStoreDir);
}
