package com.ralnoto.simplevpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest extends AppTest {

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String lastVpnLog() {
        java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("OpenVpnApi");
        return logs.isEmpty() ? "" : logs.get(logs.size() - 1).msg;
    }

    static void clickRow(MainActivity activity, int position) {
        ListView list = activity.findViewById(R.id.server_list);
        list.getAdapter().getView(position, null, list).performClick();
    }

    @Test
    public void pickingARowDownloadsItsProfileAndConnects() {
        launch();
        clickRow(activity, 0);
        // the first connect asks for VPN consent; granting it connects
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        ShadowVpnService.setPrepareResult(null);
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        assertEquals("Connecting…", text(activity, R.id.vpn_execute_btn));
        waitFor(() -> activity.findViewById(R.id.choose_div).getVisibility() == View.VISIBLE);
        assertEquals("Disconnect", text(activity, R.id.vpn_execute_btn));
        assertEquals("Japan", text(activity, R.id.choose_vpn_nm));
        assertEquals("198.51.100.152", text(activity, R.id.choose_vpn_ip));
        assertEquals("start Japan: remote public-vpn-152.opengw.net 443, user vpn", lastVpnLog());

        // an app-server row names its profile already; picking it while connected switches over
        activity.findViewById(R.id.r_connect_server).performClick();
        waitFor(() -> ((ListView) activity.findViewById(R.id.server_list)).getCount() == 3);
        clickRow(activity, 1);
        waitFor(() -> text(activity, R.id.choose_vpn_nm).equals("Korea Republic of"));
        assertEquals("Disconnect", text(activity, R.id.vpn_execute_btn));
        assertEquals("start Korea Republic of: remote vpn-kr-1.example.net 1194, user kr-user", lastVpnLog());
        assertTrue(activity.findViewById(R.id.choose_div).isShown());
    }
}
