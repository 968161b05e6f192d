/*
 * Robolectric checks on the server list drawer. The first test opens the server chooser and reads
 * each adapter row's IP and flag resource in order, plus the second row's name, then presses
 * refresh and expects the list to empty before it fills again with three rows. The second test
 * points both list sources at /missing paths and builds the activity itself. It expects an empty
 * list, with the loading layout hidden, both after start-up and after reopening the chooser. The
 * finally block puts the URLs back.
 */
package com.ralnoto.simplevpn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnoto.simplevpn.common.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerListTest extends AppTest {

    @Test
    public void appServerListFillsTheDrawerWithEveryServer() {
        launch();
        activity.findViewById(R.id.r_connect_server).performClick();
        ListView list = activity.findViewById(R.id.server_list);
        // The list fills only after a load that runs in the background, so the test polls; the
        // drawer must also be open before rows are read.
        waitFor(() -> list.getCount() == 3 && drawerOpen(activity));
        int[] flags = {R.drawable.jp, R.drawable.kr, R.drawable.us};
        String[] ips = {"198.51.100.152", "203.0.113.21", "192.0.2.77"};
        for (int i = 0; i < 3; i++) {
            // Passing a null convertView makes the adapter inflate a fresh row for each position,
            // so the checks do not depend on which rows the ListView has laid out.
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(ips[i], ((TextView) row.findViewById(R.id.item_ip)).getText().toString());
            // Robolectric's shadow drawable records the resource id the drawable was created from,
            // which is compared with the expected flag.
            assertEquals(flags[i], shadowOf(((ImageView) row.findViewById(R.id.item_flag)).getDrawable()).getCreatedFromResId());
        }
        assertEquals("Korea Republic of", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.item_name)).getText().toString());

        // refresh reruns the checked source
        activity.findViewById(R.id.refresh_server_btn).performClick();
        // The count is checked at once after the click, so refresh must clear the list
        // synchronously, before the reload finishes.
        assertEquals(0, list.getCount());
        waitFor(() -> list.getCount() == 3);
    }

    @Test
    public void failedListRequestsGiveAnEmptyList() {
        Constants.VPN_GATE_URL = stubServer.url() + "/missing/";
        Constants.API_URL = stubServer.url() + "/missing";
        try {
            // The URLs are changed before the activity is built, so the load at start-up already
            // hits the missing paths.
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            activity = controller.get();
            ListView list = activity.findViewById(R.id.server_list);
            waitFor(() -> activity.isComplete);
            assertEquals(0, list.getCount());
            activity.findViewById(R.id.r_connect_server).performClick();
            waitFor(() -> activity.isComplete);
            assertEquals(0, list.getCount());
            assertEquals(View.GONE, activity.findViewById(R.id.loading_layout).getVisibility());
        } finally {
            // Constants fields are static, so without this reset the broken URLs would carry into
            // later tests run in the same process.
            pointAtStubServer();
        }
    }
}
