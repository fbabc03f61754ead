package app.evviria.app;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * JS bridge for the Verse Of The Day home-screen widget.
 *
 * <ul>
 *   <li>{@link #status(PluginCall)} — can we place the widget on this launcher?</li>
 *   <li>{@link #pin(PluginCall)} — ask the launcher to pin the widget (API 26+).</li>
 *   <li>{@link #pushVerse(PluginCall)} — store today's verse payload + refresh widgets.</li>
 *   <li>{@link #refresh(PluginCall)} — repaint every placed widget from stored data.</li>
 * </ul>
 */
@CapacitorPlugin(name = "WbWidget")
public class WbWidgetPlugin extends Plugin {

	/** True when the launcher can pin an app widget (API 26+). */
	private boolean pinSupported() {
		// Pin requests exist only from API 26 (O); earlier versions always report false.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false;
		AppWidgetManager mgr = AppWidgetManager.getInstance(getContext());
		return mgr != null && mgr.isRequestPinAppWidgetSupported();
	}

	@PluginMethod
	public void status(PluginCall call) {
		JSObject res = new JSObject();
		res.put("pinSupported", pinSupported());
		call.resolve(res);
	}

	@PluginMethod
	public void pin(PluginCall call) {
		String variant = call.getString("variant", "standard");
		// Any variant other than "compact", including unknown ones, pins the standard provider.
		Class<?> providerCls = "compact".equals(variant) ? VodWidgetCompactProvider.class : VodWidgetProvider.class;
		boolean supported = pinSupported();
		boolean pinned = false;
		if (supported) {
			AppWidgetManager mgr = AppWidgetManager.getInstance(getContext());
			ComponentName provider = new ComponentName(getContext(), providerCls);
			// True means the request reached the launcher, not that the user placed the widget.
			pinned = mgr.requestPinAppWidget(provider, null, null);
			// (Re)schedule the midnight rollover.
			VodWidgetUpdater.scheduleMidnight(getContext());
		}
		JSObject res = new JSObject();
		res.put("pinned", pinned);
		res.put("pinSupported", supported);
		call.resolve(res);
	}

	@PluginMethod
	public void pushVerse(PluginCall call) {
		String text = call.getString("text");
		String ref = call.getString("ref");
		// Only text and ref are required; the other fields fall back to "", 0 or "kjv".
		if (text == null || text.isEmpty() || ref == null || ref.isEmpty()) {
			call.reject("text and ref are required");
			return;
		}
		Context ctx = getContext();
		SharedPreferences p = ctx.getSharedPreferences(VodWidgetUpdater.PREFS, Context.MODE_PRIVATE);
		// apply() updates the in-memory prefs at once, so updateAll below already reads this
		// payload while the disk write finishes later.
		p.edit()
			.putInt(VodWidgetUpdater.KEY_DAY, VodWidgetUpdater.dayNumber())
			.putString(VodWidgetUpdater.KEY_TEXT, text)
			.putString(VodWidgetUpdater.KEY_REF, ref)
			.putString(VodWidgetUpdater.KEY_ABBR, call.getString("abbr", ""))
			.putInt(VodWidgetUpdater.KEY_BOOK, call.getInt("book", 0))
			.putInt(VodWidgetUpdater.KEY_CHAPTER, call.getInt("chapter", 0))
			.putInt(VodWidgetUpdater.KEY_VERSE, call.getInt("verse", 0))
			.putString(VodWidgetUpdater.KEY_TRANSLATION, call.getString("translation", "kjv"))
			.apply();
		VodWidgetUpdater.updateAll(ctx);
		VodWidgetUpdater.scheduleMidnight(ctx);
		call.resolve();
	}

	@PluginMethod
	public void refresh(PluginCall call) {
		Context ctx = getContext();
		VodWidgetUpdater.updateAll(ctx);
		// Also re-arms the midnight schedule, as pin and pushVerse do.
		VodWidgetUpdater.scheduleMidnight(ctx);
		call.resolve();
	}

	/** Set the widget's Day/Night appearance: "auto" | "white" | "dark". */
	@PluginMethod
	public void setAppearance(PluginCall call) {
		String mode = call.getString("mode", "auto");
		// A missing mode means "auto"; any other value outside the three is rejected before
		// storing.
		if (!("auto".equals(mode) || "white".equals(mode) || "dark".equals(mode))) {
			call.reject("mode must be auto, white or dark");
			return;
		}
		Context ctx = getContext();
		ctx.getSharedPreferences(VodWidgetUpdater.PREFS, Context.MODE_PRIVATE)
			.edit().putString(VodWidgetUpdater.KEY_APPEARANCE, mode).apply();
		VodWidgetUpdater.updateAll(ctx);
		call.resolve();
	}

	/**
	 * Mirror the app's own light/dark theme so a widget whose appearance is
	 * "auto" follows the app theme.
	 */
	@PluginMethod
	public void setAppTheme(PluginCall call) {
		// The theme string is stored as given, without checking it against light or dark.
		String theme = call.getString("theme", "light");
		Context ctx = getContext();
		ctx.getSharedPreferences(VodWidgetUpdater.PREFS, Context.MODE_PRIVATE)
			.edit().putString(VodWidgetUpdater.KEY_APP_THEME, theme).apply();
		// Only repaint when the appearance follows the app theme.
		if ("auto".equals(ctx.getSharedPreferences(VodWidgetUpdater.PREFS, Context.MODE_PRIVATE).getString(VodWidgetUpdater.KEY_APPEARANCE, "auto"))) {
			// An appearance that was never set counts as "auto", so the widget also repaints here.
			VodWidgetUpdater.updateAll(ctx);
		}
		call.resolve();
	}

	/** Enable the daily verse notification. */
	@PluginMethod
	public void enableVerseNotif(PluginCall call) {
		VerseNotif.setEnabled(getContext(), true);
		call.resolve();
	}

	/** Disable the daily verse notification. */
	@PluginMethod
	public void disableVerseNotif(PluginCall call) {
		VerseNotif.setEnabled(getContext(), false);
		call.resolve();
	}

	/**
	 * Post a verse notification now. Returns whether a notification was posted.
	 */
	@PluginMethod
	public void sendTestVerseNotif(PluginCall call) {
		boolean posted = VerseNotif.post(getContext());
		JSObject res = new JSObject();
		res.put("sent", posted);
		call.resolve(res);
	}
}
