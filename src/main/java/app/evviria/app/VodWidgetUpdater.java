package app.evviria.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the same verse-of-the-day (from the bundled pool in assets/vod.json) on every
 * widget: a UTC-day counter picks the verse, a 00:00 work re-renders it, and tapping
 * deep-links into the verse.
 */
public final class VodWidgetUpdater {

    static final String PREFS = "wb_widget";
    // Cache of today's resolved verse. Day-tagged: used only when prefs.day == today.
    static final String KEY_DAY = "day";
    static final String KEY_BOOK = "book";
    static final String KEY_CHAPTER = "chapter";
    static final String KEY_VERSE = "verse";
    static final String KEY_REF = "ref";
    static final String KEY_ABBR = "abbr";
    static final String KEY_TEXT = "text";
    // Reading-theme mode ("auto"|"white"|"dark") and the concrete app theme used to
    // pick the widget palette.
    static final String KEY_APPEARANCE = "appearance";
    static final String KEY_APP_THEME = "appTheme";
    // Translation of the cached verse, used in the tap deep link.
    static final String KEY_TRANSLATION = "translation";
    private static final String DEEP_LINK = "app.evviria.app://verse/";

    // Per-palette card background, indexed by paletteIndex().
    private static final int[] WASH_BG = {
        R.drawable.vod_widget_bg_dawn, R.drawable.vod_widget_bg_ember,
        R.drawable.vod_widget_bg_paper, R.drawable.vod_widget_bg_vigil,
        R.drawable.vod_widget_bg_amoled };
    // Per-palette ink/muted/gold colors. Indexed exactly like WASH_BG.
    private static final int[] INK   = { R.color.vod_widget_ink_dawn,   R.color.vod_widget_ink_ember,   R.color.vod_widget_ink_paper,   R.color.vod_widget_ink_vigil,   R.color.vod_widget_ink_amoled };
    /**
     * All four palette arrays must keep five entries in the same order, because paletteIndex()
     * returns 0..4 straight into them.
     */
    private static final int[] MUTED = { R.color.vod_widget_muted_dawn, R.color.vod_widget_muted_ember, R.color.vod_widget_muted_paper, R.color.vod_widget_muted_vigil, R.color.vod_widget_muted_amoled };
    private static final int[] GOLD  = { R.color.vod_widget_gold_dawn,  R.color.vod_widget_gold_ember,  R.color.vod_widget_gold_paper,  R.color.vod_widget_gold_vigil,  R.color.vod_widget_gold_amoled };
    /**
     * Volatile, so a pool parsed on one thread is seen by others. Two threads racing may both
     * parse; the last write wins with equal content.
     */
    private static volatile JSONObject poolCache; // parsed pool, kept after the first read
    private static final String ASSET = "vod.json";
    private static final String WORK_NAME = "wb-widget-midnight";

    /**
     * Which palette to render this update: 0 = DAWN, 1 = EMBER, 2 = PAPER, 3 = VIGIL,
     * 4 = AMOLED. Explicit white/dark first, else auto follows the app theme
     * (sepia->ember, paper->paper, dark->vigil, dark-amoled->amoled, others->dawn),
     * falling back to OS day/night only when no app theme has been stored.
     */
    static int paletteIndex(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String mode = p.getString(KEY_APPEARANCE, "auto");
        // Explicit modes override the app theme. Any other stored mode value is treated as auto.
        if ("white".equals(mode)) return 0;
        if ("dark".equals(mode)) return 3;
        // Auto: follow the stored app theme; unknown theme ids map to dawn.
        String appTheme = p.getString(KEY_APP_THEME, null);
        if (appTheme != null) {
            switch (appTheme) {
                case "dark-amoled": return 4;
                case "paper": return 2;
                case "sepia": return 1;
                case "dark": return 3;
                default: return 0;
            }
        }
        // Only reached in auto mode with no stored app theme.
        int night = ctx.getResources().getConfiguration().uiMode
            & Configuration.UI_MODE_NIGHT_MASK;
        return night == Configuration.UI_MODE_NIGHT_YES ? 3 : 0;
    }

    private VodWidgetUpdater() {}

    /** Days since epoch for today's local date, counted in UTC. */
    static int dayNumber() {
        // Takes the local calendar date and counts it as a UTC midnight, so the number changes at
        // local midnight and is the same whatever the zone offset. E.g. local date 1970-01-02
        // gives 86,400,000 / 86,400,000 = 1.
        Calendar now = Calendar.getInstance();
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH),
                now.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        return (int) (utc.getTimeInMillis() / 86_400_000L);
    }

    static JSONObject pool(Context ctx) {
        // A failed read is not cached, so the next call tries the asset again.
        JSONObject cached = poolCache;
        if (cached != null) return cached;
        // Read the whole asset, parse it once; any failure yields an empty object.
        try (InputStreamReader reader = new InputStreamReader(
                ctx.getAssets().open(ASSET), StandardCharsets.UTF_8)) {
            StringBuilder sb = new StringBuilder(16384);
            char[] buf = new char[8192];
            int read;
            while ((read = reader.read(buf)) > 0) sb.append(buf, 0, read);
            JSONObject parsed = new JSONObject(sb.toString());
            poolCache = parsed;
            return parsed;
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * Returns today's verse of the day. Uses the cached verse in widget prefs when it
     * is tagged with today's day; otherwise a pick from the bundled pool.
     */
    static JSONObject todayVerse(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        int today = dayNumber();
        // The cache is used only when tagged with today and both text and ref are non-empty.
        // Missing numbers default to 0 and translation to "kjv".
        if (p.getInt(KEY_DAY, -1) == today) {
            String text = p.getString(KEY_TEXT, null);
            String ref = p.getString(KEY_REF, null);
            if (text != null && !text.isEmpty() && ref != null && !ref.isEmpty()) {
                try {
                    JSONObject v = new JSONObject();
                    v.put("book", p.getInt(KEY_BOOK, 0));
                    v.put("chapter", p.getInt(KEY_CHAPTER, 0));
                    v.put("verse", p.getInt(KEY_VERSE, 0));
                    v.put("ref", ref);
                    v.put("abbr", p.getString(KEY_ABBR, ""));
                    v.put("text", text);
                    v.put("translation", p.getString(KEY_TRANSLATION, "kjv"));
                    return v;
                } catch (Exception ignored) { /* fall through to bundled pick */ }
            }
        }
        try {
            // The same day gives the same index for every caller, so widget and notification
            // agree. E.g. day 19000 with 365 verses picks index 19000 mod 365 = 20. floorMod keeps
            // the index in 0..n-1 even for a negative day.
            JSONArray verses = pool(ctx).optJSONArray("verses");
            int n = verses != null ? verses.length() : 0;
            if (n > 0) {
                // Copy the entry so the cached pool is not modified.
                JSONObject out = new JSONObject(
                        verses.getJSONObject(Math.floorMod(today, n)).toString());
                out.put("abbr", "KJV"); // bundled pool is labelled KJV
                return out;
            }
        } catch (Exception ignored) { /* fall through to null */ }
        // Returns null when the pool is missing, unreadable or empty. render() then shows the
        // fallback text and post() skips the notification.
        return null;
    }

    /** Paint one widget (standard or compact layout) from today's verse. */
    static RemoteViews render(Context ctx, Class<?> provider, JSONObject v) {
        // Any provider class other than the compact one gets the standard layout.
        boolean standard = provider != VodWidgetCompactProvider.class;
        RemoteViews rv = new RemoteViews(ctx.getPackageName(),
            standard ? R.layout.vod_widget_standard : R.layout.vod_widget_compact);

        // Per-palette background and ink/muted/gold colors. Tint the star glyphs
        // (the standard layout also has an eyebrow star) to the gold accent.
        int pal = paletteIndex(ctx);
        int gold = ContextCompat.getColor(ctx, GOLD[pal]);
        rv.setInt(R.id.vod_widget_root, "setBackgroundResource", WASH_BG[pal]);
        rv.setTextColor(R.id.vod_widget_ref, gold);
        rv.setTextColor(R.id.vod_widget_text, ContextCompat.getColor(ctx, INK[pal]));
        rv.setTextColor(R.id.vod_widget_brand, ContextCompat.getColor(ctx, MUTED[pal]));
        rv.setInt(R.id.vod_widget_sparkle_brand, "setColorFilter", gold);
        if (standard) rv.setInt(R.id.vod_widget_sparkle_eyebrow, "setColorFilter", gold);

        if (v == null) {
            rv.setTextViewText(R.id.vod_widget_text,
                ctx.getString(R.string.vod_widget_fallback));
            rv.setTextViewText(R.id.vod_widget_ref,
                ctx.getString(R.string.vod_widget_label));
        } else {
            String ref = v.optString("ref");
            String abbr = v.optString("abbr");
            // E.g. ref "John 3:16" with abbr "KJV" becomes "JOHN 3:16 · KJV" after upper-casing.
            // Locale.ROOT avoids locale-specific case rules such as the Turkish dotted i.
            String line = abbr.isEmpty() ? ref : ref + " \u00B7 " + abbr;
            rv.setTextViewText(R.id.vod_widget_text, v.optString("text"));
            rv.setTextViewText(R.id.vod_widget_ref, line.toUpperCase(Locale.ROOT));
        }
        rv.setOnClickPendingIntent(R.id.vod_widget_root, tapIntent(ctx, v, 0));
        return rv;
    }

    /** Deep link to the verse in the app: verse/<translation>/<book>/<chapter>/v<verse>. */
    static PendingIntent tapIntent(Context ctx, JSONObject v, int requestCode) {
        String tr = v != null ? v.optString("translation", "kjv") : "kjv";
        String path = "/"
            + (v == null ? 0 : v.optInt("book")) + "/"
            + (v == null ? 0 : v.optInt("chapter")) + "/v"
            + (v != null ? v.optInt("verse") : 0);
        Intent open = new Intent(Intent.ACTION_VIEW,
                Uri.parse(DEEP_LINK + Uri.encode(tr) + path));
        // Limited to this package, so only this app handles the VIEW intent.
        open.setPackage(ctx.getPackageName());
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(ctx, requestCode, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Push today's verse to every placed widget of either size. */
    static void updateAll(Context ctx) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        if (mgr == null) return;
        Class<?>[] providers = { VodWidgetProvider.class, VodWidgetCompactProvider.class };
        JSONObject v = todayVerse(ctx); // resolve the day's verse once, both sizes share it
        for (Class<?> provider : providers) updateProvider(ctx, mgr, provider, v);
    }

    private static void updateProvider(Context ctx, AppWidgetManager mgr, Class<?> provider, JSONObject v) {
        int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, provider));
        // Sizes with no placed widgets are skipped.
        if (ids == null || ids.length == 0) return;
        mgr.updateAppWidget(ids, render(ctx, provider, v));
    }

    /** Arm the 00:00-local rollover (OneTimeWorkRequest, re-armed by the worker).
     *  Idempotent via ExistingWorkPolicy.REPLACE. */
    static void scheduleMidnight(Context ctx) {
        try {
            Calendar midnight = Calendar.getInstance();
            midnight.add(Calendar.DAY_OF_MONTH, 1);  // tomorrow...
            midnight.set(Calendar.HOUR_OF_DAY, 0);   // ...at 00:00 local
            midnight.set(Calendar.MINUTE, 0);
            midnight.set(Calendar.SECOND, 0);
            midnight.set(Calendar.MILLISECOND, 0);
            long delay = midnight.getTimeInMillis() - System.currentTimeMillis();
            // E.g. when called at 23:59:30, the 30 s delay becomes 86,430,000 ms.
            if (delay < 60_000L) delay += 24L * 60 * 60 * 1000;  // guard a very short interval
            OneTimeWorkRequest req = new OneTimeWorkRequest.Builder(VodWidgetWorker.class)
                .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                .build();
            WorkManager.getInstance(ctx).enqueueUniqueWork(
                WORK_NAME, ExistingWorkPolicy.REPLACE, req);
        } catch (Exception ignored) { /* best-effort */ }
    }

    static void cancelMidnight(Context ctx) {
        try {
            WorkManager.getInstance(ctx).cancelUniqueWork(WORK_NAME);
        } catch (Exception ignored) { /* best-effort */ }
    }
}
