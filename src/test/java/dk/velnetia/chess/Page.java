/*
 * Test fixture standing in for everything around MainActivity: the launcher, the web page and the
 * board. The constructor starts the activity from the package's launch intent; attach() finishes
 * the page, answers the injected script and takes the page end of the newest message channel,
 * collecting every message the app sends as JSON in received. post() sends a message and drains
 * the looper, and reply, error and events search received. Static helpers make Bluetooth devices
 * and scan results, and pick, connect and subscribed chain them into a subscribed link. attach
 * must come before post, and pick before connect, which needs the device that pick sets.
 */
package dk.velnetia.chess;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Plays what surrounds MainActivity in the tests: Android starts it as the launcher, the web page
 * talks on the page end of the channel that it creates, and the board answers through Robolectric's
 * Bluetooth shadows.
 */
final class Page {
    /**
     * Service UUID used both in the advertisement that found() builds and as the GATT service
     * connect() offers.
     */
    static final UUID UART = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * Address of the named board that pick() reports.
     */
    static final String BOARD = "AA:BB:CC:DD:EE:01";

    final ActivityController<MainActivity> controller;
    /**
     * Every message the app posted to the page end, replies and events alike, in arrival order.
     */
    final List<JSONObject> received = new ArrayList<>();
    /**
     * Page end of the channel; null until attach finds a created port.
     */
    RoboWebMessagePort port;
    /**
     * The board id the page uses in its messages, as pick returned it; set by connect().
     */
    String board;
    BluetoothDevice device;
    BluetoothGatt gatt;
    BluetoothGattCharacteristic tx;

    Page() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("dk.velnetia.chess");
        // setup() drives the activity through create, start and resume as a launcher start would.
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    MainActivity activity() {
        return controller.get();
    }

    static void idle() {
        // Runs every main-looper task already due without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        // Moves the paused looper's clock forward, running tasks as they come due; timeouts and
        // clock ticks fire this way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    ViewGroup root() {
        // The content view's first child is the root layout, holding the WebView at index 0 and
        // the error view at index 1.
        return (ViewGroup) ((ViewGroup) activity().findViewById(android.R.id.content)).getChildAt(0);
    }

    WebView web() {
        return (WebView) root().getChildAt(0);
    }

    WebViewClient client() {
        return shadowOf(web()).getWebViewClient();
    }

    /**
     * A hand-built request where only the URL, main-frame flag and gesture vary; it is always a
     * GET, never a redirect, with no headers.
     */
    static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return gesture; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** Finishes the current page; the injected script answers as the page would. */
    Page attach(String answer) {
        // Finishing the page at its current URL makes the activity evaluate its script, whose
        // callback gets answer; "true" lets the channel open, "false" leaves no port created.
        client().onPageFinished(web(), web().getUrl());
        shadowOf(web()).getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
        List<RoboWebMessagePort[]> ports = shadowOf(web()).getCreatedPorts();
        // Without a created port, port keeps its earlier value.
        if (ports.isEmpty()) return this;
        // Takes the newest pair, since each new page creates another, and uses its second end as
        // the page's.
        port = ports.get(ports.size() - 1)[1];
        port.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
            @Override public void onMessage(WebMessagePort origin, WebMessage message) {
                try {
                    received.add(new JSONObject(message.getData()));
                } catch (JSONException e) {
                    // A message that is not JSON fails the test at once.
                    throw new AssertionError(e);
                }
            }
        });
        return this;
    }

    Page attach() {
        return attach("true");
    }

    void post(String json) {
        port.postMessage(new WebMessage(json));
        // Draining the looper lets the app handle the message and post its replies before post
        // returns.
        idle();
    }

    /** The reply that carries id, or null. */
    JSONObject reply(int id) {
        // Returns the first match; optInt gives 0 for messages without an id, so an id of 0 would
        // match events.
        for (JSONObject message : received) if (message.optInt("id") == id) return message;
        return null;
    }

    String error(int id) {
        // Throws when no reply carries id, and gives an empty string when the reply has no error.
        return reply(id).optString("error");
    }

    List<JSONObject> events(String name) {
        List<JSONObject> events = new ArrayList<>();
        for (JSONObject message : received) if (name.equals(message.optString("event"))) events.add(message);
        return events;
    }

    static BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    static void allowBluetooth() {
        // Enables the adapter and grants every permission the pick flow asks for, so a pick goes
        // straight to scanning.
        shadowOf(adapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS);
    }

    static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = adapter().getRemoteDevice(address);
        // A null name leaves the device unnamed.
        shadowOf(device).setName(name);
        return device;
    }

    ScanCallback scan() {
        // The first scan callback registered; this fails when no scan has been started.
        return shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks().iterator().next();
    }

    /** A scan result; an unnamed board is described by an advertisement with the UART service. */
    static ScanResult found(BluetoothDevice device, boolean advertisesUart) {
        // One advertising field: length 17 (a type byte plus 16 UUID bytes), type 0x07 for a
        // complete list of 128-bit service UUIDs, then the UUID little-endian, low 64 bits first
        // and each half from its lowest byte up.
        byte[] advertised = new byte[18];
        advertised[0] = 17;
        advertised[1] = 0x07;
        for (int i = 0; i < 8; i++) {
            advertised[2 + i] = (byte) (UART.getLeastSignificantBits() >>> (8 * i));
            advertised[10 + i] = (byte) (UART.getMostSignificantBits() >>> (8 * i));
        }
        // Without the advertisement the record is null, so only the device name can mark it as a
        // board.
        ScanRecord record = advertisesUart ? ScanRecord.parseFromBytes(advertised) : null;
        // RSSI -50 and timestamp 0.
        return new ScanResult(device, record, -50, 0);
    }

    /** Picks the named board BOARD and answers the pick's id with it. */
    String pick(int id) {
        // One scan result for the named board is delivered, then the first picker row is clicked,
        // as a user would.
        post("{\"op\":\"pick\",\"id\":" + id + "}");
        device = device(BOARD, "Pegasus Lab");
        scan().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, found(device, false));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        // Gives the id the app assigned to the board, or an empty string when the reply has no
        // value id.
        return reply(id).optJSONObject("value").optString("id");
    }

    /** Connects to the picked board, known to the page as board, its RX with the given properties, and subscribes. */
    void connect(String board, int rxProperties) {
        this.board = board;
        // The connect request (id 20, session 1) makes the app open a GATT on the picked device,
        // taken as the first one.
        post("{\"op\":\"connect\",\"id\":20,\"device\":\"" + board + "\",\"session\":1}");
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        // A UART service with RX, writable with the given properties, and TX, which notifies and
        // carries the standard client characteristic configuration descriptor (0x2902).
        BluetoothGattService service = new BluetoothGattService(UART, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(
                UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"), rxProperties,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        tx = new BluetoothGattCharacteristic(UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        tx.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(rx);
        service.addCharacteristic(tx);
        // Service discovery will find this service, and enabling notifications on TX will succeed.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(tx);
        // Reporting the link as connected starts the app's discovery; draining the looper lets it
        // finish and answer request 20.
        gattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle();
        // Subscribe uses id 21, which subscribed() checks for.
        post("{\"op\":\"subscribe\",\"id\":21,\"device\":\"" + board + "\",\"session\":1}");
    }

    BluetoothGattCallback gattCallback() {
        return shadowOf(gatt).getGattCallback();
    }

    /** Starts the activity anew, picks, connects and subscribes; the page talks on the channel. */
    static Page subscribed(int rxProperties) {
        allowBluetooth();
        Page page = new Page().attach();
        // The pick uses id 10 and its returned id becomes the board id for connect.
        page.connect(page.pick(10), rxProperties);
        assertNotNull(page.reply(21));
        return page;
    }

    /** Ends every lease the test left, as BoardGameService's slots outlive a test. */
    void end() {
        // A test may already have destroyed the activity, in which case it is left as is.
        if (!activity().isDestroyed()) controller.pause().stop().destroy();
    }
}
