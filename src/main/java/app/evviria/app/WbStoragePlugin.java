package app.evviria.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Registered so the web layer reaches it as "WbStorage"; it has no native methods of its own.
 */
@CapacitorPlugin(name = "WbStorage")
public class WbStoragePlugin extends Plugin {
}
