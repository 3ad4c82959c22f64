/*
 * Checked exception signalling that a port or name yields no usable push-to-talk source.
 */
package cnt.forcom.micpttdevice.impl;

public class NotRightPortException extends Exception {

    public NotRightPortException(String message) {
        super(message);
    }

    public NotRightPortException() {
    }
}
