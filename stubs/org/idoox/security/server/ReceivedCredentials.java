/*
 * Stand-in for the host server runtime, which can't be had: the credentials received with the
 * current call.
 */
package org.idoox.security.server;

import javax.security.auth.Subject;

import org.idoox.security.Credentials;

public class ReceivedCredentials extends Credentials {

    public ReceivedCredentials(Subject subject) {
        super(subject);
    }
}
