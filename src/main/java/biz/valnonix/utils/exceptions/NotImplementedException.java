/*
 * Unchecked exception for stub methods; the no-argument constructor supplies a fixed default
 * message.
 */
package biz.valnonix.utils.exceptions;

/**
 * used for stubs
 */
public class NotImplementedException extends RuntimeException {

    public NotImplementedException() {
        super("Not implemented yet");
    }

    public NotImplementedException(String message) {
        super(message);
    }
}
