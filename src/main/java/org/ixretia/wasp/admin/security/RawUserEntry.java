package org.ixretia.wasp.admin.security;

/**
 * A user and its encoded properties, as the protected-store service hands them out.
 */
public class RawUserEntry {

    private final String userId;
    private final UserProperty[] properties;

    /**
     * Keeps the given array itself, not a copy, so later changes to it show through getProperties.
     */
    public RawUserEntry(String userId, UserProperty[] properties) {
        this.userId = userId;
        this.properties = properties;
    }

    public String getUserId() {
        return userId;
    }

    public UserProperty[] getProperties() {
        return properties;
    }
}
