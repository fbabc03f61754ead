// The start command's host: a stand-in for the device and the web layer around the app (see README).
package app.evviria.app.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsService;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import app.evviria.app.MainActivity;
import app.evviria.app.R;
import app.evviria.app.VodWidgetCompactProvider;
import app.evviria.app.VodWidgetProvider;

import com.getcapacitor.MessageHandler;

import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host of the start command (see README): Robolectric plays Android, and this class plays the
 * rest of the device (launcher, notification shade, audio system) and the web layer. It starts the
 * app as Android does at process start (the manifest's providers, then MainActivity), posts calls
 * to the bridge's androidBridge interface as the web layer does, and keeps (and prints) every
 * reply and event that reaches the web layer. As Android does, it runs the services that the app
 * starts, one instance a class, each start delivered to onStartCommand.
 */
public class AndroidHost {

    /**
     * The Robolectric application that stands for the app's process; every system service,
     * broadcast, started service and started activity that the host reads goes through it.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Backs notifications(), notification(), press, swipe and report, which all read the active
     * notifications from it.
     */
    public final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Every fromNative payload that readJs parsed, in arrival order; replyTo scans it from the
     * start, and the last match wins, so a listener's callbackId yields its newest event.
     */
    public final List<JSONObject> replies = new ArrayList<>();
    /**
     * settle drains the shadow application's started-activity queue into this list, so once settle
     * has run, those intents are no longer in the shadow's queue.
     */
    public final List<Intent> startedActivities = new ArrayList<>();
    /**
     * One controller per service class, so repeated starts reach the same instance; LinkedHashMap
     * keeps first-start order for report, and entries leave only through the stop-self destroy or
     * end().
     */
    public final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    public MainActivity activity;
    /**
     * The JavaScript interface that the bridge registered on its WebView under "androidBridge";
     * post hands every message to it.
     */
    private MessageHandler androidBridge;
    /**
     * Read by readJs after each main-looper task to catch the script the bridge evaluated.
     */
    private ShadowWebView webView;
    /**
     * May be null, as the tests pass it; print then writes nothing.
     */
    private final PrintStream out;
    /**
     * The last script readJs handled, so the same evaluation is never added to replies twice.
     */
    private String lastJs;
    /**
     * Used only for messages that come without a callbackId, as a decimal string: the first such
     * message gets "1", the next "2".
     */
    private int nextCallbackId = 1;
    /**
     * The startId passed to onStartCommand; it counts across all services, not per class.
     */
    private int nextStartId = 1;
    // Clear of the ids that the launcher gives to pinned widgets.
    private int nextWidgetId = 1000;

    /**
     * Pass null to run silently; start() must be called before any other method, since it sets
     * activity, webView and androidBridge.
     */
    public AndroidHost(PrintStream out) {
        this.out = out;
    }

    /** Process start: the manifest's providers, then the launcher starts MainActivity. */
    public AndroidHost start() {
        // The WebView package is installed before MainActivity is built, because the bridge's
        // WebView setup reads it.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // Pin support is switched on so WbWidget's status reports pinSupported true until a caller
        // turns it off on the shadow.
        shadowOf(AppWidgetManager.getInstance(app)).setRequestPinAppWidgetSupported(true);
        // This device has no browser with a Custom Tabs service.
        shadowOf(app).declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
        // A new process holds no androidx.startup or WorkManager state from an earlier run in this JVM.
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        // Clearing the delegate and the default instance lets the startup provider below build a
        // new WorkManager instead of reusing one from an earlier run.
        WorkManagerImpl.setDelegate(null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        // The authority is the package name plus ".androidx-startup"; running this provider first
        // runs the androidx.startup initializers before any activity exists, which is the order at
        // process start.
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        // setup() drives the activity through create, start and resume, so the bridge and its
        // WebView exist once it returns.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = shadowOf(activity.getBridge().getWebView());
        // The interface is looked up after setup(), because the bridge registers it while the
        // activity is created.
        androidBridge = (MessageHandler) webView.getJavascriptInterface("androidBridge");
        // Settling here finishes work posted during launch, so the first call sees a ready bridge
        // and no earlier replies mixed into its own.
        settle();
        return this;
    }

    /** The web layer calls plugin.method(options); returns the reply, or null when none came. */
    public JSONObject call(String plugin, String method, String options) throws Exception {
        // The options string is parsed here, so text that is not a JSON object throws
        // JSONException before anything is posted.
        return post(new JSONObject().put("pluginId", plugin).put("methodName", method)
                .put("options", new JSONObject(options)));
    }

    /** Posts one message to androidBridge as the web layer does; returns the reply to it. */
    public JSONObject post(JSONObject message) throws Exception {
        // post writes the generated callbackId into the caller's own object; a caller that keeps
        // the object can read the id later to find events sent under it.
        if (!message.has("callbackId")) message.put("callbackId", String.valueOf(nextCallbackId++));
        message.put("type", "message");
        // Replies come back only as scripts that the bridge evaluates on the main looper, so the
        // return value is read after settle() rather than from this call.
        androidBridge.postMessage(message.toString());
        settle();
        // Null when the plugin has not resolved the call yet, or never does.
        return replyTo(message.getString("callbackId"));
    }

    /** The last reply or event that reached the web layer under callbackId. */
    public JSONObject replyTo(String callbackId) {
        JSONObject last = null;
        for (JSONObject r : replies) if (callbackId.equals(r.optString("callbackId"))) last = r;
        return last;
    }

    /** Runs what Android would run now: the app's loopers, started services, activity starts. */
    public void settle() {
        // A pass that ran a main-looper task or delivered a service start may have queued more
        // work, so passes repeat until one finds neither; activity starts alone do not force
        // another pass.
        boolean busy = true;
        while (busy) {
            busy = false;
            for (Looper l : ShadowLooper.getAllLoopers()) {
                // Live background loopers are idled first, so their results reach the main looper
                // within the same pass.
                if (l != Looper.getMainLooper() && l.getThread().isAlive()) shadowOf(l).idle();
            }
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            while (!main.isIdle()) {
                main.runOneTask();
                // getLastEvaluatedJavascript holds one script, so reading after every task, not
                // once at the end, picks up each reply before a later task replaces it.
                readJs();
                busy = true;
            }
            Intent i;
            while ((i = shadowOf(app).getNextStartedService()) != null) {
                // Delivering a start may post work or start further services, hence another pass.
                deliver(i);
                busy = true;
            }
            while ((i = shadowOf(app).getNextStartedActivity()) != null) {
                startedActivities.add(i);
                // These are only recorded and printed; nothing is launched for them.
                print("activity started: " + i.getAction() + " " + i.getDataString());
            }
        }
    }

    /**
     * Runs one start of an own, manifest-declared service, building the instance on its first
     * start.
     */
    private void deliver(Intent intent) {
        // Services of other apps (a browser's, bound by WbTabs) run in their own processes.
        if (intent.getComponent() == null || !app.getPackageName().equals(intent.getComponent().getPackageName())) return;
        // Like Android, run only the services that the manifest declares.
        if (app.getPackageManager().resolveService(intent, 0) == null) return;
        try {
            // asSubclass throws ClassCastException if the named class is not a Service.
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> c = services.get(cls);
            // Only the first start builds and creates the service; later starts reach the same
            // instance, as ServicesTest asserts when start is called twice.
            if (c == null) services.put(cls, c = Robolectric.buildService(cls, intent).create());
            // Called directly, as Android does, so that what it posts stays queued for settle().
            c.get().onStartCommand(intent, 0, nextStartId++);
            // After stopSelf, Android destroys the service later, from the main looper.
            ServiceController<? extends Service> started = c;
            if (shadowOf(c.get()).isStoppedBySelf()) {
                // The two-argument remove destroys the controller only while it is still the
                // mapped one; if two deliveries both end stopped, the second runnable finds it
                // gone, and a controller already cleared by end() is not destroyed again.
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (services.remove(cls, started)) started.destroy();
                });
            }
        } catch (ClassNotFoundException e) {
            // A declared component whose class cannot be loaded stops the run as an unchecked
            // error.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Turns a script that the bridge evaluated into a reply in replies, ignoring scripts that are
     * not fromNative calls.
     */
    private void readJs() {
        String js = webView.getLastEvaluatedJavascript();
        // Each evaluation is a new string, so identity tells a new one from the last one read.
        if (js == null || js == lastJs) return;
        lastJs = js;
        String prefix = "window.Capacitor.fromNative(";
        if (!js.startsWith(prefix)) return;
        try {
            // The substring drops the prefix and the final character, assumed to be the closing
            // parenthesis: "window.Capacitor.fromNative({…})" yields "{…}".
            JSONObject reply = new JSONObject(js.substring(prefix.length(), js.length() - 1));
            replies.add(reply);
            print("<- " + reply);
        } catch (Exception e) {
            // A fromNative payload that is not a JSON object stops the run instead of being
            // skipped.
            throw new IllegalStateException(e);
        }
    }

    /** The process ends: Android destroys the services that still run. */
    public void end() {
        // Services are destroyed in first-start order; the clear makes a second end() do nothing.
        for (ServiceController<? extends Service> c : services.values()) c.destroy();
        services.clear();
    }

    /** The launcher binds a new widget of that provider and sends it its first update. */
    public int place(Class<?> provider) {
        ComponentName cn = new ComponentName(app, provider);
        AppWidgetManager mgr = AppWidgetManager.getInstance(app);
        // Counted before binding, so ACTION_APPWIDGET_ENABLED goes only with a provider's first
        // widget: placing VodWidgetProvider twice sends ENABLED once and UPDATE twice.
        boolean first = mgr.getAppWidgetIds(cn).length == 0;
        // Ids start at 1000 and rise by one for each placed widget, across both providers.
        int id = nextWidgetId++;
        shadowOf(mgr).bindAppWidgetId(id, cn);
        if (first) app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(cn));
        // The update carries only the new id, as the launcher's first update does.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(cn)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        settle();
        return id;
    }

    /** The user removes a placed widget; removing the last of its size disables that provider. */
    public void remove(int id) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(app);
        // Drops the widget from the shadow's private map by reflection, since the shadow offers no
        // unbind; the removed entry gives the provider the delete is addressed to.
        Object info = ReflectionHelpers.<Map<Integer, ?>>getField(shadowOf(mgr), "widgetInfos").remove(id);
        ComponentName cn = ReflectionHelpers.getField(info, "providerComponent");
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(cn)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // Checked after the removal, per provider class, so removing the last compact widget
        // disables only the compact provider.
        if (mgr.getAppWidgetIds(cn).length == 0) app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(cn));
        settle();
    }

    /** What a placed widget shows: background, ref line and text. */
    public String widget(int id) {
        // Null until the provider has pushed views for that id.
        View v = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
        if (v == null) return "(not drawn yet)";
        View root = v.findViewById(R.id.vod_widget_root);
        // The background's source resource id gives its entry name, the first part of the
        // "background | ref | text" line.
        int bg = shadowOf(root.getBackground()).getCreatedFromResId();
        return app.getResources().getResourceEntryName(bg) + " | "
                + ((TextView) v.findViewById(R.id.vod_widget_ref)).getText() + " | "
                + ((TextView) v.findViewById(R.id.vod_widget_text)).getText();
    }

    public StatusBarNotification[] notifications() {
        return nm.getActiveNotifications();
    }

    /** The posted notification with that id, or null. */
    public Notification notification(int id) {
        // The first notification with that id; tags are not compared.
        for (StatusBarNotification sbn : notifications()) if (sbn.getId() == id) return sbn.getNotification();
        return null;
    }

    /** The user taps the action with that title on a posted notification. */
    public void press(String title) throws Exception {
        // Actions are searched across every active notification, and the first title match wins;
        // contentEquals compares the String with a CharSequence title.
        for (StatusBarNotification sbn : notifications()) {
            Notification.Action[] actions = sbn.getNotification().actions;
            for (int i = 0; actions != null && i < actions.length; i++) {
                if (title.contentEquals(actions[i].title)) {
                    actions[i].actionIntent.send();
                    settle();
                    return;
                }
            }
        }
        throw new IllegalArgumentException("no notification action " + title);
    }

    /** The user swipes notification id away: the shade removes it and sends its delete intent. */
    public void swipe(int id) throws Exception {
        // The notification is read before cancel, since its delete intent is sent after it leaves
        // the shade.
        Notification n = notification(id);
        if (n == null) throw new IllegalArgumentException("no notification " + id);
        nm.cancel(id);
        if (n.deleteIntent != null) n.deleteIntent.send();
        settle();
    }

    /** Another app takes audio focus: the current holder's listener hears the change. */
    public void focusChange(int change) {
        // The last focus request counts as the holder, unless it is the same request object that
        // was last abandoned; then nobody holds focus and no listener is called.
        ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        ShadowAudioManager.AudioFocusRequest holder = audio.getLastAudioFocusRequest();
        if (holder == null || holder.audioFocusRequest == audio.getLastAbandonedAudioFocusRequest()) return;
        holder.listener.onAudioFocusChange(change);
        settle();
    }

    /** One line of a calls file. */
    public void perform(String line) throws Exception {
        // Callers pass trimmed lines; blank lines and lines starting with "#" do nothing.
        if (line.isEmpty() || line.startsWith("#")) return;
        print("-> " + line);
        // The line is split into a verb and the rest; focusloss needs no second word, and the
        // other verbs throw if it is missing.
        String[] w = line.split(" ", 2);
        switch (w[0]) {
            case "place":
                // Only the word "compact" picks the compact provider; any other word places the
                // standard one.
                place("compact".equals(w[1]) ? VodWidgetCompactProvider.class : VodWidgetProvider.class);
                break;
            case "remove": remove(Integer.parseInt(w[1])); break;
            case "press": press(w[1]); break;
            case "swipe": swipe(Integer.parseInt(w[1])); break;
            case "focusloss": focusChange(AudioManager.AUDIOFOCUS_LOSS); break;
            // Any other line is posted whole as a bridge message, for example
            // {"pluginId":"WbWidget","methodName":"status","options":{}}.
            default: post(new JSONObject(line));
        }
    }

    /** What the user would see now. */
    public void report() throws Exception {
        print("== notifications");
        for (StatusBarNotification sbn : notifications()) {
            Notification n = sbn.getNotification();
            StringBuilder s = new StringBuilder("#" + sbn.getId() + " " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            for (int i = 0; n.actions != null && i < n.actions.length; i++) s.append(" [").append(n.actions[i].title).append(']');
            print(s.toString());
        }
        print("== services running");
        for (Class<?> c : services.keySet()) print(c.getSimpleName());
        print("== activities started");
        for (Intent i : startedActivities) print(i.getAction() + " " + i.getDataString());
        print("== widgets");
        AppWidgetManager mgr = AppWidgetManager.getInstance(app);
        for (Class<?> p : new Class<?>[] {VodWidgetProvider.class, VodWidgetCompactProvider.class}) {
            for (int id : mgr.getAppWidgetIds(new ComponentName(app, p))) print("#" + id + " " + p.getSimpleName() + " | " + widget(id));
        }
        print("== work");
        for (String name : new String[] {"wb-widget-midnight", "wb-verse-notif-7am"}) {
            // Each unique work name lists every WorkInfo it has; get() waits on the future.
            for (WorkInfo w : WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get()) print(name + " " + w.getState());
        }
    }

    private void print(String s) {
        if (out != null) out.println(s);
    }

    /** The start command: java ... AndroidHost CALLS_FILE. */
    public static void main(String[] args) {
        // The path goes through a system property because JUnit builds Run itself and passes it
        // nothing.
        System.setProperty("host.calls", args[0]);
        // Running under JUnitCore lets RobolectricTestRunner set up the Android environment that
        // the host needs.
        Result r = new JUnitCore().run(Run.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        // The exit status is 0 only when the run had no failure, whose trace is printed first.
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /** Runs the host inside Robolectric's Android. */
    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void run() throws Exception {
            AndroidHost host = new AndroidHost(System.out).start();
            // Lines are performed in file order, each settling before the next, and report()
            // prints the final state once.
            for (String line : Files.readAllLines(Paths.get(System.getProperty("host.calls")))) host.perform(line.trim());
            host.report();
        }
    }
}
