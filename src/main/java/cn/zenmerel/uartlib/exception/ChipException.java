/*
 * A checked exception that carries only a message string.
 */
package cn.zenmerel.uartlib.exception;

public class ChipException extends Exception {
    public ChipException(String message) {
        super(message);
    }
}
