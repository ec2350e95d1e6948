/*
 * A checked exception that carries only a message string.
 */
package cn.zenmerel.uartlib.exception;

public class UartLibException extends Exception {
    public UartLibException(String message) {
        super(message);
    }
}
