package com.ralnoto.simplevpn.connect;

import android.content.Context;
import android.os.AsyncTask;

import com.ralnoto.simplevpn.MainActivity;
import com.ralnoto.simplevpn.common.Constants;
import com.ralnoto.simplevpn.vo.Server;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the public VPN Gate server list page off the main thread and returns one Server per server
 * row. Rows without an OpenVPN link are left out. It always returns a list, never null, and the
 * list is empty when the request fails.
 */
public class SelectVpnDirectDataService extends AsyncTask<String, String, List<Server>> {

    MainActivity mainActivity;
    Context mainContext;

    public SelectVpnDirectDataService(MainActivity mainActivity, Context mainContext) {
        this.mainActivity = mainActivity;
        this.mainContext = mainContext;
    }

    @Override
    protected List<Server> doInBackground(String... strings) {
        List<Server> vpnLists = new ArrayList<>();
        Document doc;
        try {
            doc = Jsoup.connect(Constants.VPN_GATE_URL).timeout(10000).get();
        } catch (Exception e) {
            e.printStackTrace();
            return vpnLists;
        }

        // Columns: country, host name and IP, sessions/uptime/users, speed/ping/transfers/logging
        // policy, SSL-VPN, L2TP/IPsec, OpenVPN, ...
        for (Element row : doc.select("tr")) {
            Elements cells = row.children();
            Element openVpnLink = row.selectFirst("a[href*=do_openvpn.aspx]");
            if (openVpnLink == null || cells.size() < 4) {
                continue;
            }
            try {
                String country = cells.get(0).text().trim();
                Element flag = cells.get(0).selectFirst("img");
                String flagUrl = flag == null ? "" : flag.absUrl("src");
                String[] address = lines(cells.get(1));
                String ip = address.length > 1 ? address[1] : address[0];
                String[] quality = lines(cells.get(3));
                String speed = quality[0];
                String ping = quality.length > 1 ? quality[1].replace("Ping:", "").trim() : "";
                String transfers = quality.length > 2 ? quality[2] : "";
                String policy = quality.length > 4 ? quality[4] : "";

                // VPN Gate's public servers all take "vpn" as user name and password.
                Server server = new Server(String.valueOf(vpnLists.size()), country, country, flagUrl, "", "vpn", "vpn", speed, ping, transfers, policy, ip, SelectVpnServerDataService.countryImage(country));
                server.setA_href(openVpnLink.absUrl("href"));
                vpnLists.add(server);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return vpnLists;
    }

    /**
     * The cell's text split where the page breaks lines.
     */
    private static String[] lines(Element cell) {
        List<String> lines = new ArrayList<>();
        for (String part : cell.html().split("(?i)<br\\s*/?>")) {
            String text = Jsoup.parse(part).text().trim();
            if (!text.isEmpty()) {
                lines.add(text);
            }
        }
        return lines.toArray(new String[0]);
    }
}
