/*
 * Stand-in for the OpenVPN library's OpenVPNService. It keeps the last tunnel state and sends it as
 * the "connectionState" local broadcast (state, duration, lastPacketReceive, byteIn, byteOut).
 */
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class OpenVPNService {
    private static String status;
    private static Context lastContext;

    public static String getStatus() {
        return status;
    }

    public static void setDefaultStatus() {
        status = null;
    }

    public static void setNotificationActivityClass(Class<?> activityClass) {
    }

    public static void report(Context context, String state) {
        if (context != null) {
            lastContext = context.getApplicationContext();
        }
        status = state;
        if (lastContext == null) {
            return;
        }
        Intent intent = new Intent("connectionState");
        intent.putExtra("state", state);
        intent.putExtra("duration", "00:00:00");
        intent.putExtra("lastPacketReceive", "0");
        intent.putExtra("byteIn", "0 B");
        intent.putExtra("byteOut", "0 B");
        LocalBroadcastManager.getInstance(lastContext).sendBroadcast(intent);
    }
}
