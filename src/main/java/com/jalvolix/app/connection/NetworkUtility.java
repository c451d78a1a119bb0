/*
 * Wraps the Android Wi-Fi and connectivity services. It reads the current Wi-Fi connection,
 * classifies the active network, adds and joins an open Wi-Fi network, and binds or unbinds the
 * whole process's traffic to a Wi-Fi network. The bind and unbind calls request a Wi-Fi network
 * and act in a one-shot callback. Both share bind_to_network_count, which counts requests still
 * waiting for that callback. getCurrentSSID and getConnectionType feed the connection checks and
 * the SSID test in bindToNetwork.
 */
package com.jalvolix.app.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.jalvolix.app.QuickCallBack;
import com.jalvolix.app.app_system.JalvolixLog;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class NetworkUtility {
    /**
     * Incremented before each network request and decremented in each onAvailable. A value that
     * drops below zero is reset to 0, and that callback does nothing. Example: a bind and an
     * unbind issued together raise it to 2, and their two callbacks take it to 1 and then 0, so
     * both run.
     */
    private static final AtomicInteger bind_to_network_count = new AtomicInteger(0);

    public static enum NetworkType {
        NO_NETWORK,
        MOBILE,
        WIFI
    }

    public static WifiInfo getWifiInfo(Context context) {
        WifiInfo wifiInfo = null;
        // Uses the application context for the Wi-Fi service, and returns null when the service is
        // unavailable.
        WifiManager wifi = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi != null)
            wifiInfo = wifi.getConnectionInfo();
        return wifiInfo;
    }

    public static String getCurrentSSID(Context context) {
        String result = "";
        WifiInfo wifiInfo = NetworkUtility.getWifiInfo(context);
        if (wifiInfo != null)
            result = wifiInfo.getSSID().replace("\"","");

        return result;
    }

    public static String getMACAddress(Context context) {
        String result = null;
        WifiInfo wifiInfo = NetworkUtility.getWifiInfo(context);
        if (wifiInfo != null)
            result = wifiInfo.getBSSID();

        return result;
    }

    public static boolean isConnectToNetwork(Context context) {
        boolean result = true;
        NetworkType type = getConnectionType(context);

        // Both WIFI and MOBILE count as connected.
        if (type == NetworkType.NO_NETWORK)
            result = false;

        return result;
    }

    public static boolean isConnectedMobile(Context context)  {
        boolean result = false;
        NetworkType type = getConnectionType(context);

        if (type == NetworkType.MOBILE)
            result = true;

        return result;
    }

    /**
     * Adds an open (no key) configuration for the SSID, disables the first configured network
     * whose SSID contains "Tubbot_", then raises the target's priority and reconnects to it. When
     * the list is null or lacks the target, it sleeps 1 s and calls itself again. Each retry calls
     * addNetwork again; it gives up when addNetwork is refused or the thread is interrupted. It
     * blocks the calling thread.
     */
    public static void connectWithoutPasswordToWifi(Context context, String ssid) {
        JalvolixLog.Stage("connectWithoutPasswordToWifi starts.");
        WifiConfiguration conf = new WifiConfiguration();
        // WifiConfiguration expects a literal SSID wrapped in double quotes.
        conf.SSID = "\"" + ssid + "\"";
        // KeyMgmt.NONE marks the network as open, with no key.
        conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        // addNetwork returns -1 when it rejects the configuration.
        if (wifiManager.addNetwork(conf) == -1) {
            JalvolixLog.Error("NetworkUtility.connectWithoutPasswordToWifi: addNetwork is refused.");
            return;
        }

        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
        if (list == null) {
            JalvolixLog.Error("NetworkUtility.connectWithoutPasswordToWifi gets null list. Try it again");
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                JalvolixLog.Error("NetworkUtility.connectWithoutPasswordToWifi has InterruptedException: " + e.toString());
                // Restores the interrupt flag that sleep cleared, so callers can still see it, and
                // stops retrying.
                Thread.currentThread().interrupt();
                return;
            } catch (Exception e) {
                e.printStackTrace();
                JalvolixLog.Error("NetworkUtility.connectWithoutPasswordToWifi has Exception: " + e.toString());
            }
            connectWithoutPasswordToWifi(context, ssid);
            return;
        }

        for( WifiConfiguration i : list ) {
            JalvolixLog.Debug("connectWithoutPasswordToWifi loop: " + i.SSID);
            // Because of the break, only the first network with the prefix is disabled.
            if (i.SSID != null && i.SSID.contains(JalvolixConnection.DEFAULT_SSID_PREFIX)) {
                JalvolixLog.Debug(String.format("resultOfDisableNetwork: %b", wifiManager.disableNetwork(i.networkId)));
                break;
            }
        }

        for( WifiConfiguration i : list ) {
            JalvolixLog.Debug("connectWithoutPasswordToWifi loop: " + i.SSID);
            // Compares against the quoted form, matching the SSID stored by the configuration
            // above.
            if(i.SSID != null && i.SSID.equals("\"" + ssid + "\"")) {
                assignHighestPriority(wifiManager, i);

                boolean result_disconnect = wifiManager.disconnect();
                // Passing true as the second argument asks Android to disable the other configured
                // networks while it connects to this one.
                boolean result_enable = wifiManager.enableNetwork(i.networkId, true);
                boolean result_reconnect = wifiManager.reconnect() ;
                JalvolixLog.Debug(String.format("connectWithoutPasswordToWifi: %b, %b, %b", result_disconnect, result_enable, result_reconnect));
                return;
            }
        }

        // Target SSID not in the configured list yet: wait and retry
        JalvolixLog.Error("NetworkUtility.connectWithoutPasswordToWifi did not find target SSID. Try it again");
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
            JalvolixLog.Error("NetworkUtility.connectWithoutPasswordToWifi has InterruptedException: " + e.toString());
            Thread.currentThread().interrupt();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            JalvolixLog.Error("NetworkUtility.connectWithoutPasswordToWifi has Exception: " + e.toString());
        }
        connectWithoutPasswordToWifi(context, ssid);
    }

    /**
     * Sets the priority to one above the highest configured priority, and saves it to the Wi-Fi
     * manager. Example: others at 3 and 7 with config at 5 gives 5<=7, so config becomes 8. An
     * empty or null list leaves it unchanged.
     */
    private static void assignHighestPriority(WifiManager wifiManager, WifiConfiguration config) {
        //get the priority for the current SSID and assign the highest one
        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
        if (list != null) {
            for (WifiConfiguration i : list) {
                // Using <= also lifts config past an equal priority, including the list's own
                // entry for this same network if present. For example, a network alone at 5
                // becomes 6.
                if (config.priority <= i.priority) {
                    JalvolixLog.Debug("Old priority: " + config.priority);
                    config.priority = i.priority + 1;
                    JalvolixLog.Debug("New priority: " + config.priority);
                }
            }
            // Saves the new priority; without this the change stays only in the local object.
            wifiManager.updateNetwork(config);
        }
    }

    public static void bindToNetwork(final Context context, final String targetSSID, final QuickCallBack callBack) {
        JalvolixLog.Info("bindToNetwork starts.");
        final ConnectivityManager cManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Below Lollipop nothing is requested and callBack never runs.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            // Counted before the request, so the callback's decrement balances it.
            bind_to_network_count.incrementAndGet();
            cManager.requestNetwork(builder.build(), new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    JalvolixLog.Info("bindToNetwork.NetworkCallback starts.");
                    // A count below zero means more callbacks arrived than requests were counted.
                    // That callback stops without binding or unregistering.
                    if (bind_to_network_count.decrementAndGet() < 0) {
                        bind_to_network_count.set(0);
                        return;
                    }

                    String currentSSID = NetworkUtility.getCurrentSSID(context);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Clears any earlier binding first. If the SSID then does not match, the
                        // process is left unbound and callBack is not called.
                        cManager.bindProcessToNetwork(null);
                        // contains is a substring test, so target "Cam" matches current "Cam_01".
                        if (currentSSID.contains(targetSSID)){
                            // Routes the process's new sockets through this network instead of the
                            // system default.
                            cManager.bindProcessToNetwork(network);
                            JalvolixLog.Info("NetworkUtility.bindToNetwork.onAvailable has currentSSID and targetSSID :" + currentSSID + " : " + targetSSID);
                            if (callBack != null) {
                                callBack.doThis();
                            }
                        }
                    } else {
                        // Same steps as above, using the static call for API 21 and 22.
                        ConnectivityManager.setProcessDefaultNetwork(null);
                        if (currentSSID.contains(targetSSID)){
                            ConnectivityManager.setProcessDefaultNetwork(network);
                            JalvolixLog.Info("NetworkUtility.bindToNetwork.onAvailable has currentSSID and targetSSID :" + currentSSID + " : " + targetSSID);
                            if (callBack != null) {
                                callBack.doThis();
                            }
                        }
                    }
                    // Unregistering makes the callback one-shot, so later availability events do
                    // not rebind the process.
                    cManager.unregisterNetworkCallback(this);
                }
            });
        }
    }

    public static void unbindToNetwork(Context context, String s, final QuickCallBack callBack) {
        final ConnectivityManager cManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            bind_to_network_count.incrementAndGet();
            cManager.requestNetwork(builder.build(), new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    if(bind_to_network_count.decrementAndGet() < 0){
                        bind_to_network_count.set(0);
                        return;
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Passing null removes the binding, so the process uses the system default
                        // network again. callBack runs without any SSID check.
                        cManager.bindProcessToNetwork(null);
                        if (callBack != null) {
                            callBack.doThis();
                        }
                    } else {
                        ConnectivityManager.setProcessDefaultNetwork(null);
                        if (callBack != null) {
                            callBack.doThis();
                        }
                    }
                    cManager.unregisterNetworkCallback(this);
                }
            });
        }
    }

    public static NetworkType getConnectionType(Context context) {
        NetworkType result = NetworkType.NO_NETWORK;
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // From Marshmallow on, the active network's capabilities decide the type; before that, the
        // older NetworkInfo type does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (cm != null) {
                NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
                if (networkCapabilities != null) {
                    // Wi-Fi is tested first, so a network with both transports counts as WIFI. Any
                    // other transport gives NO_NETWORK.
                    if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        result = NetworkType.WIFI;
                    } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        result = NetworkType.MOBILE;
                    }
                }
            }
        } else {
            if (cm != null) {
                NetworkInfo n = cm.getActiveNetworkInfo();
                if (n != null) {
                    if (n.getType() == ConnectivityManager.TYPE_WIFI) {
                        result = NetworkType.WIFI;
                    } else if (n.getType() == ConnectivityManager.TYPE_MOBILE) {
                        result = NetworkType.MOBILE;
                    }
                }
            }
        }

        return result;
    }
}
