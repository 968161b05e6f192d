/*
 * Drives the app's single screen: it fetches lists of VPN servers, lets the user pick one, type an
 * address and credentials, or choose a .ovpn profile file, and starts or stops the tunnel through
 * the OpenVPN library. Server lists are fetched on plain worker threads, while a polling
 * BackgroundThread and MyHandler carry loading "start" and "stop" messages to the UI thread
 * through the shared handlerOn flag, serverLists and isComplete. Connection progress arrives as
 * local "connectionState" broadcasts, which setStatus and updateConnectionStatus turn into button
 * text, the chosen-server panel and traffic counters. The vpnStart flag decides whether a connect
 * request starts, restarts or asks to disconnect.
 */
package com.ralnoto.simplevpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.ralnoto.simplevpn.adapter.ServerListAdapter;
import com.ralnoto.simplevpn.common.Constants;
import com.ralnoto.simplevpn.common.SharedPreference;
import com.ralnoto.simplevpn.common.Utils;
import com.ralnoto.simplevpn.connect.SelectVpnDirectDataService;
import com.ralnoto.simplevpn.connect.SelectVpnDirectDetailService;
import com.ralnoto.simplevpn.connect.SelectVpnServerDataService;
import com.ralnoto.simplevpn.enumtype.FormType;
import com.ralnoto.simplevpn.interfaces.NavItemClickListener;
import com.ralnoto.simplevpn.service.CheckInternetConnection;
import com.ralnoto.simplevpn.vo.Server;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.tjeannin.apprate.AppRate;

import de.blinkt.openvpn.OpenVpnApi;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.OpenVPNThread;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends AppCompatActivity implements NavItemClickListener {
    LinearLayout choose_div;
    ImageView choose_vpn_image;
    TextView choose_vpn_ip, choose_vpn_nm;
    /**
     * Request codes that onActivityResult matches to tell a VPN consent result from a profile file
     * pick.
     */
    final int VPN_REQUEST = 1, FILE_CHOOSE_REQUEST = 9;
    Button vpn_download_link_btn, form_connect_btn, form_cancel_btn, vpn_list_btn, vpn_execute_btn;
    /**
     * True until the first connection attempt through startVpn or a picked profile file; those two
     * paths show the interstitial ad only while it is true.
     */
    private boolean isFirst = true;
    private OpenVPNThread vpnThread = new OpenVPNThread();
    private OpenVPNService vpnService = new OpenVPNService();
    /**
     * Set once a start is handed to the OpenVPN library or a CONNECTED state arrives, and cleared
     * by stopVpn or a DISCONNECTED state; the execute button and prepareVpn branch on it.
     */
    boolean vpnStart = false;
    private CheckInternetConnection connection;
    private SharedPreference preference;
    private DrawerLayout drawer;
    ImageButton menuRight, menuForm, menuShare;
    TextView durationTv, lastPacketReceiveTv, byteInTv, byteOutTv, logTv;
    LinearLayout form_ip_div;
    RadioButton r_connect_direct, r_connect_server;
    EditText input_ovpn_ip, input_ovpn_username, input_ovpn_userpassword;
    RadioButton radio_type_file;
    private FrameLayout form_layout;
    /**
     * The currently selected server, set from preferences, a list click, the address form or a
     * picked file; startVpn and status("connected") read it.
     */
    private Server server;
    private ListView serverListView;
    private ServerListAdapter serverListAdapter;
    /**
     * Replaced from the search worker threads and read on the UI thread by handleMessage and
     * clickedItem; null until the first search returns.
     */
    private List<Server> serverLists;
    ImageView refresh_server_btn;
    Context context;
    Activity activity;
    private InterstitialAd mInterstitialAd;
    private AdView adView;
    private AdView adView2;
    /**
     * Holds the activity only weakly, so the handler's own reference does not keep the activity
     * reachable, and forwards each message to the activity's handleMessage.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<MainActivity> mActivity;
        public MyHandler(MainActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            // Any exception from the UI update is printed here instead of escaping from the
            // Looper's message dispatch.
            try{
                MainActivity activity = mActivity.get();
                if (activity != null) {
                    activity.handleMessage(message);
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Created with no Looper argument while the activity is built on the main thread, so
     * handleMessage runs on the UI thread and may touch views.
     */
    private final MyHandler mHandler = new MyHandler(this);
    private FirebaseAnalytics mFirebaseAnalytics;
    Message message;
    /**
     * Static flag shared between the UI thread, the search worker threads and BackgroundThread;
     * true while a server search is running, and read by the poller every 100 ms.
     */
    public static boolean handlerOn = false;
    BackgroundThread backgroundThread;
    /**
     * Reset to false when a search begins and set by the first "stop" that hides the loading view,
     * so the list refresh and drawer opening happen once per search.
     */
    boolean isComplete = false;
    /**
     * A single worker thread that runs only the BackgroundThread poller.
     */
    ExecutorService backgroundExecutor = Executors.newFixedThreadPool(1);
    Integer TYPE_START = 1, TYPE_FROM_NOTIFY = 2;
    private LinearLayout loading_layout;
    private ImageView loadingView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        this.activity = this;
        this.context = this;

        // The device id is kept in the shared Constants and also used as a per-device messaging
        // topic.
        Constants.android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        FirebaseMessaging.getInstance().subscribeToTopic("SimpleVPN");
        FirebaseMessaging.getInstance().subscribeToTopic(Constants.android_id);

        // Lifts StrictMode checks for this thread, so the blocking network read in startVpn, which
        // runs on the UI thread, is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        loadingView = findViewById(R.id.loadingView);
        loading_layout = findViewById(R.id.loading_layout);
        // Glide loads the loading animation into loadingView through this target.
        GlideDrawableImageViewTarget imageViewTarget = new GlideDrawableImageViewTarget(loadingView);
        Glide.with(this).load(R.mipmap.loading).into(imageViewTarget);
        // serverLists is null on a fresh activity, so the adapter is created and bound here before
        // initializeAll's first search calls into it.
        if (this.serverLists == null) {
            this.serverListAdapter = new ServerListAdapter(this, this);
            this.serverListView = findViewById(R.id.server_list);
            this.serverListView.setAdapter(this.serverListAdapter);
        }
        this.initAds();
        // The loading view stays hidden until a search posts "start".
        this.loading_layout.setVisibility(View.GONE);
        // initializeAll must run before isServiceRunning, because setStatus writes to logTv and
        // vpn_execute_btn, which are bound there.
        initializeAll();
        isServiceRunning();
        VpnStatus.initLogCache(this.getCacheDir());
        // A tap on the VPN notification brings back this activity class.
        OpenVPNService.setNotificationActivityClass(getClass());
    }

    /**
     * Initializes Mobile Ads, loads both banners with one request and requests an interstitial; on
     * failure mInterstitialAd is set to null, so later show calls are skipped.
     */
    public void initAds(){
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {}
        });
        this.adView = this.findViewById(R.id.adView);
        this.adView2 = this.findViewById(R.id.adView2);
        AdRequest adRequest = new AdRequest.Builder().build();
        this.adView.loadAd(adRequest);
        this.adView2.loadAd(adRequest);

        // The load result arrives later through this callback, not during the call.
        InterstitialAd.load(this.context,"ca-app-pub-0000000000000000/0000000000", adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                Log.i(getLocalClassName(), "onAdLoaded");
                mInterstitialAd = interstitialAd;
                if(mInterstitialAd != null){
                    // The interstitial is shown as soon as it loads, which also happens at startup
                    // from onCreate.
                    mInterstitialAd.show(activity);
                }
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                Log.i(getLocalClassName(), loadAdError.getMessage());
                mInterstitialAd = null;
            }
        });
    }
    
    /**
     * The server-list drawer is attached to the right edge, so every drawer call here uses
     * Gravity.RIGHT.
     */
    public void closeDrawer(){
        this.drawer.closeDrawer(Gravity.RIGHT);
    }
    
    public void openDrawer(){
        this.drawer.openDrawer(Gravity.RIGHT);
    }

    public void toggleDrawer(){
        if(this.drawer.isDrawerOpen(Gravity.RIGHT)){
            this.drawer.closeDrawer(Gravity.RIGHT);
        }else{
            this.drawer.openDrawer(Gravity.RIGHT);
        }
    }

    /**
     * Only flips visibility; unlike closeForm it keeps the typed values.
     */
    public void toggleForm(){
        if(this.form_layout.getVisibility() == View.VISIBLE){
            this.form_layout.setVisibility(View.GONE);
        }else{
            this.form_layout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears the three inputs as well, so cancelled entries are not reused by a later connect or
     * file pick, which read credentials from these fields.
     */
    public void closeForm(){
        this.form_layout.setVisibility(View.GONE);
        this.input_ovpn_ip.setText("");
        this.input_ovpn_username.setText("");
        this.input_ovpn_userpassword.setText("");
    }

    /**
     * Opens the system share sheet with a plain-text store link built from this app's package
     * name.
     */
    public void share() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
    }

    /**
     * Binds views and click handlers, sets up the rating prompt, starts the loading poller, begins
     * the first direct-server search and restores the saved server.
     */
    private void initializeAll() {
        this.menuRight = findViewById(R.id.navbar_right);
        this.menuForm = findViewById(R.id.navbar_form);
        this.menuShare = findViewById(R.id.navbar_share);
        this.form_layout = findViewById(R.id.form_layout);
        this.input_ovpn_ip = findViewById(R.id.input_ovpn_ip);
        this.input_ovpn_username = findViewById(R.id.input_ovpn_username);
        this.input_ovpn_userpassword = findViewById(R.id.input_ovpn_userpassword);
        this.form_connect_btn = findViewById(R.id.form_connect_btn);
        this.vpn_list_btn = findViewById(R.id.vpn_list_btn);
        this.form_cancel_btn = findViewById(R.id.form_cancel_btn);
        this.form_ip_div = findViewById(R.id.form_ip_div);
        this.vpn_download_link_btn = findViewById(R.id.vpn_download_link_btn);
        this.radio_type_file = findViewById(R.id.radio_type_file);
        this.r_connect_direct = findViewById(R.id.r_connect_direct);
        this.r_connect_server = findViewById(R.id.r_connect_server);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        this.drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, this.drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        this.drawer.addDrawerListener(toggle);

        this.menuRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleDrawer();
            }
        });

        this.menuForm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleForm();
            }
        });

        this.menuShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                share();
            }
        });

        // With the file option unchecked, a Server is built from the typed address and
        // credentials, saved and connected; otherwise a document picker opens and the result
        // continues in onActivityResult. The form is hidden in both cases.
        this.form_connect_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!radio_type_file.isChecked()){
                    String ovpn_ip = input_ovpn_ip.getText().toString();
                    String ovpn_username = input_ovpn_username.getText().toString();
                    String ovpn_password = input_ovpn_userpassword.getText().toString();
                    server = new Server(ovpn_username, ovpn_password, ovpn_ip);
                    preference.saveServer(server);
                    prepareVpn();
                }else{
                    Intent intent = new Intent().setType("*/*").setAction(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    // The picker's result is matched by FILE_CHOOSE_REQUEST in onActivityResult.
                    startActivityForResult(Intent.createChooser(intent, getString(R.string.select_file_alert)), FILE_CHOOSE_REQUEST);
                }
                form_layout.setVisibility(View.GONE);
            }
        });

        this.vpn_list_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDrawer();
            }
        });

        this.form_cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeForm();
            }
        });

        this.vpn_download_link_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goVpnList();
            }
        });

        // FormType.FILE hides the address field, because switchFormDiv shows it only for
        // FormType.IP.
        this.radio_type_file.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchFormDiv(FormType.FILE);
            }
        });
        // The two source radios are unchecked by hand against each other so they act as a pair,
        // and each click starts a fresh search of that source.
        this.r_connect_direct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                r_connect_server.setChecked(false);
                searchVPNDirectData();
            }
        });
        this.r_connect_server.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                r_connect_direct.setChecked(false);
                searchVPNServerData();
            }
        });

        // Custom prompt for AppRate: "yes" opens the store app, and falls back to the store web
        // page when no activity handles the market: link.
        AlertDialog.Builder builder = new AlertDialog.Builder(this).
                setIcon(R.drawable.ic_launcher).
                setMessage(getResources().getString(R.string.review_content_alert)).
                setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String appPackageName = getPackageName();
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                    }
                }).
                setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        // The rating prompt waits for at least 5 days and 20 launches and is not shown after a
        // crash.
        AppRate appRate = new AppRate(this);
        appRate.setShowIfAppHasCrashed(false);
        appRate.setCustomDialog(builder);
        appRate.setMinDaysUntilPrompt(5);
        appRate.setMinLaunchesUntilPrompt(20);
        appRate.init();

        this.vpn_execute_btn = findViewById(R.id.vpn_execute_btn);
        // A running tunnel asks for confirmation before disconnecting; otherwise a connect is
        // prepared.
        this.vpn_execute_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (vpnStart) {
                    confirmDisconnect();
                } else {
                    prepareVpn();
                }
            }
        });

        this.refresh_server_btn = findViewById(R.id.refresh_server_btn);
        this.refresh_server_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Refresh repeats whichever source radio is checked, and does nothing when neither
                // is.
                if(r_connect_direct.isChecked()){
                    searchVPNDirectData();
                }else if(r_connect_server.isChecked()){
                    searchVPNServerData();
                }
            }
        });

        this.durationTv = findViewById(R.id.durationTv);
        this.lastPacketReceiveTv = findViewById(R.id.lastPacketReceiveTv);
        this.byteInTv = findViewById(R.id.byteInTv);
        this.byteOutTv = findViewById(R.id.byteOutTv);
        this.logTv = findViewById(R.id.logTv);
        // Starting values for the counters, matching the defaults the broadcast receiver uses for
        // missing extras, except the byte fields start empty.
        this.updateConnectionStatus("00:00:00", "0", "", "");

        this.choose_div = findViewById(R.id.choose_div);
        this.choose_vpn_image = findViewById(R.id.choose_vpn_image);
        this.choose_vpn_nm = findViewById(R.id.choose_vpn_nm);
        this.choose_vpn_ip = findViewById(R.id.choose_vpn_ip);

        // The poller is started before the search, because the list is only pushed to the adapter
        // when a "stop" message reaches handleMessage.
        this.initBackground();
        this.searchVPNDirectData();

        // The preference store must exist before onResume, which reads it whenever no server is
        // selected; a saved server takes priority over the list.
        this.preference = new SharedPreference(this);
        this.server = this.preference.getServer();
        if(this.server == null){
            // the server list is loaded asynchronously and may not be there yet
            if(this.serverLists != null && this.serverLists.size() > 0){
                this.server = this.serverLists.get(0);
            }
        }
        
        // getInternetStatus depends on this checker, so prepareVpn may only run after this point.
        this.connection = new CheckInternetConnection();
    }

    /**
     * Copies the OpenVPN service's current status into the UI, so a recreated activity shows an
     * already running tunnel as connected.
     */
    public void isServiceRunning() {
        setStatus(OpenVPNService.getStatus());
    }

    public boolean getInternetStatus() {
        return this.connection.netCheck(this);
    }

    /**
     * Reads the profile text from the server's profile URL, or from the bundled asset when that
     * URL is empty, then passes it with the server's country and credentials to
     * OpenVpnApi.startVpn. Requires this.server to be set; network or I/O errors are thrown to the
     * caller, which shows status("error").
     */
    private void startVpn() throws Exception {
        if(isFirst){
            if(this.mInterstitialAd == null){
                this.initAds();
            }
            if(this.mInterstitialAd != null){
                this.mInterstitialAd.show(this);
            }
            isFirst = false;
        }

        String conf = "";
        BufferedReader in = null;
        // An empty profile URL selects the bundled asset profile; any other value is fetched over
        // HTTP.
        if(!"".equals(this.server.getOvpnUrl())) {
            URL url = new URL(this.server.getOvpnUrl());
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoInput(true);
            // Only the read is limited, to 5000 ms; an exception here leaves vpnStart false.
            urlConnection.setReadTimeout(5000);
            urlConnection.connect();
            in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            String line;
            while ((line = in.readLine()) != null) {
                // Lines are rejoined with "\n", so "client\r\ndev tun" read from the stream
                // becomes "client\ndev tun\n" whatever the source line endings were.
                conf += line + "\n";
            }
            in.readLine();
            urlConnection.disconnect();
        }else{
            in = new BufferedReader(new InputStreamReader(this.getAssets().open("vpngate_public-vpn-152.opengw.net_tcp_443.ovpn")));
            String line;
            while ((line = in.readLine()) != null) {
                conf += line + "\n";
            }
            in.readLine();
        }
        in.close();

        OpenVpnApi.startVpn(this, conf, this.server.getCountry(), this.server.getOvpnUserName(), this.server.getOvpnUserPassword());
        this.logTv.setVisibility(View.VISIBLE);
        this.logTv.setText("Connecting...");
        // Set before any CONNECTED broadcast arrives, so the execute button already offers to
        // disconnect while connecting.
        vpnStart = true;
    }

    /**
     * Maps OpenVPN state names from the broadcast onto the UI; a null state and any name not
     * listed here change nothing.
     */
    public void setStatus(String connectionState) {
        if (connectionState != null)
            switch (connectionState) {
                case "DISCONNECTED":
                    status("connect");
                    vpnStart = false;
                    OpenVPNService.setDefaultStatus();
                    logTv.setVisibility(View.GONE);
                    logTv.setText("");
                    break;
                case "CONNECTED":
                    vpnStart = true;
                    status("connected");
                    logTv.setVisibility(View.GONE);
                    logTv.setText("");
                    break;
                case "WAIT":
                    this.logTv.setVisibility(View.VISIBLE);
                    this.logTv.setText("Waiting for server connection...");
                    break;
                // Only the text changes here, since an earlier WAIT state has already made logTv
                // visible.
                case "AUTH":
                    this.logTv.setText("Server authenticating...");
                    break;
                case "RECONNECTING":
                    status("connecting");
                    this.logTv.setVisibility(View.VISIBLE);
                    this.logTv.setText("Reconnecting...");
                    break;
                case "NONETWORK":
                    this.logTv.setVisibility(View.VISIBLE);
                    this.logTv.setText("No network connection");
                    break;
            }
    }

    /**
     * "connected" shows this.server, or only the noimage drawable when no server is known. A
     * vpn_image of 0 also falls back to the noimage drawable. "connect" clears the chosen-server
     * panel.
     */
    public void status(String status) {
        if (status.equals("connect")) {
            vpn_execute_btn.setText(getString(R.string.connect));
            this.choose_div.setVisibility(View.GONE);
            this.choose_vpn_nm.setText("");
            this.choose_vpn_ip.setText("");
            this.choose_vpn_image.setImageDrawable(this.getResources().getDrawable(R.drawable.noimage));
        } else if (status.equals("connecting")) {
            vpn_execute_btn.setText(getString(R.string.connecting));
        } else if (status.equals("connected")) {
            vpn_execute_btn.setText(getString(R.string.disconnect));
            this.choose_div.setVisibility(View.VISIBLE);
            if(this.server == null){
                // Connected before this activity knew a server (a profile file is not saved).
                this.choose_vpn_image.setImageDrawable(this.getResources().getDrawable(R.drawable.noimage));
                return;
            }
            this.choose_vpn_nm.setText(this.server.getCountry_nm());
            this.choose_vpn_ip.setText(this.server.getVpn_ip());
            if(this.server.getVpn_image() == 0){
                this.choose_vpn_image.setImageDrawable(this.getResources().getDrawable(R.drawable.noimage));
            }else{
                this.choose_vpn_image.setImageDrawable(this.getResources().getDrawable(this.server.getVpn_image()));
            }
        } else if (status.equals("tryDifferentServer")) {
            vpn_execute_btn.setBackgroundResource(R.drawable.button_connected);
            vpn_execute_btn.setText("Try Different Server");
        } else if (status.equals("loading")) {
            vpn_execute_btn.setBackgroundResource(R.drawable.button);
            vpn_execute_btn.setText("Loading Server..");
        } else if (status.equals("invalidDevice")) {
            vpn_execute_btn.setBackgroundResource(R.drawable.button_connected);
            vpn_execute_btn.setText("Invalid Device");
        } else if (status.equals("authenticationCheck")) {
            vpn_execute_btn.setBackgroundResource(R.drawable.button_connecting);
            vpn_execute_btn.setText("Authentication Checking...");
        } else if (status.equals("error")) {
            vpn_execute_btn.setText(getString(R.string.connect));
            this.showToast(getResources().getString(R.string.connection_fail_alert));
        }
    }

    /**
     * "yes" stops the tunnel through stopVpn; "no" only closes the dialog.
     */
    public void confirmDisconnect() {
        androidx.appcompat.app.AlertDialog.Builder alertDialog = new androidx.appcompat.app.AlertDialog.Builder(this);
        alertDialog.setMessage(getString(R.string.connection_close_confirm));
        alertDialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                stopVpn();
            }
        });
        alertDialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        androidx.appcompat.app.AlertDialog alert = alertDialog.create();
        alert.show();
    }

    /**
     * Not started and online: consent is requested when needed, otherwise the tunnel starts and
     * the button shows "connecting". Consent granted later brings onActivityResult back here, when
     * VpnService.prepare then returns null. Already started: the tunnel is stopped and started
     * again for the current server, without the internet check.
     */
    private void prepareVpn() {
        if (!vpnStart) {
            if (getInternetStatus()) {
                // Returns an intent when the user must still approve this app as a VPN, and null
                // when approval already exists.
                Intent intent = VpnService.prepare(this);
                if (intent != null) {
                    startActivityForResult(intent, VPN_REQUEST);
                } else {
                    try {
                        startVpn();
                        status("connecting");
                    } catch (Exception e) {
                        e.printStackTrace();
                        status("error");
                    }
                }
            } else {
                showToast(getResources().getString(R.string.no_connection_alert));
            }
        } else if (stopVpn()) {
            try {
                startVpn();
            } catch (Exception e) {
                e.printStackTrace();
                status("error");
            }
        }
    }

    /**
     * Resets the UI and clears vpnStart before stopping the thread, and returns false only when
     * OpenVPNThread.stop throws.
     */
    public boolean stopVpn() {
        status("connect");
        vpnStart = false;
        try {
            OpenVPNThread.stop();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Prefixes each value with its label; for example duration "00:01:05" and lastPacketReceive
     * "3" show "Duration: 00:01:05" and "Packet Received: 3 second ago".
     */
    public void updateConnectionStatus(String duration, String lastPacketReceive, String byteIn, String byteOut) {
        this.durationTv.setText("Duration: " + duration);
        this.lastPacketReceiveTv.setText("Packet Received: " + lastPacketReceive + " second ago");
        this.byteInTv.setText("Bytes In: " + byteIn);
        this.byteOutTv.setText("Bytes Out: " + byteOut);
    }

    /**
     * Empties the adapter and the current list, closes the drawer, raises handlerOn and resets
     * isComplete, then fetches the direct-server list on a new thread.
     */
    public void searchVPNDirectData(){
        this.serverListAdapter.removeAllItem();
        this.serverListAdapter.notifyDataSetChanged();
        if(this.serverLists != null){
            // The old list is emptied in place and pushed to the adapter, so no stale rows stay
            // clickable while the search runs.
            this.serverLists.clear();
            this.serverListAdapter.refreshItemList(this.serverLists);
        }
        this.closeDrawer();
        MainActivity.handlerOn = true;
        this.isComplete = false;
        
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    SelectVpnDirectDataService selectVpnDirectDataService = new SelectVpnDirectDataService(MainActivity.this, MainActivity.this);
                    // get() blocks only this worker thread until the service returns its list.
                    serverLists = selectVpnDirectDataService.execute().get();
                    // A search that ends between two polls would never show the loading view, and
                    // then the "stop" message would not refresh the list: show it first.
                    mHandler.obtainMessage(0, "start").sendToTarget();
                    // Clearing the flag makes the next poll post "stop", which hides the loading
                    // view, refreshes the adapter from serverLists once and opens the drawer.
                    MainActivity.handlerOn = false;
                    runOnUiThread(MainActivity.this::openDrawer);
                }catch (Exception e){
                    e.printStackTrace();
                    // On failure the flag is still cleared, so the next "stop" hides the loading
                    // view and refreshes with whatever serverLists holds.
                    MainActivity.handlerOn = false;
                }
            }
        }).start();
    }

    /**
     * Same flow as searchVPNDirectData, with SelectVpnServerDataService as the list source.
     */
    public void searchVPNServerData(){
        this.serverListAdapter.removeAllItem();
        this.serverListAdapter.notifyDataSetChanged();
        if(this.serverLists != null){
            this.serverLists.clear();
            this.serverListAdapter.refreshItemList(this.serverLists);
        }
        this.closeDrawer();
        MainActivity.handlerOn = true;
        this.isComplete = false;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    SelectVpnServerDataService selectVpnServerDataService = new SelectVpnServerDataService(MainActivity.this, MainActivity.this);
                    serverLists = selectVpnServerDataService.execute().get();
                    // A search that ends between two polls would never show the loading view, and
                    // then the "stop" message would not refresh the list: show it first.
                    mHandler.obtainMessage(0, "start").sendToTarget();
                    MainActivity.handlerOn = false;
                    runOnUiThread(MainActivity.this::openDrawer);
                }catch (Exception e){
                    e.printStackTrace();
                    MainActivity.handlerOn = false;
                }
            }
        }).start();
    }

    /**
     * Opens the VPN list web page in whatever app handles the link.
     */
    public void goVpnList(){
        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://simplevpn.example/vpn"));
        startActivity(viewIntent);
    }

    /**
     * Only FormType.IP shows the address field; any other value, null included, hides it.
     */
    public void switchFormDiv(FormType divType){
        if(FormType.IP.equals(divType)){
            this.form_ip_div.setVisibility(View.VISIBLE);
        }else{
            this.form_ip_div.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        // Registers for the local "connectionState" broadcast on each resume, dropping the earlier
        // registration first so each broadcast is handled once; it stays registered while paused,
        // so no state change is missed. The server is restored from preferences if none is
        // selected yet.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("connectionState"));
        if(this.server == null){
            this.server = this.preference.getServer();
        }
        super.onResume();
    }

    /**
     * Clearing running ends the poller loop after its current sleep, and the executor then takes
     * no new work; backgroundThread is always set by initBackground from onCreate.
     */
    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        backgroundThread.setRunning(false);
        backgroundExecutor.shutdown();
        super.onDestroy();
    }

    public void showToast(String messages){
        Toast.makeText(this, messages, Toast.LENGTH_SHORT).show();
    }

    /**
     * idx indexes serverLists. The detail service finds the profile URL for the row's link off the
     * main thread; then the server is saved and connected, restarting if a tunnel is already up.
     */
    @Override
    public void clickedItem(int idx) {
        this.closeDrawer();
        // Refreshes vpnStart from the service status first, so prepareVpn chooses correctly
        // between a fresh start and a restart.
        this.isServiceRunning();
        this.server = this.serverLists.get(idx);
        // picked keeps the clicked row's Server for the callback below.
        final Server picked = this.server;
        try {
            SelectVpnDirectDetailService selectVpnDirectDetailService = new SelectVpnDirectDetailService(this, this) {
                @Override
                protected void onPostExecute(String ovpnUrl) {
                    picked.setOvpnUrl(ovpnUrl);
                    preference.saveServer(picked);
                    prepareVpn();
                }
            };
            selectVpnDirectDetailService.execute(this.server.getA_href());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // VPN consent granted: connect as prepareVpn would have without the prompt.
        if (requestCode == VPN_REQUEST && resultCode == Activity.RESULT_OK) {
            prepareVpn();
            return;
        }
        // A picked profile file must have ".ovpn" somewhere in its name: "home.ovpn" and
        // "home.ovpn.txt" pass, "home.conf" shows the selection alert.
        if (requestCode == FILE_CHOOSE_REQUEST && resultCode == Activity.RESULT_OK) {
            if (data == null) {
                return;
            }
            try {
                Uri fileUri = data.getData();
                String filename = Utils.getFileName(this, fileUri);

                if(!(filename.indexOf(".ovpn") >= 0)){
                    this.showToast(this.getResources().getString(R.string.select_file_alert));
                    return;
                }

                // The interstitial shows here only if it has already loaded; unlike startVpn, no
                // new load is requested.
                if(isFirst){
                    if(this.mInterstitialAd != null){
                        this.mInterstitialAd.show(this);
                    }
                    isFirst = false;
                }

                InputStream inputStream = this.getContentResolver().openInputStream(fileUri);
                BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                String conf = "";

                while ((line = in.readLine()) != null) {
                    conf += line + "\n";
                }
                in.readLine();
                in.close();

                // Credentials come from the form inputs, so they must be typed before picking the
                // file.
                String ovpn_username = input_ovpn_username.getText().toString();
                String ovpn_password = input_ovpn_userpassword.getText().toString();
                // This server is built from credentials only and is not saved to preferences.
                this.server = new Server(ovpn_username, ovpn_password);
                OpenVpnApi.startVpn(this, conf, this.server.getCountry(), this.server.getOvpnUserName(), this.server.getOvpnUserPassword());
                this.logTv.setVisibility(View.VISIBLE);
                this.logTv.setText("Connecting...");
                this.vpnStart = true;
                // The form is hidden only after the start was handed to the OpenVPN library; on an
                // exception it stays open.
                this.form_layout.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Receives the local "connectionState" broadcasts; state and counters are handled in separate
     * try blocks, so a failing status update does not stop the counters from updating.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                setStatus(intent.getStringExtra("state"));
            }catch (Exception e){
                e.printStackTrace();
            }

            try {
                String duration = intent.getStringExtra("duration");
                String lastPacketReceive = intent.getStringExtra("lastPacketReceive");
                String byteIn = intent.getStringExtra("byteIn");
                String byteOut = intent.getStringExtra("byteOut");

                // Missing extras fall back to the starting counter values, with the byte fields
                // shown as a single space.
                if (duration == null) duration = "00:00:00";
                if (lastPacketReceive == null) lastPacketReceive = "0";
                if (byteIn == null) byteIn = " ";
                if (byteOut == null) byteOut = " ";
                updateConnectionStatus(duration, lastPacketReceive, byteIn, byteOut);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    public void initBackground(){
        backgroundThread = new BackgroundThread();
        // running must be set before it runs, or the loop exits immediately.
        backgroundThread.setRunning(true);
        // The thread object is run as a Runnable on the executor's worker, not started on its own.
        backgroundExecutor.execute(backgroundThread);
    }

    /**
     * "start" shows the loading view; "stop" hides it and, once per search, refreshes the adapter
     * and opens the drawer. The poller sends "stop" every 100 ms while idle, so the visibility and
     * isComplete checks make the repeated stops do nothing.
     */
    private void handleMessage(Message message) {
        if(message.obj != null){
            if(message.obj.equals("start")){
                if (this.loading_layout.getVisibility() != View.VISIBLE) {
                    this.loading_layout.setVisibility(View.VISIBLE);
                }
            }else if(message.obj.equals("stop")){
                if (this.loading_layout.getVisibility() != View.GONE && !this.isComplete) {
                    this.loading_layout.setVisibility(View.GONE);
                    this.isComplete = true;
                    try {
                        this.serverListAdapter.refreshItemList(this.serverLists);
                        this.openDrawer();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    // Polls handlerOn every 100 ms and posts a "start" or "stop" message for the loading view.
    public class BackgroundThread extends Thread{
        /**
         * volatile so that setRunning(false) from the UI thread is seen by the loop on the
         * executor's worker.
         */
        volatile boolean running = false;
        void setRunning(boolean running){
            this.running = running;
        }
        public void run() {
            while(running){
                try{
                    if(handlerOn){
                        // A fresh Message is obtained each time, because a sent Message belongs to
                        // the queue until it is handled.
                        message = mHandler.obtainMessage();
                        message.obj = "start";
                    }else{
                        message = mHandler.obtainMessage();
                        message.obj = "stop";
                    }
                    mHandler.sendMessage(message);
                }catch (Exception e){
                    e.printStackTrace();
                }finally {
                    try {
                        // Sleeping in finally keeps the 100 ms pace even when obtaining or sending
                        // a message throws.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
