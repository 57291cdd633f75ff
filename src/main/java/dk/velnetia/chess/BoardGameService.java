/*
 * Keeps the app in the foreground, with an ongoing notification and a partial wake lock, while a
 * board game is active, and hands control between callers through single-use Lease objects. A
 * caller builds a Lease and calls start, which records it in the static requested slot and starts
 * this service with the lease token. When the token matches, onStartCommand takes the wake lock,
 * records this instance in running and the lease as owner, and then runs the lease's ready
 * callback. close on the owning lease clears that state and stops the service; onDestroy or a
 * failed start runs the failed callback instead.
 */
package dk.velnetia.chess;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

public final class BoardGameService extends Service {
    private static final String CHANNEL = "board-game";
    private static final int NOTICE = 17;
    /**
     * Instance currently serving a lease; it is set only after a start whose token matches and is
     * cleared in onDestroy, so Lease.close can reach it.
     */
    private static BoardGameService running;
    /**
     * The single outstanding lease; while non-null it makes further start calls fail until close,
     * a failed start or onDestroy clears it.
     */
    private static Lease requested;
    /**
     * Counter behind Lease tokens: the first Lease gets 1, so an intent without the extra reads -1
     * and matches no lease.
     */
    private static long nextLease;
    private PowerManager.WakeLock cpu;
    private Lease owner;

    @Override public int onStartCommand(Intent input, int ignoredFlags, int startId) {
        Lease pending = requested;
        try {
            // The service enters the foreground on every start, even one it will stop at once,
            // because a service launched with startForegroundService must call startForeground.
            Notification notice = notification();
            // From API 29 the three-argument form declares the connected-device foreground service
            // type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTICE, notice, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
            } else {
                startForeground(NOTICE, notice);
            }
            if (pending != null && input != null) {
                // A start for another lease leaves this service to that lease's owner.
                if (pending.token == input.getLongExtra("lease", -1)) {
                    acquireCpu();
                    running = this;
                    owner = pending;
                    // ready runs only after the wake lock, running and owner are set, so a close
                    // called from inside it finds this instance.
                    pending.ready.run();
                }
            } else {
                // With no pending lease or no intent there is nothing to serve, so only this start
                // id is stopped.
                stopSelfResult(startId);
            }
        } catch (RuntimeException failed) {
            // The lease is released and told of the failure only when this start belonged to it; a
            // stale start just stops.
            if (pending != null && input != null && pending.token == input.getLongExtra("lease", -1)) {
                requested = null;
                pending.failed.run();
            }
            stopSelfResult(startId);
        }
        return START_NOT_STICKY;
    }

    @Override public IBinder onBind(Intent input) {
        return null;
    }

    private Notification notification() {
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL, "Parti på Pegasus", NotificationManager.IMPORTANCE_LOW));
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class).addFlags(
                        Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_board_game)
                .setContentTitle("Parti på Pegasus")
                .setContentText("Brættet registrerer jeres træk, også med slukket skærm.")
                .setContentIntent(open)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .build();
    }

    private void acquireCpu() {
        if (cpu == null) {
            cpu = getSystemService(PowerManager.class)
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PegasusLab:BoardGame");
            // Not reference counted, so repeated acquire calls are undone by a single release.
            cpu.setReferenceCounted(false);
        }
        cpu.acquire();
    }

    private void releaseCpu() {
        // isHeld prevents a second release, since both Lease.close and onDestroy call this.
        if (cpu != null && cpu.isHeld()) cpu.release();
    }

    @Override public void onDestroy() {
        releaseCpu();
        if (running == this) running = null;
        Lease current = owner;
        owner = null;
        // failed runs only when the owner still holds the request slot; after close has cleared
        // requested, the service is destroyed without a callback.
        if (current != null && requested == current) {
            requested = null;
            current.failed.run();
        }
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    static final class Lease {
        private final Runnable ready;
        private final Runnable failed;
        private final long token = ++nextLease;

        Lease(Runnable ready, Runnable failed) {
            this.ready = ready;
            this.failed = failed;
        }

        void start(Context context) {
            // A second lease fails at once instead of waiting in a queue.
            if (requested != null) {
                failed.run();
                return;
            }
            // Set before the service starts so onStartCommand can compare its token with the
            // intent's extra.
            requested = this;
            try {
                context.startForegroundService(new Intent(context, BoardGameService.class)
                        .putExtra("lease", token));
            } catch (RuntimeException failedStart) {
                requested = null;
                failed.run();
            }
        }

        void close() {
            // Does nothing for a lease that is no longer current, so a repeated close or a close
            // after failure is harmless. If the service has not yet reached onStartCommand, only
            // requested is cleared, and that start then finds no pending lease and stops itself.
            if (requested != this) return;
            requested = null;
            if (running != null && running.owner == this) {
                running.owner = null;
                running.releaseCpu();
                running.stopSelf();
            }
        }
    }
}
