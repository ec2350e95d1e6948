/*
 * A checked exception that carries only a message string.
 */
package cn.zenmerel.uartlib.exception;

public class GPIOException extends Exception {
    public GPIOException(String message) {
        super(message);
    }
}
