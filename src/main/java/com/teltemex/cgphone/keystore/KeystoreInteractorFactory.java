/*
 * Picks the keystore backend from the running Android API level. Any backend other than
 * PlainKeyStore must end up with a key pair. If checking for the pair or creating it fails, the
 * factory falls back to PlainKeyStore, so createInteractor never throws a KeystoreException.
 */
package com.teltemex.cgphone.keystore;

import android.content.Context;
import android.os.Build;

import com.teltemex.cgphone.keystore2.LegacyKeyStore;
import com.teltemex.cgphone.keystore2.MarshmallowKeyStore;
import com.teltemex.cgphone.keystore2.PlainKeyStore;
import com.dorsarex.logging.Log2;

public final class KeystoreInteractorFactory implements KeystoreInteractorProvider {
    private final Context context;

    public KeystoreInteractorFactory(Context context) {
        this.context = context;
    }

    @Override
    public final KeystoreInteractor createInteractor() {
        KeystoreInteractor interactor;
        int sdkInt = Build.VERSION.SDK_INT;
        // API 23 and up gets MarshmallowKeyStore, below 18 gets PlainKeyStore, and 18 to 22 gets
        // LegacyKeyStore. For example, API 21 fails both tests and takes LegacyKeyStore.
        if (sdkInt >= Build.VERSION_CODES.M) {
            Log2.debug("Keystore", "Instantiating Android 6 and above keystore interactor");
            interactor = new MarshmallowKeyStore(this.context);
        } else if (sdkInt < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Log2.debug("Keystore", "Instantiating dummy no-keystore interactor");
            interactor = new PlainKeyStore();
        } else {
            Log2.debug("Keystore", "Instantiating keystore interactor for Android 4 and 5");
            interactor = new LegacyKeyStore(this.context);
        }
        // PlainKeyStore has no key pair to check, so it is returned as is.
        if (!(interactor instanceof PlainKeyStore)) {
            try {
                // A key pair is generated only when none exists, so any existing pair is reused.
                if (!interactor.hasKeyPair()) {
                    try {
                        interactor.generateKeyPair();
                    } catch (KeystoreInteractor.KeystoreException e) {
                        e.printStackTrace();
                        Log2.error("Keystore", "Unable to create keypair");
                        Log2.debug("Keystore", "Falling back to no-keystore interactor");
                        // Falling back means KeyManager.isKeystoreHealthy will report false for
                        // this interactor.
                        interactor = new PlainKeyStore();
                    }
                }
            } catch (KeystoreInteractor.KeystoreException e2) {
                e2.printStackTrace();
                Log2.error("Keystore", "Unable to check for key pair existence");
                Log2.debug("Keystore", "Falling back to no-keystore interactor");
                // The same fallback applies when the existence check itself fails.
                interactor = new PlainKeyStore();
            }
        }
        return interactor;
    }
}
