/*
 * Stand-in for the two servers the app reads, for runs on this machine: the public VPN Gate list
 * page with each server's OpenVPN page and .ovpn profile, and the app's own API (POST ajaxApiCall
 * with connect_url api/ajaxVpnServerData). Everything is computed from one data file of servers
 * (servers.csv beside this file). Point Constants.VPN_GATE_URL at url() + "/en/" and
 * Constants.API_URL at url() + "/ajaxApiCall".
 */
package vpnservers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class StandInServer {
    public static final Path DATA = Paths.get("stubs", "vpnservers", "servers.csv");
    private static final int COUNTRY = 0, FLAG = 1, HOST = 2, IP = 3, PORT = 4, SPEED = 5, PING = 6, TRANSFERS = 7, POLICY = 8, USER = 9, PASSWORD = 10;

    private final HttpServer http;
    private final List<String[]> servers = new ArrayList<>();

    private StandInServer(int port, Path data) throws IOException {
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                servers.add(line.split(","));
            }
        }
        // VPN Gate and the app's API are reached over the network; this listens on the loopback
        // address only, so only programs on this machine can reach it.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts serving on 127.0.0.1; port 0 takes a free port. */
    public static StandInServer start(int port, Path data) throws IOException {
        return new StandInServer(port, data);
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String type = "text/html; charset=utf-8";
        String answer = null;
        if (path.equals("/en/") && exchange.getRequestMethod().equals("GET")) {
            answer = listPage();
        } else if (path.equals("/en/do_openvpn.aspx")) {
            String[] server = find(HOST, parameter(query, "fqdn"));
            answer = server == null ? null : "<html><body><h1>" + server[HOST] + "</h1><ul><li><a href='/ovpn/" + profileName(server)
                    + "'>OpenVPN profile for TCP " + server[PORT] + "</a></li></ul></body></html>";
        } else if (path.startsWith("/ovpn/")) {
            for (String[] server : servers) {
                if (path.equals("/ovpn/" + profileName(server))) {
                    type = "application/x-openvpn-profile";
                    answer = "client\ndev tun\nproto tcp\nremote " + server[HOST] + " " + server[PORT]
                            + "\nresolv-retry infinite\nnobind\npersist-key\npersist-tun\nauth-user-pass\nverb 3\n";
                }
            }
        } else if (path.equals("/ajaxApiCall") && exchange.getRequestMethod().equals("POST") && body.contains("api/ajaxVpnServerData")) {
            type = "application/json";
            answer = apiServerData();
        }
        // Any path not matched above gets a 404 "Not found", including the /images/flags/ paths
        // that the list page and the API point to, whereas VPN Gate serves those flag images.
        byte[] bytes = (answer == null ? "Not found" : answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String listPage() {
        StringBuilder page = new StringBuilder("<html><body><table id='vg_hosts_table_id'>"
                + "<tr><td>Country</td><td>DDNS hostname / IP</td><td>VPN sessions</td><td>Line quality</td>"
                + "<td>SSL-VPN</td><td>L2TP/IPsec</td><td>OpenVPN</td><td>MS-SSTP</td></tr>");
        for (String[] s : servers) {
            // Every row gets the same fixed session, uptime and user counts, whereas the VPN Gate
            // list shows each server's own figures.
            page.append("<tr><td><img src='../images/flags/").append(s[FLAG]).append(".png'><br>").append(s[COUNTRY]).append("</td>")
                    .append("<td><b><span>").append(s[HOST]).append("</span></b><br><span>").append(s[IP]).append("</span></td>")
                    .append("<td>10 sessions<br>3 days<br>Total 1,000 users</td>")
                    .append("<td><b><span>").append(s[SPEED]).append("</span></b><br><span>Ping: <b>").append(s[PING])
                    .append("</b> ms</span><br><span>").append(s[TRANSFERS]).append("</span><br><span>Logging policy:<br>")
                    .append(s[POLICY]).append("</span></td><td>-</td><td>-</td>")
                    .append("<td><a href='do_openvpn.aspx?fqdn=").append(s[HOST]).append("&ip=").append(s[IP]).append("&tcp=").append(s[PORT])
                    .append("'><b>OpenVPN</b></a></td><td>-</td></tr>");
        }
        return page.append("</table></body></html>").toString();
    }

    @SuppressWarnings("unchecked")
    private String apiServerData() {
        JSONArray list = new JSONArray();
        for (String[] s : servers) {
            JSONObject item = new JSONObject();
            item.put("vpn_country_typ", s[COUNTRY]);
            item.put("vpn_flag_url", url() + "/images/flags/" + s[FLAG] + ".png");
            item.put("vpn_ovpn_file_path", url() + "/ovpn/" + profileName(s));
            item.put("vpn_ovpn_user_name", s[USER]);
            item.put("vpn_ovpn_user_password", s[PASSWORD]);
            item.put("vpn_speed", s[SPEED]);
            item.put("vpn_ping", s[PING]);
            item.put("vpn_transfers", s[TRANSFERS]);
            item.put("vpn_policy", s[POLICY]);
            item.put("vpn_ip", s[IP]);
            list.add(item);
        }
        JSONObject answer = new JSONObject();
        answer.put("VPN_SERVER_DATA", list);
        return answer.toJSONString();
    }

    private static String profileName(String[] server) {
        return "vpngate_" + server[HOST] + "_tcp_" + server[PORT] + ".ovpn";
    }

    private String[] find(int column, String value) {
        for (String[] server : servers) {
            if (server[column].equals(value)) {
                return server;
            }
        }
        return null;
    }

    private static String parameter(String query, String name) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /** Serves until stopped: java ... vpnservers.StandInServer [port] */
    public static void main(String[] args) throws IOException {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, DATA);
        System.out.println("VPN Gate list page: " + server.url() + "/en/");
        System.out.println("App API: " + server.url() + "/ajaxApiCall");
    }
}
