/*
 * Drives MainActivity end to end against the served catalog. It covers the first start, the prices
 * dialog and its stored choice, an offline start and its retries, bottom navigation and the back
 * key, the entry specs dialog, the toolbar screens and their external links, and recreation. Every
 * check goes through what a user would meet: views, dialogs, toasts, snackbars and started
 * intents. The main looper is idled after actions, so posted transactions and dialogs take effect
 * before each assertion.
 */
package com.solsavo.dembia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.solsavo.dembia.activities.MainActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.solsavo.dembia.host.CatalogServer;
import com.solsavo.dembia.host.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.time.Duration;

public class MainActivityTest extends AppTest {

    @Test
    public void startOnlineListsTheCatalogAndTellsTheLastUpdate() throws Exception {
        MainActivity activity = start();

        // The served catalog holds three mobiles; the first row shows the first of them after
        // sorting by name.
        assertEquals(3, activity.getAllMobiles().size());
        View firstRow = list(activity, R.string.home_fragment_tag).getChildAt(0);
        assertEquals("Galaxy A50", ((TextView) firstRow.findViewById(R.id.name)).getText());
        assertEquals("4200", ((TextView) firstRow.findViewById(R.id.price)).getText());
        // On a first start the prices dialog fragment is added, since no choice has been stored
        // yet.
        assertNotNull(fragment(activity, R.string.prices_dialog_fragment_tag));

        // Gives the delayed update snackbar three seconds of looper time to appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        TextView snackbar = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("Prices updated on 2019-09-20", snackbar.getText().toString());
        // The start also stores the page's marker under the same key that CheckPricesWorker
        // compares against.
        assertEquals("2019-09-20", PreferenceManager.getDefaultSharedPreferences(context)
                .getString("Last Update", null));
    }

    @Test
    public void pricesDialogClosesOrIsNotShownAgain() throws Exception {
        start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Close only dismisses, so the stored flag is still true or absent, and either reads as
        // true.
        click(dialog.getWindow().getDecorView(), "Close");
        assertFalse(dialog.isShowing());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("Show Prices Dialog Again", true));

        // Each start builds a new activity, and the dialog shows again. Choosing Don't show again
        // removes the fragment at once, and the next start does not add it.
        MainActivity activity = start();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Don't show again");
        assertNull(fragment(activity, R.string.prices_dialog_fragment_tag));

        assertNull(fragment(start(), R.string.prices_dialog_fragment_tag));
    }

    @Test
    public void offlineStartRetriesUntilOnline() throws Exception {
        ConnectivityManager connectivity =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the app shows its offline screen instead of fetching.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        controller = Robolectric.buildActivity(MainActivity.class, Host.launcherIntent()).setup();
        View offline = controller.get().getWindow().getDecorView();

        // A typeface is applied to the offline title.
        assertNotNull(((TextView) offline.findViewById(R.id.app_name_offline)).getTypeface());
        click(offline, "Retry");
        // Retrying while still offline only shows a toast; the bottom navigation of the main
        // screen never appears.
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        assertNull(offline.findViewById(R.id.bottom_nav_view));

        // Recreated offline, it has no selection and no catalog to restore.
        MainActivity activity = controller.recreate().get();
        View screen = activity.getWindow().getDecorView();
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Connected, but the server has no catalog page: the fetch gives up.
        CatalogServer.serve(Files.createTempDirectory("site"));
        click(screen, "Retry");
        // Giving up brings the offline screen back, so its title view can be found again.
        assertTrue(Host.waitFor(() -> activity.findViewById(R.id.app_name_offline) != null));

        // Followed before the retry, so the successful fetch also syncs this row's price, as a
        // normal start does.
        follow("Redmi Note 8", "4GB / 64GB", "3000");
        CatalogServer.serve(Paths.get("stubs/site"));
        click(screen, "Retry");
        assertTrue(Host.waitFor(() -> list(activity, R.string.home_fragment_tag)
                .getAdapter().getItemCount() == 3
                && "3100".equals(column("Redmi Note 8", "price"))));
        // With no stored selection, the fetched catalog opens on the home item.
        assertEquals(R.id.bottom_nav_home,
                ((BottomNavigationView) activity.findViewById(R.id.bottom_nav_view))
                        .getSelectedItemId());
    }

    @Test
    public void bottomNavigationAndBackWalkTheScreens() throws Exception {
        MainActivity activity = start();
        BottomNavigationView bottomNav = activity.findViewById(R.id.bottom_nav_view);

        // Following is shown by hiding home, not by replacing it, so the home fragment and its
        // list survive.
        bottomNav.setSelectedItemId(R.id.bottom_nav_following);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragment(activity, R.string.following_mobs_fragment_tag).isVisible());
        assertTrue(fragment(activity, R.string.home_fragment_tag).isHidden());

        // From following, back returns to home and moves the navigation selection with it.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragment(activity, R.string.home_fragment_tag).isVisible());
        assertEquals(R.id.bottom_nav_home, bottomNav.getSelectedItemId());

        // On home, the first back press only shows a toast, and the second finishes the activity.
        activity.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void entrySpecsLinkOpensTheMobilePage() throws Exception {
        MainActivity activity = start();
        // Taps the second row of the home list; the specs dialog appears after the looper runs.
        list(activity, R.string.home_fragment_tag).getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();

        ArrayList<View> specs = new ArrayList<>();
        // The camera pair shares one line of the entry_specs text, and that line is found exactly
        // once.
        dialog.findViewsWithText(specs, "Camera: 48 MP, 20 MP", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, specs.size());
        // Full specs hands the mobile to the activity through onLinkClick, which starts a view
        // intent on the mobile's link.
        click(dialog, "Full specs");
        assertEquals(Uri.parse("https://m.gsmarena.com/nokia_7_2.php"),
                shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void aboutScreenAndFacebookPage() throws Exception {
        MainActivity activity = start();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);

        // The about screen takes the whole window: the up arrow is shown, the bottom navigation is
        // gone, and the about item is hidden so it cannot be chosen again.
        chooseMenuItem(activity, R.id.about);
        assertTrue(fragment(activity, R.string.about_fragment_tag).isVisible());
        assertTrue((activity.getSupportActionBar().getDisplayOptions()
                & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_nav_view).getVisibility());
        assertFalse(toolbar.getMenu().findItem(R.id.about).isVisible());
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Back from about returns to the home screen.
        assertTrue(fragment(activity, R.string.home_fragment_tag).isVisible());

        // The first choice starts the page's app-scheme URI. checkActivities is still off, so
        // Robolectric records the intent whether or not any activity handles it.
        chooseMenuItem(activity, R.id.facebook);
        assertEquals(Uri.parse("fb://page/1000000000000000"),
                shadowOf(activity).getNextStartedActivity().getData());
        // Without an app for fb://, the page opens in a browser.
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.facebook.com/pg/1000000000000000/"));
        // Registers a browser for the web URI only. After this, only the web intent resolves.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(web, browser);
        // With checkActivities on, starting an unresolved intent throws, so the app-scheme attempt
        // fails and the app opens the web page instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        chooseMenuItem(activity, R.id.facebook);
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void followingMenuOpensTheSettingsEntries() throws Exception {
        MainActivity activity = startOnFollowing();

        // Credits and developers reach the activity by their label text through
        // onSettingsItemSelected. Each opens a full screen, which back then leaves.
        chooseMenuItem(activity, R.id.credits);
        assertTrue(fragment(activity, R.string.credits_fragment_tag).isVisible());
        activity.onBackPressed();
        chooseMenuItem(activity, R.id.developer);
        assertTrue(fragment(activity, R.string.for_developers_fragment).isVisible());
        activity.onBackPressed();

        // Privacy policy starts a web intent at once, while contact and rate open dialogs whose
        // buttons start the intents.
        chooseMenuItem(activity, R.id.privacy_policy);
        assertEquals(Uri.parse("https://prices.example/privacy-policy.html"),
                shadowOf(activity).getNextStartedActivity().getData());
        chooseMenuItem(activity, R.id.contact_us);
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Send e-mail");
        assertEquals(Uri.parse("mailto:contact@prices.example"),
                shadowOf(activity).getNextStartedActivity().getData());
        chooseMenuItem(activity, R.id.rate_us);
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Rate");
        // checkActivities is off in this test, so the market: intent is recorded and the web
        // fallback is never taken.
        assertEquals(Uri.parse("market://details?id=com.solsavo.dembia"),
                shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void recreatedActivityKeepsItsScreenAndCatalog() throws Exception {
        MainActivity activity = startOnFollowing();
        // Follows the first catalog mobile through the activity directly, skipping the picker
        // dialog.
        activity.onAddMobile(activity.getAllMobiles().get(0));
        assertTrue(Host.waitFor(() -> activity.getDatabaseMobiles().size() == 1));

        // recreate destroys and rebuilds the activity as a configuration change would. The
        // following list must then refill from the database and keep its selected tab.
        MainActivity restored = controller.recreate().get();
        assertTrue(Host.waitFor(() -> list(restored, R.string.following_mobs_fragment_tag)
                .getAdapter().getItemCount() == 1));
        assertEquals(R.id.bottom_nav_following,
                ((BottomNavigationView) restored.findViewById(R.id.bottom_nav_view))
                        .getSelectedItemId());
        // A new fetch would have added the catalog again.
        assertEquals(3, restored.getAllMobiles().size());
    }
}
