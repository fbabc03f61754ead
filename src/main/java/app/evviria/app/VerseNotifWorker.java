package app.evviria.app;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Posts the daily-verse notification when it is enabled and schedules the next
 * run for the following 7 AM.
 */
public class VerseNotifWorker extends Worker {

    public VerseNotifWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        if (VerseNotif.enabled(ctx)) VerseNotif.post(ctx);
        // Reschedules whether or not the toggle is on or post() succeeded, so a skipped day does
        // not end the chain. Success is always returned, so nothing is retried.
        VerseNotif.scheduleNext(ctx);
        return Result.success();
    }
}
