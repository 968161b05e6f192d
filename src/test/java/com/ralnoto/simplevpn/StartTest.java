/*
 * Start-up check that also prints the screen. After launch the drawer opens with no click and the
 * button reads Connect. The form and choose views are hidden, the duration shows zero, the banner
 * is shown, and the first MainActivity log line is the interstitial's failure. It then prints the
 * button text, the duration and each of the three server rows' name, IP and speed to standard
 * output.
 */
package com.ralnoto.simplevpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

    /** Also the README's start command: it prints what the screen shows. */
    @Test
    public void startsWithItsScreenAndTheVpnGateList() {
        launch();
        // No click is made before this wait, so the drawer opening is the activity's own start-up
        // behaviour.
        waitFor(() -> drawerOpen(activity));
        TextView button = activity.findViewById(R.id.vpn_execute_btn);
        assertEquals("Connect", button.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.form_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.choose_div).getVisibility());
        assertEquals("Duration: 00:00:00", ((TextView) activity.findViewById(R.id.durationTv)).getText().toString());
        // isShown is true only when the view and all its ancestors are visible, so this also
        // checks the banner's containers.
        assertTrue(activity.findViewById(R.id.adView).isShown());
        // the ad stand-in never fills: the interstitial load fails and the app goes on
        assertEquals("No fill.", ShadowLog.getLogsForTag("MainActivity").get(0).msg);
        ListView list = activity.findViewById(R.id.server_list);
        assertEquals(3, list.getCount());
        System.out.println("Screen: [" + button.getText() + "] " + ((TextView) activity.findViewById(R.id.durationTv)).getText());
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            System.out.println("Server list row " + i + ": " + ((TextView) row.findViewById(R.id.item_name)).getText()
                    + " " + ((TextView) row.findViewById(R.id.item_ip)).getText() + " " + ((TextView) row.findViewById(R.id.item_speed)).getText());
        }
    }
}
