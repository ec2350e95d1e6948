package cn.zenmerel.uartlib.callback;

import android.hardware.usb.UsbDevice;

/**
 * USB device attach, detach and permission results.
 */
public interface IUsbStateChange {
    void usbDeviceAttach(UsbDevice device);

    void usbDeviceDetach(UsbDevice device);

    void usbDevicePermission(UsbDevice device, boolean isGranted);
}
