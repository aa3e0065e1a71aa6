package com.dorsarex.voipengine.chat;

/**
 * An attachment of an {@link EsimMessage}. The subclasses only tell the kind of attachment apart.
 */
public class EsimAttachment {
    private String mimeType = "application/octet-stream";

    public String getMimeType() {
        return mimeType;
    }
}
