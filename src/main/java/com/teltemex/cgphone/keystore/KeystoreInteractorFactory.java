package com.teltemex.cgphone.keystore;

import android.content.Context;
import android.os.Build;

import com.teltemex.cgphone.keystore2.LegacyKeyStore;
import com.teltemex.cgphone.keystore2.MarshmallowKeyStore;
import com.teltemex.cgphone.keystore2.PlainKeyStore;
import com.dorsarex.logging.Log2;

/**
 * Picks an interactor by API level: 23 and up, 18 to 22, or a no-keystore PlainKeyStore below 18.
 */
public final class KeystoreInteractorFactory implements KeystoreInteractorProvider {
    private final Context context;

    public KeystoreInteractorFactory(Context context) {
        this.context = context;
    }

    @Override
    public final KeystoreInteractor createInteractor() {
        KeystoreInteractor createAndroidKeyStore;
        int i = Build.VERSION.SDK_INT;
        if (i >= 23) {
            Log2.debug("Keystore", "Instantiating Android 6 and above keystore interactor");
            createAndroidKeyStore = new MarshmallowKeyStore(this.context);
        } else if (i < 18) {
            Log2.debug("Keystore", "Instantiating dummy no-keystore interactor");
            createAndroidKeyStore = new PlainKeyStore();
        } else {
            Log2.debug("Keystore", "Instantiating keystore interactor for Android 4 and 5");
            createAndroidKeyStore = new LegacyKeyStore(this.context);
        }
        // Any failure while checking for or generating the key pair degrades to PlainKeyStore
        // instead of throwing. The caller therefore always receives an interactor. PlainKeyStore
        // is never asked for a key pair.
        if (!(createAndroidKeyStore instanceof PlainKeyStore)) {
            try {
                if (!createAndroidKeyStore.hasKeyPair()) {
                    try {
                        // This inner catch covers generation, while the outer catch covers
                        // hasKeyPair.
                        createAndroidKeyStore.generateKeyPair();
                    } catch (KeystoreInteractor.KeystoreException e) {
                        e.printStackTrace();
                        Log2.error("Keystore", "Unable to create keypair");
                        Log2.debug("Keystore", "Falling back to no-keystore interactor");
                        createAndroidKeyStore = new PlainKeyStore();
                    }
                }
            } catch (KeystoreInteractor.KeystoreException e2) {
                e2.printStackTrace();
                Log2.error("Keystore", "Unable to check for key pair existence");
                Log2.debug("Keystore", "Falling back to no-keystore interactor");
                createAndroidKeyStore = new PlainKeyStore();
            }
        }
        return createAndroidKeyStore;
    }
}
