/*
 * Shared base for the Robolectric tests. Once per class it starts a server from StandInServer and
 * points both URLs in Constants at it. Before each test it registers Firebase's init provider.
 * After each test it closes any open activity, resets OpenVPNService's status and deletes every
 * FirebaseApp, so no test inherits another's state. Subclasses call launch() to get a MainActivity
 * whose list has loaded, and waitFor to wait on work done off the main thread.
 */
package com.ralnoto.simplevpn;

import static org.junit.Assert.assertTrue;

import android.view.Gravity;

import androidx.drawerlayout.widget.DrawerLayout;
import org.robolectric.RuntimeEnvironment;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.ralnoto.simplevpn.common.Constants;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import de.blinkt.openvpn.core.OpenVPNService;
import vpnservers.StandInServer;

/**
 * Starts MainActivity as Android would, with both endpoints pointed at the stand-in server.
 */
public abstract class AppTest {
    static StandInServer stubServer;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @BeforeClass
    public static void startStubServer() throws Exception {
        // The base URL is read back from the running server rather than fixed, so the endpoints
        // follow whatever address it got.
        stubServer = StandInServer.start(0, StandInServer.DATA);
        pointAtStubServer();
    }

    /**
     * The fields in Constants are static and writable, so this redirects every later request in
     * this JVM. It must run before launch(), because the activity loads its list by itself on
     * start.
     */
    static void pointAtStubServer() {
        Constants.VPN_GATE_URL = stubServer.url() + "/en/";
        Constants.API_URL = stubServer.url() + "/ajaxApiCall";
    }

    @AfterClass
    public static void stopStubServer() {
        stubServer.stop();
    }

    @Before
    public void createFirebase() {
        // finish() deletes the Firebase apps this provider sets up, so each test starts with a
        // fresh one.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.ralnoto.simplevpn.firebaseinitprovider");
    }

    @After
    public void finish() {
        close();
        // setDefaultStatus is static, so the status it resets is shared by every test in the run.
        OpenVPNService.setDefaultStatus();
        for (FirebaseApp app : FirebaseApp.getApps(RuntimeEnvironment.getApplication())) {
            app.delete();
        }
    }

    /** Closes the app, as leaving it does. */
    void close() {
        // The guard lets a test call close() itself and still have finish() call it again without
        // effect.
        if (activity != null) {
            controller.pause().stop().destroy();
            activity = null;
        }
    }

    /** Launches the app and waits for the VPN Gate list it loads by itself. */
    MainActivity launch() {
        // setup() takes the activity through create, start, resume and visible, as a real launch
        // does.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Returns only once the loading layout is hidden and the list has at least one row. If the
        // list stays empty, the test fails after ten seconds.
        waitFor(() -> activity.findViewById(R.id.loading_layout).getVisibility() != android.view.View.VISIBLE
                && ((android.widget.ListView) activity.findViewById(R.id.server_list)).getCount() > 0);
        return activity;
    }

    /** Runs the main looper until the condition holds, giving worker threads time. */
    static void waitFor(BooleanSupplier condition) {
        // The deadline is checked before each poll, so a condition that never holds fails with
        // "timed out" instead of hanging.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs 16 ms of main-looper work so posted results and broadcasts are handled, then
            // sleeps 10 ms of real time so worker threads can progress.
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets an animated drawer settle; Robolectric does not draw. */
    static boolean drawerOpen(MainActivity activity) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // waitFor calls this once per poll, so each poll advances the drawer's animation one step
        // until it ends.
        drawer.computeScroll();
        return drawer.isDrawerOpen(Gravity.RIGHT);
    }
}
