/*
 * Background job that fetches a remote page, reads the text of its div.update element and compares
 * it with the value stored under "Last Update" in the default shared preferences. When the two
 * differ, it posts a notification that opens MainActivity and then saves the new text, so later
 * runs notify only on a further change. If no page can be fetched, the job asks WorkManager to run
 * it again later.
 */
package com.solsavo.dembia.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.solsavo.dembia.R;
import com.solsavo.dembia.activities.MainActivity;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import java.io.IOException;

public class CheckPricesWorker extends Worker {
    private Context context;
    private static int notificationId = 1338;

    public CheckPricesWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    @Override
    public ListenableWorker.Result doWork() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The empty default makes the first successful run notify once, unless the fetched text is
        // also empty.
        String currentLastUpdate = preferences.getString("Last Update", "");

        Document document = null;
        try {
            // Any I/O or HTTP error leaves document null, which sends control to the fallback
            // fetch below.
            document = Jsoup.connect("https://prices.example/2019/09/lastupdate.html").get();
        } catch (IOException ignored) {
        }

        // Fall back to the entries page, trying it up to twice.
        if (document == null) {
            // The loop stops at the first successful fetch, with no delay between attempts.
            for (int i = 0; i < 2; i++) {
                try {
                    document = Jsoup.connect("https://prices.example/2019/07/mobilesentries125.html").get();
                } catch (IOException ignored) {
                }

                if (document != null) {
                    break;
                }
            }
        }

        if (document == null) {
            // retry() lets WorkManager reschedule the job under its backoff policy, and the stored
            // value stays unchanged.
            return ListenableWorker.Result.retry();
        }

        // If no div.update element matches, text() gives an empty string, which is compared like
        // any other value.
        String updateDate = document.select("div.update").text();

        updateLastUpdate(currentLastUpdate, updateDate);

        return ListenableWorker.Result.success();
    }

    private void updateLastUpdate(String currentLastUpdate, String latestLastUpdate) {
        // The notification is shown before the new value is saved, and apply() writes that value
        // in the background.
        if (!currentLastUpdate.equals(latestLastUpdate)) {
            showNotification();

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putString("Last Update", latestLastUpdate);
            editor.apply();
        }
    }

    private void showNotification() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26, and the lookup means the channel is
        // created only when it is not already present.
        if (manager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel("mpc") == null) {
            manager.createNotificationChannel(new NotificationChannel("mpc", "Mobiles Prices Change", NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "mpc");
        RemoteViews notificationLayout = new RemoteViews(context.getPackageName(), R.layout.notification);

        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

        builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
        builder.setSmallIcon(R.drawable.ic_status_bar);
        builder.setCustomContentView(notificationLayout);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        // Zero turns off the default sound, vibration and lights.
        builder.setDefaults(0);
        builder.setCategory(NotificationCompat.CATEGORY_REMINDER);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);

        if (manager != null) {
            // Posting under the same fixed id replaces any earlier notification from this worker
            // instead of adding another.
            manager.notify(notificationId, builder.build());
        }
    }
}
