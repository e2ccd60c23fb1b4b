/*
 * Stand-in for the host server runtime, which can't be had: the credentials of a caller.
 */
package org.idoox.security;

import javax.security.auth.Subject;

/**
 * Credentials holding the caller's authenticated subject.
 */
public class Credentials {

    private final Subject subject;

    public Credentials(Subject subject) {
        this.subject = subject;
    }

    public Subject getSubject() {
        return subject;
    }
}
