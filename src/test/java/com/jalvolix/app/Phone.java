package com.jalvolix.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Pair;

import com.jalvolix.app.app_system.DataStorage;
import com.jalvolix.app.app_system.JalvolixActivity;
import com.jalvolix.app.connection.JalvolixConnection;

import org.eclipse.paho.android.service.MqttService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * The phone's part of a run under Robolectric, and nothing more: permissions granted, location on,
 * the Wi-Fi it is joined to, the app's network requests answered, and the screens started the way
 * Android starts them (each new screen covers the one before; a finished one uncovers it).
 * AsyncTasks run on real threads and timers on the main looper, so idle() lets real time pass
 * while it runs the looper.
 */
public final class Phone {
    /**
     * The SSID the phone joins at setUp, and the one stored as the linked robot's.
     */
    public static final String ROBOT_SSID = "Tubbot_0001";
    public static final String[] PERMISSIONS = {
            Manifest.permission.INTERNET, Manifest.permission.WAKE_LOCK,
            Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.CHANGE_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Top of the stack is the head: push adds the new front screen, peek reads it, and iteration
     * runs from front to bottom.
     */
    private static final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    /** Intents for other apps (settings, web pages), which the phone would open. */
    public static final List<Intent> outside = new ArrayList<>();
    /** Told each screen the app reaches (the start prints them). */
    public static Consumer<String> onScreen = name -> { };
    /**
     * Fixed handles, so the network reported as present and the one handed to network callbacks
     * are the same object in every run.
     */
    private static final Network WIFI = ShadowNetwork.newInstance(100);
    private static final Network MOBILE = ShadowNetwork.newInstance(101);

    private Phone() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A phone with every permission, location on, and Wi-Fi on the robot's access point; the app's stored data and link from an earlier run in this process are cleared. */
    public static void setUp() {
        // Robolectric's log goes to stdout only when the phone.log system property is set.
        if (System.getProperty("phone.log") != null) ShadowLog.stream = System.out;
        startProviders();
        // Alarms the app sets are scheduled on the main looper, so they go off as idle() advances
        // it.
        ShadowAlarmManager.setAutoSchedule(true);
        screens.clear();
        outside.clear();
        // The enabled network as it stands now, so joinEnabledNetwork reacts only to a network the
        // app enables during this run.
        joined = shadowOf(wifiManager()).getLastEnabledNetwork();
        shadowOf(app()).grantPermissions(PERMISSIONS);
        locationOn(true);
        joinWifi(ROBOT_SSID);
        // Static state survives between runs in one JVM; the old link is closed before its stored
        // data is cleared.
        JalvolixConnection.getInstance(app()).closeConnection();
        JalvolixConnection.ExpectedConnectionType = JalvolixConnection.Type.NONE;
        JalvolixActivity.isShownDialogForRobotAP = false;
        DataStorage.Clear();
        // Commands an earlier run left queued go out (and fail) before this one starts.
        sent();
        // Gives the closed link and the cleared state time to settle before the test starts.
        idle(300);
    }

    /** Idles until the commands the app has queued so far have gone out (they go one at a time). */
    public static void sent() {
        AtomicBoolean drained = new AtomicBoolean();
        // The serial executor runs tasks one at a time in order, so this marker runs only after
        // every task queued before it. The wait's result is ignored; after 30 s the run goes on.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> drained.set(true));
        waitFor(drained::get, 30000);
    }

    /**
     * Static, so it outlives the application Robolectric builds for each test.
     */
    private static boolean providersStarted;

    /**
     * Creates the manifest's content providers, as Android does when the app's process starts
     * (androidx's lifecycle-process provider among them). Its androidx part starts once a process,
     * so this is done for the first run in the JVM only.
     */
    private static void startProviders() {
        if (providersStarted) return;
        providersStarted = true;
        try {
            PackageInfo info = app().getPackageManager().getPackageInfo(app().getPackageName(), PackageManager.GET_PROVIDERS);
            for (ProviderInfo provider : info.providers) {
                // Every provider the manifest names must be on the test classpath, or the run
                // stops with IllegalStateException.
                Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void locationOn(boolean on) {
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // Both the location switch and the GPS provider are set, so a check of either sees the
        // same answer.
        shadowOf(lm).setLocationEnabled(on);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    /** Joined to this Wi-Fi, which is the phone's network. */
    public static void joinWifi(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifiManager()).setConnectionInfo(info);
        // Wi-Fi is switched on, and the Wi-Fi network becomes the only one.
        wifiManager().setWifiEnabled(true);
        online(WIFI, NetworkCapabilities.TRANSPORT_WIFI, ConnectivityManager.TYPE_WIFI);
    }

    /** Off Wi-Fi, online on mobile data. */
    public static void mobileData() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // An empty WifiInfo carries no SSID. Wi-Fi is not switched off; only the joined network is
        // dropped.
        shadowOf(wifiManager()).setConnectionInfo(info);
        online(MOBILE, NetworkCapabilities.TRANSPORT_CELLULAR, ConnectivityManager.TYPE_MOBILE);
    }

    /** No network at all. */
    public static void offline() {
        shadowOf(wifiManager()).setConnectionInfo(ShadowWifiInfo.newInstance());
        ConnectivityManager cm = connectivity();
        shadowOf(cm).clearAllNetworks();
        // With no active network info, a check of the active network finds nothing.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    private static void online(Network network, int transport, int type) {
        ConnectivityManager cm = connectivity();
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        // Cleared first, so the phone is only ever on one network.
        shadowOf(cm).clearAllNetworks();
        shadowOf(cm).addNetwork(network, info);
        shadowOf(cm).setActiveNetworkInfo(info);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        shadowOf(cm).setNetworkCapabilities(network, caps);
        // The network is marked both active and the default.
        shadowOf(cm).setDefaultNetworkActive(true);
    }

    /** What Android broadcasts once the phone has joined a Wi-Fi. */
    public static void broadcastWifiConnected() {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        intent.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info);
        app().sendBroadcast(intent);
    }

    /** The networks the phone's next Wi-Fi scan finds. */
    public static void scanFinds(String... ssids) {
        List<ScanResult> results = new ArrayList<>();
        for (String ssid : ssids) {
            // Each result gets a BSSID from its position (the first ends :00, the second :01),
            // with the same WPA2 security, -50 dBm signal and 2412 MHz frequency.
            results.add(ShadowScanResult.newInstance(ssid, "02:00:00:00:00:0" + results.size(), "[WPA2-PSK]", -50, 2412));
        }
        shadowOf(wifiManager()).setScanResults(results);
    }

    /** What Android broadcasts when a scan is done. */
    public static void broadcastScanResults() {
        // The extra says the scan succeeded and the results are new.
        app().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));
    }

    private static Pair<Integer, Boolean> joined;

    /** Joins the network the app enabled, as Android does, and says so. */
    private static void joinEnabledNetwork() {
        Pair<Integer, Boolean> enabled = shadowOf(wifiManager()).getLastEnabledNetwork();
        // Compared by identity, so the pair recorded at setUp, or one already joined, is not
        // joined again on later steps.
        if (enabled == null || enabled == joined) return;
        joined = enabled;
        for (WifiConfiguration config : wifiManager().getConfiguredNetworks()) {
            if (config.networkId == enabled.first) {
                // WifiConfiguration keeps a text SSID in double quotes, so "\"Tubbot_0001\""
                // becomes Tubbot_0001.
                joinWifi(config.SSID.replace("\"", ""));
                broadcastWifiConnected();
            }
        }
    }

    static WifiManager wifiManager() {
        return (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
    }

    static ConnectivityManager connectivity() {
        return (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Android binds MqttService when the app's MqttAndroidClient asks for it: the service is
     * created and its binder handed to the bind.
     */
    public static void serveMqtt() {
        Intent intent = new Intent(app(), MqttService.class);
        // One service a process, as on Android: the app's client keeps talking to it across runs.
        if (mqttService == null) mqttService = Robolectric.buildService(MqttService.class, intent).create().get();
        // Any later bindService for MqttService gets this same service's binder.
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), MqttService.class), mqttService.onBind(intent));
    }

    private static MqttService mqttService;

    /** Taps the app's icon: WelcomeActivity as the launcher starts it. */
    public static WelcomeActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app(), WelcomeActivity.class));
        return (WelcomeActivity) open(intent);
    }

    /** Opens a screen as another screen's startActivity would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Class<T> screen) {
        return (T) open(new Intent(app(), screen));
    }

    private static Activity open(Intent intent) {
        ActivityController<? extends Activity> top = screens.peek();
        // A top that has already finished is neither paused nor stopped here; followScreens
        // pauses, stops and destroys it afterwards.
        boolean cover = top != null && !top.get().isFinishing();
        if (cover) top.pause();
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        // Pushed before create, so a screen that finishes in onCreate is still on top and is
        // removed by the next followScreens.
        screens.push(controller);
        onScreen.accept(cls.getSimpleName());
        controller.create();
        // A screen that finished in onCreate goes no further than create, as on Android.
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible().windowFocusChanged(true);
        }
        // As on Android, the screen below stops once the new one is in front.
        if (cover) top.stop();
        return controller.get();
    }

    /** The screen in front. */
    public static Activity current() {
        ActivityController<? extends Activity> top = screens.peek();
        return top == null ? null : top.get();
    }

    /** The back key. */
    public static void back() {
        // The idle lets followScreens close the screen if it finished.
        current().onBackPressed();
        idle(100);
    }

    /** The home key: the app goes to the background. */
    public static void home() {
        ActivityController<? extends Activity> top = screens.peek();
        // Only the front screen is paused and stopped; those below are stopped already.
        if (top != null) top.pause().stop();
    }

    /** Back to the app from the background: its screen in front comes back. */
    public static void returnToApp() {
        ActivityController<? extends Activity> top = screens.peek();
        if (top != null) top.restart().resume();
    }

    /** Opens what the app started and closes what it finished. */
    private static void followScreens() {
        Intent next;
        while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
            // Intents with no component, or for another package, are not opened and are kept in
            // outside for the test.
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(app().getPackageName())) {
                open(next);
            } else {
                outside.add(next);
            }
        }
        // Set by finishAffinity(): every screen in the stack is finished, and the flag is cleared
        // so this happens once.
        if (TaskFinish.taskFinished) {
            TaskFinish.taskFinished = false;
            for (ActivityController<? extends Activity> screen : screens) {
                screen.get().finish();
            }
        }
        ActivityController<? extends Activity> top = screens.peek();
        // Only a finished front screen is closed. A finished screen under a live one stays in the
        // stack until it comes to the front.
        if (top == null || !top.get().isFinishing()) return;
        screens.pop();
        top.pause().stop().destroy();
        // Screens below the top are stopped already.
        while ((top = screens.peek()) != null && top.get().isFinishing()) {
            screens.pop().destroy();
        }
        if (top != null) {
            // The uncovered screen comes back to the front and is reported again.
            top.restart().resume();
            onScreen.accept(top.get().getClass().getSimpleName());
        }
    }

    /** Answers the app's network requests, as Android does once the Wi-Fi is there. */
    private static void answerNetworkRequests() {
        // Iterates a copy, since unregistering changes the list. Each callback is unregistered
        // before it is answered, so later steps do not answer it again. The answer is always the
        // Wi-Fi network, whatever the phone is on.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(connectivity()).getNetworkCallbacks())) {
            connectivity().unregisterNetworkCallback(callback);
            callback.onAvailable(WIFI);
        }
    }

    /** Lets ms of real time pass, running the main looper alongside it. */
    public static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        // Runs at least one step, even for 0 ms.
        do {
            step();
        } while (System.currentTimeMillis() < end);
    }

    private static void step() {
        // Network changes and screen changes are handled before the looper runs, so the handlers
        // it runs see them.
        joinEnabledNetwork();
        answerNetworkRequests();
        followScreens();
        // Each step moves the looper's clock 20 ms and sleeps 20 ms of real time, so AsyncTasks on
        // real threads and timers on the looper move along together.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of dropping it.
            Thread.currentThread().interrupt();
        }
    }

    /** Idles until the condition holds, or the time is up; says whether it held. */
    public static boolean waitFor(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            // The condition is checked before each step, so one that already holds returns true
            // without stepping.
            if (System.currentTimeMillis() > end) return false;
            step();
        }
        return true;
    }

    /** Idles until this screen is in front, and returns it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T waitForScreen(Class<T> screen, long ms) {
        if (!waitFor(() -> screen.isInstance(current()), ms)) {
            throw new AssertionError("expected " + screen.getSimpleName() + " in front, but "
                    + (current() == null ? "none" : current().getClass().getSimpleName()) + " is");
        }
        return (T) current();
    }
}
