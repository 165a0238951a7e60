/*
 * Unchecked exception that carries only a message, with no cause.
 */
package ixririo.plugins.forine.games;

public class ServerNotFoundException extends RuntimeException {

    public ServerNotFoundException(String message) {
        super(message);
    }

}
