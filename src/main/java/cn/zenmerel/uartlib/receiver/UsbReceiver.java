/*
 * Forwards USB attach and detach broadcasts, and the library's own permission broadcast, to a
 * single registered IUsbStateChange listener. Any other action is ignored.
 */
package cn.zenmerel.uartlib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import cn.zenmerel.uartlib.callback.IUsbStateChange;

/**
 * Turns USB attach, detach and the library's permission result into IUsbStateChange calls.
 */
public class UsbReceiver extends BroadcastReceiver {
    private IUsbStateChange stateListener;

    public void setStateListener(IUsbStateChange stateListener) {
        this.stateListener = stateListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (stateListener == null) {
            // With no listener set, the broadcast is dropped, so events that arrive before
            // setStateListener are lost.
            return;
        }
        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        String action = intent.getAction();
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            stateListener.usbDeviceAttach(device);
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            stateListener.usbDeviceDetach(device);
        } else if ("cn.zenmerel.uartlib.permission".equals(action)) {
            // A permission intent without EXTRA_PERMISSION_GRANTED counts as denied through the
            // false default.
            stateListener.usbDevicePermission(device, intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        }
    }
}
