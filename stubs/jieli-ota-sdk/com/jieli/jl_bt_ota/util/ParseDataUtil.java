// Stand-in for the Jieli OTA SDK (com.jieli.jl_bt_ota), which its maker ships only as an AAR outside
// any registry. Written from what this app calls; see BluetoothOTAManager for how it works.
package com.jieli.jl_bt_ota.util;

import com.jieli.jl_bt_ota.model.BleScanMessage;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class ParseDataUtil {
    private ParseDataUtil() {
    }

    /**
     * Reads the OTA broadcast from advertising data: a manufacturer-specific AD structure (type 0xFF)
     * whose data is the identify text, one OTA flag byte and the device's old 6-byte address.
     * Returns null when there is none.
     */
    public static BleScanMessage parseOTAFlagFilterWithBroad(byte[] advData, String identify) {
        byte[] id = identify.getBytes(StandardCharsets.US_ASCII);
        for (int pos = 0; pos + 1 < advData.length; pos += (advData[pos] & 0xFF) + 1) {
            int length = advData[pos] & 0xFF;
            int start = pos + 2;
            if (length == 0 || pos + 1 + length > advData.length) {
                return null;
            }
            if ((advData[pos + 1] & 0xFF) == 0xFF && length - 1 >= id.length + 7
                    && Arrays.equals(Arrays.copyOfRange(advData, start, start + id.length), id)) {
                StringBuilder address = new StringBuilder();
                for (int i = 0; i < 6; i++) {
                    address.append(i > 0 ? ":" : "").append(String.format("%02X", advData[start + id.length + 1 + i]));
                }
                return new BleScanMessage(advData[start + id.length] != 0, address.toString());
            }
        }
        return null;
    }
}
