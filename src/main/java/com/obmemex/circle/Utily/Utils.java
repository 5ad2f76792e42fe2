package com.obmemex.circle.Utily;

public class Utils {

    /**
     * Upper-case hex of each byte, two digits a byte: {0x0C, (byte) 0xEE} gives "0CEE".
     */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }
}
