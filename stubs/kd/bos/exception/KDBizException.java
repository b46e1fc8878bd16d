/*
 * Stand-in for the host platform's business exception: thrown by a validator or plug-in, it stops
 * the whole operation with its message.
 */
package kd.bos.exception;

public class KDBizException extends KDException {
    public KDBizException(String message) {
        super(message);
    }
}
