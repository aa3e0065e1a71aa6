package com.teltemex.cgphone.core;

import com.teltemex.cgphone.keystore.SecretKeysProvider;

/**
 * Interface that can be used to notify about the result of an operation
 * 
 */
public interface ResultHandler {
	/**
	 * Handles a result of the operation
	 * @param result {@link SecretKeysProvider} instance received on completion
	 */
	void handleResult(SecretKeysProvider result);
}
