/*
 * Holds the six SIP account strings of a provisioning payload (domain, full name, user name,
 * password, extension and ZRTP id), each starting as an empty string. It exposes them through
 * getters, an indented multi-line text form and a completeness check.
 */
package com.teltemex.cgphone.provisioning.payload;

/**
 * SIP account data carried by the provisioning payload.
 */
public class ProvisioningData {
    private String domain   = "";
    private String fullName = "";
    private String userName = "";
    private String password = "";
    private String extension = "";
    private String zrtp     = "";

    public String getDomain() {
        return domain;
    }

    public String getFullName() {
        return fullName;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getExtension() {
        return extension;
    }

    public String getZrtp() {
        return zrtp;
    }

    @Override
    public String toString() {
        // Each field goes on its own line with a four-space indent, in the order domain,
        // extension, full name, password, user name, ZRTP ID, with no trailing newline.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder
                .append("    Domain: ").append(domain).append('\n')
                .append("    Extension: ").append(extension).append('\n')
                .append("    Full Name: ").append(fullName).append('\n')
                .append("    Password: ").append(password).append('\n')
                .append("    User Name: ").append(userName).append('\n')
                .append("    ZRTP ID: ").append(zrtp);

        return stringBuilder.toString();
    }

    /**
     * True only when none of the six fields equals the empty string; a value made only of spaces
     * still counts as present.
     */
    public boolean isValid() {
        return !(
                "".equals(domain)    ||
                "".equals(extension) ||
                "".equals(fullName)  ||
                "".equals(password)  ||
                "".equals(userName)  ||
                "".equals(zrtp));
    }
}
