/*
 * Fetches the VPN server list in the background. doInBackground posts a JSON body carrying
 * Constants.android_id to Constants.API_URL, reads the whole response into one string, then turns
 * its VPN_SERVER_DATA array into Server objects. countryImage picks a flag drawable for each entry
 * from its country field. A failure while connecting or sending returns an empty list. A failure
 * while parsing the top level also gives the empty list, and an entry that fails to convert is
 * skipped while the others are kept.
 */
package com.ralnoto.simplevpn.connect;

import android.content.Context;
import android.os.AsyncTask;

import com.ralnoto.simplevpn.MainActivity;
import com.ralnoto.simplevpn.R;
import com.ralnoto.simplevpn.common.Constants;
import com.ralnoto.simplevpn.vo.Server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Runs the request off the UI thread as an AsyncTask whose result is the list of servers.
 */
public class SelectVpnServerDataService extends AsyncTask<String, String, List<Server>>{

    MainActivity mainActivity;
    Context mainContext;

    public SelectVpnServerDataService(MainActivity mainActivity, Context mainContext) {
        this.mainActivity = mainActivity;
        this.mainContext = mainContext;
    }

    /**
     * Never returns null. The list is empty when the request or the top-level parse fails, and
     * otherwise holds one Server per entry that converted without an exception.
     */
    @Override
    protected List<Server> doInBackground(String... strings) {
        // Created first so that every return path, including the failure paths, hands back this
        // same list.
        List<Server> vpnLists = new ArrayList<>();

        // Collects the response lines, and readLine drops the line breaks, so the body arrives at
        // the parser as a single line.
        StringBuilder sb = new StringBuilder();
        HttpURLConnection con = null;
        try {
            URL url = new URL(Constants.API_URL);
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("POST");
            con.setRequestProperty("Accept", "application/json");
            con.setRequestProperty("Content-type", "application/json");
            // setDoOutput must be on before getOutputStream is called, or that call throws.
            con.setDoOutput(true);
            con.setDoInput(true);
            // Connect and read timeouts of 5000 ms; when one expires, an empty list is returned.
            con.setConnectTimeout(5000);
            con.setReadTimeout(5000);

            System.out.println("SelectVpnServerDataService Connecting!");
            // The body is a two-field JSON object built by string concatenation: androidId from
            // Constants and a fixed connect_url value.
            String jsonInputString  = "{\"androidId\" : \""+Constants.android_id+"\", \"connect_url\" : \"api/ajaxVpnServerData\"}";
            // getOutputStream connects implicitly, so connection and connect-timeout errors
            // surface here and reach the outer catch.
            OutputStream os = con.getOutputStream();
            byte[] input = jsonInputString.getBytes("utf-8");
            os.write(input, 0, input.length);
            os.flush();

            // A read failure is only logged, for example getInputStream throwing on a status of
            // 400 or above. Parsing then runs on whatever was read, and an empty body makes the
            // parser throw, which ends in the empty list.
            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String line  = null;
                while((line = br.readLine()) != null) {
                    sb.append(line);
                }
                con.disconnect();
            }catch(Exception ee) {
                ee.printStackTrace();
            }finally {
                con.disconnect();
            }
        }catch(Exception e) {
            e.printStackTrace();
            // con is still null if creating the URL or opening the connection failed, hence the
            // check.
            if (con != null) con.disconnect();
            return vpnLists;
        }

        try {
            JSONParser parser = new JSONParser();
            String json = sb.toString();
            Object obj = parser.parse(json);    //일단 파싱된 JSON 데이타를 Object에 넣는다.
            JSONObject jObj = (JSONObject) obj; //파싱된 Object 를 JSONObject 로 형변환 해준다.
            // A missing key yields null, so the size call throws and the outer catch returns the
            // empty list. A value that is not an array throws ClassCastException, with the same
            // result.
            JSONArray jArr =(JSONArray)jObj.get("VPN_SERVER_DATA");
            for(int i = 0; i < jArr.size(); i++) {
                // An entry that is not an object or has a non-string field is logged and skipped,
                // and later entries are still added. Because ids come from i, a failure at index 1
                // leaves ids "0", "2", and so on.
                try {
                    JSONObject tmpObj = (JSONObject) jArr.get(i);
                    // id is the array index, so the ids start at "0".
                    String id = String.valueOf(i);
                    // A missing key gives null, which the cast lets through, so only a wrong type
                    // skips an entry. A null country maps to noimage.
                    String country = (String) tmpObj.get("vpn_country_typ");
                    String countryName = (String) tmpObj.get("vpn_country_typ");
                    String flagUrl = (String) tmpObj.get("vpn_flag_url");
                    String ovpnUrl = (String) tmpObj.get("vpn_ovpn_file_path");
                    String ovpnUserName = (String) tmpObj.get("vpn_ovpn_user_name");
                    String ovpnUserPassword = (String) tmpObj.get("vpn_ovpn_user_password");
                    String speed = (String) tmpObj.get("vpn_speed");
                    String ping = (String) tmpObj.get("vpn_ping");
                    String transfers = (String) tmpObj.get("vpn_transfers");
                    String policy = (String) tmpObj.get("vpn_policy");
                    String vpnIp = (String) tmpObj.get("vpn_ip");


                    int countryImg = countryImage(country);

                    Server server = new Server(id, country, countryName, flagUrl, ovpnUrl, ovpnUserName, ovpnUserPassword, speed, ping, transfers, policy, vpnIp, countryImg);
                    server.setA_href((String) tmpObj.get("vpn_ovpn_file_path"));
                    vpnLists.add(server);
                }catch(Exception ee) {
                    ee.printStackTrace();
                }
            }

            return vpnLists;
        }catch(Exception e) {
            e.printStackTrace();
            return vpnLists;
        }
    }


    /**
     * The flag drawable for a country name as the server lists give it.
     */
    static int countryImage(String country) {
        // Starts at noimage so that null, or any name not listed below, falls through to it.
        // Calling equals on the literal keeps a null country from throwing.
        int countryImg = R.drawable.noimage;

        // Matching is exact and case-sensitive, so "japan" or "Korea, Republic of" gets noimage.
        if("Japan".equals(country)) countryImg = R.drawable.jp;
        else if("Korea Republic of".equals(country)) countryImg = R.drawable.kr;
        else if("United States".equals(country)) countryImg = R.drawable.us;
        else if("India".equals(country)) countryImg = R.drawable.in;
        else if("Mongolia".equals(country)) countryImg = R.drawable.mn;
        else if("Thailand".equals(country)) countryImg = R.drawable.th;
        else if("Taiwan".equals(country)) countryImg = R.drawable.tw;
        else if("Russian Federation".equals(country)) countryImg = R.drawable.ru;
        else if("Viet Nam".equals(country)) countryImg = R.drawable.vn;
        else if("Canada".equals(country)) countryImg = R.drawable.ca;
        else if("Iran (ISLAMIC Republic Of)".equals(country)) countryImg = R.drawable.ir;
        else if("Ukraine".equals(country)) countryImg = R.drawable.ua;
        else if("Romania".equals(country)) countryImg = R.drawable.ro;
        else if("China".equals(country)) countryImg = R.drawable.cn;
        else if("Philippines".equals(country)) countryImg = R.drawable.ph;
        else if("Singapore".equals(country)) countryImg = R.drawable.sg;
        else if("United Kingdom".equals(country)) countryImg = R.drawable.gb;
        else if("Brazil".equals(country)) countryImg = R.drawable.br;
        else if("Bangladesh".equals(country)) countryImg = R.drawable.bd;
        else if("Australia".equals(country)) countryImg = R.drawable.au;
        else if("United Arab Emirates".equals(country)) countryImg = R.drawable.ae;
        else if("Germany".equals(country)) countryImg = R.drawable.de;
        else if("Myanmar".equals(country)) countryImg = R.drawable.mm;
        else if("Saudi Arabia".equals(country)) countryImg = R.drawable.sa;
        return countryImg;
    }

    @Override
    protected void onPostExecute(List<Server> vpnList) {

    }
}
