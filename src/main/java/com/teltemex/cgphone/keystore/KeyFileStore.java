/*
 * Key files addressed by alias: an existence check, deletion, and streams for writing and reading
 * one key's bytes.
 */
package com.teltemex.cgphone.keystore;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

public interface KeyFileStore {
    void delete(String alias);
    boolean exists(String alias);
    OutputStream openOutput(String alias) throws FileNotFoundException;
    InputStream openInput(String alias) throws FileNotFoundException;
}
