/*
 * A lookup of named values that also carries a target URI and a name.
 */
package app.query.exec.request;

import app.query.Lookup;

import java.net.URI;

public interface Request extends Lookup {

    URI getUri();

    String getName();
}
