/*
 * Exercises the verse-of-the-day features through AndroidHost: WbWidget's plugin calls, the
 * standard and compact home-screen widgets, their palettes, and the daily verse notification.
 * Widgets are placed and removed as a launcher would do it, and their drawn state is read as
 * "background | REF · ABBR | text" lines. The pool verse a widget falls back to is computed here
 * the same way, from VodWidgetUpdater.pool and dayNumber. Work is checked through the unique names
 * "wb-widget-midnight" and "wb-verse-notif-7am"; tests that need a worker to run first switch to
 * the synchronous test WorkManager, then mark the initial delay as met.
 */
package app.evviria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import app.evviria.app.host.AndroidHost;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 4 to 14: the WbWidget plugin, the widget in both sizes, the daily notification. */
@RunWith(RobolectricTestRunner.class)
public class VerseOfTheDayTest {

    /**
     * A full verse as pushVerse takes it; the widget shows its ref uppercased with the abbr "kjv"
     * as "KJV", and the tap links use its translation, book, chapter and verse.
     */
    private static final String JOHN = "{\"text\":\"For God so loved the world.\",\"ref\":\"John 3:16\",\"abbr\":\"kjv\","
            + "\"book\":43,\"chapter\":3,\"verse\":16,\"translation\":\"kjv\"}";
    private AndroidHost host;
    /**
     * The "wb_widget" preferences where the widget keeps its verse, day, appearance and app theme.
     */
    private SharedPreferences prefs;

    @Before
    public void start() {
        host = new AndroidHost(null).start();
        prefs = host.app.getSharedPreferences("wb_widget", Context.MODE_PRIVATE);
    }

    @After
    public void end() {
        host.end();
    }

    /**
     * Null when the name has no work; otherwise the newest entry, which is the one a rescheduling
     * worker has just enqueued.
     */
    private WorkInfo work(String name) throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(host.app).getWorkInfosForUniqueWork(name).get();
        return infos.isEmpty() ? null : infos.get(infos.size() - 1);
    }

    private JSONObject poolPick() throws Exception {
        // floorMod keeps the index within 0 to 11, even when dayNumber is negative.
        return VodWidgetUpdater.pool(host.app).getJSONArray("verses")
                .getJSONObject(Math.floorMod(VodWidgetUpdater.dayNumber(), 12));
    }

    private String poolLine() throws Exception {
        JSONObject v = poolPick();
        // The line a widget draws for the pool verse, for example "JOHN 3:16 · KJV | text" for a
        // ref "John 3:16".
        return v.getString("ref").toUpperCase() + " · KJV | " + v.getString("text");
    }

    @Test
    public void statusAndPinFollowTheLauncher() throws Exception {
        JSONObject pinned = host.call("WbWidget", "pin", "{\"variant\":\"compact\"}");
        // Pinning through the launcher binds one compact widget and arms the midnight refresh.
        assertEquals("{\"pinned\":true,\"pinSupported\":true}", pinned.getJSONObject("data").toString());
        AppWidgetManager mgr = AppWidgetManager.getInstance(host.app);
        assertEquals(1, mgr.getAppWidgetIds(new ComponentName(host.app, VodWidgetCompactProvider.class)).length);
        assertEquals(WorkInfo.State.ENQUEUED, work("wb-widget-midnight").getState());

        // Once the launcher stops supporting pinning, both status and pin report it, and pin pins
        // nothing.
        shadowOf(mgr).setRequestPinAppWidgetSupported(false);
        assertEquals("{\"pinSupported\":false}", host.call("WbWidget", "status", "{}").getJSONObject("data").toString());
        assertEquals("{\"pinned\":false,\"pinSupported\":false}",
                host.call("WbWidget", "pin", "{}").getJSONObject("data").toString());
    }

    @Test
    public void pushedVerseShowsOnEveryPlacedWidgetAndTheTapOpensIt() throws Exception {
        int standard = host.place(VodWidgetProvider.class);
        int compact = host.place(VodWidgetCompactProvider.class);
        // Before any push, a new widget shows today's pool verse on the dawn background.
        assertEquals("vod_widget_bg_dawn | " + poolLine(), host.widget(standard));

        assertTrue(host.call("WbWidget", "pushVerse", JOHN).getBoolean("success"));
        String shown = "vod_widget_bg_dawn | JOHN 3:16 · KJV | For God so loved the world.";
        assertEquals(shown, host.widget(standard));
        assertEquals(shown, host.widget(compact));
        assertEquals(WorkInfo.State.ENQUEUED, work("wb-widget-midnight").getState());

        // The click's activity start is read from the shadow directly, because no settle has run
        // since the click to move it into startedActivities.
        shadowOf(AppWidgetManager.getInstance(host.app)).getViewFor(standard).findViewById(R.id.vod_widget_root).performClick();
        Intent open = shadowOf(host.app).getNextStartedActivity();
        assertEquals("app.evviria.app://verse/kjv/43/3/v16", open.getDataString());
        assertEquals(MainActivity.class.getName(),
                host.app.getPackageManager().resolveActivity(open, 0).activityInfo.name);

        // A push without a ref is refused and leaves the drawn widgets as they were.
        JSONObject refused = host.call("WbWidget", "pushVerse", "{\"text\":\"No reference.\"}");
        assertEquals("text and ref are required", refused.getJSONObject("error").getString("message"));
        assertEquals(shown, host.widget(compact));
    }

    @Test
    public void refreshRepaintsFromTheStoredVerse() throws Exception {
        int id = host.place(VodWidgetProvider.class);
        // Storing today's day number makes refresh draw the stored verse instead of the pool one.
        prefs.edit().putInt("day", VodWidgetUpdater.dayNumber()).putString("text", "The LORD is my shepherd.")
                .putString("ref", "Psalms 23:1").putString("abbr", "KJV").apply();
        assertTrue(host.call("WbWidget", "refresh", "{}").getBoolean("success"));
        assertEquals("vod_widget_bg_dawn | PSALMS 23:1 · KJV | The LORD is my shepherd.", host.widget(id));
    }

    @Test
    public void appearanceAndAppThemeRepaintInTheirPalette() throws Exception {
        int id = host.place(VodWidgetCompactProvider.class);
        host.call("WbWidget", "setAppearance", "{\"mode\":\"dark\"}");
        // A forced dark appearance draws the vigil background.
        assertTrue(host.widget(id).startsWith("vod_widget_bg_vigil |"));
        // The refused mode is not stored, so the appearance stays "dark".
        JSONObject refused = host.call("WbWidget", "setAppearance", "{\"mode\":\"sepia\"}");
        assertEquals("mode must be auto, white or dark", refused.getJSONObject("error").getString("message"));
        assertEquals("dark", prefs.getString("appearance", null));

        host.call("WbWidget", "setAppTheme", "{\"theme\":\"dark-amoled\"}");
        // While the appearance is forced dark, the app theme does not change the background; back
        // on auto, the theme decides: dark-amoled gives amoled and sepia gives ember.
        assertTrue(host.widget(id).startsWith("vod_widget_bg_vigil |"));
        host.call("WbWidget", "setAppearance", "{\"mode\":\"auto\"}");
        assertTrue(host.widget(id).startsWith("vod_widget_bg_amoled |"));
        host.call("WbWidget", "setAppTheme", "{\"theme\":\"sepia\"}");
        assertTrue(host.widget(id).startsWith("vod_widget_bg_ember |"));
    }

    @Test
    public void paletteIndexRules() {
        // With nothing stored the index is 0; "white" keeps 0 even with a dark app theme, and
        // "auto" follows the theme, giving 3 for dark, 2 for paper and 0 for the unknown
        // solarized.
        assertEquals(0, VodWidgetUpdater.paletteIndex(host.app));
        prefs.edit().putString("appearance", "white").putString("appTheme", "dark").apply();
        assertEquals(0, VodWidgetUpdater.paletteIndex(host.app));
        prefs.edit().putString("appearance", "auto").apply();
        assertEquals(3, VodWidgetUpdater.paletteIndex(host.app));
        prefs.edit().putString("appTheme", "paper").apply();
        assertEquals(2, VodWidgetUpdater.paletteIndex(host.app));
        prefs.edit().putString("appTheme", "solarized").apply();
        assertEquals(0, VodWidgetUpdater.paletteIndex(host.app));
        prefs.edit().remove("appTheme").putString("appearance", "unknown").apply();
        // With no theme and an unknown appearance, the index follows the night qualifier, giving
        // 3.
        RuntimeEnvironment.setQualifiers("+night");
        assertEquals(3, VodWidgetUpdater.paletteIndex(host.app));
    }

    @Test
    public void verseNotificationSwitchesOnAndOff() throws Exception {
        // Enabling creates the "wb_daily_verse" channel and enqueues the 7am work.
        host.call("WbWidget", "enableVerseNotif", "{}");
        assertEquals("Daily verse", host.nm.getNotificationChannel("wb_daily_verse").getName());
        assertEquals(WorkInfo.State.ENQUEUED, work("wb-verse-notif-7am").getState());

        assertTrue(host.call("WbWidget", "sendTestVerseNotif", "{}").getJSONObject("data").getBoolean("sent"));
        // Disabling cancels that work and clears the posted notification.
        host.call("WbWidget", "disableVerseNotif", "{}");
        assertEquals(WorkInfo.State.CANCELLED, work("wb-verse-notif-7am").getState());
        assertEquals(0, host.notifications().length);
    }

    @Test
    public void testNotificationPostsTodaysVerseAndTheTapOpensIt() throws Exception {
        // After a push, the test notification carries the pushed verse, and its tap opens the same
        // verse link as the widget.
        host.call("WbWidget", "pushVerse", JOHN);
        assertTrue(host.call("WbWidget", "sendTestVerseNotif", "{}").getJSONObject("data").getBoolean("sent"));
        Notification n = host.notifications()[0].getNotification();
        assertEquals("John 3:16", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("For God so loved the world.", n.extras.getString(Notification.EXTRA_TEXT));
        n.contentIntent.send();
        assertEquals("app.evviria.app://verse/kjv/43/3/v16", shadowOf(host.app).getNextStartedActivity().getDataString());

        // With notifications blocked, the test send reports false.
        shadowOf(host.nm).setNotificationsEnabled(false);
        assertFalse(host.call("WbWidget", "sendTestVerseNotif", "{}").getJSONObject("data").getBoolean("sent"));
    }

    /**
     * This replaces the default WorkManager with one that runs work synchronously, so
     * setInitialDelayMet runs the worker at once; it must be called before the call that enqueues
     * the work.
     */
    private void useTestWorkManager() {
        WorkManagerTestInitHelper.initializeTestWorkManager(host.app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    @Test
    public void dailyWorkerPostsTodaysVerseWhenEnabledAndSchedulesTheNext() throws Exception {
        useTestWorkManager();
        host.call("WbWidget", "enableVerseNotif", "{}");
        WorkInfo first = work("wb-verse-notif-7am");
        // The first run posts today's pool verse and enqueues a new request under the same unique
        // name.
        WorkManagerTestInitHelper.getTestDriver(host.app).setInitialDelayMet(first.getId());
        assertEquals(poolPick().getString("ref"), host.notifications()[0].getNotification().extras.getString(Notification.EXTRA_TITLE));
        WorkInfo next = work("wb-verse-notif-7am");
        assertNotEquals(first.getId(), next.getId());
        assertEquals(WorkInfo.State.ENQUEUED, next.getState());

        // With the stored switch off, the next run posts nothing but still schedules the following
        // one.
        host.app.getSharedPreferences("wb_notif", Context.MODE_PRIVATE).edit().putBoolean("verse_notif_on", false).apply();
        host.nm.cancelAll();
        WorkManagerTestInitHelper.getTestDriver(host.app).setInitialDelayMet(next.getId());
        assertEquals(0, host.notifications().length);
        assertEquals(WorkInfo.State.ENQUEUED, work("wb-verse-notif-7am").getState());
    }

    @Test
    public void midnightWorkerShowsTheNewDaysVerseOnBothSizes() throws Exception {
        useTestWorkManager();
        // Both sizes are placed so the single midnight run is seen to repaint each of them.
        int standard = host.place(VodWidgetProvider.class);
        int compact = host.place(VodWidgetCompactProvider.class);
        host.call("WbWidget", "pushVerse", JOHN);
        // The pushed verse belongs to yesterday once midnight has passed.
        prefs.edit().putInt("day", VodWidgetUpdater.dayNumber() - 1).apply();
        WorkInfo armed = work("wb-widget-midnight");
        // The run finds the stored verse out of date and draws the new day's pool verse on both
        // sizes, then enqueues the next midnight request.
        WorkManagerTestInitHelper.getTestDriver(host.app).setInitialDelayMet(armed.getId());
        assertEquals("vod_widget_bg_dawn | " + poolLine(), host.widget(standard));
        assertEquals("vod_widget_bg_dawn | " + poolLine(), host.widget(compact));
        WorkInfo next = work("wb-widget-midnight");
        assertNotEquals(armed.getId(), next.getId());
        assertEquals(WorkInfo.State.ENQUEUED, next.getState());
    }

    @Test
    public void removingTheLastWidgetOfBothSizesCancelsTheMidnightRefresh() throws Exception {
        int standard = host.place(VodWidgetProvider.class);
        int compact = host.place(VodWidgetCompactProvider.class);
        // With one standard widget still placed, the midnight work stays enqueued; it is cancelled
        // only when the last widget of both sizes is removed.
        host.remove(compact);
        assertEquals(WorkInfo.State.ENQUEUED, work("wb-widget-midnight").getState());
        host.remove(standard);
        assertEquals(WorkInfo.State.CANCELLED, work("wb-widget-midnight").getState());
    }
}
