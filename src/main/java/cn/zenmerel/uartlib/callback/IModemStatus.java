package cn.zenmerel.uartlib.callback;

/**
 * Receives the line errors and modem line changes a chip reports for a serial port.
 */
public interface IModemStatus {
    void onFrameError(int serialNumber);

    void onOverrunError(int serialNumber);

    void onParityError(int serialNumber);

    void onStatusChanged(int serialNumber, boolean isDCDRaised, boolean isDSRRaised, boolean isCTSRaised, boolean isRINGRaised);
}
