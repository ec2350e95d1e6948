/*
 * Turns an Android USB device into a ChipInfo by sorting its endpoints into per-port
 * EndpointGroups, chosen by interface id and by endpoint type and direction. getChipInfo picks one
 * parser for the ChipType and logs any result it gets. The parsers return null when a required
 * group fails isValid. Most parsers pair interfaces so that an even id gives a port's interrupt
 * side and the next odd id its bulk data side; the CH340 family takes everything from interface 0.
 * findSerialNumber and isInterruptEndpoint read a ChipInfo built here to map an endpoint back to
 * its port index.
 */
package cn.zenmerel.uartlib.chip;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import androidx.annotation.NonNull;

import cn.zenmerel.uartlib.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 解析USB端点信息
 */
public class ChipInfoFactory {

    /**
     * Handles the single-interface layout used for the CH340/CH341 types. Only interface id 0 is
     * read, and that one interface becomes both the data and the interrupt interface of group 0.
     * Endpoints on any other interface are ignored. The result is a ChipInfo with exactly one
     * group, or null when that group is not valid.
     */
    private static ChipInfo parseCh340Info(@NonNull UsbDevice usbDevice) {
        ChipInfo.EndpointGroup endpointGroup0 = new ChipInfo.EndpointGroup(0);
        int interfaceCount = usbDevice.getInterfaceCount();
        for (int i = 0; i < interfaceCount; i++) {
            UsbInterface usbInterface = usbDevice.getInterface(i);
            int endpointCount = usbInterface.getEndpointCount();
            int id = usbInterface.getId();
            for (int j = 0; j < endpointCount; j++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                // The interface references are set again on every endpoint of interface 0. They
                // are therefore present whenever that interface has at least one endpoint, even if
                // none of its endpoints matches a branch below.
                if (id == 0) {
                    endpointGroup0.setDataInterface(usbInterface);
                    endpointGroup0.setInterruptInterface(usbInterface);
                    // For example, a bulk IN endpoint fills the bulk-in slot, a bulk OUT endpoint
                    // fills bulk-out, and an interrupt IN endpoint fills the interrupt slot. Any
                    // other endpoint, such as an interrupt OUT, is skipped. If an interface
                    // repeats a kind, the later endpoint overwrites the earlier one.
                    if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        endpointGroup0.setBulkInEndpoint(endpoint);
                    } else if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                        endpointGroup0.setBulkOutEndpoint(endpoint);
                    } else if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT && endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        endpointGroup0.setInterruptEndpoint(endpoint);
                    }
                }
            }
        }
        ChipInfo chipInfo;
        // A null here goes straight back through getChipInfo to its caller, which must handle it.
        if (!endpointGroup0.isValid()) {
            chipInfo = null;
        } else {
            chipInfo = new ChipInfo();
            chipInfo.setDevice(usbDevice);
            // Arrays.asList gives a fixed-size view, so it is copied into an ArrayList to give the
            // group list a normal resizable list.
            chipInfo.setEndpointGroups(new ArrayList<>(Arrays.asList(endpointGroup0)));
        }
        return chipInfo;
    }

    /**
     * Handles a two-port layout. Interfaces 0 and 1 fill group 0, and interfaces 2 and 3 fill
     * group 1. In each pair the even id supplies the interrupt side and the odd id supplies the
     * bulk side. Ids above 3 are ignored.
     */
    private static ChipInfo parseCh342Info(@NonNull UsbDevice usbDevice, ChipType chipType) {
        ChipInfo.EndpointGroup endpointGroup0 = new ChipInfo.EndpointGroup(0);
        ChipInfo.EndpointGroup endpointGroup1 = new ChipInfo.EndpointGroup(1);
        int interfaceCount = usbDevice.getInterfaceCount();
        for (int i = 0; i < interfaceCount; i++) {
            UsbInterface usbInterface = usbDevice.getInterface(i);
            int endpointCount = usbInterface.getEndpointCount();
            int id = usbInterface.getId();
            for (int j = 0; j < endpointCount; j++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                if (id == 0) {
                    // The interrupt interface is recorded for an interrupt endpoint in either
                    // direction, but only an IN endpoint is stored as the interrupt endpoint.
                    if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                        endpointGroup0.setInterruptInterface(usbInterface);
                        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                            endpointGroup0.setInterruptEndpoint(endpoint);
                        }
                    }
                } else if (id == 1) {
                    // Only bulk endpoints on the data interface count. The data interface is
                    // recorded as soon as one is seen, whatever its direction.
                    if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        endpointGroup0.setDataInterface(usbInterface);
                        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                            endpointGroup0.setBulkInEndpoint(endpoint);
                        } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                            endpointGroup0.setBulkOutEndpoint(endpoint);
                        }
                    }
                } else if (id == 2) {
                    if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                        endpointGroup1.setInterruptInterface(usbInterface);
                        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                            endpointGroup1.setInterruptEndpoint(endpoint);
                        }
                    }
                } else if (id == 3) {
                    if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        endpointGroup1.setDataInterface(usbInterface);
                        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                            endpointGroup1.setBulkInEndpoint(endpoint);
                        } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                            endpointGroup1.setBulkOutEndpoint(endpoint);
                        }
                    }
                }
            }
        }

        ChipInfo chipInfo;
        // Both ports must be valid. A device on which only the first pair of interfaces fills
        // correctly yields null, not a one-port ChipInfo.
        if (!endpointGroup0.isValid() || !endpointGroup1.isValid()) {
            chipInfo = null;
        } else {
            chipInfo = new ChipInfo();
            chipInfo.setDevice(usbDevice);
            chipInfo.setEndpointGroups(new ArrayList<>(Arrays.asList(endpointGroup0, endpointGroup1)));
        }
        return chipInfo;
    }

    /**
     * Dispatches on the chip type to the matching parser. It returns null both when the parser
     * rejects the device and when the type matches none of the branches. A log line is written
     * only for a non-null result.
     */
    public static ChipInfo getChipInfo(@NonNull UsbManager manager, @NonNull UsbDevice device, @NonNull ChipType chipType) {
        ChipInfo chipInfo = null;
        if (chipType == ChipType.CH342) {
            chipInfo = parseCh342Info(device, chipType);
            if (chipInfo != null) {
                Logger.log("get info: " + chipInfo.toString());
            }
        } else if (chipType == ChipType.CH343) {
            chipInfo = parseCh343Info(device, chipType);
            if (chipInfo != null) {
                Logger.log("get info: " + chipInfo.toString());
            }
        } else if (chipType == ChipType.CH9101) {
            chipInfo = parseCh9101Info(device, chipType);
            if (chipInfo != null) {
                Logger.log("get info: " + chipInfo.toString());
            }
        } else if (chipType == ChipType.CH9102) {
            chipInfo = parseCh9102Info(device, chipType);
            if (chipInfo != null) {
                Logger.log("get info: " + chipInfo.toString());
            }
        } else if (chipType == ChipType.CH9103) {
            chipInfo = parseCh9103Info(device, chipType);
            if (chipInfo != null) {
                Logger.log("get info: " + chipInfo.toString());
            }
        } else if (chipType == ChipType.CH9143) {
            chipInfo = parseCh9143Info(device, chipType);
            if (chipInfo != null) {
                Logger.log("get info: " + chipInfo.toString());
            }
        } else if (chipType == ChipType.CH344) {
            chipInfo = parseCh344Info(device, chipType);
            if (chipInfo != null) {
                Logger.log("get info: " + chipInfo.toString());
            }
        } else if (chipType == ChipType.CH340 || chipType == ChipType.CH340K
                || chipType == ChipType.CH341A || chipType == ChipType.CH341A_1) {
            chipInfo = parseCh340Info(device);
            if (chipInfo != null) {
                Logger.log("get info: " + chipInfo.toString());
            }
        }
        return chipInfo;
    }

    /**
     * Uses the same interface pairing as the two-port parser, but fills only group 0 from ids 0
     * and 1. Ids 2 and above are ignored, so the result always holds one group.
     */
    private static ChipInfo parseCh343Info(@NonNull UsbDevice usbDevice, ChipType chipType) {
        ChipInfo.EndpointGroup endpointGroup0 = new ChipInfo.EndpointGroup(0);
        int interfaceCount = usbDevice.getInterfaceCount();
        for (int i = 0; i < interfaceCount; i++) {
            UsbInterface usbInterface = usbDevice.getInterface(i);
            int endpointCount = usbInterface.getEndpointCount();
            int id = usbInterface.getId();
            for (int j = 0; j < endpointCount; j++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                if (id == 0) {
                    if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                        endpointGroup0.setInterruptInterface(usbInterface);
                        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                            endpointGroup0.setInterruptEndpoint(endpoint);
                        }
                    }
                } else if (id == 1) {
                    if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        endpointGroup0.setDataInterface(usbInterface);
                        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                            endpointGroup0.setBulkInEndpoint(endpoint);
                        } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                            endpointGroup0.setBulkOutEndpoint(endpoint);
                        }
                    }
                }
            }
        }
        ChipInfo chipInfo;
        if (!endpointGroup0.isValid()) {
            chipInfo = null;
        } else {
            chipInfo = new ChipInfo();
            chipInfo.setDevice(usbDevice);
            chipInfo.setEndpointGroups(new ArrayList<>(Arrays.asList(endpointGroup0)));
        }
        return chipInfo;
    }

    /**
     * Finds which port an endpoint belongs to by matching its endpoint number and direction
     * against each group, in list order. It returns the first matching group's index, or -1 when
     * nothing matches. The interface is not compared, only the number and direction. For example,
     * on a two-port ChipInfo an OUT endpoint whose number equals group 1's bulk-out number returns
     * 1.
     */
    public static int findSerialNumber(@NonNull ChipInfo chipInfo, @NonNull UsbEndpoint endpoint) {
        int index = -1;
        final int endpointNumber = endpoint.getEndpointNumber();
        final int direction = endpoint.getDirection();
        final List<ChipInfo.EndpointGroup> infoEndpointGroups = chipInfo.getEndpointGroups();
        for (ChipInfo.EndpointGroup endpointGroup : infoEndpointGroups) {
            UsbEndpoint inEndpoint = endpointGroup.getBulkInEndpoint();
            UsbEndpoint outEndpoint = endpointGroup.getBulkOutEndpoint();
            UsbEndpoint interruptEndpoint = endpointGroup.getInterruptEndpoint();
            // An OUT endpoint is compared only with the bulk-out endpoint, because groups hold no
            // other OUT endpoint.
            if (direction == UsbConstants.USB_DIR_OUT && (endpointNumber == outEndpoint.getEndpointNumber())) {
                index = endpointGroup.getIndex();
                break;
            } else if (direction == UsbConstants.USB_DIR_IN && (endpointNumber == inEndpoint.getEndpointNumber())) {
                index = endpointGroup.getIndex();
                break;
            } else if ((interruptEndpoint != null) && direction == UsbConstants.USB_DIR_IN && endpointNumber == interruptEndpoint.getEndpointNumber()) {
                index = endpointGroup.getIndex();
                break;
            }
        }

        return index;
    }

    /**
     * Reports whether the endpoint is an IN endpoint whose number equals the interrupt endpoint of
     * any group. Groups without an interrupt endpoint are skipped. It returns false for OUT
     * endpoints and for an empty group list.
     */
    public static boolean isInterruptEndpoint(@NonNull ChipInfo chipInfo, @NonNull UsbEndpoint endpoint) {
        boolean flag = false;
        final int endpointNumber = endpoint.getEndpointNumber();
        final int direction = endpoint.getDirection();
        final List<ChipInfo.EndpointGroup> infoEndpointGroups = chipInfo.getEndpointGroups();
        for (ChipInfo.EndpointGroup endpointGroup : infoEndpointGroups) {
            UsbEndpoint interruptEndpoint = endpointGroup.getInterruptEndpoint();
            if ((interruptEndpoint != null) && direction == UsbConstants.USB_DIR_IN && endpointNumber == interruptEndpoint.getEndpointNumber()) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * Handles a four-port layout with interface pairs (0,1), (2,3), (4,5) and (6,7) for groups 0
     * to 3. In each pair the even id supplies the interrupt side and the odd id the bulk side.
     * Unlike the two-port parser, an interrupt endpoint is taken here without checking its
     * direction.
     */
    private static ChipInfo parseCh344Info(@NonNull UsbDevice usbDevice, ChipType chipType) {
        ChipInfo.EndpointGroup endpointGroup0 = new ChipInfo.EndpointGroup(0);
        ChipInfo.EndpointGroup endpointGroup1 = new ChipInfo.EndpointGroup(1);
        ChipInfo.EndpointGroup endpointGroup2 = new ChipInfo.EndpointGroup(2);
        ChipInfo.EndpointGroup endpointGroup3 = new ChipInfo.EndpointGroup(3);
        int interfaceCount = usbDevice.getInterfaceCount();
        for (int i = 0; i < interfaceCount; i++) {
            UsbInterface usbInterface = usbDevice.getInterface(i);
            int id = usbInterface.getId();
            int endpointCount = usbInterface.getEndpointCount();
            for (int j = 0; j < endpointCount; j++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                if (id == 0) {
                    // Both the endpoint and its interface are stored for any interrupt-type
                    // endpoint on the even-numbered interface of a pair.
                    if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                        endpointGroup0.setInterruptEndpoint(endpoint);
                        endpointGroup0.setInterruptInterface(usbInterface);
                    }
                } else if (id == 1) {
                    if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        endpointGroup0.setDataInterface(usbInterface);
                        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                            endpointGroup0.setBulkInEndpoint(endpoint);
                        } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                            endpointGroup0.setBulkOutEndpoint(endpoint);
                        }
                    }
                } else if (id == 2) {
                    if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                        endpointGroup1.setInterruptEndpoint(endpoint);
                        endpointGroup1.setInterruptInterface(usbInterface);
                    }
                } else if (id == 3) {
                    if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        endpointGroup1.setDataInterface(usbInterface);
                        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                            endpointGroup1.setBulkInEndpoint(endpoint);
                        } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                            endpointGroup1.setBulkOutEndpoint(endpoint);
                        }
                    }
                } else if (id == 4) {
                    if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                        endpointGroup2.setInterruptEndpoint(endpoint);
                        endpointGroup2.setInterruptInterface(usbInterface);
                    }
                } else if (id == 5) {
                    if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        endpointGroup2.setDataInterface(usbInterface);
                        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                            endpointGroup2.setBulkInEndpoint(endpoint);
                        } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                            endpointGroup2.setBulkOutEndpoint(endpoint);
                        }
                    }
                } else if (id == 6) {
                    if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                        endpointGroup3.setInterruptEndpoint(endpoint);
                        endpointGroup3.setInterruptInterface(usbInterface);
                    }
                } else if (id == 7) {
                    if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        endpointGroup3.setDataInterface(usbInterface);
                        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                            endpointGroup3.setBulkInEndpoint(endpoint);
                        } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                            endpointGroup3.setBulkOutEndpoint(endpoint);
                        }
                    }
                }
            }
        }

        ChipInfo chipInfo;
        // Only group 0 is checked. A valid result therefore always carries four groups, and groups
        // 1 to 3 keep whatever slots the scan filled, possibly none.
        if (!endpointGroup0.isValid()) {
            chipInfo = null;
        } else {
            chipInfo = new ChipInfo();
            chipInfo.setDevice(usbDevice);
            // The list order matches the group indexes 0 to 3, which is the order findSerialNumber
            // searches in.
            chipInfo.setEndpointGroups(new ArrayList<>(Arrays.asList(endpointGroup0, endpointGroup1, endpointGroup2, endpointGroup3)));
        }
        return chipInfo;
    }

    /**
     * Fills one group from interfaces 0 and 1 using combined conditions. The interrupt slot takes
     * only an interrupt IN endpoint on interface 0. The data interface is recorded only alongside
     * a bulk IN or bulk OUT endpoint on interface 1.
     */
    private static ChipInfo parseCh9101Info(@NonNull UsbDevice usbDevice, ChipType chipType) {
        ChipInfo.EndpointGroup endpointGroup0 = new ChipInfo.EndpointGroup(0);
        int interfaceCount = usbDevice.getInterfaceCount();
        for (int i = 0; i < interfaceCount; i++) {
            UsbInterface usbInterface = usbDevice.getInterface(i);
            int id = usbInterface.getId();
            int endpointCount = usbInterface.getEndpointCount();
            for (int j = 0; j < endpointCount; j++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                // An interface id that matches but an endpoint type or direction that does not
                // falls through all three branches, leaving the group untouched.
                if (id == 0 && endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT && endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    endpointGroup0.setInterruptEndpoint(endpoint);
                    endpointGroup0.setInterruptInterface(usbInterface);
                } else if (id == 1 && endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    endpointGroup0.setDataInterface(usbInterface);
                    endpointGroup0.setBulkInEndpoint(endpoint);
                } else if (id == 1 && endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    endpointGroup0.setDataInterface(usbInterface);
                    endpointGroup0.setBulkOutEndpoint(endpoint);
                }
            }
        }

        ChipInfo chipInfo;
        if (!endpointGroup0.isValid()) {
            chipInfo = null;
        } else {
            chipInfo = new ChipInfo();
            chipInfo.setDevice(usbDevice);
            chipInfo.setEndpointGroups(new ArrayList<>(Arrays.asList(endpointGroup0)));
        }
        return chipInfo;
    }

    /**
     * Applies the same interface 0/1 rules as the CH9101 parser and returns one group or null.
     */
    private static ChipInfo parseCh9102Info(@NonNull UsbDevice usbDevice, ChipType chipType) {
        ChipInfo.EndpointGroup endpointGroup0 = new ChipInfo.EndpointGroup(0);
        int interfaceCount = usbDevice.getInterfaceCount();
        for (int i = 0; i < interfaceCount; i++) {
            UsbInterface usbInterface = usbDevice.getInterface(i);
            int id = usbInterface.getId();
            int endpointCount = usbInterface.getEndpointCount();
            for (int j = 0; j < endpointCount; j++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                if (id == 0 && endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT && endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    endpointGroup0.setInterruptEndpoint(endpoint);
                    endpointGroup0.setInterruptInterface(usbInterface);
                } else if (id == 1 && endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    endpointGroup0.setDataInterface(usbInterface);
                    endpointGroup0.setBulkInEndpoint(endpoint);
                } else if (id == 1 && endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    endpointGroup0.setDataInterface(usbInterface);
                    endpointGroup0.setBulkOutEndpoint(endpoint);
                }
            }
        }
        ChipInfo chipInfo;
        if (!endpointGroup0.isValid()) {
            chipInfo = null;
        } else {
            chipInfo = new ChipInfo();
            chipInfo.setDevice(usbDevice);
            chipInfo.setEndpointGroups(new ArrayList<>(Arrays.asList(endpointGroup0)));
        }
        return chipInfo;
    }

    /**
     * Uses the same two-port pairing and validation as the CH342 parser. It needs interfaces 0 to
     * 3 to fill both groups, or it returns null.
     */
    private static ChipInfo parseCh9103Info(@NonNull UsbDevice usbDevice, ChipType chipType) {
        ChipInfo.EndpointGroup endpointGroup0 = new ChipInfo.EndpointGroup(0);
        ChipInfo.EndpointGroup endpointGroup1 = new ChipInfo.EndpointGroup(1);
        int interfaceCount = usbDevice.getInterfaceCount();
        for (int i = 0; i < interfaceCount; i++) {
            UsbInterface usbInterface = usbDevice.getInterface(i);
            int endpointCount = usbInterface.getEndpointCount();
            int id = usbInterface.getId();
            for (int j = 0; j < endpointCount; j++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                if (id == 0) {
                    if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                        endpointGroup0.setInterruptInterface(usbInterface);
                        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                            endpointGroup0.setInterruptEndpoint(endpoint);
                        }
                    }
                } else if (id == 1) {
                    if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        endpointGroup0.setDataInterface(usbInterface);
                        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                            endpointGroup0.setBulkInEndpoint(endpoint);
                        } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                            endpointGroup0.setBulkOutEndpoint(endpoint);
                        }
                    }
                } else if (id == 2) {
                    if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                        endpointGroup1.setInterruptInterface(usbInterface);
                        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                            endpointGroup1.setInterruptEndpoint(endpoint);
                        }
                    }
                } else if (id == 3) {
                    if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        endpointGroup1.setDataInterface(usbInterface);
                        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                            endpointGroup1.setBulkInEndpoint(endpoint);
                        } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                            endpointGroup1.setBulkOutEndpoint(endpoint);
                        }
                    }
                }
            }
        }

        ChipInfo chipInfo;
        // Either port being invalid rejects the whole device.
        if (!endpointGroup0.isValid() || !endpointGroup1.isValid()) {
            chipInfo = null;
        } else {
            chipInfo = new ChipInfo();
            chipInfo.setDevice(usbDevice);
            chipInfo.setEndpointGroups(new ArrayList<>(Arrays.asList(endpointGroup0, endpointGroup1)));
        }
        return chipInfo;
    }

    /**
     * Uses the same one-port rules as the CH343 parser: interface 0 gives the interrupt side and
     * interface 1 the bulk side, and other ids are ignored.
     */
    private static ChipInfo parseCh9143Info(@NonNull UsbDevice usbDevice, ChipType chipType) {
        ChipInfo.EndpointGroup endpointGroup0 = new ChipInfo.EndpointGroup(0);
        int interfaceCount = usbDevice.getInterfaceCount();
        for (int i = 0; i < interfaceCount; i++) {
            UsbInterface usbInterface = usbDevice.getInterface(i);
            int endpointCount = usbInterface.getEndpointCount();
            int id = usbInterface.getId();
            for (int j = 0; j < endpointCount; j++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                if (id == 0) {
                    if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                        endpointGroup0.setInterruptInterface(usbInterface);
                        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                            endpointGroup0.setInterruptEndpoint(endpoint);
                        }
                    }
                } else if (id == 1) {
                    if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        endpointGroup0.setDataInterface(usbInterface);
                        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                            endpointGroup0.setBulkInEndpoint(endpoint);
                        } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                            endpointGroup0.setBulkOutEndpoint(endpoint);
                        }
                    }
                }
            }
        }
        ChipInfo chipInfo;
        if (!endpointGroup0.isValid()) {
            chipInfo = null;
        } else {
            chipInfo = new ChipInfo();
            chipInfo.setDevice(usbDevice);
            chipInfo.setEndpointGroups(new ArrayList<>(Arrays.asList(endpointGroup0)));
        }
        return chipInfo;
    }
}
