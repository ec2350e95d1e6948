package net.posprinter.posprinterface;

import java.util.List;

/**
 * Replaces the receipt printer vendor SDK (not served by any registry), written from
 * utils.PrintPlugin's calls, not from the vendor's code: the byte arrays to send, in order.
 */
public interface ProcessData {
    List<byte[]> processDataBeforeSend();
}
