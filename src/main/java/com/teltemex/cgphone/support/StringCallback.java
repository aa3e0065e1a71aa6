package com.teltemex.cgphone.support;

/**
 * Callback that presents a String.
 */
public interface StringCallback {
  /**
   * Accept a string.
   */
  void accept(final String string);
}
