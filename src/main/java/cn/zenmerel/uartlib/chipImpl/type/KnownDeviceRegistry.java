/*
 * Keeps a static list of "vendorId_productId" keys in decimal. isKnownDevice formats the pair and
 * searches the list, and registerDevice adds a new pair at runtime unless it is already present.
 */
package cn.zenmerel.uartlib.chipImpl.type;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class KnownDeviceRegistry {
    /**
     * Package-visible and mutable, with entries in the exact form formatKey produces, so any
     * direct addition must use the same format.
     */
    static List<String> knownDevices;


    static {
        knownDevices = new ArrayList<String>();
        knownDevices.add("6790_29987");
        knownDevices.add("6790_29986");
        knownDevices.add("6790_21778");
        knownDevices.add("6790_21795");
        knownDevices.add("6790_21970");
        knownDevices.add("6790_21971");
        knownDevices.add("6790_21973");
        knownDevices.add("6790_21976");
        knownDevices.add("6790_21972");
        knownDevices.add("6790_21975");
        knownDevices.add("6790_21983");
        knownDevices.add("6790_21974");
        knownDevices.add("6790_21978");
        knownDevices.add("6790_21979");
        knownDevices.add("6790_21981");
    }

    /**
     * Duplicates are skipped: registerDevice(6790, 21974) changes nothing because that key is
     * already listed.
     */
    public static void registerDevice(final int vendorId, final int productId) {
        final String key = formatKey(vendorId, productId);
        if (!isRegistered(key)) {
            KnownDeviceRegistry.knownDevices.add(key);
        }
    }

    /**
     * A linear search with exact string equality, so the cost grows with the list.
     */
    private static boolean isRegistered(final String nid) {
        for (final String str : KnownDeviceRegistry.knownDevices) {
            if (str.equals(nid)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isKnownDevice(final int vendorId, final int productId) {
        final String key = formatKey(vendorId, productId);
        return isRegistered(key);
    }

    /**
     * For example, (6790, 21974) becomes "6790_21974", matching the built-in entries.
     */
    private static String formatKey(final int vendorId, final int productId) {
        // 固定区域设置，保证数字为ASCII，与上面的键一致
        return String.format(Locale.ROOT, "%d_%d", vendorId, productId);
    }
}
