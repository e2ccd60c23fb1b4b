/*
 * Stand-in for the host server runtime, which can't be had: a message attachment holding one
 * stream of data.
 */
package org.idoox.wasp.types;

import java.io.InputStream;

public class MessageAttachment {

    private InputStream data;

    public MessageAttachment() {
    }

    public MessageAttachment(InputStream data) {
        this.data = data;
    }

    /**
     * Returns the one stream the attachment holds, the same on every call.
     */
    public InputStream getData() {
        return data;
    }

    public void setData(InputStream data) {
        this.data = data;
    }
}
