/*
 * Scans for Bluetooth LE devices and reports each newly seen one to a single registered callback,
 * adding Eddystone URL data when it is present. scan checks location and Bluetooth state, requests
 * permissions, fetches the adapter and scanner on first use, stores the callback and then calls
 * startScanning. startScanning and stopScanning toggle the shared btScanning flag and start or
 * stop the platform scan on a background thread. leScanCallback drops results whenever that flag
 * is off. All state lives on the one instance from getInstance, so a later scan replaces the
 * earlier callback.
 */
package kr.co.ralnodor.devil.core.beacon;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.neovisionaries.bluetooth.ble.advertising.ADPayloadParser;
import com.neovisionaries.bluetooth.ble.advertising.ADStructure;
import com.neovisionaries.bluetooth.ble.advertising.EddystoneTLM;
import com.neovisionaries.bluetooth.ble.advertising.EddystoneUID;
import com.neovisionaries.bluetooth.ble.advertising.EddystoneURL;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.devil.core.permission.DevilPermission;

import org.json.JSONObject;

public class DevilBeacon {
    /**
     * onComplete reports whether a scan could start: r, plus isLocation, isBluetoothOn and msg on
     * failure. onFound receives one JSON object per newly seen device.
     */
    public interface DevilBeaconCallback {
        void onComplete(boolean result, JSONObject response);
        void onFound(JSONObject response);
    }

    private final static String TAG = "DEVIL_BEACON";
    private static DevilBeacon instance = null;

    /**
     * Set when a scan starts and cleared by stopScanning. It blocks repeated startScanning calls
     * and stops delivery in onScanResult.
     */
    private Boolean btScanning = false;
    private BluetoothManager btManager;
    private BluetoothAdapter btAdapter;
    private BluetoothLeScanner btScanner;
    private ScanSettings scanSettings;
    /**
     * Devices already reported in the current scan, keyed by the device's string form. It is
     * cleared on every start and stop, so each device is reported once per scan.
     */
    private Map<String, BluetoothDevice> devicesDiscovered = new HashMap();
    /**
     * Created by scan and refilled by startScanning. An empty list means the platform scan applies
     * no address filter.
     */
    private List<ScanFilter> filters;

    /**
     * Set by scan and read both when startScanning posts its success and when onFound is
     * delivered.
     */
    private DevilBeaconCallback callback;

    /**
     * Creates one shared instance on the first call, so every caller shares the scanner state and
     * the callback.
     */
    public static DevilBeacon getInstance() {
        if(instance == null) {
            instance = new DevilBeacon();
        }

        return instance;
    }

    /**
     * Both checks are taken before the permission prompt, so they reflect the state at call time.
     * Failures are reported in a fixed order: location, then Bluetooth, then permission. For
     * example, with location off and permission denied the message is Location Off.
     */
    public void scan (final DevilActivity activity, JSONObject config, final DevilBeaconCallback callback) {
        final String[] perms = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH };

        final boolean isLocation = isLocationOn(activity);
        final boolean isBluetoothOn = isBluetoothOn(activity);
        DevilPermission.getInstance().request(activity, perms, new DevilPermission.PermissionCallback() {
            @Override
            public void onComplete(boolean result) {
                try {
                    JSONObject response = new JSONObject()
                            .put ("r", false)
                            .put ("isLocation", isLocation)
                            .put ("isBluetoothOn", isBluetoothOn);

                    if(!isLocation) {
                        callback.onComplete(false, response.put("msg", "Location Off"));
                        return;
                    }

                    if(!isBluetoothOn) {
                        callback.onComplete(false, response.put("msg", "BluetoothOn Off"));
                        return;
                    }

                    if(!result) {
                        callback.onComplete(false, response.put("msg", "No permission"));
                        return;
                    }

                    // The manager and adapter are fetched once and reused by later scans.
                    if(btManager == null) {
                        btManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
                        btAdapter = btManager.getAdapter();
                    }

                    DevilBeacon.this.filters = new ArrayList<ScanFilter>();
                    // Low-latency mode scans most aggressively, trading battery for faster
                    // discovery.
                    scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

                    // btScanner stays unset when the adapter is missing or disabled. In that case
                    // startScanning starts nothing and delivers no onComplete.
                    if(btAdapter != null && btAdapter.isEnabled()) {
                        btScanner = btAdapter.getBluetoothLeScanner();
                    }

                    DevilBeacon.this.callback = callback;
                    // An empty address list leaves every nearby device eligible.
                    DevilBeacon.this.startScanning(new ArrayList<String>());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns true when a scan is already running, without restarting it or changing its filters.
     * Otherwise it resets the seen-device map and builds one address filter per entry. For
     * example, two addresses give two filters, and only those two devices are reported.
     */
    public boolean startScanning(List<String> filteringAddresses) {
        if (btScanning) {
            return true;
        }

        btScanning = true;
        devicesDiscovered.clear();
        filters.clear ();

        if(filteringAddresses.size() > 0) {
            for (String address : filteringAddresses) {
                ScanFilter.Builder builder = new ScanFilter.Builder();
                builder.setDeviceAddress(address);
                filters.add(builder.build());
            }
        }

        // The scan is started on a background executor. The success callback is then handed back
        // to the main looper.
        AsyncTask.execute(new Runnable() {
            @Override public void run() {
                try {
                    if(btScanner != null) {
                        btScanner.startScan(filters, scanSettings, leScanCallback);

                        if(DevilBeacon.this.callback != null) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        callback.onComplete(true, new JSONObject().put("r", true));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        return true;
    }

    /**
     * Clearing the flag first makes onScanResult ignore any results that arrive before the
     * background stopScan call takes effect.
     */
    public void stopScanning() {
        try {
            devicesDiscovered.clear();
            btScanning = false;
            AsyncTask.execute(new Runnable() {
                @Override public void run() {
                    try {
                        if (btScanner != null) {
                            // stopScan needs the same callback object that was passed to
                            // startScan, so the platform can match the scan to stop.
                            btScanner.stopScan(leScanCallback);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private ScanCallback leScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            // Results still in flight after stopScanning are discarded here.
            if (!btScanning) {
                return;
            }

            // The device's string form is the dedup key. The MAC address is read separately for
            // the reported payload.
            String deviceKey = result.getDevice().toString();
            byte[] scanRecord = result.getScanRecord().getBytes();
            String macAddress = result.getDevice().getAddress();
            int rssi = result.getRssi();

            try {
                // Only the first result per device in a scan is parsed and reported. Repeats still
                // refresh the map entry below.
                if (callback != null && devicesDiscovered.get(deviceKey) == null) {
                    // The raw advertising bytes are split into AD structures. Only Eddystone URL
                    // frames add a field, so a reported object may carry just mac.
                    List<ADStructure> list = ADPayloadParser.getInstance().parse(scanRecord);
                    final JSONObject beacon = new JSONObject()
                            .put("mac", macAddress);

                    for (ADStructure st : list) {
                        if (st instanceof EddystoneUID){
                            // Eddystone UID Frame
                            EddystoneUID eddystone = (EddystoneUID)st;
                            byte[] namespaceId = eddystone.getNamespaceId(); // Namespace ID.
                            byte[] instanceId = eddystone.getInstanceId();   // Instance ID.
                            byte[] beaconId = eddystone.getBeaconId();       // Namespace ID || Instance ID.
                        } else if (st instanceof EddystoneURL) {
                            // Eddystone URL Frame
                            EddystoneURL eddystone = (EddystoneURL)st;
                            URL url = eddystone.getURL(); // Service URL.
                            beacon.put("url", url.toString());
                        } else if (st instanceof EddystoneTLM){
                            // Eddystone TLM Frame
                            EddystoneTLM eddystone = (EddystoneTLM)st;
                        }
                    }

                    // Delivery is posted to the main looper, so onFound runs there whatever thread
                    // the scanner calls back on.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                callback.onFound(beacon);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }

                devicesDiscovered.put(deviceKey, result.getDevice());
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
        }
    };

    /**
     * A missing setting counts as off. Any other mode, such as battery saving or high accuracy,
     * counts as on.
     */
    public static boolean isLocationOn(Context ctx) {
        return Settings.Secure.getInt(ctx.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF) != Settings.Secure.LOCATION_MODE_OFF;
    }

    /**
     * Queries the adapter again on each call instead of using the cached fields.
     */
    public static boolean isBluetoothOn(Context ctx) {
        BluetoothManager bluetoothMgr = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothMgr.getAdapter();

        return bluetoothAdapter.isEnabled();
    }
}
