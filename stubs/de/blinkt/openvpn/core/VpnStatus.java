/*
 * Stand-in for the OpenVPN library's VpnStatus; this stand-in keeps no log cache.
 */
package de.blinkt.openvpn.core;

import java.io.File;

public class VpnStatus {
    public static void initLogCache(File cacheDir) {
    }
}
