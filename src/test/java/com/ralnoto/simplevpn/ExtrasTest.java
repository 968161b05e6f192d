/*
 * Covers the app's side features: push messages turned into notifications, the rate prompt driven
 * by launch counts in the apprate preferences, sharing, the download link, and the drawer and form
 * toggles. It uses AppTest's launch and close, and reads notifications, dialogs and started
 * intents through Robolectric shadows.
 */
package com.ralnoto.simplevpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;

import com.google.firebase.messaging.RemoteMessage;
import com.ralnoto.simplevpn.service.CustomFirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExtrasTest extends AppTest {

    @Test
    public void pushMessageBecomesANotificationThatOpensTheApp() {
        // setupService runs onCreate, so the service posts notifications as a running one would.
        CustomFirebaseMessagingService service = Robolectric.setupService(CustomFirebaseMessagingService.class);
        // Title and body arrive URL-encoded, with + and %20 as spaces and %21 as !, and the
        // notification below shows them decoded.
        service.onMessageReceived(new RemoteMessage.Builder("123456789012@fcm.googleapis.com")
                .addData("title", "New+servers%21").addData("body", "Korea%20is%20back").build());
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("New servers!", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Korea is back", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
        // The notification's pending intent targets MainActivity, so tapping it opens the app.
        Intent opens = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());

        // a message without a body posts nothing
        service.onMessageReceived(new RemoteMessage.Builder("123456789012@fcm.googleapis.com").addData("title", "Title+only").build());
        assertEquals("New servers!", shadowOf(manager).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // onNewToken only prints, so stdout is captured here and restored in finally even if the
        // call throws.
        System.setOut(new PrintStream(printed));
        try {
            service.onNewToken("token-123");
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("Refreshed token : token-123"));
    }

    /**
     * Seeds the launch count and a first-launch time daysAgo days back, at 86400000 ms per day.
     * commit writes synchronously, so the next launch reads the new values.
     */
    static void setLaunches(long launches, long daysAgo) {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("apprate", Context.MODE_PRIVATE);
        prefs.edit().putLong("launch_count", launches).putLong("first_launch", System.currentTimeMillis() - daysAgo * 86400000L).commit();
    }

    @Test
    public void ratingPromptShowsOnTheTwentiethLaunchAfterFiveDaysAndNeverAfterACrash() {
        // With 18 launches seeded six days back, this launch is the 19th, which is too few. The
        // next launch is the 20th and shows the prompt.
        setLaunches(18, 6);
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        close();
        launch();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Enjoying Simple VPN? Would you rate it in the store?", shadowOf(prompt).getMessage().toString());

        // The positive button first opens the store app's details link, which is the data of the
        // started intent.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Uri.parse("market://details?id=com.ralnoto.simplevpn"), shadowOf(activity).getNextStartedActivity().getData());
        Uri web = Uri.parse("https://play.google.com/store/apps/details?id=com.ralnoto.simplevpn");
        // checkActivities makes an unresolvable intent fail to start. Only the web page gets a
        // resolver, so this second press ends with the web page opened.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), new android.content.pm.ResolveInfo());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getData());
        close();

        // Clears the dialogs and the rate state so the next checks start from nothing.
        ShadowAlertDialog.reset();
        RuntimeEnvironment.getApplication().getSharedPreferences("apprate", Context.MODE_PRIVATE).edit().clear().commit();
        // 40 launches but only four days since the first one is not old enough, so no prompt
        // appears.
        setLaunches(40, 4);
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        close();
        setLaunches(40, 10);
        // Passing an exception to the default handler counts as a crash. After it, even 40
        // launches over ten days bring no prompt.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("crash"));
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void shareVpnListPageDrawerAndForm() {
        launch();
        // Sharing sends plain text, with the app name as subject and the store page as the text.
        activity.findViewById(R.id.navbar_share).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Simple VPN", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("https://play.google.com/store/apps/details?id=com.ralnoto.simplevpn", share.getStringExtra(Intent.EXTRA_TEXT));

        activity.findViewById(R.id.vpn_download_link_btn).performClick();
        // The download link starts exactly one VIEW intent and nothing else.
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The drawer opens by itself on launch. navbar_right closes it, and vpn_list_btn opens it
        // again.
        waitFor(() -> drawerOpen(activity));
        activity.findViewById(R.id.navbar_right).performClick();
        waitFor(() -> !drawerOpen(activity));
        activity.findViewById(R.id.vpn_list_btn).performClick();
        waitFor(() -> drawerOpen(activity));
        // navbar_form toggles the form: the first press shows it and the second hides it.
        activity.findViewById(R.id.navbar_form).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.form_layout).getVisibility());
        activity.findViewById(R.id.navbar_form).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.form_layout).getVisibility());
    }
}
