/*
 * Tests CheckPricesWorker by enqueuing it through WorkManager against served pages, then checking
 * the stored Last Update marker and the posted notifications. A changed marker posts one
 * notification on the mpc channel whose tap opens MainActivity, and the new marker is saved. An
 * equal marker posts nothing. When a site holds only the entries page, the marker is read from it.
 * An empty site leaves the work enqueued for a retry, with the marker untouched.
 */
package com.solsavo.dembia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.common.util.concurrent.Futures;
import com.solsavo.dembia.activities.MainActivity;
import com.solsavo.dembia.host.CatalogServer;
import com.solsavo.dembia.host.Host;
import com.solsavo.dembia.util.CheckPricesWorker;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

public class CheckPricesWorkerTest extends AppTest {
    /**
     * A fresh directory for each test, deleted afterwards, holds the hand-built sites.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * The default preferences file holding Last Update, which the tests seed before the worker
     * runs and read back after.
     */
    private final SharedPreferences preferences =
            PreferenceManager.getDefaultSharedPreferences(context);

    /**
     * Runs the worker through WorkManager until it succeeds or asks to be retried.
     */
    private WorkInfo.State runWorker() throws Exception {
        // The one-element array carries the last WorkInfo seen out of the lambda, which can only
        // capture effectively final locals.
        OneTimeWorkRequest request = OneTimeWorkRequest.from(CheckPricesWorker.class);
        WorkManager.getInstance(context).enqueue(request);
        WorkInfo[] info = new WorkInfo[1];

        assertTrue(Host.waitFor(() -> {
            info[0] = Futures.getUnchecked(
                    WorkManager.getInstance(context).getWorkInfoById(request.getId()));
            // && binds tighter than ||, so this reads as finished, or as already run at least once
            // and enqueued again, which is how a retry shows.
            return info[0].getState().isFinished() || info[0].getRunAttemptCount() > 0
                    && info[0].getState() == WorkInfo.State.ENQUEUED;
        }));
        return info[0].getState();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void changedMarkerPostsTheNotificationAndIsStored() throws Exception {
        // commit writes synchronously, so this marker, which differs from the page's, is in place
        // before the worker starts.
        preferences.edit().putString("Last Update", "2019-09-01").commit();

        assertEquals(WorkInfo.State.SUCCEEDED, runWorker());
        Notification notification = notifications().get(0);
        assertEquals("mpc", notification.getChannelId());
        // The notification carries a custom content view built from the notification layout.
        assertEquals(R.layout.notification, notification.contentView.getLayoutId());
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent)
                .getSavedIntent().getComponent().getClassName());
        assertEquals("2019-09-20", preferences.getString("Last Update", null));
    }

    @Test
    public void sameMarkerPostsNothing() throws Exception {
        // Equal to the served page's marker, so the worker sees no change.
        preferences.edit().putString("Last Update", "2019-09-20").commit();

        assertEquals(WorkInfo.State.SUCCEEDED, runWorker());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void entriesPageIsTheFallbackAndNothingServedIsRetried() throws Exception {
        // A site holding only this entries page, so the worker can only find the marker there.
        File entries = new File(folder.getRoot(), "site/2019/07/mobilesentries125.html");
        entries.getParentFile().mkdirs();
        Files.writeString(entries.toPath(), "<div class=\"update\">2019-10-01</div>");
        CatalogServer.serve(folder.getRoot().toPath().resolve("site"));

        assertEquals(WorkInfo.State.SUCCEEDED, runWorker());
        assertEquals("2019-10-01", preferences.getString("Last Update", null));

        // An empty folder serves nothing. The worker asks for a retry instead of failing, and the
        // stored marker stays as it was.
        CatalogServer.serve(folder.newFolder("empty").toPath());
        assertEquals(WorkInfo.State.ENQUEUED, runWorker());
        assertEquals("2019-10-01", preferences.getString("Last Update", null));
    }
}
