package net.posprinter.utils;

/**
 * Replaces the receipt printer vendor SDK (not served by any registry), written from
 * utils.PrintPlugin's calls, not from the vendor's code: ESC/POS commands of 80 mm printers.
 */
public class DataForSendToPrinterPos80 {
    /** ESC @ */
    public static byte[] initializePrinter() {
        return new byte[]{0x1B, 0x40};
    }

    /** ESC $ nL nH: print position m + n * 256 dots from the line's start */
    public static byte[] setAbsolutePrintPosition(int m, int n) {
        return new byte[]{0x1B, 0x24, (byte) m, (byte) n};
    }

    /** GS ! n: width (high nibble) and height (low nibble) multipliers less one */
    public static byte[] selectCharacterSize(int n) {
        return new byte[]{0x1D, 0x21, (byte) n};
    }

    /** LF */
    public static byte[] printAndFeedLine() {
        return new byte[]{0x0A};
    }

    /** GS V m */
    public static byte[] selectCutPagerModerAndCutPager(int m) {
        return new byte[]{0x1D, 0x56, (byte) m};
    }
}
