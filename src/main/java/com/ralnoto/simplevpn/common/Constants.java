package com.ralnoto.simplevpn.common;

/**
 * App-wide values. android_id is set once at start, from Settings.Secure.ANDROID_ID, by
 * MainActivity. The two endpoints are settings: they hold the real addresses, and a run on another
 * host points them elsewhere.
 */
public class Constants {
    public static String android_id = "";

    /** The app's API; SelectVpnServerDataService POSTs its requests here. */
    public static String API_URL = "https://app.vendor.example/ajaxApiCall";

    /** The public VPN Gate server list page that SelectVpnDirectDataService reads. */
    public static String VPN_GATE_URL = "https://www.vpngate.net/en/";
}
