/*
 * Direction of a GPIO pin: IN reads the pin, OUT drives it.
 */
package cn.zenmerel.uartlib.gpio;

public enum GPIO_DIR {
    IN,
    OUT
}
