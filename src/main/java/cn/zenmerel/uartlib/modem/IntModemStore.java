/*
 * Keeps, per USB device, an int of modem state and a flow-control flag for each serial index, in
 * the same two-level layout of a concurrent map by device holding plain maps by index. init must
 * create a device's entries first. The modem accessors throw UartLibException for an unknown
 * device or index, while setFlow and getFlow only log. A missing write is ignored and a missing
 * read returns false, so a false flow result does not show whether the record exists. getInstance
 * hands out the shared store.
 */
package cn.zenmerel.uartlib.modem;

import android.hardware.usb.UsbDevice;

import cn.zenmerel.uartlib.exception.UartLibException;
import cn.zenmerel.uartlib.util.Logger;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 按设备保存各串口的modem状态和流控状态
 */
public class IntModemStore {

    private ConcurrentHashMap<UsbDevice, HashMap<Integer, Integer>> modemRecords;
    private ConcurrentHashMap<UsbDevice, HashMap<Integer, Boolean>> flowRecords;

    /**
     * volatile together with the second null test under the class lock makes getInstance create a
     * single shared store even when threads race.
     */
    private static volatile IntModemStore instance;

    public IntModemStore() {
        modemRecords = new ConcurrentHashMap<>();
        flowRecords = new ConcurrentHashMap<>();
    }

    public static IntModemStore getInstance() {
        if (instance == null){
            synchronized (IntModemStore.class){
                if (instance == null) {
                    instance = new IntModemStore();
                }
            }
        }
        return instance;
    }

    /**
     * Drops both records together; afterwards getModem throws and getFlow returns false until init
     * runs again.
     */
    public void remove(UsbDevice device) {
        modemRecords.remove(device);
        flowRecords.remove(device);
    }

    /**
     * Fills indexes 0 to serialCount minus 1 with 0 and false, and leaves untouched any record a
     * device already has.
     */
    public void init(UsbDevice device, int serialCount) {
        if (!modemRecords.containsKey(device)) {
            HashMap<Integer, Integer> modemRecord = new HashMap<>();
            for (int i = 0; i < serialCount; i++) {
                modemRecord.put(i, 0);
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

    public void setModem(UsbDevice device, int serialNumber, int modem) throws UartLibException {
        if (modemRecords.containsKey(device)) {
            HashMap<Integer, Integer> modemRecord = modemRecords.get(device);
            // An index outside those init created throws, so a set never grows the record.
            if (modemRecord != null && modemRecord.containsKey(serialNumber)) {
                modemRecord.put(serialNumber, modem);
                modemRecords.put(device, modemRecord);
            } else throw new UartLibException("this device has no modem record about the serial");
        } else throw new UartLibException("this device has no modem record");
    }

    /**
     * Unlike setModem this never throws; an unknown device or index is logged and the value is
     * dropped.
     */
    public void setFlow(UsbDevice device, int serialNumber, boolean flow) {
        if (flowRecords.containsKey(device)) {
            HashMap<Integer, Boolean> flowRecord = flowRecords.get(device);
            if (flowRecord != null && flowRecord.containsKey(serialNumber)) {
                flowRecord.put(serialNumber, flow);
                flowRecords.put(device, flowRecord);
            } else Logger.debug("this device has no modem record about the serial");
        } else Logger.debug("this device has no flow record");
    }

    public int getModem(UsbDevice device, int serialNumber) throws UartLibException {
        if (modemRecords.containsKey(device)) {
            HashMap<Integer, Integer> modemRecord = modemRecords.get(device);
            if (modemRecord != null && modemRecord.containsKey(serialNumber)) {
                Integer modem = modemRecord.get(serialNumber);
                if (modem != null) {
                    return modem;
                } else throw new UartLibException("this serial's modem is null");
            } else throw new UartLibException("this device has no modem record about the serial");
        } else throw new UartLibException("this device has no modem record");
    }

    /**
     * All three failure branches log and fall back to false, the same value init stores for flow
     * off.
     */
    public boolean getFlow(UsbDevice device, int serialNumber) {
        if (flowRecords.containsKey(device)) {
            HashMap<Integer, Boolean> flowRecord = flowRecords.get(device);
            if (flowRecord != null && flowRecord.containsKey(serialNumber)) {
                Boolean flow = flowRecord.get(serialNumber);
                if (flow != null) {
                    return flow;
                } else {
                    Logger.debug("this serial's flow is null");
                    return false;
                }
            } else {
                Logger.debug("this device has no flow record about the serial");
                return false;
            }
        } else {
            Logger.debug("this device has no flow record");
            return false;
        }
    }

}
