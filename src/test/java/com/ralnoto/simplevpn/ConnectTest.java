/*
 * Drives MainActivity's connect flow against the local server: picking list rows, the execute
 * button, the manual form, profile files, state broadcasts, a lost network, and a server
 * remembered across launches. Tests read results from views, toasts, dialogs, started intents and
 * the last log line tagged OpenVpnApi. Most set ShadowVpnService's prepare result to null first,
 * so VpnService.prepare reports consent as already given and no consent screen is opened.
 */
package com.ralnoto.simplevpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralnoto.simplevpn.common.SharedPreference;
import com.ralnoto.simplevpn.vo.Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest extends AppTest {

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns "" when nothing has been logged under the tag, so an empty string means no start was
     * logged.
     */
    static String lastVpnLog() {
        java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("OpenVpnApi");
        return logs.isEmpty() ? "" : logs.get(logs.size() - 1).msg;
    }

    static void clickRow(MainActivity activity, int position) {
        ListView list = activity.findViewById(R.id.server_list);
        // Builds a fresh row through the adapter and clicks it, because Robolectric lays out no
        // visible rows. The adapter's listener then hands the position to the activity.
        list.getAdapter().getView(position, null, list).performClick();
    }

    void waitConnected() {
        // The execute button reading Disconnect is the sign that a connect has finished.
        waitFor(() -> text(activity, R.id.vpn_execute_btn).equals("Disconnect"));
    }

    @Test
    public void pickingARowDownloadsItsProfileAndConnects() {
        launch();
        // Row 0 of the loaded list, which the checks below expect to be Japan.
        clickRow(activity, 0);
        // the tap returns at once: the row's profile link is looked up off the main thread
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
        // the first connect asks for VPN consent; granting it connects
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // From here on prepare reports consent as granted, so the switch later in this test
        // connects without a second consent request.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        // Straight after consent the button shows the connecting label. Disconnect appears only
        // once the connection is up.
        assertEquals("Connecting…", text(activity, R.id.vpn_execute_btn));
        waitFor(() -> activity.findViewById(R.id.choose_div).getVisibility() == View.VISIBLE);
        assertEquals("Disconnect", text(activity, R.id.vpn_execute_btn));
        assertEquals("Japan", text(activity, R.id.choose_vpn_nm));
        assertEquals("198.51.100.152", text(activity, R.id.choose_vpn_ip));
        // The log carries the profile's remote host and the vpn user name, while the panel shows
        // the row's IP, so the two values need not match.
        assertEquals("start Japan: remote public-vpn-152.opengw.net 443, user vpn", lastVpnLog());

        // an app-server row names its profile already; picking it while connected switches over
        activity.findViewById(R.id.r_connect_server).performClick();
        // r_connect_server reloads the list from the app's API, and three rows come back here.
        waitFor(() -> ((ListView) activity.findViewById(R.id.server_list)).getCount() == 3);
        // Row 1 is Korea, whose log line carries its own user name rather than vpn.
        clickRow(activity, 1);
        waitFor(() -> text(activity, R.id.choose_vpn_nm).equals("Korea Republic of"));
        assertEquals("Disconnect", text(activity, R.id.vpn_execute_btn));
        assertEquals("start Korea Republic of: remote vpn-kr-1.example.net 1194, user kr-user", lastVpnLog());
        // isShown also requires every ancestor to be visible, so this checks that the details
        // panel is really on screen after the switch.
        assertTrue(activity.findViewById(R.id.choose_div).isShown());
    }

    @Test
    public void executeButtonAsksBeforeDisconnectingAndConnectsAgain() {
        // Set before launch so the very first connect skips the consent screen.
        ShadowVpnService.setPrepareResult(null);
        launch();
        clickRow(activity, 0);
        waitConnected();
        View button = activity.findViewById(R.id.vpn_execute_btn);
        // While connected, the button asks for confirmation instead of disconnecting at once.
        button.performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative answer keeps the connection: after the looper runs the dialog's handler,
        // the button still reads Disconnect.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Disconnect", text(activity, R.id.vpn_execute_btn));

        button.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive answer disconnects, and the details panel goes with it.
        waitFor(() -> text(activity, R.id.vpn_execute_btn).equals("Connect"));
        assertEquals(View.GONE, activity.findViewById(R.id.choose_div).getVisibility());

        // Pressed while disconnected, the button connects again with no list pick and reaches
        // Japan, the last server chosen.
        button.performClick();
        waitConnected();
        assertEquals("Japan", text(activity, R.id.choose_vpn_nm));
    }

    @Test
    public void formConnectsToTheTypedAddressAndCancelClearsIt() {
        ShadowVpnService.setPrepareResult(null);
        launch();
        // navbar_form toggles the manual form, and this first press opens it.
        activity.findViewById(R.id.navbar_form).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.form_layout).getVisibility());
        ((EditText) activity.findViewById(R.id.input_ovpn_ip)).setText("vpn.home.example");
        ((EditText) activity.findViewById(R.id.input_ovpn_username)).setText("me");
        ((EditText) activity.findViewById(R.id.input_ovpn_userpassword)).setText("secret");
        // The form closes as soon as connect is pressed, before the connection is up.
        activity.findViewById(R.id.form_connect_btn).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.form_layout).getVisibility());
        waitConnected();
        assertEquals("vpn.home.example", text(activity, R.id.choose_vpn_ip));
        // The log shows an empty server name and the typed user name. Its remote is the profile's
        // host, not the typed address.
        assertEquals("start : remote public-vpn-152.opengw.net 443, user me", lastVpnLog());
        // The manual entry is saved, so the next start can offer it again.
        assertEquals("vpn.home.example", new SharedPreference(activity).getServer().getVpn_ip());

        activity.findViewById(R.id.navbar_form).performClick();
        ((EditText) activity.findViewById(R.id.input_ovpn_ip)).setText("other.example");
        // Cancel closes the form and clears its fields.
        activity.findViewById(R.id.form_cancel_btn).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.form_layout).getVisibility());
        // The user name is cleared as well, although only the address was retyped.
        assertEquals("", text(activity, R.id.input_ovpn_ip));
        assertEquals("", text(activity, R.id.input_ovpn_username));
    }

    @Test
    public void profileFileIsReadAndStartedAndOtherFilesAreRefused() throws Exception {
        launch();
        activity.findViewById(R.id.navbar_form).performClick();
        ((EditText) activity.findViewById(R.id.input_ovpn_username)).setText("fileuser");
        // Choosing the file type hides the address field group.
        activity.findViewById(R.id.radio_type_file).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.form_ip_div).getVisibility());

        // With the file type chosen, connect opens a chooser instead of connecting.
        activity.findViewById(R.id.form_connect_btn).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        File notes = new File(activity.getCacheDir(), "notes.txt");
        // The content is profile-like but the name ends in .txt, and the file is still refused, so
        // the check looks at the name.
        Files.writeString(notes.toPath(), "remote nowhere.example 1\n");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        assertEquals("Choose an OpenVPN profile (.ovpn) file", ShadowToast.getTextOfLatestToast());
        assertEquals("", lastVpnLog());

        File profile = new File(activity.getCacheDir(), "home.ovpn");
        // A minimal profile, whose remote line is what the log reports back below.
        Files.writeString(profile.toPath(), "client\nremote file-host.example 1194\n");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(profile)));
        // No server name precedes the colon, and the user comes from the form field.
        assertEquals("start : remote file-host.example 1194, user fileuser", lastVpnLog());
        waitConnected();

        // opened again while connected, with no server saved for a profile file
        close();
        // The connected state outlives the closed activity, so the new screen starts with
        // Disconnect and shows the details panel.
        launch();
        assertEquals("Disconnect", text(activity, R.id.vpn_execute_btn));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.choose_div).getVisibility());
    }

    /**
     * Sends the local broadcast the activity listens for, with action connectionState and a state
     * extra. It then runs the main looper, so the receiver has finished before this returns.
     * Counters are attached only when all four are given.
     */
    static void broadcast(String state, String... counters) {
        Intent intent = new Intent("connectionState").putExtra("state", state);
        if (counters.length == 4) {
            intent.putExtra("duration", counters[0]).putExtra("lastPacketReceive", counters[1])
                    .putExtra("byteIn", counters[2]).putExtra("byteOut", counters[3]);
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void stateBroadcastsUpdateButtonLogAndCounters() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        launch();
        clickRow(activity, 2);
        waitConnected();
        // The four counters map in order to duration, seconds since the last packet, bytes in and
        // bytes out.
        broadcast("WAIT", "00:01:02", "3", "1.2 kB", "3.4 kB");
        assertEquals("Waiting for server connection...", text(activity, R.id.logTv));
        assertEquals("Duration: 00:01:02", text(activity, R.id.durationTv));
        assertEquals("Packet Received: 3 second ago", text(activity, R.id.lastPacketReceiveTv));
        assertEquals("Bytes In: 1.2 kB", text(activity, R.id.byteInTv));
        assertEquals("Bytes Out: 3.4 kB", text(activity, R.id.byteOutTv));
        // Sent without counters: duration and packet time fall back to zeros, and bytes in to
        // nothing, leaving "Bytes In:  " with two spaces.
        broadcast("AUTH");
        assertEquals("Server authenticating...", text(activity, R.id.logTv));
        assertEquals("Duration: 00:00:00", text(activity, R.id.durationTv));
        assertEquals("Packet Received: 0 second ago", text(activity, R.id.lastPacketReceiveTv));
        assertEquals("Bytes In:  ", text(activity, R.id.byteInTv));
        broadcast("RECONNECTING");
        assertEquals("Reconnecting...", text(activity, R.id.logTv));
        // RECONNECTING sets the button back to the connecting label.
        assertEquals("Connecting…", text(activity, R.id.vpn_execute_btn));
        broadcast("NONETWORK");
        assertEquals("No network connection", text(activity, R.id.logTv));
        broadcast("CONNECTED");
        assertEquals("Disconnect", text(activity, R.id.vpn_execute_btn));
        // CONNECTED hides the log line.
        assertEquals(View.GONE, activity.findViewById(R.id.logTv).getVisibility());
        broadcast("DISCONNECTED");
        assertEquals("Connect", text(activity, R.id.vpn_execute_btn));
        assertEquals(View.GONE, activity.findViewById(R.id.choose_div).getVisibility());

        // a closed screen hears no more broadcasts and stops polling
        MainActivity closed = activity;
        close();
        // The closed screen's receiver is gone, so this broadcast leaves its button at Connect.
        broadcast("CONNECTED");
        assertEquals("Connect", text(closed, R.id.vpn_execute_btn));
        // awaitTermination returns false if the executor is still running after a second, so this
        // checks that close() shut it down.
        assertTrue(closed.backgroundExecutor.awaitTermination(1, TimeUnit.SECONDS));
    }

    @Test
    public void noNetworkShowsTheAlertAndStartsNothing() {
        ShadowVpnService.setPrepareResult(null);
        launch();
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is removed after launch, so the list has already loaded but the connect
        // finds no network.
        shadowOf(manager).setActiveNetworkInfo(null);
        clickRow(activity, 0);
        // The toast can come after background work, so the test waits for it instead of reading it
        // at once.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No network connection. Check your Internet connection and try again.", ShadowToast.getTextOfLatestToast());
        assertEquals("Connect", text(activity, R.id.vpn_execute_btn));
        // Nothing was logged, so no start was made.
        assertEquals("", lastVpnLog());
    }

    @Test
    public void rememberedServerIsConnectedOnTheNextStart() {
        ShadowVpnService.setPrepareResult(null);
        launch();
        // Row 2 is the United States entry, and connecting to it makes it the saved choice.
        clickRow(activity, 2);
        waitConnected();
        // stopVpn is called directly, without the confirm dialog, and the saved choice stays.
        activity.stopVpn();
        ShadowLooper.idleMainLooper();
        close();

        launch();
        // On the next start a single press connects to the saved server without opening the list.
        activity.findViewById(R.id.vpn_execute_btn).performClick();
        waitConnected();
        assertEquals("United States", text(activity, R.id.choose_vpn_nm));
        assertEquals("start United States: remote vpn-us-7.example.net 995, user vpn", lastVpnLog());
    }

    @Test
    public void failedProfileDownloadShowsTheAlert() {
        ShadowVpnService.setPrepareResult(null);
        // Saves a server before launch whose profile URL names missing.ovpn on the local server,
        // so the press below tries to fetch that profile.
        new SharedPreference(RuntimeEnvironment.getApplication()).saveServer(new Server("0", "Japan", "Japan", "",
                stubServer.url() + "/ovpn/missing.ovpn", "vpn", "vpn", "198.51.100.1", R.drawable.jp));
        launch();
        activity.findViewById(R.id.vpn_execute_btn).performClick();
        // The check runs right after the click with no wait, so the failed fetch and its toast
        // both happen before performClick returns.
        assertEquals("Could not connect to this server. Try another one.", ShadowToast.getTextOfLatestToast());
        assertEquals("Connect", text(activity, R.id.vpn_execute_btn));
        assertEquals("", lastVpnLog());
    }
}
