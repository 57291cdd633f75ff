/*
 * Exchanges JSON requests and events with a Listener to scan for, connect to, subscribe to and
 * write to a board over Bluetooth LE. All GATT and scan callbacks are posted onto the main thread,
 * so every field is read and changed on that one thread. A connection runs as a chain: connect,
 * MTU request, service discovery, then a separate subscribe request, then any number of writes.
 * Only one such request is in flight at a time, tracked by pending and operation and bounded by a
 * timeout. An optional background game lease adds a clock event that ticks only after each tick is
 * acknowledged.
 */
package dk.velnetia.chess;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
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
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Bridges JSON Bluetooth commands from the listener to a Pegasus board over Android's BLE stack. */
final class PegasusBle {
  /**
   * Receives every reply (keyed by the request id) and every unsolicited event (keyed by "event")
   * produced by this class.
   */
  interface Listener {
    void send(JSONObject event);
  }

  private static final UUID UART =
      UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
  private static final UUID RX =
      UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
  private static final UUID TX =
      UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
  /**
   * Standard client characteristic configuration descriptor on TX; writing it turns on
   * notifications or indications.
   */
  private static final UUID CCC =
      UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
  /**
   * Request code matched in onRequestPermissionsResult so results for other permission requests
   * are ignored.
   */
  private static final int PERMISSION_REQUEST = 361;
  private static final String[] MODERN_PERMISSIONS = {
      Manifest.permission.BLUETOOTH_SCAN,
      Manifest.permission.BLUETOOTH_CONNECT,
  };
  private static final String[] LEGACY_PERMISSIONS = {
      Manifest.permission.ACCESS_FINE_LOCATION,
  };

  private final Activity activity;
  private final Listener listener;
  private final BluetoothAdapter adapter;
  private final SharedPreferences prefs;
  /**
   * Every GATT, scan and timeout callback is posted here, so the fields below need no locking.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Offset that turns elapsedRealtime into wall-clock milliseconds, fixed at construction. For
   * example, currentTimeMillis 1,000,000 with elapsedRealtime 400 gives 999,600, and a later
   * elapsedRealtime of 650 gives now() = 1,000,250. Timestamps therefore keep counting steadily
   * even if the wall clock is changed later.
   */
  private final long epoch =
      System.currentTimeMillis() - SystemClock.elapsedRealtime();

  private BluetoothLeScanner scanner;
  private ScanCallback scanCallback;
  private Runnable scanTimeout;
  private AlertDialog picker;
  private BluetoothDevice selected;
  private BluetoothGatt link;
  private BluetoothGattCharacteristic rx, tx;
  /**
   * selected* describe the board chosen in the picker or restored from prefs; deviceId belongs to
   * the open link only and is null whenever link is null. operation names the in-flight request
   * ("connect", "subscribe", "write") or is empty.
   */
  private String selectedId, selectedName, deviceId, operation = "";
  /**
   * pickRequest and pending hold the request id waiting for the picker or for a GATT step, 0 when
   * none. session is the caller's session number for the open link. payloadLimit is the largest
   * accepted write in bytes.
   */
  private int pickRequest, pending, session, payloadLimit;
  private boolean foreground, discoveryStarted, subscribed, requestingPermission;
  private BoardGameService.Lease game;
  private int gameRequest;
  /**
   * clockAwaitingAck is the "at" value of the last clock event until it is acknowledged, 0 when no
   * tick is outstanding.
   */
  private long nextClockAt, clockAwaitingAck;
  private Runnable operationTimeout;
  private final Runnable gameStateChanged;
  private final Runnable clock = this::sendClock;

  /**
   * Runs on a Bluetooth binder thread; each callback hands its work to main and drops it when gatt
   * is no longer the current link, so late callbacks from a closed connection do nothing.
   */
  private final BluetoothGattCallback callbacks = new BluetoothGattCallback() {
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status,
        int state) {
      // Taken before posting so the disconnect event reports when Android saw the change, not when
      // the main thread got to it.
      long timestamp = now();
      main.post(() -> {
        // Any failure status is treated as a lost connection, even if the state says connected. A
        // connected state only matters while the connect request is still pending.
        if (gatt != link) return;
        if (status != BluetoothGatt.GATT_SUCCESS ||
            state == BluetoothProfile.STATE_DISCONNECTED) {
          closeLink("Bluetooth-forbindelsen til Pegasus blev afbrudt.",
              timestamp);
        } else if (state == BluetoothProfile.STATE_CONNECTED &&
            operation.equals("connect")) {
          try {
            // A larger MTU is asked for first because discovery normally starts from onMtuChanged.
            // If the request is refused or throws, discovery starts at once. discoveryStarted
            // stops the 750 ms fallback from running discovery twice.
            if (gatt.requestMtu(128)) {
              // onMtuChanged normally starts discovery; this is a fallback.
              main.postDelayed(() -> discover(gatt), 750);
            } else {
              discover(gatt);
            }
          } catch (RuntimeException ignored) {
            discover(gatt);
          }
        }
      });
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
      main.post(() -> {
        if (gatt != link) return;
        if (status == BluetoothGatt.GATT_SUCCESS) {
          // Three bytes of the ATT MTU are header, clamped to 20..512. For example, mtu 128 gives
          // 125, mtu 23 gives 20, and mtu 517 gives 512. A failed MTU change leaves the 20 set in
          // connect.
          payloadLimit = Math.max(20, Math.min(512, mtu - 3));
        }
        discover(gatt);
      });
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
      main.post(() -> services(gatt, status));
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt,
        BluetoothGattDescriptor descriptor, int status) {
      main.post(() -> {
        if (gatt != link || !operation.equals("subscribe") ||
            !CCC.equals(descriptor.getUuid())) return;
        if (status != BluetoothGatt.GATT_SUCCESS) {
          closeLink("Pegasus afviste sensorbeskeder.");
          return;
        }
        // The board is remembered only once a subscription has worked, so "list" never offers a
        // board that never reached this point.
        subscribed = true;
        prefs.edit()
            .putString("id", deviceId)
            .putString("address", gatt.getDevice().getAddress())
            .putString("name", selectedName)
            .apply();
        success(takePending(), null);
      });
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt,
        BluetoothGattCharacteristic characteristic, int status) {
      main.post(() -> {
        if (gatt != link || !operation.equals("write") ||
            !RX.equals(characteristic.getUuid())) return;
        // The request is taken before reporting, which clears the timeout and frees pending for
        // the next write whether or not the write succeeded.
        int request = takePending();
        if (status == BluetoothGatt.GATT_SUCCESS) {
          success(request, null);
        } else {
          fail(request, "Pegasus afviste Bluetooth-beskeden.");
        }
      });
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt,
        BluetoothGattCharacteristic characteristic) {
      // Older Android stores the value on the shared characteristic, so it is copied here before
      // the next notification can overwrite it.
      byte[] value = characteristic.getValue();
      if (value != null) notifyBytes(gatt, characteristic, value.clone());
    }

    @Override // Android 13 and newer pass the value directly.
    public void onCharacteristicChanged(BluetoothGatt gatt,
        BluetoothGattCharacteristic characteristic, byte[] value) {
      // Copied for the same reason, because the array is read later on the main thread.
      notifyBytes(gatt, characteristic, value.clone());
    }
  };

  PegasusBle(Activity activity, Listener listener, Runnable gameStateChanged) {
    this.activity = activity;
    this.listener = listener;
    this.gameStateChanged = gameStateChanged;
    BluetoothManager manager =
        (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
    adapter = manager == null ? null : manager.getAdapter();
    prefs = activity.getSharedPreferences("pegasus-board", Context.MODE_PRIVATE);
  }

  /**
   * Entry point for every incoming message. Except for clockAck, each must carry a positive id and
   * gets exactly one reply, either through success or fail, now or later from a callback.
   */
  void handle(JSONObject message) {
    String op = message.optString("op");
    // A clock acknowledgement only counts if it echoes the "at" of the outstanding tick for the
    // current link. That restarts the 250 ms wait, so at most one clock event is ever unanswered.
    if ("clockAck".equals(op)) {
      if (game != null && owns(message) && clockAwaitingAck != 0 &&
          clockAwaitingAck == message.optLong("at", 0)) {
        clockAwaitingAck = 0;
        scheduleClock();
      }
      return;
    }
    int id = message.optInt("id", 0);
    if (id <= 0) return;
    try {
      switch (op) {
        case "list" -> {
          JSONArray boards = new JSONArray();
          // Offers at most one board, the one saved after the last successful subscription, and
          // none when the connect permission is missing.
          String remembered = prefs.getString("id", "");
          if (!remembered.isEmpty() && canConnect()) {
            boards.put(json("id", remembered, "name",
                prefs.getString("name", "Pegasus")));
          }
          success(id, boards);
        }
        case "pick" -> {
          // Only one picker at a time, and only while the app is visible and not connected.
          // pickRequest is set before any step that may finish the pick, so finishPick can route
          // its reply.
          if (!foreground || pickRequest != 0 || requestingPermission ||
              link != null) {
            fail(id, "Åbn appen og afslut den aktuelle forbindelse, før du vælger et bræt.");
          } else {
            pickRequest = id;
            if (adapter == null) finishPick(null,
                "Telefonen understøtter ikke Bluetooth Low Energy.");
            else chooseBoard();
          }
        }
        case "connect" -> connect(id, message.optString("device"),
            message.optInt("session", 0));
        case "write", "subscribe" -> {
          if (!owns(message) || rx == null || tx == null || !canConnect()) {
            fail(id, "Pegasus er ikke forbundet.");
          } else if (pending != 0) {
            fail(id, "Vent på den igangværende Bluetooth-kommando.");
          } else if (op.equals("subscribe")) {
            subscribe(id);
          } else {
            write(id, message.getJSONArray("bytes"),
                message.optBoolean("withResponse"));
          }
        }
        case "backgroundGame" -> {
          if (message.getBoolean("active")) {
            startGame(id, message);
          } else {
            // Release and reset happen only when the message matches the open link; otherwise the
            // request still succeeds without side effects. Once the game ends while the app is in
            // the background, the link is torn down.
            if (owns(message)) releaseGame();
            success(id, null);
            if (!foreground && game == null && owns(message)) reset();
          }
        }
        case "disconnect" -> {
          if (owns(message)) closeLink("Forbindelsen blev afbrudt.");
          success(id, null);
        }
        default -> fail(id, "Ukendt Bluetooth-kommando.");
      }
    } catch (Exception e) {
      // The error goes to whichever request the failing id is waiting on. A failing pick is ended,
      // a failing in-flight GATT step closes the whole link, and otherwise only this request
      // fails.
      String error = e instanceof SecurityException
          ? "Android gav ikke adgang til Bluetooth."
          : "Bluetooth-kommandoen kunne ikke gennemføres.";
      if (pickRequest == id) finishPick(null, error);
      else if (pending == id) closeLink(error);
      else fail(id, error);
    }
  }

  /**
   * A message belongs to the open link only if both its session and device match. The link check
   * comes first because deviceId is null without a link.
   */
  private boolean owns(JSONObject message) {
    return link != null &&
        session == message.optInt("session", 0) &&
        deviceId.equals(message.optString("device"));
  }

  boolean keepsGameRunning() {
    return game != null;
  }

  private long now() {
    return epoch + SystemClock.elapsedRealtime();
  }

  /**
   * The tick's "at" is fixed now to 250 ms ahead, and the tick fires then on the main thread.
   */
  private void scheduleClock() {
    nextClockAt = now() + 250;
    main.postDelayed(clock, 250);
  }

  /**
   * No tick is sent while the game lease is still starting or while the previous tick awaits its
   * ack. In those cases the chain pauses until the next clockAck or startGame success reschedules
   * it.
   */
  private void sendClock() {
    if (game == null || gameRequest != 0 || clockAwaitingAck != 0) return;
    clockAwaitingAck = nextClockAt;
    listener.send(json(
        "event", "clock",
        "device", deviceId,
        "session", session,
        "at", clockAwaitingAck));
  }

  /**
   * Needs an open, subscribed link owned by the message while the app is in the foreground. The
   * reply to a fresh start is deferred until the lease's first callback runs.
   */
  private void startGame(int requestId, JSONObject message) {
    if (!foreground || !owns(message) || !subscribed || !canConnect()) {
      fail(requestId, "Forbind Pegasus, og start partiet, mens appen er åben.");
      return;
    }
    // With a lease already held, the reply is immediate success if it has started, or failure if
    // another start request is still waiting.
    if (game != null) {
      if (gameRequest == 0) success(requestId, json("at", now()));
      else fail(requestId, "Android er ved at starte partiet.");
      return;
    }
    // The first lambda clears gameRequest, answers with the start time and begins the clock ticks.
    gameRequest = requestId;
    game = new BoardGameService.Lease(() -> {
      gameRequest = 0;
      success(requestId, json("at", now()));
      scheduleClock();
    }, () -> {
      // Read before releaseGame, which fails and clears any waiting gameRequest. The link is
      // closed if the game had started or the app is in the background. A start that fails while
      // in the foreground only fails its request.
      boolean started = gameRequest == 0;
      releaseGame();
      if (started || !foreground) {
        closeLink("Android afbrød forbindelsen til partiet.");
      }
    });
    // Notifies the owner after the lease exists, so keepsGameRunning already returns true when it
    // checks.
    gameStateChanged.run();
    game.start(activity);
  }

  /**
   * Safe to call repeatedly: it returns early once game is null. It also stops the clock chain and
   * answers any start request still waiting.
   */
  private void releaseGame() {
    if (game == null) return;
    game.close();
    game = null;
    if (gameRequest != 0) {
      fail(gameRequest,
          "Android kunne ikke holde partiet i gang med slukket skærm.");
      gameRequest = 0;
    }
    clockAwaitingAck = 0;
    main.removeCallbacks(clock);
    gameStateChanged.run();
  }

  /**
   * Arguments alternate key and value, so the count must be even or the loop indexes past the end.
   * A null value is stored as JSON null, so the key is still present; success therefore always
   * sends "value".
   */
  private static JSONObject json(Object... values) {
    JSONObject object = new JSONObject();
    try {
      for (int i = 0; i < values.length; i += 2) {
        String key = (String) values[i];
        Object value = values[i + 1];
        object.put(key, value == null ? JSONObject.NULL : value);
      }
      return object;
    } catch (JSONException impossible) {
      throw new IllegalStateException(impossible);
    }
  }

  private void success(int request, Object value) {
    listener.send(json("id", request, "ok", true, "value", value));
  }

  private void fail(int request, String message) {
    listener.send(json("id", request, "ok", false, "error", message));
  }

  /**
   * Android 12 (API 31) uses the nearby-devices permissions; older versions need fine location to
   * scan.
   */
  private String[] pickPermissions() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? MODERN_PERMISSIONS
        : LEGACY_PERMISSIONS;
  }

  /**
   * Collects the missing scan permissions and, on Android 13 and newer, notification permission
   * once. If nothing is missing the picker opens directly; otherwise the pick continues in
   * onRequestPermissionsResult.
   */
  private void chooseBoard() {
    ArrayList<String> missing = new ArrayList<>();
    for (String permission : pickPermissions()) {
      if (activity.checkSelfPermission(permission) !=
          PackageManager.PERMISSION_GRANTED) missing.add(permission);
    }
    // Notification permission is offered once, together with the first pick.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        !prefs.getBoolean("offeredNotifications", false) &&
        activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED) {
      missing.add(Manifest.permission.POST_NOTIFICATIONS);
      prefs.edit().putBoolean("offeredNotifications", true).apply();
    }
    if (missing.isEmpty()) {
      openPicker();
      return;
    }
    // Set before asking so onStop does not reset while the system permission dialog covers the
    // activity.
    requestingPermission = true;
    try {
      activity.requestPermissions(missing.toArray(new String[0]),
          PERMISSION_REQUEST);
    } catch (RuntimeException unavailable) {
      // If the request could not even be shown, the permissions are checked again directly instead
      // of waiting for a callback that will not come.
      requestingPermission = false;
      if (hasPickPermissions()) openPicker();
      else finishPick(null,
          "Giv appen adgang til Bluetooth, og vælg derefter dit Pegasus-bræt.");
    }
  }

  private boolean hasPickPermissions() {
    for (String permission : pickPermissions()) {
      if (activity.checkSelfPermission(permission) !=
          PackageManager.PERMISSION_GRANTED) return false;
    }
    return true;
  }

  private boolean canConnect() {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
        activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED;
  }

  /**
   * The results array is ignored. Permissions are checked again, and the pick fails if the app
   * went to the background meanwhile or access was not given.
   */
  void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] results) {
    if (requestCode != PERMISSION_REQUEST) return;
    requestingPermission = false;
    if (pickRequest == 0) return;
    if (foreground && hasPickPermissions()) openPicker();
    else finishPick(null, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        ? "Tillad enheder i nærheden i Android for at finde brættet."
        : "Tillad placering i Android for at finde Bluetooth-brættet.");
  }

  /**
   * Shows the dialog first, then fills it live from a low-latency scan with no filters. The pick
   * ends when the user chooses a row, cancels, the scan fails, an exception occurs, or 20 s pass
   * with nothing found.
   */
  private void openPicker() {
    try {
      // scanner is assigned inside the condition so stopScan can later stop this scan.
      if (!adapter.isEnabled() ||
          (scanner = adapter.getBluetoothLeScanner()) == null) {
        finishPick(null, "Slå Bluetooth til på telefonen og prøv igen.");
        return;
      }
      ArrayList<BluetoothDevice> devices = new ArrayList<>();
      ArrayList<String> names = new ArrayList<>();
      ArrayAdapter<String> labels = new ArrayAdapter<>(
          activity, android.R.layout.simple_list_item_1);
      picker = new AlertDialog.Builder(activity)
          .setTitle("Søger efter Pegasus …")
          .setAdapter(labels, (dialog, which) -> {
            selected = devices.get(which);
            selectedName = names.get(which);
            String address = selected.getAddress();
            // Reusing the stored id for a board at the saved address lets the caller recognise it;
            // any other board gets a new random id.
            selectedId = address.equals(prefs.getString("address", "")) ?
                prefs.getString("id", "") : UUID.randomUUID().toString();
            finishPick(json("id", selectedId, "name", selectedName), null);
          })
          .setNegativeButton("Annuller",
              (dialog, which) -> finishPick(null, "Valg af bræt blev annulleret."))
          .setOnCancelListener(dialog ->
              finishPick(null, "Valg af bræt blev annulleret."))
          .create();
      picker.show();
      // stopScan nulls scanCallback, so a result or failure that arrives after the pick ended sees
      // this != scanCallback and is dropped.
      scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int type, ScanResult result) {
          // The same device usually advertises many times; each is listed only once, at its first
          // result.
          if (this != scanCallback || devices.contains(result.getDevice())) return;
          BluetoothDevice device = result.getDevice();
          ScanRecord record = result.getScanRecord();
          String name;
          try {
            name = record == null ? null : record.getDeviceName();
            if (name == null || name.trim().isEmpty()) name = device.getName();
          } catch (SecurityException revoked) {
            finishPick(null, "Android gav ikke adgang til Bluetooth.");
            return;
          }
          if (name == null || name.trim().isEmpty()) {
            List<ParcelUuid> advertised =
                record == null ? null : record.getServiceUuids();
            // Unnamed devices are listed only if they advertise the Nordic UART service.
            if (advertised == null || !advertised.contains(new ParcelUuid(UART))) return;
            name = "Pegasus";
          }
          devices.add(device);
          names.add(name);
          String address = device.getAddress();
          // Shows the last five characters of the address, for example "AA:BB:CC:DD:EE:FF" becomes
          // "EE:FF", to tell boards with the same name apart.
          labels.add(name + " · " + address.substring(address.length() - 5));
          picker.setTitle("Vælg dit Pegasus-bræt");
        }

        @Override
        public void onScanFailed(int errorCode) {
          if (this != scanCallback) return;
          finishPick(null, "Android kunne ikke søge efter brættet. Prøv igen.");
        }
      };
      scanner.startScan(null, new ScanSettings.Builder()
          .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
          scanCallback);
      // When the 20 s run out the scan stops. If boards were listed the dialog stays open for a
      // choice; if none were found the pick fails.
      scanTimeout = () -> {
        // On Android 11 and older, scanning also depends on Location being on.
        stopScan();
        if (devices.isEmpty()) finishPick(null,
            "Intet bræt fundet. Tænd Pegasus, og luk andre apps, der bruger det."
                + (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R
                ? " Tjek også, at Placering er slået til på telefonen." : ""));
      };
      main.postDelayed(scanTimeout, 20_000);
    } catch (RuntimeException e) {
      finishPick(null,
          "Kunne ikke søge efter Pegasus. Kontrollér Bluetooth og appens tilladelser.");
    }
  }

  /**
   * Also removes the pending timeout, so it cannot fire after the pick ended. Errors from stopping
   * an already stopped scanner are ignored.
   */
  private void stopScan() {
    if (scanTimeout != null) main.removeCallbacks(scanTimeout);
    if (scanner != null && scanCallback != null) {
      try {
        scanner.stopScan(scanCallback);
      } catch (RuntimeException ignored) {
      }
    }
    scanTimeout = null;
    scanner = null;
    scanCallback = null;
  }

  /**
   * Idempotent: pickRequest is cleared before replying, so later calls, such as from reset, only
   * clean up. A null error means success with value.
   */
  private void finishPick(JSONObject value, String error) {
    stopScan();
    if (picker != null) {
      picker.dismiss();
      picker = null;
    }
    int request = pickRequest;
    pickRequest = 0;
    if (request == 0) return;
    if (error == null) success(request, value);
    else fail(request, error);
  }

  /**
   * Fails at once unless the app is visible, Bluetooth is on and allowed, no link or pick is
   * active, and the device id names the picked board or the remembered one.
   */
  private void connect(int request, String device, int sessionId) {
    if (!foreground || adapter == null || !canConnect() ||
        !adapter.isEnabled()) {
      fail(request, "Åbn appen, slå Bluetooth til, og giv adgang til dit Pegasus-bræt.");
      return;
    }
    if (link != null || pickRequest != 0 ||
        device.isEmpty() || sessionId <= 0) {
      fail(request, "Der er allerede en forbindelse i gang, eller brættet er ukendt.");
      return;
    }
    BluetoothDevice board;
    // Only a remembered board is rebuilt from its saved address, which lets a reconnect skip the
    // picker.
    if (device.equals(selectedId)) board = selected;
    else if (device.equals(prefs.getString("id", ""))) {
      board = adapter.getRemoteDevice(prefs.getString("address", ""));
      selected = board;
      selectedId = device;
      selectedName = prefs.getString("name", "Pegasus");
    } else {
      fail(request, "Vælg Pegasus-brættet på telefonen først.");
      return;
    }
    deviceId = device;
    session = sessionId;
    payloadLimit = 20;
    discoveryStarted = false;
    // The operation is set before connectGatt, so the first connection callback already finds it.
    begin(request, "connect");
    link = board.connectGatt(activity, false, callbacks, BluetoothDevice.TRANSPORT_LE);
    // When no GATT object is returned, closeLink fails the request and, since session is already
    // set, also sends a disconnect event.
    if (link == null) closeLink("Android kunne ikke åbne forbindelsen.");
  }

  /**
   * Only one request runs at a time. If no callback completes it in time (15 s for a connection, 6
   * s otherwise), the whole link is closed and the request fails.
   */
  private void begin(int request, String kind) {
    pending = request;
    operation = kind;
    operationTimeout = () -> closeLink("Pegasus svarede ikke. Forbind brættet igen.");
    main.postDelayed(operationTimeout,
        kind.equals("connect") ? 15_000 : 6_000);
  }

  /**
   * Every completion path calls this, which cancels the timeout so it cannot close a link that
   * already answered.
   */
  private int takePending() {
    if (operationTimeout != null) main.removeCallbacks(operationTimeout);
    operationTimeout = null;
    int request = pending;
    pending = 0;
    operation = "";
    return request;
  }

  private void closeLink(String error) {
    closeLink(error, now());
  }

  /**
   * The fields are cleared before disconnect and close, so callbacks still queued find gatt !=
   * link and do nothing. A pending request gets the error. A disconnect event is sent only if a
   * session existed, so repeated calls stay quiet.
   */
  private void closeLink(String error, long timestamp) {
    BluetoothGatt gatt = link;
    String device = deviceId;
    int sessionId = session;
    int request = takePending();
    link = null;
    deviceId = null;
    session = 0;
    tx = rx = null;
    subscribed = false;
    releaseGame();
    if (gatt != null) {
      try { gatt.disconnect(); } catch (RuntimeException ignored) { }
      try { gatt.close(); } catch (RuntimeException ignored) { }
    }
    if (request > 0) fail(request, error);
    if (sessionId > 0) listener.send(json(
        "event", "disconnect", "device", device,
        "session", sessionId, "at", timestamp));
  }

  /**
   * Runs at most once per connection, whether reached from onMtuChanged, the 750 ms fallback or a
   * refused MTU request.
   */
  private void discover(BluetoothGatt gatt) {
    if (gatt != link || discoveryStarted || !operation.equals("connect")) return;
    discoveryStarted = true;
    try {
      if (!gatt.discoverServices()) closeLink(
          "Android kunne ikke læse brættets Bluetooth-tjenester.");
    } catch (RuntimeException ignored) {
      closeLink("Android kunne ikke læse brættets Bluetooth-tjenester.");
    }
  }

  /**
   * The board must offer the UART service with a writable RX and a TX carrying the CCC descriptor.
   * The connect reply lists which write types RX allows and the current maxWrite.
   */
  private void services(BluetoothGatt gatt, int status) {
    if (gatt != link || !operation.equals("connect")) return;
    BluetoothGattService service =
        status == BluetoothGatt.GATT_SUCCESS ? gatt.getService(UART) : null;
    rx = service == null ? null : service.getCharacteristic(RX);
    tx = service == null ? null : service.getCharacteristic(TX);
    if (rx == null || tx == null || !supportsWrite(rx) ||
        tx.getDescriptor(CCC) == null) {
      closeLink("Denne enhed har ikke Pegasus-brættets Bluetooth-forbindelse.");
      return;
    }
    success(takePending(), json(
        "write", (rx.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0,
        "writeWithoutResponse",
        (rx.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0,
        "maxWrite", payloadLimit));
  }

  private static boolean supportsWrite(BluetoothGattCharacteristic characteristic) {
    return (characteristic.getProperties() &
        (BluetoothGattCharacteristic.PROPERTY_WRITE |
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0;
  }

  /**
   * Prefers notifications over indications when TX offers both. A repeated subscribe on a
   * subscribed link succeeds without writing again.
   */
  private void subscribe(int request) {
    if (subscribed) {
      success(request, null);
      return;
    }
    byte[] enable;
    int properties = tx.getProperties();
    if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
      enable = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
    } else if ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
      enable = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
    } else {
      fail(request, "Brættet understøtter ikke sensorbeskeder.");
      return;
    }
    BluetoothGattDescriptor descriptor = tx.getDescriptor(CCC);
    begin(request, "subscribe");
    // Failing to enable notifications locally or to queue the descriptor write closes the link,
    // because a half-set-up subscription is of no use.
    if (!link.setCharacteristicNotification(tx, true)) {
      closeLink("Kunne ikke aktivere sensorbeskeder.");
      return;
    }
    boolean accepted;
    // From API 33 the value is passed in the call, which returns a status code instead of a
    // boolean.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      accepted = link.writeDescriptor(descriptor, enable) ==
          BluetoothGatt.GATT_SUCCESS;
    } else {
      accepted = descriptor.setValue(enable) && link.writeDescriptor(descriptor);
    }
    if (!accepted) closeLink("Kunne ikke aktivere sensorbeskeder.");
  }

  /**
   * Each JSON entry must be a byte value 0..255, and the count must be from 1 up to payloadLimit.
   * For example, [255, 0, 66] is sent as three bytes, while 256 or -1 fails before anything is
   * queued.
   */
  private void write(int request, JSONArray values, boolean response) throws JSONException {
    if (!subscribed || values.length() < 1 ||
        values.length() > payloadLimit) {
      fail(request, "Bluetooth-beskeden passer ikke til denne forbindelse.");
      return;
    }
    byte[] bytes = new byte[values.length()];
    for (int i = 0; i < bytes.length; i++) {
      int value = values.getInt(i);
      if (value < 0 || value > 255) {
        fail(request, "Ugyldig Bluetooth-besked.");
        return;
      }
      bytes[i] = (byte) value;
    }
    // The chosen write type must match a property RX reports; otherwise the request fails and no
    // BLE command is started.
    int type = response ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT :
        BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
    int required = response ? BluetoothGattCharacteristic.PROPERTY_WRITE :
        BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
    if ((rx.getProperties() & required) == 0) {
      fail(request, "Brættet understøtter ikke denne skrivemåde.");
      return;
    }
    begin(request, "write");
    boolean accepted;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      accepted = link.writeCharacteristic(rx, bytes, type) ==
          BluetoothGatt.GATT_SUCCESS;
    } else {
      rx.setWriteType(type);
      accepted = rx.setValue(bytes) && link.writeCharacteristic(rx);
    }
    // A write Android refuses to queue fails only this request and keeps the link open, unlike a
    // refused subscribe.
    if (!accepted) fail(takePending(), "Android afviste Bluetooth-beskeden.");
  }

  private void notifyBytes(BluetoothGatt gatt,
      BluetoothGattCharacteristic characteristic, byte[] bytes) {
    // Stamped before posting, like connection changes, so the event carries the arrival time.
    long timestamp = now();
    main.post(() -> {
      if (gatt != link || !TX.equals(characteristic.getUuid())) return;
      JSONArray values = new JSONArray();
      // Masking turns signed bytes back into 0..255, for example byte -1 becomes 255.
      for (byte value : bytes) values.put(value & 0xff);
      listener.send(json("event", "notification", "device", deviceId,
          "session", session, "bytes", values, "at", timestamp));
    });
  }

  void onStart() {
    foreground = true;
    listener.send(json("event", "foreground"));
  }

  /**
   * A running game or an open permission dialog keeps the scan and link alive in the background;
   * otherwise everything is torn down.
   */
  void onStop() {
    foreground = false;
    if (game != null || requestingPermission) return;
    reset();
  }

  /**
   * Dropping every queued message on main also cancels the clock and any timeouts still waiting.
   */
  void onDestroy() {
    foreground = false;
    reset();
    main.removeCallbacksAndMessages(null);
  }

  /**
   * Ends any pick and any link with an error reply and forgets the picked board. Later connects
   * then need the picker or the remembered board.
   */
  void reset() {
    finishPick(null, "Søgningen efter Pegasus blev afbrudt.");
    closeLink("Forbindelsen til Pegasus blev afbrudt.");
    selected = null;
    selectedName = selectedId = null;
  }
}
