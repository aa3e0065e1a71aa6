package com.dorsarex.voipengine.provisioning;

/**
 * Certificate signing request. The subject is set on construction; the native createCSR reads it
 * and fills in the PEM request and the PEM private key in place.
 */
public class CSR {
    public String subject;
    public String request;
    public String key;

    public CSR(String subject) {
        this.subject = subject;
    }

    public String getRequest() {
        return request;
    }

    public String getKey() {
        return key;
    }
}
