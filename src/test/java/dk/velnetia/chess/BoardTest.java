/*
 * Robolectric tests of the board operations the page sends over the message channel: list, pick,
 * connect, subscribe, write and disconnect, plus what activity lifecycle changes do to them. Each
 * test builds its own Page, either just attached after it has set up the adapter and permissions
 * or fully subscribed through Page.subscribed, then drives Bluetooth scan and GATT callbacks
 * through Robolectric shadows. Replies are found by request id and events by name among the
 * messages the page end received. Error replies carry Danish user-facing text, compared exactly.
 */
package dk.velnetia.chess;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebMessage;
import android.widget.ListAdapter;
import java.util.Arrays;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/** The board's jobs: list and pick, connect and listen, write, lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class BoardTest {
    /**
     * Runtime permissions the pick flow asks for, shortened for the asserts.
     */
    private static final String SCAN = Manifest.permission.BLUETOOTH_SCAN;
    private static final String CONNECT = Manifest.permission.BLUETOOTH_CONNECT;
    /**
     * Assigned inside each test, because some tests must set the adapter and permissions before
     * the activity starts.
     */
    private Page page;

    @After public void end() {
        page.end();
    }

    /**
     * Scan results become picker rows: duplicates collapse, unnamed boards need the service
     * advertisement, and the chosen row answers the pick.
     */
    @Test public void pickListsEachBoardOnceAndAnswersTheChosenRow() throws Exception {
        Page.allowBluetooth();
        page = new Page().attach();
        page.post("{\"op\":\"list\",\"id\":1}");
        // Before any pick the list of known boards is an empty array.
        assertEquals(0, page.reply(1).getJSONArray("value").length());

        page.post("{\"op\":\"pick\",\"id\":2}");
        ScanCallback scan = page.scan();
        BluetoothDevice named = Page.device(Page.BOARD, "Pegasus Lab");
        // The same named device reported twice yields a single row.
        scan.onScanResult(1, Page.found(named, false));
        scan.onScanResult(1, Page.found(named, false));
        scan.onScanResult(1, Page.found(Page.device("AA:BB:CC:DD:EE:02", null), true));
        scan.onScanResult(1, Page.found(Page.device("AA:BB:CC:DD:EE:03", null), false));
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter rows = picker.getListView().getAdapter();
        assertEquals(2, rows.getCount());
        // A row reads name, a middle dot, then the last two octets of the address, so
        // AA:BB:CC:DD:EE:01 shows as EE:01.
        assertEquals("Pegasus Lab · EE:01", rows.getItem(0));
        assertEquals("Pegasus · EE:02", rows.getItem(1));
        // Choosing the second row answers pick 2 with that board's name and a non-empty id.
        shadowOf(picker).clickOnItem(1);
        Page.idle();
        JSONObject chosen = page.reply(2).getJSONObject("value");
        assertEquals("Pegasus", chosen.getString("name"));
        assertFalse(chosen.getString("id").isEmpty());
    }

    /**
     * A pick ends with an error reply on cancel, after 20 s without results, and when the activity
     * is stopped.
     */
    @Test public void pickEndsOnCancelOnTimeoutAndWhenItCannotOpen() throws Exception {
        Page.allowBluetooth();
        page = new Page().attach();
        page.post("{\"op\":\"pick\",\"id\":3}");
        // A second pick while the picker is open is refused at once; the first stays pending.
        page.post("{\"op\":\"pick\",\"id\":4}");
        assertEquals("Åbn appen og afslut den aktuelle forbindelse, før du vælger et bræt.", page.error(4));
        // The dialog's negative button ends pick 3 as cancelled.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Page.idle();
        assertEquals("Valg af bræt blev annulleret.", page.error(3));

        page.post("{\"op\":\"pick\",\"id\":5}");
        // Twenty seconds of looper time with no scan result end pick 5 with the not-found error.
        Page.idleFor(20_000);
        assertEquals("Intet bræt fundet. Tænd Pegasus, og luk andre apps, der bruger det.", page.error(5));

        // Once the activity is stopped, a new pick is refused with the same message as the
        // overlapping pick above.
        page.controller.pause().stop();
        page.post("{\"op\":\"pick\",\"id\":6}");
        assertEquals("Åbn appen og afslut den aktuelle forbindelse, før du vælger et bræt.", page.error(6));
    }

    /**
     * Returns a result for the permission request; the results array is all zeros,
     * PERMISSION_GRANTED for each name, yet the denied case below still ends in an error, so the
     * outcome follows what the application was actually granted.
     */
    private void answer(IntentForResult request) {
        String[] asked = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        shadowOf(page.activity()).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[asked.length]));
        Page.idle();
    }

    /**
     * Only the adapter is enabled here; no permission is granted, so the pick first asks for scan,
     * connect and notifications.
     */
    @Test public void pickAsksForMissingPermissionsAndGoesOnOnlyWhenGranted() throws Exception {
        shadowOf(Page.adapter()).setEnabled(true);
        page = new Page().attach();
        page.post("{\"op\":\"pick\",\"id\":7}");
        IntentForResult asked = shadowOf(page.activity()).getNextStartedActivityForResult();
        assertEquals(Arrays.asList(SCAN, CONNECT, Manifest.permission.POST_NOTIFICATIONS), Arrays.asList(
                asked.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
        // The permission dialog covers the activity without ending the pick.
        page.controller.pause().stop();
        // The activity comes back before the result arrives, and the pending request still works.
        page.controller.restart().resume();
        // Scan and connect are granted, notifications are not, and the pick still goes on to show
        // the picker without replying yet.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(SCAN, CONNECT);
        answer(asked);
        assertNull(page.reply(7));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Cancelling the dialog outright also ends the pick as cancelled.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        Page.idle();
        assertEquals("Valg af bræt blev annulleret.", page.error(7));

        // With scan and connect denied, the new request names only those two; notifications, still
        // not granted, are not asked again.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(SCAN, CONNECT);
        page.post("{\"op\":\"pick\",\"id\":8}");
        asked = shadowOf(page.activity()).getNextStartedActivityForResult();
        assertEquals(Arrays.asList(SCAN, CONNECT), Arrays.asList(
                asked.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
        answer(asked);
        assertEquals("Tillad enheder i nærheden i Android for at finde brættet.", page.error(8));
    }

    /**
     * A full connection: capabilities on connect, subscribe, the board in the list, notifications
     * to the page and a clean disconnect.
     */
    @Test public void connectSubscribeListenAndDisconnect() throws Exception {
        page = Page.subscribed(PROPERTY_WRITE | PROPERTY_WRITE_NO_RESPONSE);
        // With both write properties on RX the connect reply reports both write modes and a
        // maximum write of 125 bytes.
        assertEquals("{\"write\":true,\"writeWithoutResponse\":true,\"maxWrite\":125}",
                page.reply(20).getJSONObject("value").toString());
        assertTrue(page.reply(21).getBoolean("ok"));
        page.post("{\"op\":\"list\",\"id\":22}");
        assertEquals("[{\"id\":\"" + page.board + "\",\"name\":\"Pegasus Lab\"}]",
                page.reply(22).getJSONArray("value").toString());

        // A TX notification reaches the page with its bytes unsigned, so -1 arrives as 255, along
        // with the device and session.
        page.gattCallback().onCharacteristicChanged(page.gatt, page.tx, new byte[]{0, -1, 66});
        Page.idle();
        JSONObject notification = page.events("notification").get(0);
        assertEquals("[0,255,66]", notification.getJSONArray("bytes").toString());
        assertEquals(page.board, notification.getString("device"));
        assertEquals(1, notification.getInt("session"));

        // A disconnect naming the current device and session is answered ok, and a disconnect
        // event carries that session.
        page.post("{\"op\":\"disconnect\",\"id\":23,\"device\":\"" + page.board + "\",\"session\":1}");
        assertTrue(page.reply(23).getBoolean("ok"));
        assertEquals(1, page.events("disconnect").get(0).getInt("session"));
    }

    /**
     * A dropped link, a connect to an unknown board and a connect that gets no answer each end
     * with an error or disconnect.
     */
    @Test public void lostLinkUnknownBoardAndASilentConnectEachEndTheConnect() throws Exception {
        page = Page.subscribed(PROPERTY_WRITE);
        // The GATT reporting the link as disconnected sends a disconnect event naming the board.
        page.gattCallback().onConnectionStateChange(page.gatt, BluetoothGatt.GATT_SUCCESS,
                BluetoothProfile.STATE_DISCONNECTED);
        Page.idle();
        assertEquals(page.board, page.events("disconnect").get(0).getString("device"));

        // A new page forgets the picked board; the remembered one still connects without a pick.
        page.client().onPageStarted(page.web(), "https://play.pegasuslab.example/", null);
        page.attach();
        page.post("{\"op\":\"connect\",\"id\":30,\"device\":\"other\",\"session\":2}");
        assertEquals("Vælg Pegasus-brættet på telefonen først.", page.error(30));
        page.post("{\"op\":\"connect\",\"id\":31,\"device\":\"" + page.board + "\",\"session\":2}");
        // A second GATT on the same device shows that connecting to the remembered board opened a
        // new connection without a pick.
        assertEquals(2, shadowOf(page.device).getBluetoothGatts().size());
        // No connection state change ever arrives, so after 15 s the connect fails and a
        // disconnect event for session 2 follows.
        Page.idleFor(15_000);
        assertEquals("Pegasus svarede ikke. Forbind brættet igen.", page.error(31));
        assertEquals(2, page.events("disconnect").get(1).getInt("session"));
    }

    /**
     * Posts straight on the port without idling, so several writes can be queued before one idle
     * processes them in order.
     */
    private void write(int id, String bytes, boolean withResponse) {
        page.port.postMessage(new WebMessage("{\"op\":\"write\",\"id\":" + id + ",\"device\":\"" + page.board
                + "\",\"session\":1,\"bytes\":" + bytes + ",\"withResponse\":" + withResponse + "}"));
    }

    @Test public void writeSendsTheBytesAndAnswersOnTheWriteCallback() throws Exception {
        page = Page.subscribed(PROPERTY_WRITE);
        write(40, "[255,0,66]", true);
        // The reply waits for the write callback, which runs only when the looper is drained.
        assertNull(page.reply(40));
        Page.idle();
        assertTrue(page.reply(40).getBoolean("ok"));
        // The JSON values 0..255 are written as signed bytes, so 255 becomes -1.
        assertArrayEquals(new byte[]{-1, 0, 66}, shadowOf(page.gatt).getLatestWrittenBytes());
    }

    /**
     * Five writes are queued together; only the first valid one goes out.
     */
    @Test public void writeRefusesBadBytesAWriteTypeRxLacksAndAWriteWhileOneIsPending() throws Exception {
        page = Page.subscribed(PROPERTY_WRITE);
        // 256 is outside a byte, so the message is invalid.
        write(41, "[256]", true);
        // Arrays.toString of 126 ints is a JSON array of 126 zeros, one byte over the 125-byte
        // maximum.
        write(42, Arrays.toString(new int[126]), true);
        // A write without response is refused because this RX has only PROPERTY_WRITE.
        write(43, "[1]", false);
        write(44, "[1]", true);
        // Write 44 is still pending, so 45 is refused while 44 completes ok.
        write(45, "[2]", true);
        Page.idle();
        assertEquals("Ugyldig Bluetooth-besked.", page.error(41));
        assertEquals("Bluetooth-beskeden passer ikke til denne forbindelse.", page.error(42));
        assertEquals("Brættet understøtter ikke denne skrivemåde.", page.error(43));
        assertEquals("Vent på den igangværende Bluetooth-kommando.", page.error(45));
        assertTrue(page.reply(44).getBoolean("ok"));
    }

    /**
     * An unknown op gets an error reply; stopping the activity drops the link, and restarting it
     * sends one foreground event.
     */
    @Test public void foregroundStopAndUnknownOps() throws Exception {
        page = Page.subscribed(PROPERTY_WRITE);
        page.post("{\"op\":\"dance\",\"id\":50}");
        assertEquals("Ukendt Bluetooth-kommando.", page.error(50));
        page.controller.pause().stop();
        assertEquals(1, page.events("disconnect").size());
        page.controller.restart();
        assertEquals(1, page.events("foreground").size());
    }
}
