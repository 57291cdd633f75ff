/*
 * Robolectric tests of the background game, where the page asks the app to keep a game running
 * with the screen off. A "backgroundGame" request over the message channel queues a start of
 * BoardGameService, and run() then delivers that captured intent as Android would, so a request
 * stays unanswered until its service starts. The tests check the reply, the foreground
 * notification, the wake lock, clock events paced by the page's acknowledgements, refusals, and
 * how ending the game, destroying the service or stopping the activity affects the board link.
 * Each test shares a subscribed Page and at most one service controller, and end() tears both
 * down.
 */
package dk.velnetia.chess;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.PowerManager;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

/** The background game: BoardGameService, its lease and the clock. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundGameTest {
    /**
     * Each test gets a page already connected and subscribed to a board whose RX characteristic
     * accepts writes with response.
     */
    private final Page page = Page.subscribed(PROPERTY_WRITE);
    /**
     * JSON fragment naming the owning link, the picked board's id and session 1, spliced into
     * every background request and clock acknowledgement.
     */
    private final String owner = "\"device\":\"" + page.board + "\",\"session\":1";
    /**
     * Set by run() so end() can destroy it; a test that destroys the service itself sets this back
     * to null.
     */
    private ServiceController<BoardGameService> service;

    @After public void end() {
        // The activity is stopped and destroyed first, then any service the test left running.
        page.end();
        if (service != null) service.destroy();
    }

    /**
     * Posts the request with the given id and pops the next service start the application asked
     * for, or null when none was queued; active false asks for the game to end.
     */
    private Intent requestGame(int id, boolean active) {
        page.post("{\"op\":\"backgroundGame\",\"active\":" + active + "," + owner + ",\"id\":" + id + "}");
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /** Runs BoardGameService with a started intent, as Android would. */
    private ServiceController<BoardGameService> run(Intent started, int startId) {
        // The service is created and started with flags 0 and the given startId, and the looper is
        // then drained so its posted work has run before the test checks anything.
        service = Robolectric.buildService(BoardGameService.class, started).create().startCommand(0, startId);
        Page.idle();
        return service;
    }

    @Test public void leaseKeepsTheGameInTheForegroundAndTheClockTicksOnAcks() throws Exception {
        // The start is captured but not yet run, so request 60 has no reply until the service
        // starts.
        Intent started = requestGame(60, true);
        assertNull(page.reply(60));
        run(started, 1);
        // Once the service runs, the request is answered with a value carrying a positive "at"
        // time.
        assertTrue(page.reply(60).getJSONObject("value").getLong("at") > 0);
        Notification notice = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Parti på Pegasus", notice.extras.getString(Notification.EXTRA_TITLE));
        // While the game is active the service holds a CPU wake lock.
        PowerManager.WakeLock cpu = ShadowPowerManager.getLatestWakeLock();
        assertTrue(cpu.isHeld());
        // Pausing the activity mid-game leaves the WebView unpaused, so the page keeps running; it
        // is paused only once the game ends, checked at the end.
        page.controller.pause();
        assertFalse(shadowOf(page.web()).wasOnPauseCalled());

        // A clock event arrives after 250 ms, tagged with the board id.
        Page.idleFor(250);
        JSONObject tick = page.events("clock").get(0);
        assertEquals(page.board, tick.getString("device"));
        // Acknowledging with the tick's own "at" lets the next tick come 250 ms later; the second
        // test shows that an acknowledgement with any other "at" stalls the clock.
        page.post("{\"op\":\"clockAck\",\"at\":" + tick.getLong("at") + "," + owner + "}");
        Page.idleFor(250);
        assertEquals(2, page.events("clock").size());
        page.post("{\"op\":\"clockAck\",\"at\":" + page.events("clock").get(1).getLong("at") + "," + owner + "}");

        // Ending the game answers ok at once, releases the wake lock and stops the service.
        requestGame(61, false);
        assertTrue(page.reply(61).getBoolean("ok"));
        assertFalse(cpu.isHeld());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // A further second of idle brings no third tick, so the clock stopped with the service.
        Page.idleFor(1000);
        assertEquals(2, page.events("clock").size());
        assertTrue(shadowOf(page.web()).wasOnPauseCalled());
    }

    /**
     * Refusals at start-up, and an immediate answer when a game is already running.
     */
    @Test public void startNeedsTheOwnedLinkAndAnswersAtOnceWhileRunning() throws Exception {
        // A device other than the connected board is refused, and no service is started.
        page.post("{\"op\":\"backgroundGame\",\"active\":true,\"device\":\"other\",\"session\":1,\"id\":62}");
        assertEquals("Forbind Pegasus, og start partiet, mens appen er åben.", page.error(62));
        Intent started = requestGame(63, true);
        // A second request while the first start is still waiting is refused.
        requestGame(64, true);
        assertEquals("Android er ved at starte partiet.", page.error(64));
        run(started, 1);
        // With the service running, a new request is answered with an "at" value without another
        // start.
        requestGame(65, true);
        assertTrue(page.reply(65).getJSONObject("value").has("at"));

        Page.idleFor(250);
        long at = page.events("clock").get(0).getLong("at");
        // Acknowledging with at + 1, which matches no tick, leaves the clock stalled: after
        // another second there is still only the first tick.
        page.post("{\"op\":\"clockAck\",\"at\":" + (at + 1) + "," + owner + "}");
        Page.idleFor(1000);
        assertEquals(1, page.events("clock").size());
    }

    @Test public void startsWithoutTheirLeaseServeNothing() {
        Intent started = requestGame(66, true);
        // A start whose lease extra is 0 matches no pending request; it and a later start with a
        // null intent are both stopped, with the latest startId 3 as the result id.
        ServiceController<BoardGameService> stranger = run(new Intent().putExtra("lease", 0L), 2);
        stranger.get().onStartCommand(null, 0, 3);
        assertEquals(3, shadowOf(stranger.get()).getStopSelfResultId());
        // Neither start answers request 66 or takes a wake lock.
        assertNull(page.reply(66));
        assertNull(ShadowPowerManager.getLatestWakeLock());
        stranger.destroy();

        // Once the lease is closed, its late start finds nothing pending and stops itself.
        requestGame(67, false);
        // Closing the lease answers the still pending request 66 with an error.
        assertEquals("Android kunne ikke holde partiet i gang med slukket skærm.", page.error(66));
        // The real intent delivered late with startId 4 stops itself with that id.
        assertEquals(4, shadowOf(run(started, 4).get()).getStopSelfResultId());
        assertNull(ShadowPowerManager.getLatestWakeLock());
    }

    @Test public void serviceDestroyedDuringTheGameClosesTheLink() {
        // Destroying the service mid-game closes the link, reported to the page as one disconnect
        // event; service is cleared so end() does not destroy it twice.
        run(requestGame(68, true), 1).destroy();
        service = null;
        Page.idle();
        assertEquals(1, page.events("disconnect").size());
    }

    @Test public void stopDuringTheGameKeepsTheLinkUntilTheGameEnds() {
        run(requestGame(69, true), 1);
        // Stopping the activity mid-game keeps the link open; ending the game then sends the
        // disconnect.
        page.controller.pause().stop();
        assertTrue(page.events("disconnect").isEmpty());
        requestGame(70, false);
        assertEquals(1, page.events("disconnect").size());
    }
}
