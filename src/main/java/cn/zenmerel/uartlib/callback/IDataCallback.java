package cn.zenmerel.uartlib.callback;

/**
 * Receives the data read from a serial port of the chip.
 */
public interface IDataCallback {
    void onData(int serialNumber, byte[] buffer, int length);
}
