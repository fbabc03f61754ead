package app.evviria.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;

/** Standard-size verse-of-the-day home-screen widget. Logic lives in VodWidgetUpdater;
 *  VodWidgetCompactProvider is the same logic with a compact layout, so both sizes
 *  always show the same verse. */
public class VodWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] ids) {
        VodWidgetUpdater.updateAll(context);
        // REPLACE in scheduleMidnight makes re-arming on every update harmless, and it restores
        // the chain if the pending work was lost.
        VodWidgetUpdater.scheduleMidnight(context); // keep the midnight refresh scheduled
    }

    @Override
    public void onEnabled(Context context) {
        VodWidgetUpdater.scheduleMidnight(context); // arm on first place
    }

    @Override
    public void onDisabled(Context context) {
        // Runs when the last widget of this provider is removed. VodWidgetCompactProvider inherits
        // this. Both sizes share the midnight refresh, so it stays while widgets of either remain.
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        for (Class<?> p : new Class<?>[] { VodWidgetProvider.class, VodWidgetCompactProvider.class }) {
            if (mgr.getAppWidgetIds(new ComponentName(context, p)).length > 0) return;
        }
        VodWidgetUpdater.cancelMidnight(context);
    }
}
