/*
 * A checked exception that carries only a message string.
 */
package cn.zenmerel.uartlib.exception;

public class NoPermissionException extends Exception {
    public NoPermissionException(String message) {
        super(message);
    }
}
