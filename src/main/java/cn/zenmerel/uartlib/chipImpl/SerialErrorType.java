package cn.zenmerel.uartlib.chipImpl;

/**
 * The line errors a chip reports on its interrupt endpoint and the drivers count per port.
 */
public enum SerialErrorType {
    OVERRUN,
    PARITY,
    FRAME
}
