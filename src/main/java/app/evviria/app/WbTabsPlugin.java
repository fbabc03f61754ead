package app.evviria.app;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Chrome Custom Tabs bridge — opens a URL in an in-app Custom Tab, binding
 * to the Custom Tabs service (falling back to Chrome) and keeping a warmed-up
 * session for launches.
 */
@CapacitorPlugin(name = "WbTabs")
public class WbTabsPlugin extends Plugin {

	private CustomTabsServiceConnection connection;
	private CustomTabsClient client;
	private CustomTabsSession session;
	private boolean bound;

	/**
	 * Created once and reused, so every bind attempt registers the same connection; its callbacks
	 * fill or clear client and session.
	 */
	private final CustomTabsServiceConnection getConn() {
		if (connection == null) {
			connection = new CustomTabsServiceConnection() {
				@Override public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient c) {
					client = c;
					// Warm up before creating the session; until this callback runs, session stays
					// null.
					c.warmup(0);
					session = c.newSession(new CustomTabsCallback());
				}
				@Override public void onServiceDisconnected(ComponentName name) {
					client = null;
					session = null;
				}
			};
		}
		return connection;
	}

	private boolean ensureBound() {
		// Rebinds whenever the session is still missing, including while an earlier bind has not
		// yet connected.
		if (bound && session != null) return true;
		Context ctx = getContext();
		// A null package list asks for the default Custom Tabs provider; if none is found, the
		// Chrome package is used instead.
		String pkg = CustomTabsClient.getPackageName(ctx, null);
		if (pkg == null) pkg = "com.android.chrome";
		try {
			bound = CustomTabsClient.bindCustomTabsService(ctx, pkg, getConn());
		} catch (Exception e) {
			bound = false;
		}
		return bound;
	}

	/** Pre-warm the Custom Tabs service. */
	@PluginMethod
	public void warmUp(PluginCall call) {
		boolean ok = ensureBound();
		if (call != null) {
			JSObject res = new JSObject();
			res.put("bound", ok);
			call.resolve(res);
		}
	}

	/**
	 * Open `url` in a Chrome Custom Tab.
	 */
	@PluginMethod
	public void open(PluginCall call) {
		String url = call.getString("url");
		if (url == null || url.isEmpty()) {
			call.reject("url is required");
			return;
		}
		ensureBound();
		// Binding connects asynchronously, so on the first open the session may still be null and
		// the tab opens without it.
		CustomTabsIntent intent = new CustomTabsIntent.Builder(session).build();
		intent.intent.setData(Uri.parse(url));
		try {
			intent.launchUrl(getActivity(), Uri.parse(url));
			call.resolve();
		} catch (Exception e) {
			call.reject("launch failed: " + e.getMessage());
		}
	}

	@Override
	protected void handleOnDestroy() {
		// The binding holds the activity's context, so it ends with the activity.
		if (bound) getContext().unbindService(connection);
		bound = false;
	}
}
