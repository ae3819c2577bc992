/*
 * Tests following. Adding a mobile through the picker stores its full catalog row and schedules
 * the unique Check Prices work. Deleting the only followed mobile removes its row and cancels that
 * work. Starting the app syncs followed rows with the catalog, updating prices and marking mobiles
 * the page no longer lists.
 */
package com.solsavo.dembia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AlertDialog;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.common.util.concurrent.Futures;
import com.solsavo.dembia.activities.MainActivity;
import com.solsavo.dembia.host.Host;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

public class FollowingTest extends AppTest {

    /**
     * The state of the first Check Prices unique work, or null when none was ever enqueued.
     */
    private WorkInfo.State checkPricesState() {
        List<WorkInfo> work = Futures.getUnchecked(
                WorkManager.getInstance(context).getWorkInfosForUniqueWork("Check Prices"));
        return work.isEmpty() ? null : work.get(0).getState();
    }

    @Test
    public void addControlFollowsAPickedMobile() throws Exception {
        MainActivity activity = startOnFollowing();
        // Opens the picker through the add control, then clicks its item at position 1, the second
        // catalog mobile.
        click(activity.getWindow().getDecorView(), "Follow a mobile");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);

        assertTrue(Host.waitFor(() -> list(activity, R.string.following_mobs_fragment_tag)
                .getAdapter().getItemCount() == 1));
        // The stored row holds the catalog's values, including spec fields that the picker never
        // showed.
        assertEquals("4500", column("Nokia 7.2", "price"));
        assertEquals("10 W", column("Nokia 7.2", "battery2"));
        assertEquals(WorkInfo.State.ENQUEUED, checkPricesState());
    }

    @Test
    public void deleteControlUnfollows() throws Exception {
        // Seeded directly, so only name, other and price are set and the other columns are empty
        // strings.
        follow("Galaxy A50", "4GB / 128GB", "4200");
        MainActivity activity = startOnFollowing();
        assertTrue(Host.waitFor(() -> list(activity, R.string.following_mobs_fragment_tag)
                .getAdapter().getItemCount() == 1));
        assertEquals(WorkInfo.State.ENQUEUED, checkPricesState());

        // Delete exists only because the following list has a delete listener. click takes the
        // first row's control.
        click(list(activity, R.string.following_mobs_fragment_tag), "Delete");
        assertTrue(Host.waitFor(() -> list(activity, R.string.following_mobs_fragment_tag)
                .getAdapter().getItemCount() == 0));
        assertNull(column("Galaxy A50", "price"));
        // Cancellation is awaited on its own, since it can come after the row's removal.
        assertTrue(Host.waitFor(() -> checkPricesState() == WorkInfo.State.CANCELLED));
    }

    @Test
    public void startSyncsPricesOfFollowedMobiles() throws Exception {
        // Out of order on the page: found only once the catalog is sorted.
        follow("Redmi Note 8", "4GB / 64GB", "3000", "Xiaomi", "Available");
        // Not on the served page, so the sync marks its status instead of deleting the row.
        follow("Old Phone", "2GB / 16GB", "999", "Nobody", "Available");
        start();

        assertTrue(Host.waitFor(() -> "3100".equals(column("Redmi Note 8", "price"))
                && "No longer listed".equals(column("Old Phone", "status"))));
        assertEquals("Available", column("Redmi Note 8", "status"));
    }
}
