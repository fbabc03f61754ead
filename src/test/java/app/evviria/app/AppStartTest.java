/*
 * Launches the app through AndroidHost and checks that the bridge exposes every plugin by its
 * registered name, including the method-less WbStorage. A first real round trip through the bridge
 * then shows that WbWidget's status answers with the pin support that the host switched on.
 */
package app.evviria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.evviria.app.host.AndroidHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1 (app start) and job 17 (WbStorage registered). */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launchBuildsTheBridgeWithEveryPluginReachableByName() throws Exception {
        AndroidHost host = new AndroidHost(null).start();
        for (String name : new String[] {"WbTabs", "WbWidget", "WbStorage", "ReadAloudForeground", "AudioBooksMedia"}) {
            assertNotNull(name, host.activity.getBridge().getPlugin(name));
        }
        JSONObject reply = host.call("WbWidget", "status", "{}");
        assertTrue(reply.getBoolean("success"));
        // True because start() turned pin support on; VerseOfTheDayTest covers the false case.
        assertEquals("{\"pinSupported\":true}", reply.getJSONObject("data").toString());
    }
}
