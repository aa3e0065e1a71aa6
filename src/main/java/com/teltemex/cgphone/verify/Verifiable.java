/*
 * Declares a single check reporting whether an object's state is valid.
 */
package com.teltemex.cgphone.verify;

public interface Verifiable {

	boolean isValid();

}
