package utils;

/**
 * 数据转换类
 */
public class ChangeTool {
    /**
     * Two uppercase hex digits a byte, no separator, as KuLianVc01 logs its packets: {0x0A, 0xFF}
     * gives "0AFF".
     */
    public String ByteArrToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }
}
