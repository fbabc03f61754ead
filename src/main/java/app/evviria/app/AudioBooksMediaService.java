/*
 * Runs the Audio Books transport as a started service whose onStartCommand dispatches on the
 * intent action. RELEASE and STOP tear everything down, UPDATE replaces the stored title, artist
 * and playing state, and the transport actions are relayed through onServiceAction. Any other
 * intent is handled as a start. The first start creates the media session, posts the foreground
 * notification, sets running, requests audio focus and takes a partial wake lock, while later
 * starts only refresh the session and notification. The static running, startPending and callback
 * fields are shared with the plugin, and the notification's buttons send their actions back to
 * this same service.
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
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.ServiceCompat;
import androidx.core.util.Consumer;
import androidx.media.app.NotificationCompat;

/**
 * The Audio Books transport surface: a foreground service plus media session.
 *
 * It keeps narration alive with the screen off (foreground service + partial
 * wake lock + audio focus), puts a media control in the notification shade and
 * the lock screen, and routes the headset / notification transport presses back
 * into the web player through {@link #onServiceAction}.
 */
public class AudioBooksMediaService extends Service {

    /**
     * PREV, PLAY or PAUSE, and NEXT back the notification buttons and STOP its dismissal, while
     * UPDATE and RELEASE are sent by the plugin.
     */
    static final String ACTION_PLAY = "app.evviria.app.audiobooks.PLAY";
    static final String ACTION_PAUSE = "app.evviria.app.audiobooks.PAUSE";
    static final String ACTION_STOP = "app.evviria.app.audiobooks.STOP";
    static final String ACTION_SHOW = "app.evviria.app.audiobooks.SHOW";
    static final String ACTION_PREV = "app.evviria.app.audiobooks.PREV";
    static final String ACTION_NEXT = "app.evviria.app.audiobooks.NEXT";
    static final String ACTION_UPDATE = "app.evviria.app.audiobooks.UPDATE";
    static final String ACTION_RELEASE = "app.evviria.app.audiobooks.RELEASE";

    private static final String CHANNEL_ID = "wb_audio_books";
    /**
     * Shared by startForeground and every later notify, so each update replaces the same
     * notification instead of adding one.
     */
    private static final int NOTIF_ID = 2003;
    /**
     * Also the base for serviceIntent, which adds 1 to 4, giving the service actions request codes
     * 2004 to 2007 beside the activity tap intent's 2003.
     */
    private static final int TAP_REQUEST_CODE = 2003;

    /**
     * Set only after startForeground and cleared first in release and onDestroy; volatile so the
     * plugin's calls read the latest value.
     */
    private static volatile boolean running = false;
    static boolean isRunning() {
        return running;
    }
    /** Set by the plugin before it starts the service and cleared once that start is handled, so a
     *  stop made in between still releases the service. */
    static volatile boolean startPending;

    /** Transport presses relayed to the plugin/bridge (lock-screen ‖ ⏮ ⏭). */
    static volatile Consumer<String> onServiceAction;
    /** Fired when audio focus is lost, permanently or transiently. */
    static volatile Runnable onFocusLoss;

    private PowerManager.WakeLock wakeLock;
    private AudioFocusRequest focusRequest;
    private MediaSessionCompat session;
    /**
     * Current title, artist and playing state; refreshSession and buildNotification read them, so
     * they must be assigned before either runs.
     */
    private String lastTitle = "";
    private String lastArtist = "";
    private boolean lastPlaying = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent skips every action branch and reaches the start path below with the
        // default title and artist.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_RELEASE.equals(action)) {
            release(true);
            return START_NOT_STICKY;
        }
        // Unlike RELEASE, STOP also relays the action to the web player after the teardown.
        if (ACTION_STOP.equals(action)) {
            release(false);
            fire(ACTION_STOP);
            return START_NOT_STICKY;
        }
        // When not running, UPDATE falls through to the start path below and starts the service
        // with its extras.
        if (ACTION_UPDATE.equals(action) && running) {
            lastTitle = intent.getStringExtra("title");
            lastArtist = intent.getStringExtra("artist");
            lastPlaying = intent.getBooleanExtra("playing", false);
            refreshSession();
            notifyManager().notify(NOTIF_ID, buildNotification());
            return START_NOT_STICKY;
        }
        // Transport presses change no local state here; the playing flag and the button label
        // change only when an UPDATE arrives.
        if (ACTION_PLAY.equals(action)) { fire(ACTION_PLAY); return START_NOT_STICKY; }
        if (ACTION_PAUSE.equals(action)) { fire(ACTION_PAUSE); return START_NOT_STICKY; }
        if (ACTION_PREV.equals(action)) { fire(ACTION_PREV); return START_NOT_STICKY; }
        if (ACTION_NEXT.equals(action)) { fire(ACTION_NEXT); return START_NOT_STICKY; }

        // Any other action, including none, is a start; missing extras default to "Audio book", an
        // empty artist and paused.
        String title = intent != null ? intent.getStringExtra("title") : null;
        String artist = intent != null ? intent.getStringExtra("artist") : null;
        boolean playing = intent != null && intent.getBooleanExtra("playing", false);
        startService(title != null ? title : "Audio book", artist != null ? artist : "", playing);
        return START_NOT_STICKY;
    }

    /**
     * Clears startPending first, so from here on the plugin's stop relies on running. Runs for
     * every start intent, but only the first call after a teardown goes foreground.
     */
    private void startService(String title, String artist, boolean playing) {
        startPending = false;
        lastTitle = title;
        lastArtist = artist;
        lastPlaying = playing;
        createChannel();

        // The session survives repeated starts and is recreated only after release or onDestroy
        // has set it to null.
        if (session == null) {
            session = new MediaSessionCompat(this, "evviria.audio");
            // Headset / lock-screen transport presses arrive here; relay them
            // back to the web player by name.
            session.setCallback(new MediaSessionCompat.Callback() {
                @Override public void onPlay() { fire(ACTION_PLAY); }
                @Override public void onPause() { fire(ACTION_PAUSE); }
                @Override public void onSkipToNext() { fire(ACTION_NEXT); }
                @Override public void onSkipToPrevious() { fire(ACTION_PREV); }
                @Override public void onStop() { fire(ACTION_STOP); }
            });
            session.setActive(true);
        }

        // Already in the foreground, a repeated start only refreshes the metadata and the posted
        // notification, without requesting focus or the wake lock again.
        if (running) {
            refreshSession();
            notifyManager().notify(NOTIF_ID, buildNotification());
            return;
        }
        // Runs before startForeground so the session already carries the title and playing state
        // when the media notification first appears.
        refreshSession();

        Notification notif = buildNotification();
        // From API 29 the foreground service type is passed explicitly as media playback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIF_ID, notif);
        }
        // Set only after startForeground, so the plugin's update() is ignored until the first
        // start has been handled.
        running = true;

        acquireFocus();

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "evviria:audiobooks");
        // Not reference counted, so one release frees it however often it was acquired; the
        // timeout of 12 × 60 × 60 × 1000 = 43,200,000 ms bounds it to twelve hours.
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire(12 * 60 * 60 * 1000L);
    }

    private void refreshSession() {
        // Called before any session exists, this does nothing.
        if (session == null) return;
        session.setMetadata(new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, lastTitle)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, lastArtist)
                .build());
        long actions = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_STOP
                | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        int state = lastPlaying ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
        // Position is fixed at 0 and speed at 0, so controllers see only the state and all six
        // advertised transport actions.
        session.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(actions)
                .setState(state, 0L, 0f)
                .build());
    }

    private void fire(String action) {
        // Reads the volatile callback once into a local so a clear by the plugin cannot null it
        // between the check and the call; with no listener the press is dropped.
        Consumer<String> cb = onServiceAction;
        if (cb != null) cb.accept(action);
    }

    /**
     * Stop everything: release the wake lock and audio focus, tear down the
     * media session and clear the notification.
     */
    private void release(boolean stopSelfNow) {
        running = false;
        // isHeld skips a lock that was never acquired or has already timed out.
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        abandonFocus();
        if (session != null) {
            session.setActive(false);
            session.release();
            session = null;
        }
        // Removes the notification along with the foreground state. stopSelf then leads to
        // onDestroy, which runs the same cleanup on fields already cleared.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // Repeats the release cleanup for a destroy reached without a RELEASE or STOP intent.
        running = false;
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        abandonFocus();
        if (session != null) {
            session.setActive(false);
            session.release();
            session = null;
        }
        super.onDestroy();
    }

    private NotificationManager notifyManager() {
        return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Rebuilt on every start and update, so the middle button follows lastPlaying: while playing
     * it reads Pause and sends PAUSE, and while paused it reads Play and sends PLAY.
     */
    private Notification buildNotification() {
        Intent tap = new Intent(this, MainActivity.class);
        // Tapping the notification body opens MainActivity.
        PendingIntent tapPi = PendingIntent.getActivity(this, TAP_REQUEST_CODE, tap,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        PendingIntent prevPi = serviceIntent(ACTION_PREV, 1);
        PendingIntent playPi = serviceIntent(lastPlaying ? ACTION_PAUSE : ACTION_PLAY, 2);
        PendingIntent nextPi = serviceIntent(ACTION_NEXT, 3);
        PendingIntent stopPi = serviceIntent(ACTION_STOP, 4);

        // The compact view shows actions 0 to 2 (Previous, Play or Pause, Next), and dismissing
        // the notification sends STOP through the delete intent.
        return new androidx.core.app.NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(lastTitle)
                .setContentText(lastArtist)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(tapPi)
                .addAction(0, "Previous", prevPi)
                .addAction(0, lastPlaying ? "Pause" : "Play", playPi)
                .addAction(0, "Next", nextPi)
                .setStyle(new NotificationCompat.MediaStyle()
                        .setMediaSession(session != null ? session.getSessionToken() : null)
                        .setShowActionsInCompactView(0, 1, 2))
                .setVisibility(androidx.core.app.NotificationCompat.VISIBILITY_PUBLIC)
                .setCategory(androidx.core.app.NotificationCompat.CATEGORY_TRANSPORT)
                .setDeleteIntent(stopPi)
                .build();
    }

    /**
     * Wraps an intent back to this service carrying the given action, on request code
     * TAP_REQUEST_CODE plus code.
     */
    private PendingIntent serviceIntent(String action, int code) {
        Intent i = new Intent(this, AudioBooksMediaService.class).setAction(action);
        return PendingIntent.getService(this, TAP_REQUEST_CODE + code, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void createChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return; // channels exist from API 26
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel ch = new NotificationChannel(CHANNEL_ID,
                "Audio Books", NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("Shows while a narration is playing");
        // With no channel sound, IMPORTANCE_LOW and setOnlyAlertOnce, the repeated notify calls
        // stay silent.
        ch.setSound(null, null);
        nm.createNotificationChannel(ch);
    }

    private void acquireFocus() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Requests long-term focus for spoken-word media with focusListener attached. The
            // request object is kept in focusRequest because abandoning focus on API 26 and later
            // takes that same object.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build())
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
            am.requestAudioFocus(focusRequest);
        } else {
            am.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    private void abandonFocus() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusRequest != null) am.abandonAudioFocusRequest(focusRequest);
        } else {
            am.abandonAudioFocus(focusListener);
        }
    }

    /**
     * Forwards only permanent and transient losses; ducking losses and gains are ignored, and the
     * service pauses nothing itself.
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener = focusChange -> {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS
                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            Runnable cb = onFocusLoss;
            if (cb != null) cb.run();
        }
    };
}
