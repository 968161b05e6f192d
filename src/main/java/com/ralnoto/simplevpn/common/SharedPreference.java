/*
 * Holds one remembered server as flat keys in a private preferences file. saveServer writes every
 * key plus a saved flag in one apply, which updates memory at once and disk later, and each new
 * save overwrites the last. getServer checks the flag first, so before any save it returns null
 * rather than a server built from defaults.
 */
package com.ralnoto.simplevpn.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralnoto.simplevpn.vo.Server;

/**
 * Remembers the last chosen server, so the next start and onResume can restore it.
 */
public class SharedPreference {
    private static final String NAME = "simplevpn";
    private final SharedPreferences preferences;

    public SharedPreference(Context context) {
        this.preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public void saveServer(Server server) {
        // Speed, ping, transfers, policy and the a_href link are not among these keys, so they do
        // not come back after a restart.
        this.preferences.edit()
                .putBoolean("saved", true)
                .putString("vpnSeq", server.getVpnSeq())
                .putString("country", server.getCountry())
                .putString("country_nm", server.getCountry_nm())
                .putString("flag_url", server.getFlag_url())
                .putString("ovpnUrl", server.getOvpnUrl())
                .putString("ovpnUserName", server.getOvpnUserName())
                .putString("ovpnUserPassword", server.getOvpnUserPassword())
                .putString("vpn_ip", server.getVpn_ip())
                .putInt("vpn_image", server.getVpn_image())
                .apply();
    }

    /**
     * Returns null when no server was saved yet.
     */
    public Server getServer() {
        if (!this.preferences.getBoolean("saved", false)) {
            return null;
        }
        // Absent keys read back as empty strings and image id 0, and the list adapter draws id 0
        // as its noimage placeholder.
        return new Server(this.preferences.getString("vpnSeq", ""),
                this.preferences.getString("country", ""),
                this.preferences.getString("country_nm", ""),
                this.preferences.getString("flag_url", ""),
                this.preferences.getString("ovpnUrl", ""),
                this.preferences.getString("ovpnUserName", ""),
                this.preferences.getString("ovpnUserPassword", ""),
                this.preferences.getString("vpn_ip", ""),
                this.preferences.getInt("vpn_image", 0));
    }
}
