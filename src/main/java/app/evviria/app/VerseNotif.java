/*
 * Schedules and posts a once-a-day verse notification. The on/off flag in PREFS is the switch:
 * setEnabled stores it, then either creates the channel and enqueues the work, or cancels the work
 * and any posted notification. scheduleNext replaces any pending request under WORK_NAME, so at
 * most one is queued. VerseNotifWorker calls post when the flag is on, then calls scheduleNext
 * again. post takes its verse from VodWidgetUpdater.todayVerse, so it matches the widget that day.
 */
package app.evviria.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Daily-verse notification: fires around 7:00 phone-local time each day with the same
 * verse the home-screen widget shows today. A OneTimeWorkRequest is scheduled for the
 * next 7:00 and the worker schedules the following one. Tapping opens the verse.
 */
public final class VerseNotif {

    static final String PREFS = "wb_notif";
    private static final String KEY_ON = "verse_notif_on";
    private static final String WORK_NAME = "wb-verse-notif-7am";
    private static final String CHANNEL_ID = "wb_daily_verse";
    /**
     * cancelAll also removes a posted notification by this id.
     */
    private static final int NOTIF_ID = 2001;
    private static final int TAP_REQUEST_CODE = 2001;
    private static final int FIRE_HOUR = 7;

    private VerseNotif() {}

    static boolean enabled(Context ctx) {
        // Defaults to false, so the notification is off until setEnabled(true) is called.
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ON, false);
    }

    /** Persist the toggle, create the channel and (de)schedule the next 7 AM work. */
    static void setEnabled(Context ctx, boolean on) {
        Context app = ctx.getApplicationContext();
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_ON, on).apply();
        if (on) {
            ensureChannel(app);
            scheduleNext(app);
        } else {
            cancelAll(app);
        }
    }

    /** (Re)schedule one-shot work for the next upcoming 7 AM (today if not yet 7, else tomorrow). */
    static void scheduleNext(Context ctx) {
        try {
            // Calendar.getInstance uses the default time zone, so this is 7:00 on the phone's
            // local clock today.
            Calendar next = Calendar.getInstance();
            next.set(Calendar.HOUR_OF_DAY, FIRE_HOUR);
            next.set(Calendar.MINUTE, 0);
            next.set(Calendar.SECOND, 0);
            next.set(Calendar.MILLISECOND, 0);
            long delay = next.getTimeInMillis() - System.currentTimeMillis();
            // At 08:00 the delay is −3,600,000 ms, which becomes 82,800,000 ms (23 h). When the
            // worker runs at about 7:00 the delay is under a minute, so it moves to tomorrow
            // instead of firing twice.
            if (delay < 60_000L) delay += 24L * 60 * 60 * 1000;  // already past 7 -> tomorrow
            OneTimeWorkRequest req = new OneTimeWorkRequest.Builder(VerseNotifWorker.class)
                .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                .build();
            // REPLACE cancels any pending request with this name, so repeated calls leave one
            // scheduled run.
            WorkManager.getInstance(ctx).enqueueUniqueWork(
                WORK_NAME, ExistingWorkPolicy.REPLACE, req);
        } catch (Exception ignored) { /* best-effort */ }
    }

    /** Post today's verse notification. */
    static boolean post(Context ctx) {
        Context app = ctx.getApplicationContext();
        NotificationManager nm =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns false without posting when the manager is missing or the user has turned off the
        // app's notifications.
        if (nm == null || !nm.areNotificationsEnabled()) return false;
        JSONObject v = VodWidgetUpdater.todayVerse(app);
        // todayVerse returns null when neither the day-tagged cache nor the bundled pool yields a
        // verse.
        if (v == null) return false;
        ensureChannel(app);

        String ref = v.optString("ref");
        String text = v.optString("text");

        // Before API 26 there are no channels, so the builder takes no channel id.
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(app, CHANNEL_ID)
            : new Notification.Builder(app);
        // Request code 2001 keeps this PendingIntent apart from the widget's, which uses 0.
        // Auto-cancel removes the notification when tapped.
        b.setSmallIcon(app.getApplicationInfo().icon)
         .setContentTitle(ref)
         .setContentText(text)
         .setStyle(new Notification.BigTextStyle().bigText(
             text + "\n\n" + app.getString(R.string.notif_tap_chapter)))
         .setContentIntent(VodWidgetUpdater.tapIntent(app, v, TAP_REQUEST_CODE))
         .setAutoCancel(true);
        // Reusing NOTIF_ID replaces the previous day's notification instead of stacking a new one.
        nm.notify(NOTIF_ID, b.build());
        return true;
    }

    private static void cancelAll(Context ctx) {
        // Cancellation errors are swallowed, so the posted notification below is still removed.
        try { WorkManager.getInstance(ctx).cancelUniqueWork(WORK_NAME); } catch (Exception ignored) {}
        NotificationManager nm =
            (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(NOTIF_ID);
    }

    private static void ensureChannel(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm =
            (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns early once the channel exists, so the channel is created only on the first call.
        if (nm == null || nm.getNotificationChannel(CHANNEL_ID) != null) return;
        NotificationChannel ch = new NotificationChannel(
            CHANNEL_ID,
            ctx.getString(R.string.notif_channel_daily_verse),
            NotificationManager.IMPORTANCE_DEFAULT);
        ch.setDescription(ctx.getString(R.string.notif_channel_daily_verse_desc));
        nm.createNotificationChannel(ch);
    }
}
