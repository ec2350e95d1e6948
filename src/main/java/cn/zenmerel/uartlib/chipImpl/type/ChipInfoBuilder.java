/*
 * Builds a ChipInfo from a UsbDevice for a given ChipModel. buildChipInfo sends CHIP_CH341 to
 * buildCh341Info, which puts every endpoint of interface 0 into a single group 0, and sends
 * CHIP_CH347T to buildCh347Info. All other models use a pairing scheme in which interface id / 2
 * picks the group, an even id supplies the interrupt endpoint and an odd id the bulk endpoints.
 * For example, four interfaces with ids 0 to 3 give groups 0 and 1, and id 3 fills group 1's bulk
 * IN and OUT endpoints. The generic path rejects an odd interface count, while the CH347T path
 * drops a trailing unpaired interface through integer division.
 */
package cn.zenmerel.uartlib.chipImpl.type;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import androidx.annotation.NonNull;

import cn.zenmerel.uartlib.chip.ChipInfo;
import cn.zenmerel.uartlib.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Splits a device's interfaces and endpoints into EndpointGroups, one per serial port. Every
 * builder returns null if any group fails isValid.
 */
public class ChipInfoBuilder {
    /**
     * 构建CH341芯片信息
     */
    public static ChipInfo buildCh341Info(@NonNull final UsbDevice usbDevice) {
        UsbInterface usbInterface;
        int endpointCount;
        int interfaceId;
        final ArrayList<ChipInfo.EndpointGroup> endpointGroupList = new ArrayList<ChipInfo.EndpointGroup>();
        // Exactly one group, index 0, is made, so a CH341 result always describes a single port.
        endpointGroupList.add(new ChipInfo.EndpointGroup(0));
        ChipInfo.EndpointGroup currentGroup;
        // The loop runs once, so only interface 0 is examined, and endpoints on any other
        // interface are ignored.
        for (int i = 0; i < 1; ++i) {
            usbInterface = usbDevice.getInterface(i);
            endpointCount = usbInterface.getEndpointCount();
            interfaceId = usbInterface.getId();
            currentGroup = endpointGroupList.get(0);
            for (int epIndex = 0; epIndex < endpointCount; ++epIndex) {
                final UsbEndpoint usbEndpoint = usbInterface.getEndpoint(epIndex);
                // Type 3 and 2 are Android's USB_ENDPOINT_XFER_INT and USB_ENDPOINT_XFER_BULK, and
                // direction 0x80 and 0 are USB_DIR_IN and USB_DIR_OUT.
                if (usbEndpoint.getType() == 3) {
                    // The interface is recorded for any interrupt endpoint, but only an IN one is
                    // stored as the endpoint.
                    currentGroup.setInterruptInterface(usbInterface);
                    if (usbEndpoint.getDirection() == 0x80) {
                        currentGroup.setInterruptEndpoint(usbEndpoint);
                    }
                } else if (usbEndpoint.getType() == 2) {
                    currentGroup.setDataInterface(usbInterface);
                    if (usbEndpoint.getDirection() == 0x80) {
                        currentGroup.setBulkInEndpoint(usbEndpoint);
                    } else if (usbEndpoint.getDirection() == 0) {
                        currentGroup.setBulkOutEndpoint(usbEndpoint);
                    }
                }
            }
        }
        // One group that fails validation discards the whole result.
        for (final ChipInfo.EndpointGroup group : endpointGroupList) {
            if (!group.isValid()) {
                return null;
            }
        }
        final ChipInfo chipInfo = new ChipInfo();
        chipInfo.setDevice(usbDevice);
        chipInfo.setEndpointGroups(endpointGroupList);
        return chipInfo;
    }

    /**
     * 构建芯片信息
     */
    public static ChipInfo buildChipInfo(@NonNull final UsbDevice usbDevice, final ChipModel chipType) {
        // The model alone decides the layout; CH341 and CH347T never reach the even-count check
        // below.
        if (chipType == ChipModel.CHIP_CH341) {
            return buildCh341Info(usbDevice);
        }
        if (chipType == ChipModel.CHIP_CH347T) {
            return buildCh347Info(usbDevice);
        }
        final ArrayList<ChipInfo.EndpointGroup> endpointGroupList = new ArrayList<ChipInfo.EndpointGroup>();
        final int interfaceCount = usbDevice.getInterfaceCount();
        // An odd count such as 3 returns null before any group is created, since the pairing below
        // needs two interfaces per port.
        if (interfaceCount % 2 != 0) {
            //非双数
            Logger.debug("interfaceCount % 2 !=0");
            return null;
        } else {
            //是双数
            Logger.debug("interface count:" + interfaceCount);
        }
        ChipInfo.EndpointGroup currentGroup;
        // One group per interface pair; for example, 6 interfaces give groups 0, 1 and 2.
        for (int i = 0; i < interfaceCount / 2; i++) {
            endpointGroupList.add(new ChipInfo.EndpointGroup(i));
        }
        for (int i = 0; i < interfaceCount; i++) {
            final UsbInterface usbInterface = usbDevice.getInterface(i);
            final int endpointCount = usbInterface.getEndpointCount();
            final int interfaceId = usbInterface.getId();
            // The group comes from the interface id, not the loop index, so an id of
            // interfaceCount or more makes get throw IndexOutOfBoundsException. Id 5 gives group 2
            // with role 1 (bulk).
            final int pairId = interfaceId / 2;
            final int role = interfaceId % 2;//偶数接口取中断端点，奇数接口取批量端点
            currentGroup = endpointGroupList.get(pairId);
            // On an even interface only interrupt endpoints count; any bulk endpoint there is
            // skipped.
            if (role == 0) {
                for (int epIndex = 0; epIndex < endpointCount; ++epIndex) {
                    final UsbEndpoint usbEndpoint = usbInterface.getEndpoint(epIndex);
                    if (usbEndpoint.getType() == 3) {
                        currentGroup.setInterruptInterface(usbInterface);
                        if (usbEndpoint.getDirection() == 0x80) {
                            currentGroup.setInterruptEndpoint(usbEndpoint);
                        }
                    }
                }
            } else {
                // On an odd interface only bulk endpoints count, and the last IN and last OUT seen
                // win if there are several.
                for (int epIndex = 0; epIndex < endpointCount; ++epIndex) {
                    final UsbEndpoint usbEndpoint = usbInterface.getEndpoint(epIndex);
                    if (usbEndpoint.getType() == 2) {
                        currentGroup.setDataInterface(usbInterface);
                        if (usbEndpoint.getDirection() == 0x80) {
                            currentGroup.setBulkInEndpoint(usbEndpoint);
                        } else if (usbEndpoint.getDirection() == 0) {
                            currentGroup.setBulkOutEndpoint(usbEndpoint);
                        }
                    }
                }
            }
        }
        // Checked only after all interfaces are read, because a group is filled from two separate
        // interfaces.
        for (final ChipInfo.EndpointGroup group : endpointGroupList) {
            if (!group.isValid()) {
                return null;
            }
        }
        final ChipInfo chipInfo = new ChipInfo();
        chipInfo.setDevice(usbDevice);
        chipInfo.setEndpointGroups(endpointGroupList);
        return chipInfo;
    }

    public static ChipInfo buildCh347Info(@NonNull final UsbDevice usbDevice) {
        final ArrayList<ChipInfo.EndpointGroup> endpointGroupList = new ArrayList<ChipInfo.EndpointGroup>();
        // Integer division without an even-count check: 5 interfaces give 2 groups, and interface
        // 4 is never read.
        final int groupCount = usbDevice.getInterfaceCount() / 2;
        for (int i = 0; i < groupCount; i++) {
            endpointGroupList.add(new ChipInfo.EndpointGroup(i));
        }
        ChipInfo.EndpointGroup currentGroup;
        // Only the first groupCount * 2 interfaces are visited, matching the groups made above.
        for (int i = 0; i < groupCount * 2; i++) {
            final UsbInterface usbInterface = usbDevice.getInterface(i);
            final int endpointCount = usbInterface.getEndpointCount();
            final int id = usbInterface.getId();
            final int pairId = id / 2;
            final int role = id % 2;
            /*每个通道占用两个接口*/
            currentGroup = endpointGroupList.get(pairId);
            if (role == 0) {//偶数接口取中断端点，奇数接口取批量端点
                for (int epIndex = 0; epIndex < endpointCount; ++epIndex) {
                    final UsbEndpoint usbEndpoint = usbInterface.getEndpoint(epIndex);
                    if (usbEndpoint.getType() == 3) {
                        currentGroup.setInterruptInterface(usbInterface);
                        if (usbEndpoint.getDirection() == 0x80) {
                            currentGroup.setInterruptEndpoint(usbEndpoint);
                        }
                    }
                }
            } else {
                for (int epIndex = 0; epIndex < endpointCount; ++epIndex) {
                    final UsbEndpoint usbEndpoint = usbInterface.getEndpoint(epIndex);
                    if (usbEndpoint.getType() == 2) {
                        currentGroup.setDataInterface(usbInterface);
                        if (usbEndpoint.getDirection() == 0x80) {
                            currentGroup.setBulkInEndpoint(usbEndpoint);
                        } else if (usbEndpoint.getDirection() == 0) {
                            currentGroup.setBulkOutEndpoint(usbEndpoint);
                        }
                    }
                }
            }
        }
        // Same rule as the other builders: any group that fails isValid makes the result null.
        for (final ChipInfo.EndpointGroup group : endpointGroupList) {
            if (!group.isValid()) {
                return null;
            }
        }
        final ChipInfo chipInfo = new ChipInfo();
        chipInfo.setDevice(usbDevice);
        chipInfo.setEndpointGroups(endpointGroupList);
        return chipInfo;
    }
}
