/*
 * Runs read-aloud as a foreground media-playback service driven entirely by start intents. A plain
 * start posts the notification, enters the foreground, and takes audio focus and a partial wake
 * lock. ACTION_UPDATE only rewrites the notification while running, and ACTION_STOP and
 * ACTION_RELEASE tear everything down, differing only in whether onServiceStop runs. The static
 * fields (running, startPending and both callbacks) are shared with code outside the service. The
 * focus listener only forwards full or transient focus loss to onFocusLoss; the service pauses
 * nothing itself.
 */
package app.evviria.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

/**
 * Foreground service for read-aloud. Holds a notification, a partial wake lock and
 * playback audio focus while a chapter is being read. On audio-focus loss it runs
 * the onFocusLoss callback.
 */
public class ReadAloudService extends Service {

    static final String ACTION_UPDATE = "app.evviria.app.readaloud.UPDATE";
    static final String ACTION_STOP = "app.evviria.app.readaloud.STOP";
    /** Stops the service without running the onServiceStop callback. */
    static final String ACTION_RELEASE = "app.evviria.app.readaloud.RELEASE";

    private static final String CHANNEL_ID = "wb_read_aloud";
    /**
     * The read-aloud notification id 2002 differs from the daily-verse id 2001, so both
     * notifications can be shown at once.
     */
    private static final int NOTIF_ID = 2002;
    /**
     * The tap PendingIntent uses this code, and the Stop action uses this plus one (2003).
     */
    private static final int TAP_REQUEST_CODE = 2002;

    /**
     * Volatile so a callback assigned from another thread is seen when the service reads it.
     */
    @Nullable static volatile Runnable onServiceStop;
    @Nullable static volatile Runnable onFocusLoss;   // audio focus lost

    /**
     * True from startForeground until stopReading or onDestroy; startReading and ACTION_UPDATE
     * check it so focus and the wake lock are never taken twice.
     */
    private static volatile boolean running = false;
    static boolean isRunning() { return running; }
    /** Set by the plugin before it starts the service and cleared once that start is handled, so a
     *  stop made in between still releases the service. */
    static volatile boolean startPending;

    private PowerManager.WakeLock wakeLock;
    private AudioFocusRequest focusRequest;
    private String lastTitle = "";
    private String lastText = "";

    private final AudioManager.OnAudioFocusChangeListener focusListener = focusChange -> {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS
                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            // Copied to a local so the callback cannot become null between the check and the call.
            Runnable cb = onFocusLoss;
            if (cb != null) cb.run();
        }
    };

    @Nullable @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no action, so it falls through to a plain start with the default
        // title "Read aloud".
        String action = intent != null ? intent.getAction() : null;

        if (ACTION_STOP.equals(action)) {
            stopReading(true);
            return START_NOT_STICKY;
        }
        if (ACTION_RELEASE.equals(action)) {
            stopReading(false);  // no onServiceStop callback
            return START_NOT_STICKY;
        }
        // An update that arrives while not running is not handled here; it falls through and
        // starts the service with its extras.
        if (ACTION_UPDATE.equals(action) && running) {
            lastTitle = intent.getStringExtra("title");
            lastText = intent.getStringExtra("text");
            notifyManager().notify(NOTIF_ID, buildNotification());
            return START_NOT_STICKY;
        }

        String title = intent != null ? intent.getStringExtra("title") : null;
        String text = intent != null ? intent.getStringExtra("text") : null;
        startReading(title != null ? title : "Read aloud", text != null ? text : "");
        return START_NOT_STICKY;
    }

    private void startReading(String title, String text) {
        // The start request the plugin flagged is now handled, so the flag is cleared even when
        // already running.
        startPending = false;
        lastTitle = title;
        lastText = text;
        createChannel();
        if (running) {
            // Already playing: just refresh the text without re-acquiring focus
            // or the wake lock.
            notifyManager().notify(NOTIF_ID, buildNotification());
            return;
        }
        Notification n = buildNotification();
        // API 29+ needs the foreground type passed here, and it is declared as media playback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIF_ID, n);
        }
        // Set only after startForeground, so a repeat start while running takes the early-return
        // branch above.
        running = true;
        acquireFocus();
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "evviria:readaloud");
        // Not reference-counted, so the single release in stopReading or onDestroy frees it.
        wakeLock.setReferenceCounted(false);
        // 6 × 60 × 60 × 1000 = 21,600,000 ms, so the lock times out after six hours even if no
        // stop arrives.
        wakeLock.acquire(6 * 60 * 60 * 1000L);
    }

    private void acquireFocus() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The request is kept in focusRequest because abandonAudioFocusRequest must be passed
            // the same object.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build())
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
            am.requestAudioFocus(focusRequest);
        } else {
            //noinspection deprecation
            am.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    private void abandonFocus() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // focusRequest stays null when stop or destroy comes before any start, and this check
            // skips abandoning in that case.
            if (focusRequest != null) am.abandonAudioFocusRequest(focusRequest);
        } else {
            //noinspection deprecation
            am.abandonAudioFocus(focusListener);
        }
    }

    /**
     * Releases the wake lock and focus, removes the notification, and stops the service. The
     * onServiceStop callback runs last, after teardown, and only when notifyJs is true.
     */
    private void stopReading(boolean notifyJs) {
        running = false;
        // wakeLock is null if stop arrives before any start, and isHeld is false after the
        // six-hour timeout.
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        abandonFocus();
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        stopSelf();
        Runnable cb = notifyJs ? onServiceStop : null;
        if (cb != null) cb.run();
    }

    @Override
    public void onDestroy() {
        // Repeats the release for a destroy that is not preceded by stopReading. The isHeld check
        // skips a lock already released.
        running = false;
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        abandonFocus();
        super.onDestroy();
    }

    /**
     * Reads lastTitle and lastText, so callers set them before building.
     */
    private Notification buildNotification() {
        Intent tap = new Intent(this, MainActivity.class);
        PendingIntent tapPi = PendingIntent.getActivity(this, TAP_REQUEST_CODE, tap,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent stop = new Intent(this, ReadAloudService.class).setAction(ACTION_STOP);
        // The Stop button sends ACTION_STOP back to onStartCommand, which also runs onServiceStop.
        PendingIntent stopPi = PendingIntent.getService(this, TAP_REQUEST_CODE + 1, stop,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Ongoing keeps the notification from being swiped away, and only-alert-once keeps later
        // notify calls from updates from alerting again.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(lastTitle)
                .setContentText(lastText)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(tapPi)
                .addAction(0, "Stop", stopPi)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .build();
    }

    private void createChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return; // channels exist from API 26
        NotificationManager nm = notifyManager();
        // Called on each start; creating a channel whose id already exists adds no duplicate.
        NotificationChannel ch = new NotificationChannel(
            CHANNEL_ID, "Read aloud", NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("Shows while a chapter is being read aloud");
        ch.setSound(null, null);
        nm.createNotificationChannel(ch);
    }

    private NotificationManager notifyManager() {
        return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }
}
