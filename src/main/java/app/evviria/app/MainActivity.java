package app.evviria.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register our in-process plugins BEFORE super.onCreate() builds the
        // Capacitor bridge — Capacitor loads the registered plugins there.
        registerPlugin(WbTabsPlugin.class);
        registerPlugin(WbWidgetPlugin.class);
        registerPlugin(WbStoragePlugin.class);
        registerPlugin(ReadAloudForegroundPlugin.class);
        // Each plugin is reached from the web layer under the name in its CapacitorPlugin
        // annotation.
        registerPlugin(AudioBooksMediaPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
