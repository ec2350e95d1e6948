package net.posprinter.utils;

import java.nio.charset.Charset;

/**
 * Replaces the receipt printer vendor SDK (not served by any registry), written from
 * utils.PrintPlugin's calls, not from the vendor's code: Chinese receipt printers take text in GBK.
 */
public class StringUtils {
    public static byte[] strTobytes(String str) {
        return str.getBytes(Charset.forName("GBK"));
    }
}
