/*
 * Stand-in for the OpenVPN library's OpenVPNThread: stop() ends the (pretend) tunnel and reports
 * DISCONNECTED.
 */
package de.blinkt.openvpn.core;

public class OpenVPNThread {
    public static boolean stop() {
        OpenVPNService.report(null, "DISCONNECTED");
        return true;
    }
}
