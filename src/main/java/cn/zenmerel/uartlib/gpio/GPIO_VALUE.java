/*
 * Level of a GPIO pin, HIGH or LOW, whether read or driven.
 */
package cn.zenmerel.uartlib.gpio;

public enum GPIO_VALUE {
    HIGH,
    LOW
}
