/*
 * Exposes start, update and stop calls that drive AudioBooksMediaService through intents, and
 * relays the service's transport presses and focus losses back to the web layer as 'serviceAction'
 * and 'focusLoss' events. start raises the service's startPending flag before launching it as a
 * foreground service, so a stop that arrives before the service has handled that start still sends
 * a release. update is dropped unless the service is running. The callbacks live in static fields
 * of the service and are cleared when the plugin is destroyed.
 */
package app.evviria.app;

import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AudioBooksMedia")
public class AudioBooksMediaPlugin extends Plugin {

    @PluginMethod
    public void start(PluginCall call) {
        Intent i = new Intent(getContext(), AudioBooksMediaService.class)
                .putExtra("title", call.getString("title", "Audio book"))
                .putExtra("artist", call.getString("artist", ""))
                .putExtra("playing", call.getBoolean("playing", false));
        // Set before the intent is sent because isRunning() stays false until the service reaches
        // startForeground, and stop() must still see this start in flight.
        AudioBooksMediaService.startPending = true;
        ContextCompat.startForegroundService(getContext(), i);
        // Route notification/headset/focus transitions back to the web layer
        // as events.
        AudioBooksMediaService.onServiceAction = action -> {
            JSObject d = new JSObject();
            d.put("action", action);
            notifyListeners("serviceAction", d);
        };
        // Static fields are overwritten on each start, so only the most recent plugin instance
        // receives the events.
        AudioBooksMediaService.onFocusLoss = () -> notifyListeners("focusLoss", new JSObject());
        call.resolve();
    }

    @PluginMethod
    public void update(PluginCall call) {
        // The service applies UPDATE only while running; otherwise it treats the intent as a plain
        // start with these extras, so sending nothing here keeps an update from starting the
        // service.
        if (AudioBooksMediaService.isRunning()) {
            Intent i = new Intent(getContext(), AudioBooksMediaService.class)
                    .setAction(AudioBooksMediaService.ACTION_UPDATE)
                    .putExtra("title", call.getString("title", ""))
                    .putExtra("artist", call.getString("artist", ""))
                    .putExtra("playing", call.getBoolean("playing", false));
            getContext().startService(i);
        }
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // A release goes out only while running or while a start is pending, so stopping never
        // launches a fresh service.
        if (AudioBooksMediaService.isRunning() || AudioBooksMediaService.startPending) {
            Intent i = new Intent(getContext(), AudioBooksMediaService.class)
                    .setAction(AudioBooksMediaService.ACTION_RELEASE);
            getContext().startService(i);
        }
        call.resolve();
    }

    @Override
    protected void handleOnDestroy() {
        // The static callbacks hold this plugin and its bridge, so they go with the activity.
        AudioBooksMediaService.onServiceAction = null;
        AudioBooksMediaService.onFocusLoss = null;
    }
}
