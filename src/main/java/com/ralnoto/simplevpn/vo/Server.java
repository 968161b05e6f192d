/*
 * Holds one VPN server entry: the ovpn URL, user name, password and IP, plus country code and
 * name, flag URL, an image id and speed, ping, transfers and policy kept as strings. An object is
 * filled through one of four constructors and read through getters; only the ovpn URL and a_href
 * have setters, so they alone can change after construction.
 */
package com.ralnoto.simplevpn.vo;

import android.graphics.drawable.Drawable;

import com.ralnoto.simplevpn.enumtype.FormType;

public class Server {
    /**
     * String fields start as empty strings, so getters return "" rather than null for anything a
     * constructor leaves unset; a_href and item_drawable have no initializer and stay null until
     * assigned.
     */
    private String vpnSeq = "";
    private String a_href;
    private String country = "";
    private String country_nm = "";
    private String flag_url = "";
    private String ovpnUrl = "";
    private String ovpnUserName = "";
    private String ovpnUserPassword = "";
    private String speed = "";
    private String ping = "";
    private String transfers = "";
    private String policy = "";
    private String vpn_ip = "";
    /**
     * Stays zero unless the nine- or thirteen-argument constructor sets it.
     */
    private int vpn_image =0;

    /**
     * Starts as FormType.IP, and no constructor or setter here changes it.
     */
    private FormType formType = FormType.IP;


    private Drawable item_drawable;

    public Server() {
    }

    /**
     * Credential-only constructors leave every other field at its default, so getCountry() on such
     * an object returns "".
     */
    public Server(String ovpnUserName, String ovpnUserPassword) {
        this.ovpnUserName = ovpnUserName;
        this.ovpnUserPassword = ovpnUserPassword;
    }

    public Server(String ovpnUserName, String ovpnUserPassword, String vpn_ip) {
        this.ovpnUserName = ovpnUserName;
        this.ovpnUserPassword = ovpnUserPassword;
        this.vpn_ip = vpn_ip;
    }

    public Server(String vpnSeq, String country, String country_nm, String flag_url, String ovpnUrl, String ovpnUserName, String ovpnUserPassword, String vpn_ip, int vpn_image) {
        this.vpnSeq = vpnSeq;
        this.country = country;
        this.country_nm = country_nm;
        this.flag_url = flag_url;
        this.ovpnUrl = ovpnUrl;
        this.ovpnUserName = ovpnUserName;
        this.ovpnUserPassword = ovpnUserPassword;
        this.vpn_ip = vpn_ip;
        this.vpn_image = vpn_image;
    }

    /**
     * Speed, ping, transfers and policy sit between the password and vpn_ip; all are String, so a
     * call with them in the wrong order still compiles.
     */
    public Server(String vpnSeq, String country, String country_nm, String flag_url, String ovpnUrl, String ovpnUserName, String ovpnUserPassword, String speed, String ping, String transfers, String policy, String vpn_ip, int vpn_image) {
        this.vpnSeq = vpnSeq;
        this.country = country;
        this.country_nm = country_nm;
        this.flag_url = flag_url;
        this.ovpnUrl = ovpnUrl;
        this.ovpnUserName = ovpnUserName;
        this.ovpnUserPassword = ovpnUserPassword;
        this.speed = speed;
        this.ping = ping;
        this.transfers = transfers;
        this.policy = policy;
        this.vpn_ip = vpn_ip;
        this.vpn_image = vpn_image;
    }

    public String getA_href() {
        return a_href;
    }

    public void setA_href(String a_href) {
        this.a_href = a_href;
    }

    public String getCountry() {
        return country;
    }

    public String getOvpnUserName() {
        return ovpnUserName;
    }

    public String getOvpnUserPassword() {
        return ovpnUserPassword;
    }

    public String getCountry_nm() {
        return country_nm;
    }

    public String getOvpnUrl() {
        return ovpnUrl;
    }

    /**
     * The ovpn URL can be replaced after construction, while the credentials set by the
     * constructor cannot.
     */
    public void setOvpnUrl(String ovpnUrl) {
        this.ovpnUrl = ovpnUrl;
    }

    public Drawable getItem_drawable() {
        return item_drawable;
    }

    public String getFlag_url() {
        return flag_url;
    }

    public String getVpn_ip() {
        return vpn_ip;
    }

    public String getSpeed() {
        return speed;
    }

    public int getVpn_image() {
        return vpn_image;
    }

    public String getVpnSeq() {
        return this.vpnSeq;
    }
}
