/*
 * Wraps three Wi-Fi tasks: checking whether Wi-Fi is enabled, listing nearby access points once
 * the location permission is granted, and joining a network by name and passphrase. Listing waits
 * for a scan broadcast or falls back to the cached results. Joining takes one of two platform
 * paths chosen by API level. Both report through WifiCallback with a success flag, an error
 * message and optional data.
 */
package kr.co.ralnodor.devil.core.wifi;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.core.permission.DevilPermission;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wi-Fi state, scan list and connection through WifiManager. Results come back on the main thread
 * through WifiCallback.
 */
public class DevilWifi {

    public interface WifiCallback {
        void onComplete(boolean isSuccess, String message, JSONObject data);
    }

    public static boolean wifiIsOn(Activity activity) {
        // The manager is obtained from the application context here, as in the other methods.
        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.isWifiEnabled();
    }

    /**
     * Scan results need the location permission. A fresh scan is asked for; when the system
     * refuses it (scans are throttled), the results of the last scan are returned at once. The
     * data is {r:true, list:[{ssid, bssid, level, frequency, capabilities}]}.
     */
    public void getList(Activity activity, WifiCallback callback) {
        DevilPermission.getInstance().request(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new DevilPermission.PermissionCallback() {
            @Override
            public void onComplete(boolean ok) {
                // On refusal the callback gets false and a message, and no scan is attempted.
                if (!ok) {
                    callback.onComplete(false, "Permission is not accquired.", null);
                    return;
                }
                Context context = activity.getApplicationContext();
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                // The receiver unregisters itself on its first broadcast, so the list is sent once
                // per call.
                BroadcastReceiver receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context c, Intent intent) {
                        context.unregisterReceiver(this);
                        sendList(wifiManager, callback);
                    }
                };
                // The receiver is registered before startScan so that a broadcast arriving quickly
                // is not missed; registered without a Handler, it receives onReceive on the main
                // thread.
                context.registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                // When startScan returns false no broadcast will follow, so the receiver is
                // removed and the last known results are sent at once.
                if (!wifiManager.startScan()) {
                    context.unregisterReceiver(receiver);
                    sendList(wifiManager, callback);
                }
            }
        });
    }

    private void sendList(WifiManager wifiManager, WifiCallback callback) {
        try {
            JSONArray list = new JSONArray();
            // Each ScanResult becomes one JSON object; an empty scan gives list [] with r still
            // true.
            for (ScanResult result : wifiManager.getScanResults()) {
                list.put(new JSONObject()
                        .put("ssid", result.SSID)
                        .put("bssid", result.BSSID)
                        .put("level", result.level)
                        .put("frequency", result.frequency)
                        .put("capabilities", result.capabilities));
            }
            callback.onComplete(true, null, new JSONObject().put("r", true).put("list", list));
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * From Android 10 the system is asked for the network (the user confirms it) and the process
     * is bound to it once available. Before that the network is added to the saved ones and
     * enabled. An empty or null preSharedKey means an open network.
     */
    public void connect(Activity activity, String ssid, String preSharedKey, WifiCallback callback) {
        // open decides both paths: no passphrase on the specifier from Q on, and key management
        // NONE before it.
        boolean open = preSharedKey == null || preSharedKey.length() == 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            WifiNetworkSpecifier.Builder specifier = new WifiNetworkSpecifier.Builder().setSsid(ssid);
            if (!open) {
                // Only WPA2 personal is requested, with the key exactly as given.
                specifier.setWpa2Passphrase(preSharedKey);
            }
            NetworkRequest request = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .setNetworkSpecifier(specifier.build())
                    .build();
            ConnectivityManager connectivityManager = (ConnectivityManager) activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            // The callbacks run on the main looper because of the Handler passed last.
            connectivityManager.requestNetwork(request, new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // Binding the process sends this app's later connections over the new network
                    // rather than the default one.
                    connectivityManager.bindProcessToNetwork(network);
                    callback.onComplete(true, null, null);
                }

                @Override
                public void onUnavailable() {
                    callback.onComplete(false, "Wi-Fi network is unavailable.", null);
                }
            }, new Handler(Looper.getMainLooper()));
        } else {
            WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiConfiguration config = new WifiConfiguration();
            // WifiConfiguration expects the SSID inside double quotes, so MyNet is stored as
            // "MyNet" with the quotes.
            config.SSID = "\"" + ssid + "\"";
            if (open) {
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            } else {
                // A quoted preSharedKey is read as an ASCII passphrase rather than a hex key.
                config.preSharedKey = "\"" + preSharedKey + "\"";
            }
            int networkId = wifiManager.addNetwork(config);
            // The && chain stops at the first failing step: addNetwork returning -1 skips
            // disconnect, and any false from disconnect, enableNetwork or reconnect makes the
            // result false. The true passed to enableNetwork disables the other saved networks.
            boolean enabled = networkId != -1 && wifiManager.disconnect() && wifiManager.enableNetwork(networkId, true) && wifiManager.reconnect();
            // This branch reports before connect returns, on the caller's thread, without waiting
            // for the link to come up.
            callback.onComplete(enabled, enabled ? null : "Wi-Fi network could not be enabled.", null);
        }
    }
}
