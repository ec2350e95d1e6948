/*
 * Static helpers converting between bytes and hexadecimal text: a spaced uppercase hex dump of
 * bytes, hex text to bytes or to GBK-decoded text, and a string's char codes to hex. They share no
 * state, and each builds its result in one pass over the input.
 */
package cn.zenmerel.uartlib.util;

import androidx.annotation.NonNull;

public class HexUtils {

    /**
     * 将十六进制数据转换为GBK编码string值
     */
    public static String hexToGbkString(String hex) {
        String str = "";
        // Null or empty input returns an empty string; spaces are removed before digits are
        // paired, and an odd trailing digit is dropped by hex.length() / 2.
        if (hex == null || hex.equals("")) {
            return str;
        }
        hex = hex.replace(" ", "");
        str = hex;
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            try {
                // A pair that fails to parse is logged and leaves a zero byte; if GBK decoding
                // throws, str still holds the space-stripped hex text and that is returned.
                bytes[i] = (byte) (0xff & Integer.parseInt(hex.substring(i * 2, i * 2 + 2),
                        16));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            str = new String(bytes, "gbk");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * byte[]转hex
     *
     * @param data 字节数组
     * @param size 要转换的字节数
     * @return 16进制字符串
     */
    public static String bytesToHexString(byte[] data, int size) {
        // Because size may not exceed data.length, length equals size; a size of zero gives an
        // empty string. Example: {0x0A, 0xFF} with size 2 gives "0A FF ", with a space after each
        // byte.
        if (data == null || data.length == 0 || size > data.length) return "";

        int length = Math.min(data.length, size);
        StringBuffer stringBuilder = new StringBuffer(length);
        for (int i = 0; i < length; i++) {
            int v = data[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv.toUpperCase() + " ");
        }
        return stringBuilder.toString();
    }

    /**
     * Hex值转byte[]
     *
     * @param hex 16进制字符串
     * @return byte[]数组
     */
    public static byte[] hexStringToBytes(@NonNull String hex) {
        byte[] ret;
        if (hex == null) return new byte[0];

        // The digit buffer holds at least 1000 chars and grows to the input length for longer
        // text.
        char[] digits = new char[hex.length() > 1000 ? hex.length() : 1000];
        char[] chars = hex.toCharArray();
        int cnt = 0;
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] != 0x20) {
                digits[cnt++] = chars[i];
            }
        }
        // An odd digit count is padded with a zero nibble, so "ABC" gives {0xAB, 0xC0}; characters
        // that are not hex digits leave nibble 0.
        int len = (cnt % 2 == 0) ? cnt : cnt + 1;
        if (len != 0) {
            int[] nibbles = new int[len];
            nibbles[len - 1] = 0;
            for (int i = 0; i < cnt; i++) {
                if (digits[i] >= '0' && digits[i] <= '9') {
                    nibbles[i] = digits[i] - '0';
                } else if (digits[i] >= 'a' && digits[i] <= 'f') {
                    nibbles[i] = digits[i] - 'a' + 10;
                } else if (digits[i] >= 'A' && digits[i] <= 'F') {
                    nibbles[i] = digits[i] - 'A' + 10;
                }
            }
            len /= 2;
            ret = new byte[len];
            for (int i = 0; i < len; i++) {
                ret[i] = (byte) (nibbles[2 * i] * 16 + nibbles[2 * i + 1]);
            }
        } else {
            ret = new byte[0];
        }
        return ret;
    }

    /**
     * 将字符串转为HEX值
     *
     * @param in 输入字符串
     * @return 16进制字符串
     */
    public static String stringToHexCodes(String in) {
        String out =  "";
        for (int i = 0; i < in.length(); i++) {
            // Lowercase digits with no zero padding: "AB" gives "4142", while a char below 0x10
            // yields a single digit. A null argument throws NullPointerException at in.length().
            out = out + Integer.toHexString(in.charAt(i));
        }
        return out;
    }
}
