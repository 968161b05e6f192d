package com.ralnoto.simplevpn.connect;

import android.content.Context;
import android.os.AsyncTask;

import com.ralnoto.simplevpn.MainActivity;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

/**
 * Turns a server row's link into the URL of its .ovpn profile. A link that already names an .ovpn
 * profile is that URL already; otherwise the link is a VPN Gate OpenVPN page, and the first .ovpn
 * profile it links to is returned. Returns null when the page cannot be read or links none.
 */
public class SelectVpnDirectDetailService extends AsyncTask<String, String, String> {

    MainActivity mainActivity;
    Context mainContext;

    public SelectVpnDirectDetailService(MainActivity mainActivity, Context mainContext) {
        this.mainActivity = mainActivity;
        this.mainContext = mainContext;
    }

    @Override
    protected String doInBackground(String... hrefs) {
        String href = hrefs[0];
        if (href.contains(".ovpn")) {
            return href;
        }
        try {
            Element link = Jsoup.connect(href).timeout(10000).get().selectFirst("a[href*=.ovpn]");
            return link == null ? null : link.absUrl("href");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
