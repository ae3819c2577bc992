/*
 * Base class for the Robolectric tests. Before each test it serves the catalog from stubs/site and
 * starts the host's providers. After each test it tears down the last activity and clears static
 * singletons, which would otherwise carry over to the next test's new application. Subclasses
 * drive the UI through helpers that idle the main looper after every action. They seed and check
 * the followed-mobile table directly through DatabaseHelper, bypassing the app's own code for
 * setup and assertions.
 */
package com.solsavo.dembia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.startup.AppInitializer;
import androidx.work.impl.WorkManagerImpl;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.solsavo.dembia.activities.MainActivity;
import com.solsavo.dembia.host.CatalogServer;
import com.solsavo.dembia.host.Host;
import com.solsavo.dembia.util.DatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;

/**
 * Starts the app as its host does, against the stub server serving the sample site.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * The application Robolectric creates for this test. The app uses the same one, so preferences
     * and database rows written here are the ones it reads.
     */
    protected final Context context = RuntimeEnvironment.getApplication();
    /**
     * Kept so resetSingletons can tear down whichever activity the test started last; it stays
     * null if the test started none.
     */
    protected ActivityController<MainActivity> controller;

    @Before
    public void startHost() throws Exception {
        // Runs before every test, so a test that serves another folder changes only that test.
        CatalogServer.serve(Paths.get("stubs/site"));
        Host.startProviders();
    }

    @After
    public void resetSingletons() {
        // Cancels the app's database tasks, so that none reaches the next test's WorkManager.
        if (controller != null)
            controller.pause().stop().destroy();
        // Robolectric keeps static fields from one test to the next, but gives each a new app.
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        // Clears DatabaseHelper's cached instance, which would otherwise still hold the previous
        // test's application context and database.
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
    }

    /**
     * Launches MainActivity from the launcher and waits until the home screen lists the catalog.
     */
    protected MainActivity start() throws InterruptedException {
        // setup runs the activity through create, start and resume, so its fragments exist before
        // the wait below.
        controller = Robolectric.buildActivity(MainActivity.class, Host.launcherIntent()).setup();
        MainActivity activity = controller.get();
        // The catalog arrives asynchronously. Any row in the home adapter means the fetch finished
        // and HomeFragment.onMobilesLoaded ran.
        assertTrue(Host.waitFor(() -> list(activity, R.string.home_fragment_tag)
                .getAdapter().getItemCount() > 0));
        return activity;
    }

    /**
     * Starts the app, then selects the following screen in the bottom navigation.
     */
    protected MainActivity startOnFollowing() throws InterruptedException {
        MainActivity activity = start();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_nav_view))
                .setSelectedItemId(R.id.bottom_nav_following);
        // Runs the fragment switch posted by the selection before returning.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Both list screens use the same mobile_list id, so the search is limited to the chosen
     * fragment's view, not the whole activity.
     */
    protected static RecyclerView list(MainActivity activity, int tag) {
        return fragment(activity, tag).getView().findViewById(R.id.mobile_list);
    }

    protected static Fragment fragment(MainActivity activity, int tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(activity.getString(tag));
    }

    /**
     * findViewsWithText matches case-insensitive substrings, so only exact matches are kept. For
     * example, asking for Close would otherwise also catch a Close all label. The first exact
     * match is clicked; with none, get(0) throws and the test fails.
     */
    protected static void click(View parent, String text) {
        ArrayList<View> views = new ArrayList<>();
        parent.findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        views.removeIf(view -> !((TextView) view).getText().toString().equals(text));
        views.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Chooses an item of the toolbar's menu, which takes the shown screen's items on a frame.
     */
    protected static void chooseMenuItem(MainActivity activity, int id) {
        // Idles one second first so the toolbar menu has been rebuilt with the current screen's
        // items; otherwise the id may not be found.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Inserts one followed row straight into the table. The given values fill the fifteen columns
     * in order, and missing trailing ones become empty strings; three values, for example, set
     * name, other and price and leave brand onward empty.
     */
    protected void follow(String... columns) {
        ContentValues values = new ContentValues();
        String[] names = {"name", "other", "price", "brand", "status", "thumbnail", "link",
                "display1", "display2", "camera1", "camera2", "cpu1", "cpu2", "battery1", "battery2"};

        for (int i = 0; i < names.length; i++)
            values.put(names[i], i < columns.length ? columns[i] : "");
        DatabaseHelper.getInstance(context).getWritableDatabase().insert("mobiles", null, values);
    }

    /**
     * Returns one column of the first row with this name, or null when no such row exists. The
     * column name is spliced into the SQL text, so it must be one of the table's column names.
     */
    protected String column(String name, String column) {
        try (Cursor cursor = DatabaseHelper.getInstance(context).getReadableDatabase()
                .rawQuery("SELECT " + column + " FROM mobiles WHERE name = ?", new String[]{name})) {
            return cursor.moveToNext() ? cursor.getString(0) : null;
        }
    }
}
