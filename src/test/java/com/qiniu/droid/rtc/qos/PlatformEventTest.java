/*
 * Table test of how EventNetworkType ranks connection types: ethernet 3, Wi-Fi 2, 5G and 4G 1, 3G,
 * 2G and unknown cellular 0, and Bluetooth, none and null -1; a null type is named "NONE".
 */
package com.qiniu.droid.rtc.qos;

import org.britevel.NetworkMonitorAutoDetect.ConnectionType;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class PlatformEventTest {
    @Test
    public void networkTypesAreRankedForQos() {
        ConnectionType[] types = {ConnectionType.CONNECTION_ETHERNET, ConnectionType.CONNECTION_WIFI,
                ConnectionType.CONNECTION_5G, ConnectionType.CONNECTION_4G, ConnectionType.CONNECTION_3G,
                ConnectionType.CONNECTION_2G, ConnectionType.CONNECTION_UNKNOWN_CELLULAR,
                ConnectionType.CONNECTION_BLUETOOTH, ConnectionType.CONNECTION_NONE, null};
        // Ranks line up with types by index; String.valueOf lets the failure message read "null"
        // for the last case.
        int[] ranks = {3, 2, 1, 1, 0, 0, 0, -1, -1, -1};
        for (int i = 0; i < types.length; i++) {
            PlatformEvent.EventNetworkType event = new PlatformEvent.EventNetworkType(types[i]);
            assertEquals(String.valueOf(types[i]), ranks[i], event.getNetworkType());
        }
        assertEquals("NONE", new PlatformEvent.EventNetworkType(null).getNetworkName());
    }
}
