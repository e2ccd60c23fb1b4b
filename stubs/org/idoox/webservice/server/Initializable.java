/*
 * Stand-in for the host server runtime, which can't be had: a service the server initializes when
 * it starts it and destroys when it stops it.
 */
package org.idoox.webservice.server;

public interface Initializable {

    public void init(WebServiceContext context);

    public void destroy();
}
