/*
 * Gives each alias's key as a Base64 string, built on a KeyManager that this object creates with
 * itself as the loss listener. When the keystore is lost, it wipes the app's databases through the
 * settings source and passes the loss on to the outer listener. It then deletes the call log, chat
 * and preferences key files, so KeyManager generates new keys for them.
 */
package com.teltemex.cgphone.keystore;

import android.util.Base64;

import com.teltemex.cgphone.SettingsSource;
import com.dorsarex.logging.Log2;

public final class SecretKeysProvider implements KeystoreLossListener {
    public final KeyManager keyManager;
    private final SettingsSource environment;
    private final KeystoreLossListener lossListener;

    public SecretKeysProvider(KeystoreInteractorProvider keystoreProvider,
                              KeyFileStore fileStore, SettingsSource environment, KeystoreLossListener lossListener) {
        this.environment = environment;
        this.lossListener = lossListener;
        // Only these two arguments are checked; environment and lossListener may be null until a
        // loss occurs.
        if (keystoreProvider == null || fileStore == null) {
            throw new IllegalArgumentException("Error creating SecretKeysProvider instance - arguments can not be null");
        }
        KeystoreInteractor interactor = keystoreProvider.createInteractor();
        this.keyManager = new KeyManager(interactor, fileStore, this);
    }

    public final String getEncodedKey(String alias) {
        // Flag 0 is Base64.DEFAULT, which wraps long output with line breaks and ends it with a
        // newline.
        return Base64.encodeToString(this.keyManager.getKeyForAlias(alias), 0);
    }

    @Override
    public final void onKeystoreLost(KeyFileStore fileStore) {
        Log2.warn("Keystore", "We lost our KeyStore!!!");
        Log2.error("Keystore", "Going to delete all encrypting databases because of keystore lost");
        // Data encrypted under the old keys cannot be read once the keystore is lost, so the
        // databases are deleted before the keys.
        this.environment.reset();
        this.lossListener.onKeystoreLost(fileStore);
        Log2.error("Keystore", "Going to delete and re-create all keys because of keystore lost");
        // With these files gone, KeyManager.ensureKey writes new keys for these aliases on their
        // next request.
        fileStore.delete("com.teltemex.cgphone.alias.calllog");
        fileStore.delete("com.teltemex.cgphone.alias.chat");
        fileStore.delete("com.teltemex.cgphone.alias.preferences");
    }
}
