package cn.zenmerel.uartlib.chip;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import cn.zenmerel.uartlib.chipImpl.type.ChipModel;

import java.util.ArrayList;
import java.util.List;

/**
 * What an opened chip is made of: its device, its detected type, and one EndpointGroup per serial
 * port, so the port count is the number of groups.
 */
public class ChipInfo {
    private UsbDevice device;
    private ChipModel chipType;
    private ArrayList<EndpointGroup> endpointGroups = new ArrayList<>();

    public UsbDevice getDevice() {
        return device;
    }

    public void setDevice(UsbDevice device) {
        this.device = device;
    }

    public ChipModel getChipType() {
        return chipType;
    }

    public void setChipType(ChipModel chipType) {
        this.chipType = chipType;
    }

    public List<EndpointGroup> getEndpointGroups() {
        return endpointGroups;
    }

    public void setEndpointGroups(ArrayList<EndpointGroup> endpointGroups) {
        this.endpointGroups = endpointGroups;
    }

    public int getSerialCount() {
        return endpointGroups.size();
    }

    /**
     * Receive buffer for CH347 framing: 64 KiB holds the largest payload its two-byte length
     * header can announce (65535).
     */
    public int getBufferSize() {
        return 64 * 1024;
    }

    /**
     * The interfaces and endpoints of one serial port; index is the port number.
     */
    public static class EndpointGroup {
        private final int index;
        private UsbInterface interruptInterface;
        private UsbInterface dataInterface;
        private UsbEndpoint interruptEndpoint;
        private UsbEndpoint bulkInEndpoint;
        private UsbEndpoint bulkOutEndpoint;

        public EndpointGroup(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }

        public UsbInterface getIntInterface() {
            return interruptInterface;
        }

        public void setInterruptInterface(UsbInterface interruptInterface) {
            this.interruptInterface = interruptInterface;
        }

        public UsbInterface getBulkInterface() {
            return dataInterface;
        }

        public void setDataInterface(UsbInterface dataInterface) {
            this.dataInterface = dataInterface;
        }

        public UsbEndpoint getInterruptEndpoint() {
            return interruptEndpoint;
        }

        public void setInterruptEndpoint(UsbEndpoint interruptEndpoint) {
            this.interruptEndpoint = interruptEndpoint;
        }

        public UsbEndpoint getBulkInEndpoint() {
            return bulkInEndpoint;
        }

        public void setBulkInEndpoint(UsbEndpoint bulkInEndpoint) {
            this.bulkInEndpoint = bulkInEndpoint;
        }

        public UsbEndpoint getBulkOutEndpoint() {
            return bulkOutEndpoint;
        }

        public void setBulkOutEndpoint(UsbEndpoint bulkOutEndpoint) {
            this.bulkOutEndpoint = bulkOutEndpoint;
        }

        /**
         * A usable port has its interrupt IN endpoint and both bulk endpoints.
         */
        public boolean isValid() {
            return interruptEndpoint != null && bulkInEndpoint != null && bulkOutEndpoint != null;
        }
    }
}
