package app.evviria.app;

import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Bridges the web read-aloud flow to ReadAloudService: start the foreground
 * service, update its title/text while running, and release it on stop. The
 * service's stop and focus-loss callbacks are forwarded to the web layer as
 * 'serviceStop' and 'focusLoss' events.
 */
@CapacitorPlugin(name = "ReadAloudForeground")
public class ReadAloudForegroundPlugin extends Plugin {

    @PluginMethod
    public void start(PluginCall call) {
        // Default title is "Read aloud" when the web call leaves it out; text defaults to empty.
        Intent i = new Intent(getContext(), ReadAloudService.class)
                .putExtra("title", call.getString("title", "Read aloud"))
                .putExtra("text", call.getString("text", ""));
        ReadAloudService.startPending = true;
        // A service started this way must call startForeground promptly, or Android stops the app.
        ContextCompat.startForegroundService(getContext(), i);
        // Wire the stop and focus-loss callbacks so they reach the web layer.
        // Reassigned on every start so old listeners don't accumulate.
        ReadAloudService.onServiceStop = () -> notifyListeners("serviceStop", new JSObject());
        ReadAloudService.onFocusLoss   = () -> notifyListeners("focusLoss", new JSObject());
        call.resolve();
    }

    @PluginMethod
    public void update(PluginCall call) {
        if (ReadAloudService.isRunning()) {
            Intent i = new Intent(getContext(), ReadAloudService.class)
                    .setAction(ReadAloudService.ACTION_UPDATE)
                    .putExtra("title", call.getString("title", ""))
                    .putExtra("text", call.getString("text", ""));
            getContext().startService(i);
        }
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // Does nothing when the service is neither running nor starting, so stopping never starts a
        // fresh service instance.
        if (ReadAloudService.isRunning() || ReadAloudService.startPending) {
            Intent i = new Intent(getContext(), ReadAloudService.class)
                    .setAction(ReadAloudService.ACTION_RELEASE);
            getContext().startService(i);
        }
        call.resolve();
    }

    @Override
    protected void handleOnDestroy() {
        // The static callbacks hold this plugin and its bridge, so they go with the activity.
        ReadAloudService.onServiceStop = null;
        ReadAloudService.onFocusLoss = null;
    }
}
