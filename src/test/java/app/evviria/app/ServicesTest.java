/*
 * Drives the app's services from the web side through AndroidHost: WbTabs browser binding and
 * launching, the read-aloud service and the audio-book media service. Each test starts a fresh
 * host and ends it afterwards, so services that are still running are destroyed as at process end.
 * Listeners are posted first, and their callbackIds are then used with replyTo to read the newest
 * event; notifications, presses, swipes and focus changes stand in for the user and the system.
 * Service lifetimes are checked through host.services, which gains an entry on a service's first
 * start and loses it after the service stops itself.
 */
package app.evviria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager.RemoteUserInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSessionToken;

import app.evviria.app.host.AndroidHost;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Jobs 2, 3, 15 and 16: WbTabs, read aloud and audio books. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    /**
     * Rebuilt for each test in start().
     */
    private AndroidHost host;

    @Before
    public void start() {
        host = new AndroidHost(null).start();
    }

    @After
    public void end() {
        // Destroys whatever services are still running.
        host.end();
    }

    /** A browser's Custom Tabs service, as on a device with one installed. */
    private static class Browser extends CustomTabsService {
        /**
         * Only onBind is used here, to get a binder; the other overrides give fixed answers.
         */
        @Override protected boolean warmup(long flags) { return true; }
        @Override protected boolean newSession(CustomTabsSessionToken token) { return true; }
        @Override protected boolean mayLaunchUrl(CustomTabsSessionToken t, Uri url, Bundle extras, List<Bundle> others) { return false; }
        @Override protected Bundle extraCommand(String command, Bundle args) { return null; }
        @Override protected boolean updateVisuals(CustomTabsSessionToken t, Bundle bundle) { return false; }
        @Override protected boolean requestPostMessageChannel(CustomTabsSessionToken t, Uri origin) { return false; }
        @Override protected int postMessage(CustomTabsSessionToken t, String message, Bundle extras) { return 0; }
        @Override protected boolean validateRelationship(CustomTabsSessionToken t, int relation, Uri origin, Bundle extras) { return false; }
        @Override protected boolean receiveFile(CustomTabsSessionToken t, Uri uri, int purpose, Bundle extras) { return false; }
    }

    /**
     * Returns the posted message because post writes the generated callbackId into it; events for
     * this listener come back under that id.
     */
    private JSONObject listen(String plugin, String event) throws Exception {
        JSONObject message = new JSONObject().put("pluginId", plugin).put("methodName", "addListener")
                .put("options", new JSONObject().put("eventName", event));
        host.post(message);
        return message;
    }

    /**
     * The newest event's data as a JSON string, or null when none has arrived under that
     * listener's id.
     */
    private String eventData(JSONObject listener) throws Exception {
        JSONObject event = host.replyTo(listener.getString("callbackId"));
        return event == null ? null : event.getJSONObject("data").toString();
    }

    /**
     * Titles joined by single spaces, such as "Previous Pause Next", so their order is checked as
     * well.
     */
    private String actions(Notification n) {
        StringBuilder s = new StringBuilder();
        for (Notification.Action a : n.actions) s.append(a.title).append(' ');
        return s.toString().trim();
    }

    @Test
    public void warmUpBindsTheBrowsersCustomTabsServiceWhenThereIsOne() throws Exception {
        // The host starts with the Custom Tabs action unbindable, so the first warmUp finds no
        // browser.
        assertEquals("{\"bound\":false}", host.call("WbTabs", "warmUp", "{}").getJSONObject("data").toString());

        // A browser with a Custom Tabs service is installed.
        shadowOf(ShadowInstrumentation.getInstrumentation()).getUnbindableActions().clear();
        shadowOf(host.app).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.chrome", "Browser"), new Browser().onBind(new Intent()));
        assertEquals("{\"bound\":true}", host.call("WbTabs", "warmUp", "{}").getJSONObject("data").toString());
        host.call("WbTabs", "open", "{\"url\":\"https://example.org/john/3\"}");
        // The first activity the host recorded; open aims it at the bound browser's package.
        Intent view = host.startedActivities.get(0);
        assertEquals("https://example.org/john/3", view.getDataString());
        assertEquals("com.android.chrome", view.getPackage());
    }

    @Test
    public void openStartsAViewIntentForTheUrlAndRefusesNone() throws Exception {
        assertTrue(host.call("WbTabs", "open", "{\"url\":\"https://example.org/\"}").getBoolean("success"));
        assertEquals(Intent.ACTION_VIEW, host.startedActivities.get(0).getAction());
        assertEquals("https://example.org/", host.startedActivities.get(0).getDataString());
        // An empty url counts as none and is refused with an error message.
        JSONObject refused = host.call("WbTabs", "open", "{\"url\":\"\"}");
        assertEquals("url is required", refused.getJSONObject("error").getString("message"));
    }

    @Test
    public void readAloudRunsWithItsNotificationUntilStopped() throws Exception {
        // Both listeners are registered before start so no event is missed.
        JSONObject stopped = listen("ReadAloudForeground", "serviceStop");
        JSONObject focus = listen("ReadAloudForeground", "focusLoss");
        host.call("ReadAloudForeground", "start", "{\"title\":\"John 3\",\"text\":\"Verse 1\"}");
        assertTrue(host.services.containsKey(ReadAloudService.class));
        // Starting read aloud takes a wake lock, which the Stop press later releases.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        host.call("ReadAloudForeground", "update", "{\"title\":\"John 3\",\"text\":\"Verse 2\"}");
        // The read-aloud notification uses id 2002, and update rewrites its text in place.
        Notification n = host.notification(2002);
        assertEquals("Verse 2", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Stop", actions(n));

        // A loss that allows ducking sends no focusLoss event; only the full loss below does.
        host.focusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertNull(eventData(focus));
        host.focusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals("{}", eventData(focus));

        // Stop stops the service itself: serviceStop reaches the web layer, the destroy posted by
        // the host runs, and the notification and wake lock are gone.
        host.press("Stop");
        assertEquals("{}", eventData(stopped));
        assertFalse(host.services.containsKey(ReadAloudService.class));
        assertNull(host.notification(2002));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void readAloudStopReleasesWithoutServiceStopAndUpdateOrStopStartNothing() throws Exception {
        JSONObject stopped = listen("ReadAloudForeground", "serviceStop");
        // update and stop without a running service start nothing, so no service is built.
        host.call("ReadAloudForeground", "update", "{\"title\":\"t\"}");
        host.call("ReadAloudForeground", "stop", "{}");
        assertTrue(host.services.isEmpty());

        host.call("ReadAloudForeground", "start", "{\"title\":\"John 3\",\"text\":\"Verse 1\"}");
        Object service = host.services.get(ReadAloudService.class).get();
        // A second start reaches the same instance and retitles notification 2002.
        host.call("ReadAloudForeground", "start", "{\"title\":\"John 4\",\"text\":\"Verse 9\"}");
        assertEquals(service, host.services.get(ReadAloudService.class).get());
        assertEquals("John 4", host.notification(2002).extras.getString(Notification.EXTRA_TITLE));
        host.call("ReadAloudForeground", "stop", "{}");
        assertTrue(host.services.isEmpty());
        assertNull(host.notification(2002));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // A stop from the web side sends no serviceStop event, unlike the Stop press.
        assertNull(eventData(stopped));
    }

    @Test
    public void audioBooksRelaysTransportPressesAndFocusLoss() throws Exception {
        JSONObject actions = listen("AudioBooksMedia", "serviceAction");
        JSONObject focus = listen("AudioBooksMedia", "focusLoss");
        // The audio-book notification uses id 2003, with the artist as its text.
        host.call("AudioBooksMedia", "start", "{\"title\":\"Genesis 1\",\"artist\":\"Reader\",\"playing\":true}");
        Notification n = host.notification(2003);
        assertEquals("Reader", n.extras.getString(Notification.EXTRA_TEXT));
        // With playing true, the middle action is Pause; after an update with playing false, it is
        // Play.
        assertEquals("Previous Pause Next", actions(n));

        host.press("Next");
        // Each press reaches serviceAction as the full action string.
        assertEquals("{\"action\":\"app.evviria.app.audiobooks.NEXT\"}", eventData(actions));
        host.call("AudioBooksMedia", "update", "{\"title\":\"Genesis 2\",\"artist\":\"Reader\",\"playing\":false}");
        assertEquals("Previous Play Next", actions(host.notification(2003)));
        host.press("Play");
        assertEquals("{\"action\":\"app.evviria.app.audiobooks.PLAY\"}", eventData(actions));

        // The lock screen's pause reaches the media session through the system.
        MediaSessionCompat session = ReflectionHelpers.getField(host.services.get(AudioBooksMediaService.class).get(), "session");
        ReflectionHelpers.callInstanceMethod(MediaSession.class, session.getMediaSession(), "dispatchPause",
                ClassParameter.from(RemoteUserInfo.class, new RemoteUserInfo("com.android.systemui", 1, 1000)));
        // The media callback's work lands on the main looper, so settle is needed before the event
        // shows.
        host.settle();
        assertEquals("{\"action\":\"app.evviria.app.audiobooks.PAUSE\"}", eventData(actions));

        // Unlike read aloud's duckable loss, a transient loss does send focusLoss here.
        host.focusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals("{}", eventData(focus));

        // Swiping sends the delete intent, which arrives as STOP, and the service then ends and
        // releases its wake lock.
        host.swipe(2003);
        assertEquals("{\"action\":\"app.evviria.app.audiobooks.STOP\"}", eventData(actions));
        assertTrue(host.services.isEmpty());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void audioBooksStopReleasesQuietlyAndUpdateOrStopStartNothing() throws Exception {
        JSONObject actions = listen("AudioBooksMedia", "serviceAction");
        host.call("AudioBooksMedia", "update", "{\"playing\":true}");
        host.call("AudioBooksMedia", "stop", "{}");
        assertTrue(host.services.isEmpty());

        host.call("AudioBooksMedia", "start", "{\"title\":\"Genesis 1\",\"playing\":false}");
        // Calling start again with playing true updates the running service's notification to show
        // Pause.
        host.call("AudioBooksMedia", "start", "{\"title\":\"Genesis 1\",\"playing\":true}");
        assertEquals("Previous Pause Next", actions(host.notification(2003)));
        host.call("AudioBooksMedia", "stop", "{}");
        assertTrue(host.services.isEmpty());
        assertNull(host.notification(2003));
        // A stop from the web side sends no serviceAction event.
        assertNull(eventData(actions));
    }
}
