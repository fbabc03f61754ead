package app.evviria.app;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/** Re-renders both widget sizes at 00:00 local so the new day's verse appears
 *  (todayVerse() picks the pool entry for the new day). */
public class VodWidgetWorker extends Worker {

    public VodWidgetWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        VodWidgetUpdater.updateAll(ctx);
        // Re-arms after rendering. Each run is a one-off request, so the rollover repeats only
        // through this call. Success is always returned.
        VodWidgetUpdater.scheduleMidnight(ctx); // re-arm tomorrow
        return Result.success();
    }
}
