/*
 * Stand-in for the OpenVPN library's OpenVpnApi (de.blinkt.openvpn). The real library drives a
 * tunnel device; this one only takes the profile, logs its remote line and the user name, and
 * reports the tunnel as up through the "connectionState" local broadcast the app listens to.
 */
package de.blinkt.openvpn;

import android.content.Context;
import android.util.Log;

import de.blinkt.openvpn.core.OpenVPNService;

public class OpenVpnApi {
    public static void startVpn(Context context, String config, String country, String userName, String password) {
        String remote = "";
        for (String line : config.split("\n")) {
            if (line.trim().startsWith("remote ")) {
                remote = line.trim();
                break;
            }
        }
        Log.i("OpenVpnApi", "start " + country + ": " + remote + ", user " + userName);
        OpenVPNService.report(context, "CONNECTED");
    }
}
