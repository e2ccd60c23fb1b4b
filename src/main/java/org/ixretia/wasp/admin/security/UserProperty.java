package org.ixretia.wasp.admin.security;

/**
 * A user property: its name and its value encoded by the property's serializer.
 */
public class UserProperty {

    private String propertyName;
    private byte[] propertyValue;

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public byte[] getPropertyValue() {
        return propertyValue;
    }

    /**
     * The array is stored as given, not copied. Both fields stay null until set.
     */
    public void setPropertyValue(byte[] propertyValue) {
        this.propertyValue = propertyValue;
    }
}
