/*
 * Stand-in for the host server runtime, which can't be had: the context the server gives a service
 * it starts.
 */
package org.idoox.webservice.server;

public interface WebServiceContext {
}
