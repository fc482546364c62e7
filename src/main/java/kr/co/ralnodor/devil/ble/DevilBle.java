/*
 * Wraps Android Bluetooth Low Energy for a script runtime. A singleton scans for devices, connects
 * to them over GATT, reads, writes and subscribes to characteristics, and reports each result to
 * DevilBleCallback listeners as a JSONObject. A scan starts in getList once permissions are
 * granted and, if needed, the system enable prompt is accepted. It ends either by timer or by a
 * late scan result, and then delivers a final list marked stop. Devices are keyed everywhere by
 * BluetoothDevice.toString(), called the udid, which links the scan list, the GATT maps, RSSI
 * values and discovery info. A connection leads through btleGattCallback to service discovery,
 * which reports the service tree, turns on notifications by writing queued descriptors one at a
 * time, and requests a larger MTU.
 */
package kr.co.ralnodor.devil.ble;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.devil.core.DevilSdk;
import kr.co.ralnodor.devil.core.DevilUtil;
import kr.co.ralnodor.devil.core.debug.DebugView;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;
import kr.co.ralnodor.devil.core.permission.DevilPermission;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One shared BLE controller. Its plain HashMaps and listener fields are used by caller code, scan
 * callbacks and GATT callbacks alike. Listener calls are posted to the main looper before they
 * run.
 */
public class DevilBle {

    /**
     * Request code for the Bluetooth enable prompt. The result handler registered in getList
     * compares against it and returns false for any other request code, leaving those results
     * unhandled.
     */
    private static final int REQUEST_ENABLE_BT = 582736;
    private static DevilBle instance;
    private static final String TAG = "DEVIL_BLE";

    /**
     * Creates the single instance on the first call and returns that same object afterwards, so
     * every caller shares one scan list and one set of connections.
     */
    public static DevilBle getInstance() {
        if(instance == null)
            instance = new DevilBle();
        return instance;
    }

    /**
     * Set by init and stays null until getList's permission request succeeds.
     */
    BluetoothAdapter btAdapter;
    /**
     * Fetched from the adapter just before each scan. scan and stopScanning skip scanner calls
     * while it is null.
     */
    BluetoothLeScanner btScanner;
    /**
     * Devices from the current scan in order of first sight. scan clears it, so getDevice and
     * connect only find devices seen since the last scan began.
     */
    List<BluetoothDevice> devicesDiscovered = new ArrayList<BluetoothDevice>();

    //DATA READ SEND
    Map<String, List<BluetoothGattCharacteristic>> mGattCharacteristics = new HashMap<>();

    //SCAN
    double scanSec;
    /**
     * Wall-clock start of the current scan window, in milliseconds. It is set by getList right
     * before scan.
     */
    long scanStartMillis;

    //LISTENER
    DevilBleCallback callbackList;
    /**
     * The connect, disconnect, notify, advertise and discovered listeners are set through
     * callback() and stay in place until replaced or until destroy clears them.
     */
    DevilBleCallback callbackConnect;
    DevilBleCallback callbackDisconnect;
    /**
     * One-shot listener: read stores it, and readValueToCallback clears it after the first read
     * result it delivers.
     */
    DevilBleCallback callbackRead;
    /**
     * Set by readDescriptor and never cleared after a result, so later descriptor reads also reach
     * it.
     */
    DevilBleCallback callbackReadDescriptor;
    DevilBleCallback callbackNotify;
    DevilBleCallback callbackDiscovered;
    DevilBleCallback callbackAdvertise;

    //AOS
    Map<String, BluetoothGatt> bluetoothGattMap = new HashMap<>();
    /**
     * Discovery JSON per udid, as built in callDiscoverCallback. getConnectedList reads from it.
     */
    Map<String, JSONObject> bluetoothInfoMap = new HashMap<>();
    /**
     * Every GATT ever opened by connect, per udid. disconnect and state changes do not remove
     * entries, so release can still reach connections that have left bluetoothGattMap.
     */
    Map<String, BluetoothGatt> bluetoothGattMapHistory = new HashMap<>();
    /**
     * Latest RSSI per udid. Scans never clear it, so a device seen in an earlier scan keeps its
     * old value until it is seen again.
     */
    Map<String, Integer> rssiByDeviceUdid = new HashMap<>();

    /**
     * Timer task that scan posts scanSec seconds ahead. It ends the scan and sends the final stop
     * list. Exceptions go to DevilExceptionHandler.
     */
    Runnable stopCallback = new Runnable() {
        @Override
        public void run() {
            try {
                Log.i(TAG,"stopCallback");
                stopScanning();

                callCallbackListStopIf();

            } catch (Exception e) {
                DevilExceptionHandler.handle(e);
            }
        }
    };

    /**
     * One shared handler is needed so that removeCallbacks in scan and stopScanning finds the
     * stopCallback posted earlier.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The same callback object is passed to both startScan and stopScan, so the scanner can match
     * the stop call to the scan it ends.
     */
    ScanCallback leScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            try {

                // A device counts as new until the loop below finds its udid already in the list.
                boolean inserted = true;

                String udid = result.getDevice().toString();

                int rssi = result.getRssi();
                // Updated for every result, including repeats, so getBleList reports the latest
                // signal strength.
                rssiByDeviceUdid.put(udid, rssi);

                //LOAD NEW DEVICE
                for(BluetoothDevice device : devicesDiscovered) {
                    // Compares udids as strings, because separate scan results can carry different
                    // BluetoothDevice objects for the same device.
                    if(device.toString().equals(udid)) {
                        inserted = false;
                        break;
                    }
                }

                if(!inserted) {
                    Log.i(TAG,"OLD DEVICE " + result.getDevice().getName() + " / " + result.getDevice().getAddress());
                }

                if(inserted) {


                    Log.i(TAG,"NEW DEVICE " + result.getDevice().getName() + " / " +result.getDevice().getAddress() + " / " + result.describeContents() + " / " + result.getRssi());

                    // Only first sightings are appended, so each device appears at most once per
                    // scan.
                    devicesDiscovered.add(result.getDevice());

                    // The listener receives the whole list each time a new device appears. These
                    // interim results carry r and list but no stop key.
                    if(callbackList != null) {
                        JSONArray list = getBleList();

                        String deviceNameList = "";
                        for(int i = 0 ; i < list.length() ; i++) {
                            JSONObject item = list.optJSONObject(i);
                            String name = item.optString("name");
                            if(name != null)
                                deviceNameList += name + " ";
                        }

                        callbackListOnMainThread(callbackList, new JSONObject().put("r",true).put("list", list));
                    }
                }

                // This is a second stop path besides the stopCallback timer: a result arriving
                // after the window ends the scan at once. scanStartMillis is in milliseconds, so the
                // default scanSec of 10 gives a 10000 ms window.
                if(System.currentTimeMillis() - scanStartMillis > scanSec * 1000) {
                    stopScanning();

                    callCallbackListStopIf();
                }
            } catch (Exception e) {
                DevilExceptionHandler.handle(e);
            }
        }
    };

    /**
     * Reads the BluetoothManager and adapter from the current activity. getList calls it each time
     * permissions are granted, so these fields refresh on every scan request.
     */
    public void init() {
        Context context = JevilInstance.getCurrentInstance().getActivity();
        btManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        btAdapter = btManager.getAdapter();
    }

    public void getList(final JSONObject param, final DevilBleCallback callback) {

        // Location and legacy Bluetooth permissions are requested on every Android version.
        String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH};

        // From Android 12 (API S) the runtime scan and connect permissions are added to the
        // request.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions = new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT
            };
        }

        // Scan length in seconds, 10 when absent. For example {"sec":2.5} makes scan post the stop
        // timer 2500 ms ahead.
        if(param.has("sec"))
            scanSec = param.optDouble("sec");
        else
            scanSec = 10;

        // Stored before permissions are asked, so later scan results and the stop list reach this
        // listener. A denial answers through callback directly.
        callbackList = callback;

        // The scan only starts inside onComplete, after the permission result arrives.
        DevilPermission.getInstance().request(JevilInstance.getCurrentInstance().getActivity()
                , permissions
                , new DevilPermission.PermissionCallback() {
                    @Override
                    public void onComplete(boolean r) {
                        try {
                            if(r) {
                                init();

                                // Adapter present but switched off: the system prompt is shown,
                                // and scanning waits for the user's answer in the activity result.
                                if (btAdapter != null && !btAdapter.isEnabled()) {
                                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                    DevilActivity activity = (DevilActivity) JevilInstance.getCurrentInstance().getActivity();

                                    activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                                    // Replaces the activity's result handler with one that only
                                    // reacts to the enable request code.
                                    activity.setOnActivityResult(new DevilSdk.OnActivityResult() {
                                        @Override
                                        public boolean onActivityResult(Activity act, int requestCode, int resultCode, Intent data) {
                                            // Returning true marks the result as consumed. Other
                                            // request codes return false below.
                                            if (requestCode == REQUEST_ENABLE_BT) {
                                                try {
                                                    if (resultCode == Activity.RESULT_OK) {
                                                        btScanner = btAdapter.getBluetoothLeScanner();
                                                        // scanStartMillis must be set before scan(), which does
                                                        // not set it itself. Otherwise the late-result check
                                                        // in onScanResult measures from an older start.
                                                        scanStartMillis = System.currentTimeMillis();
                                                        scan(param);
                                                    }
                                                    else {
                                                        // The user declined to switch Bluetooth on, so no
                                                        // scan runs and the listener gets r false.
                                                        callback.onComplete(new JSONObject().put("r", false).put("msg", "Bluetooth permission is not allowed"));
                                                    }
                                                } catch (Exception e) {
                                                    DevilExceptionHandler.handle(e);
                                                }

                                                return true;
                                            }
                                            return false;
                                        }
                                    });
                                } else {
                                    // Adapter already on: the scan starts at once without the
                                    // prompt.
                                    btScanner = btAdapter.getBluetoothLeScanner();
                                    scanStartMillis = System.currentTimeMillis();
                                    scan(param);
                                }
                            }
                            else {
                                // Permissions refused: no init and no scan.
                                callback.onComplete(new JSONObject().put("r", false).put("msg", "Bluetooth permission is not allowed"));
                            }
                        } catch (Exception e) {
                            DevilExceptionHandler.handle(e);
                        }
                    }
                });


    }

    /**
     * Starts a scan with the filters in param. btScanner and scanSec must already be set, as
     * getList does. Results flow into leScanCallback, and the scan ends through stopCallback or a
     * late result.
     */
    public void scan(final JSONObject param) {
        devicesDiscovered.clear();
        Log.i(TAG,"scan start " + devicesDiscovered.size());
        // Any earlier pending stop is removed first, so calling scan again restarts the full
        // window instead of ending at the old deadline.
        mainHandler.removeCallbacks(stopCallback);
        mainHandler.postDelayed(stopCallback, (long) (scanSec * 1000));

        // Scanner start and stop run on a background thread, not on the caller's thread.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {

                // Stops any scan still running with this callback before a new one starts with it.
                if(btScanner != null) {
                    btScanner.stopScan(leScanCallback);
                }

                if (btScanner != null) {

                    ScanSettings settings = new ScanSettings.Builder()
                            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                            .build();

                    List<ScanFilter> filters = new ArrayList<>();

                    // filter is an array of objects with optional mac and name. For example
                    // [{"mac":"AABBCCDDEEFF"}] gives one filter for address AA:BB:CC:DD:EE:FF.
                    if(param.has("filter")) {
                        JSONArray filterList = param.optJSONArray("filter");
                        for (int i = 0; i < filterList.length(); i++) {
                            JSONObject filter = filterList.optJSONObject(i);
                            ScanFilter.Builder builder = new ScanFilter.Builder();

                            // The address goes through toMac, so both colon and plain
                            // twelve-character forms are accepted.
                            if (filter.has("mac")) {
                                builder.setDeviceAddress(toMac(filter.optString("mac")));
                            }
                            if (filter.has("name"))
                                builder.setDeviceName(filter.optString("name"));

                            // An entry with neither mac nor name still adds a filter that sets no
                            // criteria.
                            filters.add(builder.build());
                        }
                    }

                    // Cleared again on this thread just before the scan begins, so results from
                    // the stopped scan do not carry over.
                    devicesDiscovered.clear();
                    // The low-latency settings go only with the filtered call. Without filters the
                    // scanner uses its default settings.
                    if(filters.size() > 0)
                        btScanner.startScan(filters, settings, leScanCallback);
                    else
                        btScanner.startScan(leScanCallback);
                }
            }
        });
    }

    /**
     * Sends the final list with stop true and then clears callbackList. Both stop paths call it,
     * so each getList gets at most one stop result; a second call finds no listener and does
     * nothing.
     */
    public void callCallbackListStopIf() throws Exception {
        if(callbackList != null) {
            JSONArray list = getBleList();

            String deviceNameList = "";
            for(int i = 0 ; i < list.length() ; i++) {
                JSONObject item = list.optJSONObject(i);
                String name = item.optString("name");
                if(name != null)
                    deviceNameList += name + " ";
            }

            Log.i(TAG,"callback stop " + deviceNameList);
            // Posted to the main looper, so the listener runs there even when the stop comes from
            // a scan callback.
            callbackListOnMainThread(callbackList, new JSONObject().put("r",true).put("stop",true).put("list", list));

            callbackList = null;
        }
    }

    /**
     * Runs the listener on the main looper. An exception thrown by the listener goes to
     * DevilExceptionHandler, not to the poster.
     */
    public void callbackListOnMainThread(final DevilBleCallback callback
            , final JSONObject r) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    callback.onComplete(r);
                } catch (Exception e) {
                    DevilExceptionHandler.handle(e);
                }
            }
        });
    }

    /**
     * Cancels the pending stop timer first, so it cannot fire after a manual stop. Then the
     * scanner is stopped on a background thread, where exceptions are only printed.
     */
    public void stopScanning() {
        mainHandler.removeCallbacks(stopCallback);
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if(btScanner != null)
                        btScanner.stopScan(leScanCallback);
                }catch (Exception sc){
                    sc.printStackTrace();
                }
            }
        });
    }

    /**
     * Builds one JSON entry per device in the current scan list, with name, udid, status and rssi.
     * The order follows devicesDiscovered.
     */
    public JSONArray getBleList() throws Exception {
        JSONArray r = new JSONArray();
        for (BluetoothDevice ble : devicesDiscovered) {

            String name = ble.getName();
            String udid = ble.toString();
            String status = "disconnected";
            // connected means an open entry exists in bluetoothGattMap for that udid. A device
            // removed on disconnect reads as disconnected.
            if(bluetoothGattMap.get(udid) != null)
                status = "connected";

            Integer rssi = rssiByDeviceUdid.get(udid);

            // A device with no recorded RSSI reports 0.
            if(rssi == null)
                rssi = 0;

            r.put(
                    new JSONObject()
                            .put("name", name)
                            .put("udid", udid)
                            .put("status", status)
                            .put("rssi", rssi));
        }
        return r;
    }

    /**
     * Linear search of the current scan list by udid. It returns null for a device not seen since
     * the last scan started.
     */
    public BluetoothDevice getDevice(String udid) {
        for (BluetoothDevice ble : devicesDiscovered) {
            if(ble.toString().equals(udid))
                return  ble;
        }
        return  null;
    }

    /**
     * Returns true only when a GATT existed for udid. An unknown udid throws inside the try and
     * yields false. On success the entry is removed, so the device lists as disconnected.
     */
    public boolean disconnect(String udid) {
        try {
            bluetoothGattMap.get(udid).close();
            bluetoothGattMap.get(udid).disconnect();
            bluetoothGattMap.remove(udid);
            return  true;
        }catch(Exception ex) {
            return  false;
        }
    }

    /**
     * Opens a GATT connection to a device from the current scan list. An udid that getDevice
     * cannot find throws here, and the exception goes to DevilExceptionHandler.
     */
    public void connect(String udid) {
        try {
            // autoConnect is false and the transport is LE. Connection state then arrives in
            // btleGattCallback.onConnectionStateChange.
            BluetoothGatt gatt = getDevice(udid).connectGatt(
                    JevilInstance.getCurrentInstance().getActivity().getApplicationContext()
                    , false
                    , btleGattCallback,BluetoothDevice.TRANSPORT_LE);

            // The GATT is stored before the connection completes, so the connected-state handler
            // can find it by udid to start service discovery.
            bluetoothGattMap.put(udid, gatt);
            bluetoothGattMapHistory.put(udid, gatt);
        }catch(Exception ex) {

            DevilExceptionHandler.handle(ex);
        }
    }

    /**
     * Returns discovery info for each udid in bluetoothGattMap. A device only has info once
     * callDiscoverCallback has run for it.
     */
    public JSONArray getConnectedList() throws Exception {
        JSONArray r = new JSONArray();
        for (String udid : bluetoothGattMap.keySet()) {
            if(udid != null) {
                r.put(bluetoothInfoMap.get(udid));
            }
        }

        return r;
    }


    /**
     * Always returns null. Connections use btleGattCallback.
     */
    public BluetoothGattCallback createGattCallback() {
        return null;
    }


    /**
     * Matches a descriptor UUID either by its full string or by characters 4 to 8 lowercased. For
     * 00002902-0000-1000-8000-00805f9b34fb the short form is "2902". Because of the lowercasing, a
     * short form passed in upper case does not match. A null udidShort gives false.
     */
    public boolean compareUdidShort(String fullUdid,String udidShort) {
        // A fullUdid shorter than 8 characters throws StringIndexOutOfBoundsException here.
        String str = fullUdid.substring(4, 8).toLowerCase();

        boolean r = false;
        if(str.equals(udidShort))
            r = true;
        if(fullUdid.equals(udidShort))
            r = true;

        return r;
    }

    /**
     * Starts an asynchronous descriptor read. The value arrives later through onDescriptorRead and
     * readValueDescriptorToCallback to the stored listener. The listener is only called directly
     * when no descriptor matched.
     */
    public void readDescriptor(JSONObject object,  final DevilBleCallback callback) {
        try {
            //BLE 들어온 데이터에 대한 응답에 대하여
            boolean r = false;
            String udid = object.optString("udid");
            String serviceUdid = object.optString("service");
            String characteristicUdid = object.optString("characteristic");
            String descriptorUdid = object.optString("descriptor",null);

            // Stored before the search, because the result comes back later from the GATT
            // callback, not from this method.
            callbackReadDescriptor = callback;

            BluetoothGatt myGatt = bluetoothGattMap.get(udid);
            for (BluetoothGattService gattService : myGatt.getServices()) {
                for (BluetoothGattCharacteristic c : gattService.getCharacteristics()) {
                    // Characteristics are searched across every service and matched by exact
                    // string. UUID.toString() is lowercase, so the caller must pass the full
                    // lowercase form.
                    if (c.getUuid().toString().equals(characteristicUdid)) {
                        for (BluetoothGattDescriptor descriptor : c.getDescriptors()) {

                            if (compareUdidShort(descriptor.getUuid().toString(), descriptorUdid)) {
                                // The return value only says whether the request was queued. It is
                                // logged but never passed to the callback.
                                boolean success = myGatt.readDescriptor(descriptor);

                                DebugView.log(DebugView.TYPE.BLE, "READ Descriptor request " + (success ? "success":"fail"),object);
                                r = true;
                            }
                        }
                    }
                }
            }

            // Nothing matched: the listener hears about it at once. An unknown udid instead throws
            // in the loop and goes to the exception handler, without calling the callback.
            if(r == false) {
                DebugView.log(DebugView.TYPE.BLE, "READ Descriptor request fail",object);
                callback.onComplete(new JSONObject().put("r",false).put("msg","readDescriptor BLE not found"));
            }

        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * Writes bytes from hex or text into matching descriptors and enables local notification on
     * their characteristic. The callback reports whether each write request was accepted; the
     * device's answer comes later in onDescriptorWrite.
     */
    public void writeDescriptor(JSONObject object, DevilBleCallback callback) {

        String udid = object.optString("udid");
        String serviceUdid = object.optString("service");
        String characteristicUdid = object.optString("characteristic");
        String hex = object.optString("hex",null);
        String text = object.optString("text",null);
        String descriptorUuid = object.optString("descriptor",null);

        // Converted before the connection is looked up. Hex wins when both hex and text are given.
        byte[] b = getHexOrTextToByte(hex, text);

        // A missing connection leaves myGatt null. getServices then throws inside the try, and the
        // callback is not called.
        BluetoothGatt myGatt = bluetoothGattMap.get(udid);

        try {
            boolean r = false;
            for (BluetoothGattService gattService : myGatt.getServices()) {
                for (BluetoothGattCharacteristic characteristic : gattService.getCharacteristics()) {
                    if (characteristic.getUuid().toString().equals(characteristicUdid)) {


                        for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
                            if (compareUdidShort(descriptor.getUuid().toString(), descriptorUuid)) {
                                descriptor.setValue(b);
                                r = true;

                                // Local notification routing is switched on alongside the
                                // descriptor write, so changed values reach
                                // onCharacteristicChanged.
                                myGatt.setCharacteristicNotification(characteristic, true);
                                boolean success = myGatt.writeDescriptor(descriptor);
                                // Called once for each matching descriptor, so multiple matches
                                // produce multiple callbacks.
                                callback.onComplete(new JSONObject().put("r",success));
                            }
                        }
                    }
                }
            }

            if(r == false)
                callback.onComplete(new JSONObject().put("r",false).put("msg","not found"));


        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }

    }

    /**
     * The notification descriptor writes a discovery still has to make, per udid. Android runs one
     * GATT operation at a time, so each is written when the one before it is answered.
     */
    Map<String, List<JSONObject>> notifyDescriptorQueue = new HashMap<>();

    /**
     * Writes the next queued descriptor for udid, if any. callDiscoverCallback starts the chain
     * and each onDescriptorWrite continues it, so only one queued write is sent per answer. An
     * empty or missing queue does nothing.
     */
    public void writeNextNotifyDescriptor(String udid) {
        List<JSONObject> queue = notifyDescriptorQueue.get(udid);
        if(queue != null && !queue.isEmpty()) {
            // remove(0) keeps discovery order. The callback does nothing, because
            // onDescriptorWrite drives progress, not this callback.
            writeDescriptor(queue.remove(0), new DevilBleCallback() {
                @Override
                public void onComplete(JSONObject json) {

                }
            });
        }
    }

    /**
     * Last delivered notification for one device and characteristic. Only time and b are compared.
     */
    class LastNotifyInfo {
        String udid;
        long time;
        String characteristicUdid;
        byte[] b;
    }

    /**
     * Keyed by udid concatenated with the characteristic UUID string.
     */
    Map<String,LastNotifyInfo> lastNotifyValue = new HashMap<>();

    /**
     * Returns true when current equals the stored bytes and arrived less than 200 ms after them. A
     * suppressed value does not replace the stored entry. For example, equal bytes at 0, 150 and
     * 300 ms: 150 is suppressed (150 < 200), 300 is delivered (300 - 0 >= 200) and becomes the new
     * reference.
     */
    public boolean isCharacteristicSameByte(String udid, String characteristicUdid, byte[] current) {
        LastNotifyInfo newInfo = new LastNotifyInfo();
        newInfo.udid = udid;
        newInfo.time = System.currentTimeMillis();
        newInfo.characteristicUdid = characteristicUdid;
        newInfo.b = current;

        LastNotifyInfo oldInfo = lastNotifyValue.get(udid + characteristicUdid);


        if(oldInfo != null) {

            // The window is measured from the last delivered value, not the last received one.
            if (newInfo.time - oldInfo.time < 200) {

                if (Arrays.equals(oldInfo.b, newInfo.b)) {
                    return true;
                }
            }
        }

        lastNotifyValue.put(udid + characteristicUdid, newInfo);
        return false;
    }

    /**
     * Turns a characteristic value into a JSON result and posts it to the read or notify listener
     * on the main looper. isNotify selects both the duplicate filter and the listener.
     */
    public void readValueToCallback(BluetoothGatt gatt
            , final BluetoothGattCharacteristic characteristic
            , final boolean isNotify) {
        try {
            //BLE 들어온 데이터에 대한 응답에 대하여
            final String udid = gatt.getDevice().toString();
            final byte[] b = characteristic.getValue();

            // Only notifications are filtered for repeats. Explicit reads are always delivered.
            if(isNotify) {
                if(isCharacteristicSameByte(udid, characteristic.getUuid().toString(), b)) {
                    return;
                }
            }

            final String hex = DevilUtil.byteArrayToHex(b);
            // Bytes are decoded as UTF-8 whatever their content, so binary data appears in text
            // with replacement characters. hex carries the raw value.
            final String text = new String(b,"utf-8");

            // Each result also carries the full scan list, so callers see the current connection
            // status with every value.
            final JSONObject result = new JSONObject()
                    .put("udid",udid)
                    .put("name",gatt.getDevice().getName())
                    .put("list",getBleList())
                    .put("hex",hex)
                    .put("text",text)
                    .put("characteristic", characteristic.getUuid())
                    ;

            // Built on the callback thread and delivered on the main looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The read listener is cleared after one result, so a new read call is
                        // needed for the next.
                        if (!isNotify && callbackRead != null) {
                            DebugView.log(DebugView.TYPE.BLE, "READ", result);
                            callbackRead.onComplete(result);
                            callbackRead = null;
                        }

                        // The notify listener stays registered and receives every value that
                        // passes the duplicate filter.
                        if (isNotify && callbackNotify != null) {

                            DebugView.log(DebugView.TYPE.BLE, "NOTIFY", result);

                            callbackNotify.onComplete(result);
                        }
                    } catch (Exception e) {
                        DevilExceptionHandler.handle(e);
                    }
                }

            });

        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * Builds the descriptor read result with the characteristic and descriptor UUIDs and delivers
     * it to callbackReadDescriptor on the main looper.
     */
    public void readValueDescriptorToCallback(BluetoothGatt gatt
            , final BluetoothGattDescriptor descriptor) {
        try {
            //BLE 들어온 데이터에 대한 응답에 대하여
            final String udid = gatt.getDevice().toString();
            final byte[] b = descriptor.getValue();
            final String hex = DevilUtil.byteArrayToHex(b);
            final String text = new String(b,"utf-8");

            // Unlike characteristic results, descriptor results include r true.
            final JSONObject result = new JSONObject()
                    .put("r",true)
                    .put("udid",udid)
                    .put("name",gatt.getDevice().getName())
                    .put("list",getBleList())
                    .put("hex",hex)
                    .put("text",text)
                    .put("characteristic", descriptor.getCharacteristic().getUuid())
                    .put("descriptor",descriptor.getUuid());

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Checked at run time on the main looper, and left in place after the
                        // call.
                        if (callbackReadDescriptor != null) {
                            DebugView.log(DebugView.TYPE.BLE, "READ DESCRIPTOR", result);
                            callbackReadDescriptor.onComplete(result);
                        }
                    } catch (Exception e) {
                        DevilExceptionHandler.handle(e);
                    }
                }

            });

        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * Requests a characteristic read. The value arrives later through onCharacteristicRead to
     * callbackRead. A read status other than GATT_SUCCESS delivers nothing to the callback.
     */
    public void read(JSONObject object, DevilBleCallback callback) {

        try {
            //BLE 들어온 데이터에 대한 응답에 대하여
            String udid = object.optString("udid");
            String serviceUdid = object.optString("service");
            String characteristicUdid = object.optString("characteristic");
            // Stored before the request, because the answer comes back through the GATT callback.
            callbackRead = callback;

            BluetoothGatt myGatt = bluetoothGattMap.get(udid);
            for (BluetoothGattService gattService : myGatt.getServices()) {
                List<BluetoothGattCharacteristic> list = gattService.getCharacteristics();

                for (BluetoothGattCharacteristic c : list) {
                    // Every characteristic with this UUID in any service gets a read request.
                    if (c.getUuid().toString().equals(characteristicUdid)) {

                        try {
                            DebugView.log(DebugView.TYPE.BLE, "READ request", new JSONObject()
                                    .put("udid", udid)
                                    .put("service_udid", serviceUdid)
                                    .put("characteristic_udid", characteristicUdid));

                            // Only whether the request was queued. The outcome is logged, not
                            // returned.
                            boolean success = myGatt.readCharacteristic(c);

                            if (success) {
                                DebugView.log(DebugView.TYPE.BLE, "READ request success", new JSONObject()
                                        .put("characteristic", characteristicUdid));
                            } else {
                                DebugView.log(DebugView.TYPE.BLE, "READ request failed", new JSONObject()
                                        .put("characteristic", characteristicUdid));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * Converts a write payload to bytes. hex is decoded by DevilUtil.hexToByteArray and takes
     * priority; otherwise text is UTF-8 encoded after escape handling. Both null returns null.
     */
    public byte[] getHexOrTextToByte(String hex, String text) {
        byte[] b = null;

        if(hex != null){
            b = DevilUtil.hexToByteArray(hex);
        }
        else if(text != null) {
            // Turns the two-character sequences backslash-r, backslash-n and backslash-t into real
            // CR, LF and tab. For example the text AT\r (four characters) becomes three bytes,
            // 0x41 0x54 0x0D.
            text = text.replace("\\r","\r");
            text = text.replace("\\r","\r");
            text = text.replace("\\r","\r");
            text = text.replace("\\n","\n");
            text = text.replace("\\n","\n");
            text = text.replace("\\n","\n");
            text = text.replace("\\t","\t");
            text = text.replace("\\t","\t");
            text = text.replace("\\t","\t");

            b = text.getBytes(StandardCharsets.UTF_8);
        }

        return b;
    }
    /**
     * Writes hex or text bytes to each matching characteristic of a connected device and reports
     * whether each write request was accepted. The device's acknowledgement is only logged later
     * in onCharacteristicWrite.
     */
    public void send(JSONObject object, DevilBleCallback callback) {
        try {
            String udid = object.optString("udid");
            String serviceUdid = object.optString("service");
            String characteristicUdid = object.optString("characteristic");

            String hex = object.optString("hex",null);
            String text = object.optString("text",null);

            byte[] b = getHexOrTextToByte(hex, text);

            BluetoothGatt myGatt = bluetoothGattMap.get(udid);

            // An unconnected udid throws here. The outer catch hands it to DevilExceptionHandler,
            // and the callback is not called.
            if(myGatt == null)
                throw new RuntimeException("No Ble connected - " + udid);

            for (BluetoothGattService gattService : myGatt.getServices()) {

                List<BluetoothGattCharacteristic> list = gattService.getCharacteristics();

                for (BluetoothGattCharacteristic characteristic : list) {
                    if (characteristic.getUuid().toString().equals(characteristicUdid)) {

                        try {
                            // Uses write-without-response whenever the characteristic supports it,
                            // even if it also supports acknowledged writes. Otherwise it uses the
                            // default acknowledged write.
                            if( (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) == BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) {
                                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                            } else {
                                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                            }

                            // The value must be set on the characteristic before
                            // writeCharacteristic, which sends the characteristic's current value.
                            characteristic.setValue(b);


                            DebugView.log(DebugView.TYPE.BLE, "WRITE request", new JSONObject()
                                    .put("udid", udid)
                                    .put("service_udid", serviceUdid)
                                    .put("characteristic_udid", characteristicUdid)
                                    .put("hex", hex)
                                    .put("text", text)
                                    .put("writeHex", DevilUtil.byteArrayToHex(b)))
                            ;

                            // true means Android accepted the request, not that the device
                            // received it.
                            boolean success = myGatt.writeCharacteristic(characteristic);


                            if (success) {
                                DebugView.log(DebugView.TYPE.BLE, "WRITE request success", new JSONObject()
                                        .put("characteristic", characteristicUdid));
                            } else {
                                DebugView.log(DebugView.TYPE.BLE, "WRITE request failed", new JSONObject()
                                        .put("characteristic", characteristicUdid));
                            }


                            // Called once for each matching characteristic. An exception inside
                            // this block is only printed, and that characteristic gets no
                            // callback.
                            callback.onComplete(new JSONObject().put("r", success));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            }
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * Registers the persistent listener for one event name. An unknown name is ignored. Passing
     * null clears that listener.
     */
    public void callback(String eventname, DevilBleCallback callback) {
        if("connected".equals(eventname)) {
            callbackConnect = callback;
        }
        else if("disconnected".equals(eventname)) {
            callbackDisconnect = callback;
        }
        else if("notify".equals(eventname)) {
            callbackNotify = callback;
        }
        else if("advertise".equals(eventname)) {
            callbackAdvertise = callback;
        }
        else if("discovered".equals(eventname)) {
            callbackDiscovered = callback;
        }
    }

    /**
     * Receives every GATT event for connections opened by connect. Results reach listeners by
     * posting to the main looper.
     */
    private final BluetoothGattCallback btleGattCallback = new BluetoothGattCallback() {

        @SuppressLint("MissingPermission")
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            Log.i(TAG, "onConnectionStateChange " + newState);

            try {

                final String udid = gatt.getDevice().toString();

                switch (newState) {
                    // The connecting and disconnecting states fall through with no action.
                    case BluetoothProfile.STATE_DISCONNECTED:

                        // Read before close, so the name stays available for the disconnect
                        // payload.
                        final String name = gatt.getDevice().getName();

                        // Removed before the payload is built, so the list sent with it shows this
                        // device as disconnected.
                        bluetoothGattMap.remove(udid);
                        //now the device has disconnected, close the reference
                        gatt.close();

                        if (callbackDisconnect != null) {
                            new Handler(Looper.getMainLooper()).post(
                                    new Runnable() {
                                        @Override
                                        public void run() {

                                            try {
                                                DebugView.log(DebugView.TYPE.BLE, "DISCONNECTED", new JSONObject()
                                                        .put("udid", udid)
                                                        .put("name", name)
                                                        .put("list", getBleList()));

                                                // Checked again when the post runs, because the
                                                // listener may have been cleared after posting.
                                                if (callbackDisconnect != null)
                                                    callbackDisconnect.onComplete(new JSONObject()
                                                            .put("udid", udid)
                                                            .put("name", name)
                                                            .put("list", getBleList()));
                                            } catch (Exception e) {
                                                DevilExceptionHandler.handle(e);
                                            }
                                        }
                                    }
                            );
                        }
                        break;
                    // The connection is up; service discovery is started next, and its answer
                    // arrives in onServicesDiscovered.
                    case BluetoothProfile.STATE_CONNECTED:
                        // Uses the GATT stored by connect for this udid.
                        bluetoothGattMap.get(udid).discoverServices();

                        if (callbackConnect != null) {
                            new Handler(Looper.getMainLooper()).post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                DebugView.log(DebugView.TYPE.BLE, "CONNECTED", new JSONObject()
                                                        .put("udid", udid)
                                                        .put("name",getDevice(udid).getName()));

                                                callbackConnect.onComplete(new JSONObject()
                                                        .put("udid", udid)
                                                        .put("name",getDevice(udid).getName())
                                                        .put("list", getBleList()));
                                            } catch (Exception e) {
                                                DevilExceptionHandler.handle(e);
                                            }
                                        }
                                    }
                            );
                        }

                        break;
                }
            } catch (Exception e) {
                DevilExceptionHandler.handle(e);
            }
        }

        // Only logs the negotiated MTU. callDiscoverCallback makes the request.
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            Log.i("onMtuChanged", "onMtuChanged: "+ mtu + " success: " + (status == BluetoothGatt.GATT_SUCCESS));
            super.onMtuChanged(gatt, mtu, status);
        }

        // Records the characteristics for udid, logs them, and then builds and reports the service
        // tree. That last step runs only when a discovered listener is registered.
        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            final String udid = gatt.getDevice().toString();
            // Fills mGattCharacteristics for this udid before the loop below reads it.
            displayGattServices(udid, bluetoothGattMap.get(udid).getServices());

            for (final BluetoothGattCharacteristic c : mGattCharacteristics.get(udid)) {
                Log.i(TAG, String.format("BLE Descriptor try : c = %s",
                        c.getUuid()));
            }


            // Without a discovered listener, callDiscoverCallback does not run, so no
            // notifications are enabled and no info is stored for getConnectedList.
            if (callbackDiscovered != null) {
                callDiscoverCallback(gatt);
            }
        }

        // On the main looper, builds the service, characteristic and flag tree, queues the
        // notification descriptor writes and starts the first, stores and reports the tree, then
        // asks for MTU 512.
        public void callDiscoverCallback(BluetoothGatt gatt) {

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {

                    try {
                        if (callbackDiscovered != null) {
                            // Result shape: udid, name, and service as an array of services, each
                            // with udid, primary and characteristic entries.
                            JSONObject obj = new JSONObject();
                            obj.put("udid", gatt.getDevice().toString());
                            obj.put("name", gatt.getDevice().getName());


                            JSONArray serviceUdidAr = new JSONArray();
                            obj.put("service", serviceUdidAr);
                            // Collected here and handed to notifyDescriptorQueue after all
                            // services are walked.
                            final List<JSONObject> notifyDescriptors = new ArrayList<>();

                            for (final BluetoothGattService gattService : gatt.getServices()) {

                                JSONObject service = new JSONObject();

                                service.put("udid", gattService.getUuid());
                                // true only for primary services. Secondary services report false.
                                service.put("primary", (gattService.getType() == BluetoothGattService.SERVICE_TYPE_PRIMARY));

                                JSONArray characteristicArray = new JSONArray();
                                service.put("characteristic", characteristicArray);
                                {

                                    for (final BluetoothGattCharacteristic c : gattService.getCharacteristics()) {

                                        JSONObject characteristic = new JSONObject();

                                        // Characters 4 to 8 of the UUID in upper case. For example
                                        // 0000abcd-0000-1000-8000-00805f9b34fb gives ABCD.
                                        characteristic.put("udid_name", c.getUuid().toString().substring(4, 8).toUpperCase());
                                        characteristic.put("udid", c.getUuid());
                                        characteristic.put("instanceId", c.getInstanceId());
                                        // p is the raw properties bitmask. The boolean keys below
                                        // are only added for bits that are set.
                                        characteristic.put("p", c.getProperties());
                                        if( (c.getProperties() & (BluetoothGattCharacteristic.PROPERTY_BROADCAST)) != 0) {
                                            characteristic.put("broadcast", true);
                                        }
                                        if( (c.getProperties() & (BluetoothGattCharacteristic.PROPERTY_READ)) != 0) {
                                            characteristic.put("read", true);
                                        }
                                        if( (c.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                                            characteristic.put("write_no_response", true);
                                        }
                                        if( (c.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE  )) != 0) {
                                            characteristic.put("write", true);
                                        }
                                        if( (c.getProperties() & (BluetoothGattCharacteristic.PROPERTY_NOTIFY )) != 0) {
                                            characteristic.put("notify", true);

                                            // Local notification routing is enabled straight away.
                                            // The descriptor write that asks the device to send
                                            // notifications is queued below.
                                            gatt.setCharacteristicNotification(c, true);

                                            // Enable notifications through the CCC descriptor (0x2902)
                                            for (BluetoothGattDescriptor descriptor : c.getDescriptors()) {

                                                if (compareUdidShort(descriptor.getUuid().toString(), "2902")) {

                                                    // Queued, not written here: one write at a
                                                    // time, see writeNextNotifyDescriptor.
                                                    notifyDescriptors.add(new JSONObject()
                                                                    .put("udid", gatt.getDevice().toString())
                                                                    .put("service", gattService.getUuid().toString())
                                                                    .put("characteristic", c.getUuid().toString())
                                                                    .put("descriptor", "2902")
                                                                    .put("hex", "0100")
                                                    );
                                                }
                                            }
                                        }
                                        if( (c.getProperties() & (BluetoothGattCharacteristic.PROPERTY_INDICATE )) != 0) {
                                            characteristic.put("indicate", true);
                                        }
                                        if( (c.getProperties() & (BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE )) != 0) {
                                            characteristic.put("signedWrite", true);
                                        }

                                        characteristicArray.put(characteristic);

                                    }

                                }

                                serviceUdidAr.put(service);
                            }

                            // Replaces any earlier queue for this device and starts the first
                            // write. onDescriptorWrite then continues the chain.
                            notifyDescriptorQueue.put(gatt.getDevice().toString(), notifyDescriptors);
                            writeNextNotifyDescriptor(gatt.getDevice().toString());

                            DebugView.log(DebugView.TYPE.BLE, "DISCOVERED", obj);

                            // This is the only place bluetoothInfoMap is filled; the connected
                            // list reads it.
                            bluetoothInfoMap.put(gatt.getDevice().toString(), obj);
                            // Called after the info is stored, so getConnectedList already
                            // includes this device when the listener runs.
                            callbackDiscovered.onComplete(obj);

                            // Requested after the descriptor chain has started. The outcome is
                            // only logged in onMtuChanged.
                            gatt.requestMtu(512);
                        }
                    } catch (Exception e) {
                        DevilExceptionHandler.handle(e);
                    }
                }
            });
        }

        // Only logs the device's answer to a write. send's callback has already fired when the
        // request was accepted.
        @SuppressLint("MissingPermission")
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);

            try {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    DebugView.log(DebugView.TYPE.BLE, "WRITE success", new JSONObject().put("characteristic", characteristic.getUuid()));
                } else {
                    DebugView.log(DebugView.TYPE.BLE, "WRITE fail", new JSONObject().put("characteristic", characteristic.getUuid()));
                }
            } catch (Exception e) {
                DevilExceptionHandler.handle(e);
            }
        }

        // Only a successful read is forwarded. Other statuses are logged and dropped.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            Log.i(TAG, "onCharacteristicRead " + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                readValueToCallback(gatt, characteristic, false);
            }
        }

        // Values pushed by the device take the notify path, which includes the duplicate filter.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic
                                                    characteristic) {
            //이곳은 캐릭터릭이 Notify로 바뀌었을때
            Log.i(TAG, "onCharacteristicChanged ");

            readValueToCallback(gatt, characteristic, true);

        }



        // A successful read is forwarded to the descriptor listener. Not-permitted and failure
        // statuses are only logged.
        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);

            if (status == BluetoothGatt.GATT_SUCCESS) {

                byte[] value = descriptor.getValue();
                Log.i(TAG, String.format("BLE Descriptor: c=%s d=%s v=%s",descriptor.getCharacteristic().getUuid() , descriptor.getUuid(), DevilUtil.byteArrayToHex(value)));


                    readValueDescriptorToCallback(gatt, descriptor);
            }
            else if(status == BluetoothGatt.GATT_READ_NOT_PERMITTED) {
                Log.i(TAG, "BLE Descriptor: GATT_READ_NOT_PERMITTED");
            }
            else if(status == BluetoothGatt.GATT_FAILURE) {
                Log.i(TAG, "BLE Descriptor: GATT_FAILURE");
            }
        }

        // Logs the written value on success and then advances the notification queue for this
        // device.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                byte[] value = descriptor.getValue();
                Log.i(TAG, String.format("BLE Descriptor: c=%s d=%s v=%s",
                        descriptor.getCharacteristic().getUuid()
                        , descriptor.getUuid()
                        , DevilUtil.byteArrayToHex(value)));
            }
            // Advances whatever the status, so one failed descriptor write does not stop the rest
            // of the queue.
            writeNextNotifyDescriptor(gatt.getDevice().toString());
        }
    };

    /**
     * Set by init. While it is null, release skips the history cleanup.
     */
    BluetoothManager btManager;

    /**
     * Closes and disconnects every active GATT, then does the same for history entries the system
     * still reports as connected, and finally stops scanning. Listener fields are not touched
     * here; destroy clears those.
     */
    public void release() {
        Log.i(TAG,"release");
        // After using a given BLE device, the app must call this method to ensure resources are released properly.
        try {

            // The keys are copied into an array first, so the loop does not iterate the map that
            // is cleared afterwards.
            Object[] gs = bluetoothGattMap.keySet().toArray();
            for(Object key:gs) {
                bluetoothGattMap.get(key).close();
                bluetoothGattMap.get(key).disconnect();
            }
            bluetoothGattMap.clear();

            if(btManager != null)
            {
                // History lets release reach GATTs that were already removed from
                // bluetoothGattMap.
                Object[] history = bluetoothGattMapHistory.keySet().toArray();
                // Asks the system which devices still hold a GATT connection. Addresses are
                // compared with each history entry.
                List<BluetoothDevice> connectedDevices = btManager.getConnectedDevices(BluetoothProfile.GATT);
                for(BluetoothDevice cd:connectedDevices) {
                    for(Object key:history) {
                        if(cd.getAddress().equals(bluetoothGattMapHistory.get(key).getDevice().getAddress())) {
                            bluetoothGattMapHistory.get(key).close();
                        }
                        bluetoothGattMapHistory.get(key).disconnect();
                    }
                }
            }

            stopScanning();
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * Clears the list, connect, disconnect, read and advertise listeners and stops scanning. The
     * notify, discovered and descriptor-read listeners and all connections are left as they are.
     */
    public void destroy() {
        callbackList = null;
        callbackConnect= null;
        callbackDisconnect= null;
        callbackRead= null;
        callbackAdvertise= null;

        try {
            stopScanning();
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }


    /**
     * Flattens every characteristic of every service into one list and stores it under udid in
     * mGattCharacteristics. A null service list returns early and leaves any earlier entry in
     * place.
     */
    private void displayGattServices(String udid, List<BluetoothGattService> gattServices) {
        if (gattServices == null) return;
        String uuid = null;

        ArrayList<HashMap<String, String>> gattServiceData =
                new ArrayList<HashMap<String, String>>();

        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData
                = new ArrayList<ArrayList<HashMap<String, String>>>();

        List<BluetoothGattCharacteristic> characteristics = new ArrayList<BluetoothGattCharacteristic>();


        // Loops through available GATT Services.
        for (BluetoothGattService gattService : gattServices) {

            HashMap<String, String> currentServiceData = new HashMap<String, String>();
            uuid = gattService.getUuid().toString();
            currentServiceData.put(
                    ("NAME"), "A");
            currentServiceData.put(("UUID"), uuid);
            gattServiceData.add(currentServiceData);


            ArrayList<HashMap<String, String>> gattCharacteristicGroupData =
                    new ArrayList<HashMap<String, String>>();
            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> charas =
                    new ArrayList<BluetoothGattCharacteristic>();

            // Loops through available Characteristics.
            for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {

                charas.add(gattCharacteristic);

                HashMap<String, String> currentCharaData = new HashMap<String, String>();
                uuid = gattCharacteristic.getUuid().toString();
                currentCharaData.put(
                        ("NAME"), "a");
                currentCharaData.put(("UUID"), uuid);
                gattCharacteristicGroupData.add(currentCharaData);

                characteristics.add(gattCharacteristic);
            }

            // If a device has multiple services, add them to a list.
            gattCharacteristicData.add(gattCharacteristicGroupData);
        }
        // Only the flattened characteristic list is kept. The service and characteristic maps
        // built above are local to this call.
        mGattCharacteristics.put(udid, characteristics);
    }

    /**
     * Turns a twelve-character address without colons into the colon form, for example
     * AABBCCDDEEFF into AA:BB:CC:DD:EE:FF, and drops any characters after the twelfth. Input that
     * contains a colon is returned unchanged. Shorter input without colons returns an empty
     * string. Null input throws.
     */
    public String toMac(String mac) {
        if(!mac.contains(":")) {
            if (mac.length() >= 12) {
                return mac.substring(0, 2) +
                        ":" +
                        mac.substring(2, 4) +
                        ":" +
                        mac.substring(4, 6) +
                        ":" +
                        mac.substring(6, 8) +
                        ":" +
                        mac.substring(8, 10) +
                        ":" +
                        mac.substring(10, 12);
            }
        }
        else {
            return mac;
        }
        return "";
    }

    /**
     * Receives every result, list, error and event from this class as one JSONObject.
     */
    public interface DevilBleCallback {
        void onComplete(JSONObject r);
    }
}
