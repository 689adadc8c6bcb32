/*
 * Unchecked exception that the Gatekeeper client throws when building, sending or checking a
 * request fails, so callers need no throws clauses.
 */
package org.n52.security.service.gatekeeper.client;

public class GatekeeperClientException extends RuntimeException {

    public GatekeeperClientException() {
        super();
    }

    public GatekeeperClientException(String message, Throwable cause) {
        super(message, cause);
    }

    public GatekeeperClientException(String message) {
        super(message);
    }

    public GatekeeperClientException(Throwable cause) {
        super(cause);
    }

}
