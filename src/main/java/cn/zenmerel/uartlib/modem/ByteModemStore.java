/*
 * Keeps, per USB device, one byte of modem state and one flow-control flag for each serial index.
 * It uses two concurrent maps keyed by device, whose values are ordinary maps keyed by index. init
 * must run for a device before setModem, setFlow, getModem or getFlow, because those only touch
 * indexes that init created and throw UartLibException otherwise. remove drops both records, after
 * which the getters throw again until init is called anew. Callers share one store through
 * getInstance; an object built with the public constructor has maps of its own.
 */
package cn.zenmerel.uartlib.modem;

import android.hardware.usb.UsbDevice;

import cn.zenmerel.uartlib.exception.UartLibException;
import cn.zenmerel.uartlib.util.Logger;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 按设备保存各串口的modem状态(字节)和流控状态
 */
public class ByteModemStore {

    /**
     * The outer key is the device; the inner key is the serial index from 0 to serialCount minus
     * 1, as laid out by init.
     */
    private ConcurrentHashMap<UsbDevice, HashMap<Integer, Byte>> modemRecords;
    private ConcurrentHashMap<UsbDevice, HashMap<Integer, Boolean>> flowRecords;

    /**
     * volatile so a thread that sees a non-null instance also sees its maps fully built.
     */
    private static volatile ByteModemStore instance;

    public ByteModemStore() {
        modemRecords = new ConcurrentHashMap<>();
        flowRecords = new ConcurrentHashMap<>();
    }


    public static ByteModemStore getInstance() {
        if (instance == null) {
            synchronized (ByteModemStore.class) {
                // Checked again under the lock so two threads that both passed the first test
                // create only one store.
                if (instance == null) {
                    instance = new ByteModemStore();
                }
            }
        }
        return instance;
    }

    public void remove(UsbDevice device) {
        modemRecords.remove(device);
        flowRecords.remove(device);
    }


    public void init(UsbDevice device, int serialCount) {
        // An existing record is kept as is, so a second init with another serialCount neither
        // resizes nor resets it. Example: init with 2 gives indexes 0 and 1 set to 0 and false; a
        // count of 0 or less gives empty maps, on which every set and get for that device throws.
        if (!modemRecords.containsKey(device)) {
            HashMap<Integer, Byte> modemRecord = new HashMap<>();
            for (int i = 0; i < serialCount; i++) {
                modemRecord.put(i, (byte) 0);
            }
            modemRecords.put(device, modemRecord);
        } else Logger.debug("the device already has modem record");
        if (!flowRecords.containsKey(device)) {
            HashMap<Integer, Boolean> flowRecord = new HashMap<>();
            for (int i = 0; i < serialCount; i++) {
                flowRecord.put(i, false);
            }
            flowRecords.put(device, flowRecord);
        } else Logger.debug("the device already has flow record");
    }

    public void setModem(UsbDevice device, int serialNumber, byte modem) throws UartLibException {
        if (modemRecords.containsKey(device)) {
            HashMap<Integer, Byte> modemRecord = modemRecords.get(device);
            // Only indexes made by init can be written; index 2 on a two-port device throws
            // instead of adding an entry.
            if (modemRecord != null && modemRecord.containsKey(serialNumber)) {
                modemRecord.put(serialNumber, modem);
                modemRecords.put(device, modemRecord);
            } else throw new UartLibException("this device has no modem record about the serial");
        } else throw new UartLibException("this device has no modem record");
    }

    public void setFlow(UsbDevice device, int serialNumber, boolean flow) throws UartLibException {
        if (flowRecords.containsKey(device)) {
            HashMap<Integer, Boolean> flowRecord = flowRecords.get(device);
            if (flowRecord != null && flowRecord.containsKey(serialNumber)) {
                flowRecord.put(serialNumber, flow);
                flowRecords.put(device, flowRecord);
            } else throw new UartLibException("this device has no modem record about the serial");
        } else throw new UartLibException("this device has no flow record");
    }

    public byte getModem(UsbDevice device, int serialNumber) throws UartLibException {
        if (modemRecords.containsKey(device)) {
            HashMap<Integer, Byte> modemRecord = modemRecords.get(device);
            if (modemRecord != null && modemRecord.containsKey(serialNumber)) {
                Byte result = modemRecord.get(serialNumber);
                // Checked before unboxing, so a null entry turns into UartLibException rather than
                // a NullPointerException.
                if (result != null) {
                    return result;
                } else throw new UartLibException("this serial's modem is null");
            } else throw new UartLibException("this device has no modem record about the serial");
        } else throw new UartLibException("this device has no modem record");
    }

    public boolean getFlow(UsbDevice device, int serialNumber) throws UartLibException {
        if (flowRecords.containsKey(device)) {
            HashMap<Integer, Boolean> flowRecord = flowRecords.get(device);
            if (flowRecord != null && flowRecord.containsKey(serialNumber)) {
                Boolean result = flowRecord.get(serialNumber);
                if (result != null) {
                    return result;
                } else throw new UartLibException("this serial's flow is null");
            } else throw new UartLibException("this device has no flow record about the serial");
        } else throw new UartLibException("this device has no flow record");
    }
}
