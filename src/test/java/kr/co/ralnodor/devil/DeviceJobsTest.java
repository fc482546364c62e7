package kr.co.ralnodor.devil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.util.Base64;
import android.widget.TextView;
import android.location.Location;
import android.location.LocationManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.WifiScanResultBuilder;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import host.Phone;
import kr.co.ralnodor.devil.ble.DevilBle;
import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.devil.core.javascript.JevilCtx;
import kr.co.ralnodor.devil.core.permission.DevilPermission;
import kr.co.ralnodor.devil.gyroscope.DevilGyroscope;

/**
 * The device and radio jobs (location, BLE, beacon, NFC, Wi-Fi, gyroscope, contacts) run from a
 * screen script, with Robolectric's shadows standing in for the radios, sensors and services and
 * fed input made here.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

    static final String ID = "1800000000009";

    /** A project whose one screen runs the script on create; data.got collects what the callbacks give. */
    static Activity start(String onCreate) throws Exception {
        return Phone.startProject(ID, Phone.project("Device project", "device", new JSONObject("{'name':'device','_class':'group','frame':{'x':0,'y':0,'w':360,'h':640},'layers':["
                + "{'name':'message','_class':'text','frame':{'x':20,'y':300,'w':320,'h':40},'textSpec':{'text':'message','textColor':'#222222','textSize':18,'alignment':17},'textContent':'message'}]}"), "data.got = {}; " + onCreate));
    }

    /** Runs more script in the screen, as a click would, and gives what it returns. */
    static Object code(Activity screen, String script) throws Exception {
        DevilActivity a = (DevilActivity) screen;
        return a.getJevil().code(a, script, a.data, null, new JevilCtx.CodeComplete() {
            @Override
            public void complete(boolean isSuccess, String message) {
            }
        });
    }

    /** Runs the script, lets the app settle, and returns data.got. */
    static JSONObject got(Activity screen, String script) throws Exception {
        code(screen, script);
        Phone.settle();
        return new JSONObject(code(screen, "JSON.stringify(data.got)").toString());
    }

    static void grant(String... permissions) {
        shadowOf(Phone.app()).grantPermissions(permissions);
    }

    /** The user refuses the permissions the screen asked for last; the system hands the answer back. */
    static void refuse(Activity screen) {
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[asked.length]);
        Arrays.fill(answer.getIntArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS), PackageManager.PERMISSION_DENIED);
        shadowOf(screen).internalCallDispatchActivityResult("@android:requestPermissions:", DevilPermission.DEVIL_REQUEST, Activity.RESULT_OK, answer);
    }

    /** Location granted and on, with a last network fix at the given point. */
    static LocationManager locatedAt(double lat, double lng) {
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) Phone.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(LocationManager.NETWORK_PROVIDER, lat, lng));
        return lm;
    }

    static Location location(String provider, double lat, double lng) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void locationAndPlaces() throws Exception {
        LocationManager lm = locatedAt(37.4981, 127.0279);
        Activity screen = start("Jevil.getCurrentLocation({}, function(r) { data.got.location = r; });");
        got(screen, "Jevil.getCurrentPlace({type: 'kakao'}, function(r) { data.got.kakao = r; });");
        got(screen, "Jevil.getCurrentPlace({}, function(r) { data.got.google = r; });");
        got(screen, "Jevil.searchPlace({keyword: '해운대'}, function(r) { data.got.search = r; });");
        got(screen, "Jevil.getCurrentLocation({fresh: true}, function(r) { data.got.fresh = r; });");
        shadowOf(lm).simulateLocation(location(LocationManager.GPS_PROVIDER, 37.5796, 126.9770));
        JSONObject g = got(screen, "");

        assertEquals("{\"r\":true,\"lat\":37.4981,\"lng\":127.0279}", g.getJSONObject("location").toString());
        JSONObject kakao = g.getJSONObject("kakao");
        assertEquals("서울 강남구 역삼동", kakao.getString("address"));
        assertEquals(37.497942, kakao.getDouble("lat"), 1e-9);
        JSONObject google = g.getJSONObject("google");
        assertEquals("서울특별시 강남구 역삼동", google.getString("address1") + " " + google.getString("address2") + " " + google.getString("address3"));
        JSONObject found = g.getJSONObject("search").getJSONArray("list").getJSONObject(0);
        assertEquals(1, g.getJSONObject("search").getJSONArray("list").length());
        assertEquals("부산 해운대구 우동 1411-23", found.getString("address"));
        assertEquals("35.158698", found.getString("lat"));
        assertEquals(37.5796, g.getJSONObject("fresh").getDouble("lat"), 1e-9);
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void locationRefusedOffOrWithoutFix() throws Exception {
        LocationManager lm = (LocationManager) Phone.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        Activity screen = start("Jevil.getCurrentLocation({}, function(r) { data.got.refused = r === null; });");
        refuse(screen);
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        got(screen, "Jevil.getCurrentLocation({}, function(r) { data.got.noFix = r; });");
        shadowOf(lm).setLocationEnabled(false);
        JSONObject g = got(screen, "Jevil.getCurrentPlace({}, function(r) { data.got.off = r; });");

        assertTrue(g.getBoolean("refused"));
        assertEquals("일시적으로 현재 주소를 가져올 수 없습니다", g.getJSONObject("noFix").getString("msg"));
        assertEquals("{\"r\":false,\"code\":\"location\",\"msg\":\"위치 서비스를 켜주세요\"}", g.getJSONObject("off").toString());
    }

    @Test
    public void placeWithoutResultsOrWithoutAnAnswer() throws Exception {
        locatedAt(33.0, 124.0);
        Activity screen = start("");
        // A geocoder that finds no address there, as Google answers for a point at sea.
        HttpServer geocoder = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        geocoder.createContext("/", exchange -> {
            byte[] body = "{\"status\":\"ZERO_RESULTS\",\"results\":[]}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        geocoder.start();
        System.setProperty("devil.host", "http://127.0.0.1:" + geocoder.getAddress().getPort());
        got(screen, "Jevil.getCurrentPlace({}, function(r) { data.got.none = r; });");
        // Then no server answers at all.
        geocoder.stop(0);
        got(screen, "Jevil.getCurrentPlace({}, function(r) { data.got.google = r; });");
        JSONObject g = got(screen, "Jevil.getCurrentPlace({type: 'kakao'}, function(r) { data.got.kakao = r; });");
        Phone.server();

        assertEquals("{\"r\":false,\"msg\":\"No Result\"}", g.getJSONObject("none").toString());
        assertEquals("{\"r\":false}", g.getJSONObject("google").toString());
        assertEquals("{\"r\":false}", g.getJSONObject("kakao").toString());
    }

    @Test
    public void wifiStateListAndConnect() throws Exception {
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        WifiManager wifi = (WifiManager) Phone.app().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        shadowOf(wifi).setScanResults(Arrays.asList(
                new WifiScanResultBuilder().setSsid("\"home\"").setBssid("02:00:00:00:00:01").setRssi(-40).setFrequency(2412).setCapabilities("[WPA2-PSK-CCMP][ESS]").build(),
                new WifiScanResultBuilder().setSsid("\"cafe\"").setBssid("02:00:00:00:00:02").setRssi(-70).setFrequency(5180).setCapabilities("[ESS]").build()));
        Activity screen = start("Jevil.isWifi(function(on) { data.got.isWifi = on; }); data.got.on = Jevil.wifiIsOn();"
                + "Jevil.wifiList(function(r) { data.got.list = r.list; });");
        Phone.app().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        got(screen, "Jevil.wifiConnect('home', 'secret12', function(ok) { data.got.connected = ok; });");
        ConnectivityManager cm = (ConnectivityManager) Phone.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        ConnectivityManager.NetworkCallback request = shadowOf(cm).getNetworkCallbacks().iterator().next();
        request.onAvailable(ShadowNetwork.newInstance(7));
        JSONObject g = got(screen, "");

        assertTrue(g.getBoolean("isWifi") && g.getBoolean("on"));
        assertEquals(2, g.getJSONArray("list").length());
        assertEquals("home", g.getJSONArray("list").getJSONObject(0).getString("ssid"));
        assertEquals(-70, g.getJSONArray("list").getJSONObject(1).getInt("level"));
        assertTrue(g.getBoolean("connected"));
        assertEquals(7, shadowOf(cm.getBoundNetworkForProcess()).getNetId());
    }

    @Test
    public void gyroscopeRecordsReadings() throws Exception {
        SensorManager sm = (SensorManager) Phone.app().getSystemService(Context.SENSOR_SERVICE);
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowOf(sm).addSensor(gyroscope);
        Activity screen = start("data.got.seen = 0; Jevil.gyroscopeStart({interval: 20}, function(r) { data.got.seen++; data.got.last = r; });");
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyroscope).setValues(new float[]{0.5f, -1f, 2f}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyroscope).setValues(new float[]{0f, 0.25f, 0f}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        JSONObject g = got(screen, "Jevil.gyroscopeStop(); data.got.data = Jevil.gyroscopeData({}); Jevil.gyroscopeZipData({}, function(r) { data.got.zip = r; });");

        assertEquals(2, g.getInt("seen"));
        assertEquals(0.25, g.getJSONObject("last").getDouble("y"), 1e-9);
        assertFalse(shadowOf(sm).hasListener(DevilGyroscope.getInstance()));
        assertEquals(2, g.getJSONArray("data").length());
        assertEquals(-1, g.getJSONArray("data").getJSONObject(0).getDouble("y"), 1e-9);
        JSONObject zip = g.getJSONObject("zip");
        assertEquals(2, zip.getInt("count"));
        byte[] unzipped = new GZIPInputStream(new ByteArrayInputStream(Base64.decode(zip.getString("data"), Base64.DEFAULT))).readAllBytes();
        assertEquals(g.getJSONArray("data").toString(), new JSONArray(new String(unzipped, StandardCharsets.UTF_8)).toString());
    }

    @Test
    public void contactsAddAndSelect() throws Exception {
        MatrixCursor person = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME});
        person.addRow(new Object[]{"010-1234-5678", "Kim"});
        ContentProvider contacts = new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return person; }
            public String getType(Uri uri) { return null; }
            public Uri insert(Uri uri, ContentValues values) { return null; }
            public int delete(Uri uri, String selection, String[] args) { return 0; }
            public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        };
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, contacts);
        Activity screen = start("");
        code(screen, "Jevil.contactAdd({name: 'Lee', phone: '010-9999-0000', email: 'lee@example.com'});");
        Intent add = shadowOf(Phone.app()).getNextStartedActivity();
        code(screen, "Jevil.contactSelect({}, function(r) { data.got.picked = r; });");
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/phones/1")));
        JSONObject g = got(screen, "");

        assertEquals(ContactsContract.Intents.Insert.ACTION, add.getAction());
        assertEquals("Lee", add.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("010-9999-0000", add.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        assertEquals("lee@example.com", add.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("{\"r\":true,\"phone\":\"010-1234-5678\",\"name\":\"Kim\"}", g.getJSONObject("picked").toString());
    }

    static final UUID SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    static final UUID VALUE = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** The radio's scanner once the app's scan has started on its background thread. */
    static ScanCallback scanning(BluetoothAdapter adapter) throws Exception {
        for (int i = 0; i < 100 && shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty(); i++) {
            Thread.sleep(20);
        }
        return shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
    }

    /** An advertisement as a device sends it: flags, then the given AD structures. */
    static ScanResult advertisement(BluetoothDevice device, int rssi, int... structures) {
        byte[] bytes = new byte[3 + structures.length];
        bytes[0] = 2;
        bytes[1] = 1;
        bytes[2] = 6;
        for (int i = 0; i < structures.length; i++) {
            bytes[3 + i] = (byte) structures[i];
        }
        return new ScanResult(device, ScanRecord.parseFromBytes(bytes), rssi, SystemClock.elapsedRealtimeNanos());
    }

    @Test
    public void bleScanConnectReadWriteNotify() throws Exception {
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = ((BluetoothManager) Phone.app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice thermo = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01");
        BluetoothDevice band = adapter.getRemoteDevice("AA:BB:CC:DD:EE:02");
        shadowOf(thermo).setName("Thermo");
        shadowOf(band).setName("Band");
        Activity screen = start("data.got.events = [];"
                + "['connected', 'discovered', 'notify', 'disconnected'].forEach(function(e) { Jevil.bleCallback(e, function(r) { r.event = e; data.got.events.push(r); }); });"
                + "Jevil.bleList({sec: 5}, function(r) { data.got.scan = r; });");
        ScanCallback radio = scanning(adapter);
        radio.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement(thermo, -50));
        radio.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement(band, -80));
        radio.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement(thermo, -45));
        JSONObject g = got(screen, "Jevil.bleStopScan();");
        JSONArray list = g.getJSONObject("scan").getJSONArray("list");
        assertEquals(2, list.length());
        assertEquals("Thermo", list.getJSONObject(0).getString("name"));
        assertEquals(-80, list.getJSONObject(1).getInt("rssi"));
        String udid = list.getJSONObject(0).getString("udid");

        code(screen, "Jevil.bleConnect('" + udid + "', {});");
        BluetoothGatt gatt = shadowOf(thermo).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic value = new BluetoothGattCharacteristic(VALUE, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        value.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(value);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(thermo).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        Phone.settle();
        value.setValue(new byte[]{'3', '6', '.', '5'});
        String target = "{udid: '" + udid + "', service: '" + SERVICE + "', characteristic: '" + VALUE + "'";
        g = got(screen, "data.got.connectedList = Jevil.bleConnectedList();"
                + "Jevil.bleRead(" + target + "}, function(r) { data.got.read = r; });"
                + "Jevil.bleReadDescriptor(" + target + ", descriptor: '2902'}, function(r) { data.got.descriptor = r; });");
        code(screen, "Jevil.bleWrite(" + target + ", text: 'C\\n'}, function(r) { data.got.write = r; });");
        byte[] written = shadowOf(gatt).getLatestWrittenBytes();
        value.setValue(new byte[]{0x01, 0x02});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, value);
        g = got(screen, "data.got.disconnect = Jevil.bleDisconnect('" + udid + "'); Jevil.bleRelease();");

        JSONObject events = new JSONObject();
        for (int i = 0; i < g.getJSONArray("events").length(); i++) {
            events.put(g.getJSONArray("events").getJSONObject(i).getString("event"), g.getJSONArray("events").getJSONObject(i));
        }
        assertEquals(3, events.length());
        assertEquals("Thermo", events.getJSONObject("connected").getString("name"));
        JSONObject discovered = events.getJSONObject("discovered");
        JSONObject characteristic = discovered.getJSONArray("service").getJSONObject(0).getJSONArray("characteristic").getJSONObject(0);
        assertEquals("2A37", characteristic.getString("udid_name"));
        assertTrue(characteristic.getBoolean("notify") && characteristic.getBoolean("read") && characteristic.getBoolean("write"));
        assertEquals(1, g.getJSONArray("connectedList").length());
        assertEquals("36.5", g.getJSONObject("read").getString("text"));
        assertEquals("0100", g.getJSONObject("descriptor").getString("hex"));
        assertTrue(g.getJSONObject("write").getBoolean("r"));
        assertEquals("[67, 10]", Arrays.toString(written));
        assertEquals("0102", events.getJSONObject("notify").getString("hex"));
        assertTrue(g.getBoolean("disconnect"));
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void bleDevicesWithoutADiscoveryReport() throws Exception {
        // Listeners an earlier screen registered are dropped.
        DevilBle.getInstance().destroy();
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = ((BluetoothManager) Phone.app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice scale = adapter.getRemoteDevice("AA:BB:CC:DD:EE:03");
        BluetoothDevice lamp = adapter.getRemoteDevice("AA:BB:CC:DD:EE:04");
        Activity screen = start("Jevil.bleCallback('notify', function(r) { data.got.notify = r.hex; }); Jevil.bleList({sec: 5}, function(r) {});");
        ScanCallback radio = scanning(adapter);
        radio.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement(scale, -50));
        radio.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement(lamp, -60));
        code(screen, "Jevil.bleStopScan(); Jevil.bleConnect('" + scale + "', {}); Jevil.bleConnect('" + lamp + "', {});");
        BluetoothGatt scaleGatt = shadowOf(scale).getBluetoothGatts().get(0);
        BluetoothGatt lampGatt = shadowOf(lamp).getBluetoothGatts().get(0);
        // The lamp's connection attempt fails while no disconnect listener is registered.
        shadowOf(lamp).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        // The scale connects, notifies before its services are discovered, and goes.
        shadowOf(scale).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        BluetoothGattCharacteristic value = new BluetoothGattCharacteristic(VALUE, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        value.setValue(new byte[]{0x05});
        shadowOf(scaleGatt).getGattCallback().onCharacteristicChanged(scaleGatt, value);
        code(screen, "Jevil.bleCallback('disconnected', function(r) { data.got.gone = r.list; });");
        shadowOf(scale).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        JSONObject g = got(screen, "");

        assertTrue(shadowOf(lampGatt).isClosed());
        assertEquals("05", g.optString("notify"));
        assertEquals("disconnected", g.getJSONArray("gone").getJSONObject(0).getString("status"));
        assertTrue(shadowOf(scaleGatt).isClosed());
    }

    @Test
    public void beaconScanParsesEddystone() throws Exception {
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH);
        shadowOf((LocationManager) Phone.app().getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        BluetoothAdapter adapter = ((BluetoothManager) Phone.app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        Activity screen = start("data.got.found = []; Jevil.beaconScan({}, function(r) { data.got.started = r; }, function(b) { data.got.found.push(b); });");
        ScanCallback radio = scanning(adapter);
        // An Eddystone-URL frame for https://www.example.com and a device that only advertises flags.
        radio.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement(adapter.getRemoteDevice("AA:BB:CC:DD:EE:10"), -60,
                3, 0x03, 0xAA, 0xFE, 14, 0x16, 0xAA, 0xFE, 0x10, 0xEB, 0x01, 'e', 'x', 'a', 'm', 'p', 'l', 'e', 0x07));
        radio.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement(adapter.getRemoteDevice("AA:BB:CC:DD:EE:11"), -70));
        JSONObject g = got(screen, "Jevil.beaconStop();");

        assertTrue(g.getJSONObject("started").getBoolean("r"));
        assertEquals(2, g.getJSONArray("found").length());
        assertEquals("{\"mac\":\"AA:BB:CC:DD:EE:10\",\"url\":\"https:\\/\\/www.example.com\"}", g.getJSONArray("found").getJSONObject(0).toString());
        assertFalse(g.getJSONArray("found").getJSONObject(1).has("url"));
    }

    /** A tag in the field: an NDEF tag holding one message, read and written through the tag service the platform hands over. */
    static Tag ndefTag(NdefMessage[] held) {
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[]{INfcTag.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "ndefRead":
                    return held[0];
                case "ndefWrite":
                    held[0] = (NdefMessage) args[1];
                    return 0;
                case "isNdef": case "isPresent": case "isTagUpToDate": case "ndefIsWritable":
                    return true;
                default:
                    return method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null;
            }
        });
        Bundle ndef = new Bundle();
        ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, held[0]);
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 137);
        ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
        ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        Tag tag = new Tag(new byte[]{0x04, 0x1A, 0x2B}, new int[]{TagTechnology.NDEF}, new Bundle[]{ndef}, 1, 1, service);
        // Robolectric's Ndef.connect() only sets a flag; the tag takes the technology as the platform's connect gives it.
        tag.setConnectedTechnology(TagTechnology.NDEF);
        return tag;
    }

    @Test
    public void nfcReadsAndWritesATag() throws Exception {
        shadowOf(Phone.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        Activity screen = start("data.got.events = [];"
                + "JevilNfc.start({nfcReadDelayMs: 0}, function(r) { data.got.events.push(r); if (r.event == 'read') return {text: 'visited'}; });");
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(screen);
        NdefMessage[] held = {new NdefMessage(NdefRecord.createTextRecord("en", "hello"))};
        assertTrue(shadowOf(adapter).isInReaderMode());
        shadowOf(adapter).dispatchTagDiscovered(ndefTag(held));
        JSONObject g = got(screen, "JevilNfc.pause();");
        shadowOf(adapter).dispatchTagDiscovered(ndefTag(held));
        g = got(screen, "JevilNfc.stop();");

        JSONArray events = g.getJSONArray("events");
        assertEquals(2, events.length());
        assertEquals("041A2B", events.getJSONObject(0).getString("id").toUpperCase());
        assertEquals("\u0002enhello", events.getJSONObject(0).getJSONArray("record_list").getJSONObject(0).getString("payload_text"));
        assertEquals("write", events.getJSONObject(1).getString("event"));
        assertTrue(events.getJSONObject(1).getBoolean("write_success"));
        assertEquals("visited", new String(held[0].getRecords()[0].getPayload(), StandardCharsets.UTF_8).substring(3));
        assertFalse(shadowOf(adapter).isInReaderMode());
    }

    @Test
    public void refusedOffOrMissing() throws Exception {
        BluetoothAdapter adapter = ((BluetoothManager) Phone.app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(false);
        shadowOf((LocationManager) Phone.app().getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        Activity screen = start("Jevil.bleList({}, function(r) { data.got.bleRefused = r; });");
        refuse(screen);
        code(screen, "Jevil.wifiList(function(r) { data.got.wifi = r; });");
        refuse(screen);
        String wifiAlert = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        code(screen, "Jevil.bleList({}, function(r) { data.got.bleOff = r; });");
        ShadowActivity.IntentForResult enable = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(enable.intent, Activity.RESULT_CANCELED, null);
        got(screen, "Jevil.beaconScan({}, function(r) { data.got.beacon = r; }, function(b) {});");
        got(screen, "Jevil.gyroscopeStart({}, function(r) {});");
        String gyroscopeAlert = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        code(screen, "Jevil.contactSelect({}, function(r) { data.got.contact = r; });");
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        JSONObject g = got(screen, "");

        assertEquals("{\"r\":false,\"msg\":\"Bluetooth permission is not allowed\"}", g.getJSONObject("bleRefused").toString());
        assertFalse(g.has("wifi"));
        assertEquals("Permission is not accquired.", wifiAlert);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        assertEquals("{\"r\":false,\"msg\":\"Bluetooth permission is not allowed\"}", g.getJSONObject("bleOff").toString());
        assertEquals("BluetoothOn Off", g.getJSONObject("beacon").getString("msg"));
        assertFalse(g.getJSONObject("beacon").getBoolean("isBluetoothOn"));
        assertEquals("Gyroscope is not available", gyroscopeAlert);
        assertEquals("{\"r\":false,\"msg\":\"Canceled\"}", g.getJSONObject("contact").toString());
    }
}

