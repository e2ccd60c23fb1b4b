/*
 * Stand-in for the host server runtime, which can't be had: the attachment type of its older
 * service interfaces.
 */
package org.idoox.wasp;

import java.io.InputStream;

public class MessageAttachment extends org.idoox.wasp.types.MessageAttachment {

    public MessageAttachment(InputStream data) {
        super(data);
    }
}
