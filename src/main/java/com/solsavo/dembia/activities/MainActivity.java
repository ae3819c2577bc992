/*
 * Runs a phone catalog app's single screen: when a network is available it downloads and parses a
 * catalog page into a sorted list, and it keeps a local SQLite table of followed phones in step
 * with that list. The load runs as a chain: FetchMobilesTask fills allMobiles, LoadMobilesTask
 * reads the followed rows into databaseMobiles, syncPrices queues a database update for each
 * changed or missing phone, and ReloadFollowingTask rereads the table and refreshes the following
 * screen. Screens are fragments that are added once and then shown or hidden, with fragmentTags
 * acting as a back stack. Flags such as homeRefreshPending and followingRefreshPending record
 * results that arrived before the fragment that needs them existed. Without a connection the
 * activity shows an offline layout until a retry succeeds.
 */
package com.solsavo.dembia.activities;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import app.ui.main.adapters.MobileListAdapter;
import app.ui.main.fragments.AboutFragment;
import app.ui.main.fragments.ContactUsDialogFragment;
import app.ui.main.fragments.CreditsFragment;
import app.ui.main.fragments.DevelopersFragment;
import app.ui.main.fragments.EntrySpecsDialogFragment;
import app.ui.main.fragments.FollowingFragment;
import app.ui.main.fragments.HomeFragment;
import app.ui.main.fragments.PricesDialogFragment;
import app.ui.main.fragments.RateUsDialogFragment;
import app.ui.main.models.FragmentHolder;
import app.ui.main.models.Mobile;

import com.solsavo.dembia.R;
import com.solsavo.dembia.util.CheckPricesWorker;
import com.solsavo.dembia.util.DatabaseHelper;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.Snackbar;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Implements Runnable so that run() can be posted to rootView to show the last-update Snackbar
 * after a delay.
 */
public class MainActivity extends AppCompatActivity implements PricesDialogFragment.Listener,
        BottomNavigationView.OnNavigationItemSelectedListener, EntrySpecsDialogFragment.OnLinkClickListener,
        MobileListAdapter.OnMobileDeleteListener, FollowingFragment.Listener,
        Runnable {

    /**
     * Used to style the app name in both the online and the offline layouts.
     */
    Typeface typeface;
    /**
     * Set only when FetchMobilesTask fails; the next loadContent then reattaches the saved
     * contentView instead of inflating the layout again.
     */
    private boolean offlineMode;
    /**
     * The fetch in progress, or null once its onPostExecute has run; onDestroy cancels it.
     */
    private FetchMobilesTask loadTask = null;
    /**
     * When true, run() posts itself again three seconds later instead of showing the Snackbar, and
     * then clears the flag.
     */
    private boolean firstRunUpdateCheck;
    private HomeFragment homeFragment;
    private FollowingFragment followingFragment;
    private AboutFragment aboutFragment;
    private CreditsFragment creditsFragment;
    private DevelopersFragment developersFragment;
    private View rootView;
    /**
     * Read and written here only through setUpdatesPending and isUpdatesPending.
     */
    private boolean updatesPending;
    /**
     * -1 means no bottom navigation selection was restored from a saved state.
     */
    private int selectedNavItemId = -1;
    /**
     * Root of activity_main, kept so that a retry after a failed fetch can put the same view tree
     * back.
     */
    private View contentView;
    /**
     * Set when catalog data is ready but HomeFragment does not exist yet; exposed through
     * isHomeRefreshPending.
     */
    private boolean homeRefreshPending;
    /**
     * Set when the followed list was reloaded before FollowingFragment existed; exposed through
     * isFollowingRefreshPending.
     */
    private boolean followingRefreshPending;
    private BottomNavigationView bottomNavView;
    private DatabaseHelper databaseHelper = null;
    /**
     * The most recently started database task; each new task overwrites it, so onDestroy cancels
     * only the latest one.
     */
    private AsyncTask currentTask = null;
    /**
     * True when onCreate received a saved Bundle; loadContent resets it when the saved catalog is
     * empty and a fresh fetch is needed.
     */
    private boolean restoredFromState;
    /**
     * Marks a restore that happened while offline, so the next tab selection detaches and
     * reattaches the restored fragment.
     */
    private boolean offlineRestorePending;
    /**
     * While true, selecting the home tab looks up the fragment the FragmentManager restored
     * instead of creating a second one.
     */
    private boolean homeRestorePending;
    private boolean followingRestorePending;
    /**
     * Followed phones read from the mobiles table; loadMobilesFromDatabase clears and refills it
     * on a background thread.
     */
    private ArrayList<Mobile> databaseMobiles;
    /**
     * Parsed catalog kept in natural order, which the binary search in syncPrices depends on.
     */
    private ArrayList<Mobile> allMobiles;
    /**
     * One holder per fragment added to the container; showFragment walks it to show one fragment
     * and hide the rest.
     */
    private ArrayList<FragmentHolder> fragmentHolders;
    private String lastUpdate; // A String denoting the date of the last update
    // of the mobiles list.
    private ActionBar supportActionBar;
    /**
     * Back stack of screen tags, with the current screen last; onBackPressed pops from the end.
     */
    private ArrayList<String> fragmentTags;
    private SharedPreferences preferences;
    /**
     * Second item of the toolbar menu; it stays null until onCreateOptionsMenu runs.
     */
    private MenuItem optionsMenuItem;
    /**
     * Counts back presses at the bottom of the stack: the first shows a toast, the second exits;
     * popping a screen resets it.
     */
    private int backPressCount;

    /*
     * Show the Fragment identified by the tag parameter, hide all the others
     * and adjust the toolbar and the bottom navigation accordingly.
     */
    private void showFragment(String tag) {
        // Toolbar setup per tag: home and following show the options item with no up arrow and
        // show the bottom bar; the mobile screen keeps the item but adds the up arrow and hides
        // the bar; about, credits and developers also hide the item. An unknown tag changes no
        // toolbar state, yet the loop below still hides every fragment.
        if (tag.equals(getString(R.string.home_fragment_tag))) {
            if (optionsMenuItem != null)
                optionsMenuItem.setVisible(true);
            // supportActionBar must already be set, which is why loadContent sets the toolbar
            // before selectInitialNavItem leads here.
            supportActionBar.setDisplayHomeAsUpEnabled(false);
            showBottomNav();
        } else if (tag.equals(getString(R.string.following_mobs_fragment_tag))) {
            if (optionsMenuItem != null)
                optionsMenuItem.setVisible(true);
            supportActionBar.setDisplayHomeAsUpEnabled(false);
            showBottomNav();
        } else if (tag.equals(getString(R.string.mobile_fragment_tag))) {
            if (optionsMenuItem != null)
                optionsMenuItem.setVisible(true);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            hideBottomNav();
        } else if (tag.equals(getString(R.string.about_fragment_tag))) {
            if (optionsMenuItem != null)
                optionsMenuItem.setVisible(false);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            hideBottomNav();
        } else if (tag.equals(getString(R.string.credits_fragment_tag))) {
            if (optionsMenuItem != null)
                optionsMenuItem.setVisible(false);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            hideBottomNav();
        } else if (tag.equals(getString(R.string.for_developers_fragment))) {
            if (optionsMenuItem != null)
                optionsMenuItem.setVisible(false);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            hideBottomNav();
        }

        // Each holder gets its own transaction; only the holder whose tag matches is shown. With
        // three holders, for example, three transactions are committed: one show and two hides.
        for (int i = 0; i < fragmentHolders.size(); i++) {
            FragmentHolder holder = fragmentHolders.get(i);

            FragmentTransaction transaction;
            // Show the fragment with the matching tag and hide the others.
            if (tag.equals(holder.getTag())) {
                transaction = getSupportFragmentManager().beginTransaction();
                transaction.show(holder.getFragment());
            } else {
                transaction = getSupportFragmentManager().beginTransaction();
                transaction.hide(holder.getFragment());
            }

            transaction.commit();
        }

        Menu menu = bottomNavView.getMenu();

        // Items 0 and 1 are taken to be home and following, so going back to a tab also moves the
        // bottom bar highlight; other tags leave the check as it was.
        if (tag.equals(getString(R.string.home_fragment_tag)))
            menu.getItem(0).setChecked(true);
        else if (tag.equals(getString(R.string.following_mobs_fragment_tag)))
            menu.getItem(1).setChecked(true);
    }

    private void hideBottomNav() {
        if (bottomNavView != null)
            bottomNavView.setVisibility(View.GONE);
    }

    /*
     * Select the previously selected item if one was restored. Otherwise select
     * the home item when the application was launched via the launcher icon and
     * the following item in any other case.
     */
    private void selectInitialNavItem() {
        // The listener is set before setSelectedItemId so that the selection call reaches
        // onNavigationItemSelected, which creates and shows the fragment.
        bottomNavView.setOnNavigationItemSelectedListener(this);

        Intent intent = getIntent();

        if (intent != null) {
            Set<String> categories = intent.getCategories();

            // A launch counts as coming from the launcher only with ACTION_MAIN and
            // CATEGORY_LAUNCHER; any other intent defaults to the following tab.
            boolean launchedFromLauncher = Intent.ACTION_MAIN
                    .equals(intent.getAction())
                    && categories != null
                    && categories
                    .contains(Intent.CATEGORY_LAUNCHER);

            if (launchedFromLauncher) {
                if (selectedNavItemId != -1)
                    bottomNavView.setSelectedItemId(selectedNavItemId);
                else
                    bottomNavView.setSelectedItemId(R.id.bottom_nav_home);
            } else {
                if (selectedNavItemId != -1)
                    bottomNavView.setSelectedItemId(selectedNavItemId);
                else
                    bottomNavView.setSelectedItemId(R.id.bottom_nav_following);
            }
        }
    }

    private void showBottomNav() {
        if (bottomNavView != null)
            bottomNavView.setVisibility(View.VISIBLE);
    }

    private void loadContent() {
        // Online path: build the main layout and choose between reusing the restored catalog and
        // fetching it again.
        if (!offlineMode) {
            setContentView(R.layout.activity_main);
            contentView = findViewById(R.id.activity_main);

            // A restored activity that already has allMobiles from the saved state skips the fetch
            // and only reloads the followed list from the database. One saved before any fetch
            // succeeded has an empty list, so it fetches and syncs prices as a fresh start does.
            if (restoredFromState && !allMobiles.isEmpty()) {
                // The flag tells HomeFragment, created by the tab selection below, to load from
                // the restored list; LoadMobilesTask then sees restoredFromState and skips
                // syncPrices.
                homeRefreshPending = true;
                startLoadTask();
            } else {
                // Cleared so that LoadMobilesTask, started after this fetch, runs syncPrices
                // instead of treating the start as a restore.
                restoredFromState = false;
                loadTask = new FetchMobilesTask();
                loadTask.execute();

                // Makes run() wait once before showing the last update
                // Snackbar.
                firstRunUpdateCheck = true;

                // The key defaults to true, so the dialog appears until onDontShowAgain stores
                // false.
                if (preferences.getBoolean("Show Prices Dialog Again", true)) {
                    PricesDialogFragment pricesDialog = new PricesDialogFragment();
                    pricesDialog.show(getSupportFragmentManager(),
                            getString(R.string.prices_dialog_fragment_tag));
                }
            }

            // Must come before selectInitialNavItem, since showFragment dereferences
            // supportActionBar and bottomNavView.
            setSupportActionBar(findViewById(R.id.toolbar));
            supportActionBar = getSupportActionBar();

            rootView = findViewById(android.R.id.content);
            bottomNavView = findViewById(R.id.bottom_nav_view);

            selectInitialNavItem();

            if (supportActionBar != null)
                supportActionBar.setDisplayShowTitleEnabled(false);

            // Style the app name with the custom font.
            TextView appName = findViewById(R.id.app_name);
            appName.setTypeface(typeface);
            appName.setTextColor(getResources().getColor(R.color.priceColor));
        } else {
            // Reached after a failed fetch, when the offline layout is showing; contentView still
            // holds the activity_main tree from the first online load, so it is reattached and the
            // fetch is retried.
            setContentView(contentView);
            loadTask = new FetchMobilesTask();
            loadTask.execute();
        }
    }

    @Override
    public void onDontShowAgain(DialogFragment dialog) {
        SharedPreferences.Editor editor = preferences.edit();
        // Same key that loadContent reads, so the prices dialog stays hidden on later launches.
        editor.putBoolean("Show Prices Dialog Again", false);
        editor.apply();

        dialog.dismiss();
    }

    @Override
    public void onLinkClick(EntrySpecsDialogFragment dialog, Mobile mobile) {
        dialog.dismiss();

        Intent browsingIntent = new Intent(Intent.ACTION_VIEW);
        // The mobile's link is appended as a path to the site's mobile base URL.
        browsingIntent.setData(Uri.parse("https://m.gsmarena.com/" +
                mobile.getLink()));
        startActivity(browsingIntent);
    }

    @Override
    public void onMobileDelete(Mobile mobile) {
        deleteMobile(mobile);
    }

    @Override
    public void onSettingsItemSelected(String item) {
        // Credits and developers follow the same pattern: create and register the fragment the
        // first time, and on later selections only push its tag again so that back returns to the
        // previous screen.
        if (item.equals(getString(R.string.credits))) {
            if (creditsFragment == null) {
                creditsFragment = new CreditsFragment();
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.fragment_container, creditsFragment,
                        getString(R.string.credits_fragment_tag));
                transaction.commit();

                fragmentTags.add(getString(R.string.credits_fragment_tag));
                fragmentHolders.add(new FragmentHolder(creditsFragment,
                        getString(R.string.credits_fragment_tag)));
            } else
                fragmentTags.add(getString(R.string.credits_fragment_tag));
            showFragment(getString(R.string.credits_fragment_tag));
        } else if (item.equals(getString(R.string.developer))) {
            if (developersFragment == null) {
                developersFragment = new DevelopersFragment();
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.fragment_container, developersFragment,
                        getString(R.string.for_developers_fragment));
                transaction.commit();

                fragmentTags.add(getString(R.string.for_developers_fragment));
                fragmentHolders.add(new FragmentHolder(developersFragment,
                        getString(R.string.for_developers_fragment)));
            } else
                fragmentTags.add(getString(R.string.for_developers_fragment));
            showFragment(getString(R.string.for_developers_fragment));
        } else if (item.equals(getString(R.string.privacy_policy))) {
            // Privacy policy and contact leave the fragment stack alone: one opens a browser
            // intent, the other a dialog.
            Intent privacyPolicyIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(getString(R.string.privacy_policy_url)));
            startActivity(privacyPolicyIntent);
        } else if (item.equals(getString(R.string.contact_us))) {
            ContactUsDialogFragment dialog = new ContactUsDialogFragment();
            dialog.show(getSupportFragmentManager(),
                    getString(R.string.contact_us_dialog_fragment));
        }
    }

    public void setUpdatesPending(boolean updatesPending) {
        this.updatesPending = updatesPending;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        FragmentTransaction transaction;

        switch (menuItem.getItemId()) {
            case R.id.bottom_nav_home:
                // After a state restore, reuse the fragment kept by the
                // FragmentManager and re-attach it if the activity was
                // restored without a connection.
                if (homeRestorePending) {
                    // After a restore the FragmentManager has already recreated the fragment under
                    // its tag, so it is looked up here instead of added a second time.
                    homeRestorePending = false;
                    homeFragment = (HomeFragment) getSupportFragmentManager()
                            .findFragmentByTag(getString(R.string
                                    .home_fragment_tag));

                    if (homeFragment != null) {
                        // Detaching and then attaching rebuilds the fragment's view, which was
                        // created while the activity showed the offline layout.
                        if (offlineRestorePending) {
                            transaction = getSupportFragmentManager().beginTransaction();
                            transaction.detach(homeFragment);
                            transaction.attach(homeFragment);
                            transaction.commit();
                        }

                        // fragmentHolders starts empty in every onCreate, so the restored fragment
                        // has to be registered again for showFragment to reach it.
                        fragmentHolders.add(new FragmentHolder(
                                homeFragment,
                                getString(R.string.home_fragment_tag)));
                    }
                }

                // Reached on the first selection, or when no fragment was restored under the tag.
                if (homeFragment == null) {
                    homeFragment = new HomeFragment();
                    transaction = getSupportFragmentManager().beginTransaction();
                    transaction.add(R.id.fragment_container,
                            homeFragment,
                            getString(R.string.home_fragment_tag));
                    transaction.commit();

                    fragmentTags.add(getString(R.string
                            .home_fragment_tag));
                    fragmentHolders.add(new FragmentHolder(
                            homeFragment,
                            getString(R.string.home_fragment_tag)));
                } else {
                    // Removing and then re-adding moves the tag to the top of the stack, so it
                    // appears once. For example, [home, following] becomes [following, home] after
                    // home is selected, and back then returns to following.
                    fragmentTags.remove(getString(R.string
                            .home_fragment_tag));
                    fragmentTags.add(getString(R.string
                            .home_fragment_tag));
                }
                showFragment(getString(R.string.home_fragment_tag));
                break;
            case R.id.bottom_nav_following:
                if (followingRestorePending) {
                    followingRestorePending = false;
                    followingFragment = (FollowingFragment) getSupportFragmentManager()
                            .findFragmentByTag(getString(R.string
                                    .following_mobs_fragment_tag));

                    if (followingFragment != null) {
                        if (offlineRestorePending) {
                            transaction = getSupportFragmentManager().beginTransaction();
                            transaction.detach(followingFragment);
                            transaction.attach(followingFragment);
                            transaction.commit();
                        }

                        fragmentHolders.add(new FragmentHolder(
                                followingFragment,
                                getString(R.string.following_mobs_fragment_tag)));
                    }
                }

                if (followingFragment == null) {
                    followingFragment = new FollowingFragment();
                    transaction = getSupportFragmentManager().beginTransaction();
                    transaction.add(R.id.fragment_container,
                            followingFragment,
                            getString(R.string.following_mobs_fragment_tag));
                    transaction.commit();

                    fragmentTags.add(getString(R.string
                            .following_mobs_fragment_tag));
                    fragmentHolders.add(new FragmentHolder(
                            followingFragment,
                            getString(R.string.following_mobs_fragment_tag))
                    );
                } else {
                    fragmentTags.remove(getString(R.string
                            .following_mobs_fragment_tag));
                    fragmentTags.add(getString(R.string
                            .following_mobs_fragment_tag));
                }
                showFragment(getString(R.string.following_mobs_fragment_tag));
                break;
            default:
                return false;
        }
        // Returning false keeps the view from marking the item itself; showFragment sets the
        // checked item instead.
        return false;
    }

    @Override
    public void onAddMobile(Mobile mobile) {
        insertMobile(mobile);
    }

    @Override
    public void onRateUsRequested() {
        RateUsDialogFragment dialog = new RateUsDialogFragment();
        dialog.show(getSupportFragmentManager(), getString(R.string.rate_us_dialog_fragment));
    }

    public void deleteMobile(Mobile mobile) {
        // Only name and other are stored, because DeleteMobileTask matches rows on just these two
        // columns.
        ContentValues values = new ContentValues(2);
        values.put("name", mobile.getName());
        values.put("other", mobile.getOther());

        currentTask = new DeleteMobileTask()
                .execute(values);
    }

    /**
     * Insert the mobile into the database.
     *
     * @param mobile The mobile to be inserted.
     */
    public void insertMobile(Mobile mobile) {
        // Keys name the columns here, but loadMobilesFromDatabase reads the rows back by column
        // position, so the table's column order decides how values map back onto a Mobile.
        ContentValues values = new ContentValues(15);
        values.put("name", mobile.getName());
        values.put("other", mobile.getOther());
        values.put("price", mobile.getPrice());
        values.put("brand", mobile.getBrand());
        values.put("status", mobile.getStatus());
        values.put("thumbnail", mobile.getThumbnail());
        values.put("link", mobile.getLink());
        values.put("display1", mobile.getDisplay1());
        values.put("display2", mobile.getDisplay2());
        values.put("camera1", mobile.getCamera1());
        values.put("camera2", mobile.getCamera2());
        values.put("cpu1", mobile.getCpu1());
        values.put("cpu2", mobile.getCpu2());
        values.put("battery1", mobile.getBattery1());
        values.put("battery2", mobile.getBattery2());

        currentTask = new InsertMobileTask()
                .execute(values);
    }

    /**
     * Show a DialogFragment with the entry specifications of the given phone.
     *
     * @param mobile The mobile whose specifications are shown.
     */
    public void showEntrySpecs(Mobile mobile) {
        EntrySpecsDialogFragment dialog = new EntrySpecsDialogFragment();
        Bundle arguments = new Bundle();
        // The mobile goes to the dialog as a Parcelable argument under the intent_mobile_entry
        // key.
        arguments.putParcelable(getString(R.string.intent_mobile_entry),
                mobile);
        dialog.setArguments(arguments);
        dialog.show(getSupportFragmentManager(),
                getString(R.string.entry_specs_dialog_fragment_tag));
    }

    /**
     * Update the price of the database entry that has the same name and the
     * same other as the parameter mobile.
     *
     * @param mobile The mobile whose database entry will be updated.
     */
    public void updateMobilePrice(Mobile mobile) {
        // Name and other select the row. They are written back unchanged alongside the new price
        // and status.
        ContentValues values = new ContentValues();
        values.put("name", mobile.getName());
        values.put("other", mobile.getOther());
        values.put("price", mobile.getPrice());
        values.put("status", mobile.getStatus());

        // Queued on the same task chain as the other database tasks; it rereads nothing when it
        // finishes.
        currentTask = new UpdateMobileTask()
                .execute(values);
    }

    public ArrayList<Mobile> getAllMobiles() {
        // Returns the field itself, which FetchMobilesTask fills from a background thread.
        return allMobiles;
    }


    public ArrayList<Mobile> getDatabaseMobiles() {
        return databaseMobiles;
    }

    public View getRootView() {
        return rootView;
    }

    @Override
    public void onBackPressed() {
        // lastIndex is -1 for an empty stack, 0 for one screen, and higher when there is a screen
        // to go back to.
        int lastIndex = fragmentTags.size() - 1;

        // Example: with [home, about], home is shown, about is removed and the stack becomes
        // [home], with the exit count reset.
        if (lastIndex > 0) {
            String last = fragmentTags.get(lastIndex);
            showFragment(fragmentTags.get(lastIndex - 1));
            fragmentTags.remove(last);
            backPressCount = 0;
        } else if (lastIndex == 0) {
            String last = fragmentTags.get(lastIndex);

            if (last.equals(getString(R.string.home_fragment_tag)))
                homeFragment.handleBackPress();

            backPressCount++;

            if (backPressCount == 1)
                Toast.makeText(this, R.string.more_click_exit,
                        Toast.LENGTH_SHORT)
                        .show();
        } else if (lastIndex == -1) {
            // Empty stack, for example while only the offline layout has ever been shown.
            backPressCount++;

            if (backPressCount == 1)
                Toast.makeText(this, R.string.more_click_exit,
                        Toast.LENGTH_SHORT)
                        .show();
        }

        // Only the second consecutive press at the root reaches the default handling, which
        // finishes the activity.
        if (backPressCount >= 2)
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so that the theme is in place before any views are created.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Fresh lists on every creation; a restore then replaces allMobiles with the saved
        // catalog.
        allMobiles = new ArrayList<>();
        databaseMobiles = new ArrayList<>();
        fragmentTags = new ArrayList<>();
        fragmentHolders = new ArrayList<>();
        backPressCount = 0;
        typeface = Typeface.createFromAsset(getAssets(),
                "fonts/ethnocentric rg.ttf");

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        if (savedInstanceState != null) {
            restoredFromState = true;
            selectedNavItemId = savedInstanceState.getInt(
                    getString(R.string.bottom_navigation_bar_item_selected_before_cg), -1);
            homeRestorePending = true;
            followingRestorePending = true;

            // Brings back the catalog saved in onSaveInstanceState, so that loadContent can skip
            // the download.
            allMobiles = savedInstanceState
                    .getParcelableArrayList(getString(R.string.all_mobiles));
        }

        // Shared helper obtained with the application context; onDestroy and a failed fetch close
        // it.
        databaseHelper = DatabaseHelper.getInstance(getApplicationContext());

        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService
                        (Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = null;

        if (connectivityManager != null)
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        // A network that is still connecting counts as connected, so the load is attempted right
        // away.
        boolean connected = activeNetworkInfo != null && activeNetworkInfo
                .isConnectedOrConnecting();

        if (connected)
            loadContent();
        else {
            if (restoredFromState) {
                // Restored while offline: the first tab selection after reconnecting rebuilds the
                // restored fragments' views.
                offlineRestorePending = true;
            }

            // Offline screen; a later connection goes through setOnRetryConnection, which calls
            // loadContent.
            setContentView(R.layout.no_internet);

            // Style the app name with the custom font.
            TextView appName = findViewById(R.id.app_name_offline);
            appName.setTypeface(typeface);
            appName.setTextColor(getResources().getColor(R.color.priceColor));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar_menu, menu);

        // Forces icons to show next to the items in the overflow menu.
        if (menu instanceof MenuBuilder) {
            MenuBuilder menuBuilder = (MenuBuilder) menu;
            menuBuilder.setOptionalIconsVisible(true);
        }

        // toolbar_menu must contain at least two items; showFragment toggles this one per screen.
        optionsMenuItem = menu.getItem(1);

        return true;
    }

    @Override
    protected void onDestroy() {
        // cancel(false) does not interrupt the worker thread; the tasks poll isCancelled in their
        // loops instead.
        if (currentTask != null)
            currentTask.cancel(false);

        if (loadTask != null)
            loadTask.cancel(false);

        if (databaseHelper != null)
            databaseHelper.close();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        FragmentTransaction transaction;

        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar up arrow behaves exactly like the back button.
                onBackPressed();
                return true;
            case R.id.about:
                // Same lazy create-and-register pattern as the credits screen, with the tag pushed
                // again on reuse.
                if (aboutFragment == null) {
                    aboutFragment = new AboutFragment();
                    transaction = getSupportFragmentManager().beginTransaction();
                    transaction.add(R.id.fragment_container,
                            aboutFragment,
                            getString(R.string.about_fragment_tag));
                    transaction.commit();

                    fragmentTags.add(getString(R.string
                            .about_fragment_tag));
                    fragmentHolders.add(new FragmentHolder(
                            aboutFragment,
                            getString(R.string.about_fragment_tag)));
                } else
                    fragmentTags.add(getString(R.string
                            .about_fragment_tag));
                showFragment(getString(R.string.about_fragment_tag));
                return true;
            case R.id.facebook:
                openFacebookPage();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // bottomNavView is null when the activity never left the offline layout; nothing is saved
        // then, and a restore falls back to -1.
        if (bottomNavView != null)
            outState.putInt(
                    getString(R.string.bottom_navigation_bar_item_selected_before_cg),
                    bottomNavView.getSelectedItemId());
        // Saving the parsed catalog lets a recreated activity skip downloading and parsing it
        // again.
        outState.putParcelableArrayList(getString(R.string.all_mobiles), allMobiles);
        super.onSaveInstanceState(outState);
    }

    public boolean isFollowingRefreshPending() {
        return followingRefreshPending;
    }

    public boolean isRestoredFromState() {
        return restoredFromState;
    }

    public boolean isUpdatesPending() {
        return updatesPending;
    }

    /*
     * Show a Snackbar with the date of the last update. After the first fetch
     * the Snackbar is postponed once by 3 seconds.
     */
    @Override
    public void run() {
        // FetchMobilesTask calls this directly; with the flag still set from a fresh load it only
        // reposts itself, so the Snackbar appears three seconds later on the second call.
        if (!firstRunUpdateCheck) {
            StringBuilder message = new StringBuilder();
            message.append(getString(R.string.update_phrase))
                    .append(" ")
                    .append(lastUpdate);
            Snackbar.make(rootView, message.toString(),
                    Snackbar.LENGTH_LONG).show();
            // Drops any other pending post of this runnable, so a single update Snackbar is shown.
            rootView.removeCallbacks(this);
        } else {
            rootView.postDelayed(this, 3000);
            firstRunUpdateCheck = false;
        }
    }

    public boolean isHomeRefreshPending() {
        return homeRefreshPending;
    }

    public void setOnRetryConnection(View view) {
        // Same connection test as onCreate; with no connection only a toast appears and the
        // offline layout stays.
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getApplicationContext().getSystemService
                        (Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = null;

        if (connectivityManager != null)
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        boolean connected = activeNetworkInfo != null && activeNetworkInfo
                .isConnectedOrConnecting();

        if (connected) {
            loadContent();
        } else {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.no_connection),
                    Toast.LENGTH_SHORT).show();
        }
    }

    public void startLoadTask() {
        currentTask = new LoadMobilesTask()
                .execute();
    }

    public void openFacebookPage() {
        try {
            Intent facebookAppIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("fb://page/1000000000000000"));
            startActivity(facebookAppIntent);
        } catch (ActivityNotFoundException noFacebookException) {
            Intent facebookWebIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.facebook" +
                            ".com/pg/1000000000000000/"));
            startActivity(facebookWebIntent);
        }
    }

    public void syncPrices() {
        // Runs on the UI thread once LoadMobilesTask has filled databaseMobiles, and needs
        // allMobiles sorted, since binarySearch on an unsorted list gives no reliable index.
        for (Mobile mob : databaseMobiles) {
            // A null comparator means natural ordering, the order FetchMobilesTask sorts
            // allMobiles in.
            int index = Collections.binarySearch(allMobiles, mob, null);

            // Found: the row is rewritten only when the catalog price differs. For example, a
            // followed phone stored at 100 and listed at 90 gets its row updated to 90 with the
            // catalog's status.
            if (index >= 0) {
                Mobile currentMob = allMobiles.get(index);

                if (!currentMob.getPrice().equals(mob.getPrice()))
                    updateMobilePrice(currentMob);
            } else {
                // Not in the catalog: the status becomes the not-found phrase, and the row is
                // written back with its old price.
                mob.setStatus(
                        getString(R.string.mob_not_found_phrase));
                updateMobilePrice(mob);
            }
        }

        // execute queues tasks on AsyncTask's serial executor, so this reload runs after every
        // update queued in the loop above.
        currentTask = new ReloadFollowingTask<Void>()
                .execute();
    }

    /**
     * Downloads and parses the catalog off the UI thread, writing allMobiles and lastUpdate, which
     * the UI reads after onPostExecute.
     */
    class FetchMobilesTask extends AsyncTask<Void, Void, Void> {

        /**
         * Set when the retries run out or the connection is lost; onPostExecute then switches to
         * the offline layout.
         */
        private boolean failed;

        @Override
        protected Void doInBackground(Void... voids) {
            Document document = null;

            // An IOException leaves document null, which sends the flow into the retry loop below.
            try {
                document =
                        Jsoup
                                .connect("https://catalog.example/mobiles.html")
                                .get();
            } catch (IOException ignored) {
            }
            if (document != null) {
                // The page's update text is what run() shows in the Snackbar and what
                // onPostExecute stores in preferences.
                lastUpdate = document.select("div.update")
                        .text();
            } else {
                // After a failed first attempt, retries twice at most while the device still
                // reports a connection, with no delay between attempts.
                boolean fetched = false;
                int retries = 0;

                // Retry until the page is fetched, the connection is lost or the retries run out.
                while (!fetched) {
                    if (isCancelled())
                        return null;

                    try {
                        document = Jsoup
                                .connect("https://catalog.example/mobiles.html")
                                .get();
                    } catch (IOException ignored) {
                    }
                    if (document != null) {
                        lastUpdate = document.select("div" +
                                ".update").text();
                        fetched = true;
                    } else {
                        ConnectivityManager connectivityManager =
                                (ConnectivityManager) getApplicationContext()
                                        .getSystemService
                                                (Context.CONNECTIVITY_SERVICE);
                        NetworkInfo activeNetworkInfo = null;

                        if (connectivityManager != null)
                            activeNetworkInfo = connectivityManager
                                    .getActiveNetworkInfo();

                        boolean isConnected = activeNetworkInfo != null &&
                                activeNetworkInfo.isConnectedOrConnecting();

                        // Trace: the first attempt fails, a loop attempt fails and retries becomes
                        // 1, a second loop attempt fails and retries becomes 2, so the task gives
                        // up after three attempts in total. With no connection, the check
                        // short-circuits before retries is incremented.
                        if (!isConnected || ++retries == 2) {
                            failed = true;
                            // Cancels any pending database task and closes the helper before the
                            // task reports failure.
                            if (currentTask != null)
                                currentTask.cancel(false);
                            databaseHelper.close();
                            return null;
                        }
                    }
                }
            }

            // Each div.mobile element becomes one Mobile.
            ArrayList<Element> mobiles = document.select("div.mobile");

            // Cancellation ends the loop early; the partial list is still sorted below.
            for (int i = 0; i < mobiles.size() && !isCancelled(); i++) {
                Element mobileEl = mobiles.get(i);

                // Each list item adds two strings, the text of its first div and of its last div;
                // the constructor reads eight, so each mobile needs at least four entry items. For
                // example, four items give specs 0 to 7.
                ArrayList<Element> entryItems = mobileEl.select("ul.entry_specs li");
                ArrayList<String> specs = new ArrayList<>();

                for (Element entryItem : entryItems) {
                    specs.add(entryItem.selectFirst("div").text());
                    specs.add(entryItem.select("div").last()
                            .text());
                }

                // Name, price, brand, thumbnail and link take the first match and must be present;
                // other and status take the joined text of every match, which is empty when none
                // exist.
                Mobile mobile = new Mobile(mobileEl.select("div.name")
                        .first().text(),
                        mobileEl.select("div.other").text(),
                        mobileEl.select("div.price")
                                .first().text(),
                        mobileEl.select("div.brand")
                                .first().text(),
                        mobileEl.select("div.status").text(),
                        mobileEl.select("div.thumbnail")
                                .first().text(), mobileEl.select("div.link")
                        .first().text(), specs.get(0), specs.get(1), specs.get(2),
                        specs.get(3), specs.get(4), specs.get(5), specs.get(6), specs.get(7));
                allMobiles.add(mobile);
            }
            // Uses Mobile's natural ordering, the order that the binary search in syncPrices
            // relies on.
            Collections.sort(allMobiles);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread; clearing the field marks the fetch as finished.
            loadTask = null;

            if (!failed) {
                // An existing HomeFragment is told directly; otherwise the flag waits until the
                // fragment is created.
                if (homeFragment != null)
                    homeFragment.onMobilesLoaded();
                else
                    homeRefreshPending = true;

                // Continues the chain: LoadMobilesTask reads the followed rows and, outside a
                // restore, calls syncPrices.
                startLoadTask();
                // Called directly on the UI thread; on a fresh load it only schedules the delayed
                // Snackbar.
                run();

                SharedPreferences.Editor editor = preferences.edit();
                // Stores the update text under Last Update in the default shared preferences.
                editor.putString("Last Update", lastUpdate);
                editor.apply();
            } else {
                // Failure path: the offline layout is shown, and offlineMode makes the next
                // loadContent reuse contentView.
                offlineMode = true;
                setContentView(R.layout.no_internet);
                TextView appName =
                        findViewById(R.id.app_name_offline);
                appName.setTypeface(typeface);
                appName.setTextColor(
                        getResources().getColor(R.color.priceColor));
            }
        }
    }

    /**
     * Base of every database task; the shared onPostExecute clears currentTask, and subclasses add
     * the UI follow-up.
     */
    private abstract class DatabaseTask<T> extends AsyncTask<T, Void, Void> {
        /*
         * Reload the followed mobiles from the database and schedule the
         * periodic price check, or cancel it when nothing is followed.
         */
        void loadMobilesFromDatabase() {
            // SELECT * returns the columns in table order, and each one is read by position into
            // the Mobile constructor.
            Cursor cursor = databaseHelper.getReadableDatabase()
                    .rawQuery("SELECT * FROM mobiles", null);

            // Cleared before the refill, on the background thread, while the UI may be reading the
            // same list.
            databaseMobiles.clear();

            while (cursor.moveToNext()) {
                // On cancellation the cursor is closed and reading stops, leaving databaseMobiles
                // partly filled.
                if (isCancelled()) {
                    cursor.close();
                    break;
                }

                Mobile mobile = new Mobile(cursor.getString(0),
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        cursor.getString(4),
                        cursor.getString(5),
                        cursor.getString(6),
                        cursor.getString(7),
                        cursor.getString(8),
                        cursor.getString(9),
                        cursor.getString(10),
                        cursor.getString(11),
                        cursor.getString(12),
                        cursor.getString(13), cursor.getString(14));
                databaseMobiles.add(mobile);
            }

            cursor.close();

            // Scheduling is skipped for a cancelled task.
            if (!isCancelled()) {
                WorkManager workManager = WorkManager.getInstance(MainActivity.this);

                // Followed phones exist: a price check is scheduled every 12 hours and runs only
                // with a network. KEEP leaves an existing schedule alone, so repeated reloads do
                // not restart its period. An empty table cancels the same named work.
                if (!databaseMobiles.isEmpty()) {
                    Constraints.Builder builder = new Constraints.Builder();
                    builder.setRequiredNetworkType(NetworkType.CONNECTED);
                    builder.setRequiresBatteryNotLow(false);
                    builder.setRequiresCharging(false);
                    Constraints constraints = builder.build();
                    PeriodicWorkRequest.Builder requestBuilder =
                            new PeriodicWorkRequest.Builder(CheckPricesWorker.class, 12,
                                    TimeUnit.HOURS);
                    requestBuilder.setConstraints(constraints);
                    PeriodicWorkRequest workRequest = requestBuilder.build();
                    workManager.enqueueUniquePeriodicWork("Check Prices",
                            ExistingPeriodicWorkPolicy.KEEP, workRequest);
                } else
                    workManager.cancelUniqueWork("Check Prices");
            }
        }

        @Override
        public void onPostExecute(Void result) {
            // Clears the shared reference whichever database task most recently set it.
            currentTask = null;
        }
    }

    private class LoadMobilesTask extends DatabaseTask<Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            loadMobilesFromDatabase();

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            // After a restore the catalog was not downloaded again, so the followed list is only
            // redisplayed; a fresh load compares prices first through syncPrices.
            if (restoredFromState) {
                if (followingFragment != null) {
                    // Same two calls that ReloadFollowingTask makes, or the pending flag if the
                    // fragment does not exist yet.
                    followingFragment.setRefreshing(true);
                    followingFragment.reload();
                } else
                    followingRefreshPending = true;
            } else
                syncPrices();
        }
    }

    /**
     * Generic in its parameter type, so that the insert and delete tasks can take ContentValues
     * and still reuse this refresh of the following screen.
     */
    private class ReloadFollowingTask<T> extends DatabaseTask<T> {

        @Override
        protected Void doInBackground(T... params) {
            loadMobilesFromDatabase();

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Refreshes the following screen right away when it exists; otherwise the flag lets
            // the fragment pick up the reload when it is created.
            if (followingFragment != null) {
                followingFragment.setRefreshing(true);
                followingFragment.reload();
            } else
                followingRefreshPending = true;
        }
    }

    private class InsertMobileTask extends ReloadFollowingTask<ContentValues> {

        @Override
        protected Void doInBackground(ContentValues... mobile) {
            // Inserts the row, then rereads the whole table in the same background run, so the
            // inherited onPostExecute shows the new list.
            databaseHelper.getWritableDatabase()
                    .insert("mobiles", "name", mobile[0]);
            loadMobilesFromDatabase();

            return null;
        }
    }

    private class DeleteMobileTask extends ReloadFollowingTask<ContentValues> {

        @Override
        protected Void doInBackground(ContentValues... values) {
            // Deletes every row whose name and other both match, then rereads the table so the
            // following screen drops the removed phone.
            databaseHelper.getWritableDatabase()
                    .delete("mobiles", "name = ? AND " +
                                    "other = ?",
                            new String[]{values[0].getAsString("name"),
                                    values[0].getAsString("other")});
            loadMobilesFromDatabase();

            return null;
        }
    }

    /**
     * Extends DatabaseTask rather than ReloadFollowingTask, so it rereads nothing; syncPrices
     * queues one ReloadFollowingTask after all its updates instead.
     */
    private class UpdateMobileTask extends DatabaseTask<ContentValues> {

        @Override
        protected Void doInBackground(ContentValues... values) {
            // Rows are selected by name and other, and the four stored values, new price and
            // status included, overwrite those columns.
            databaseHelper.getWritableDatabase()
                    .update("mobiles", values[0], "name" +
                                    " = ? AND " +
                                    "other = ?",
                            new String[]{values[0].getAsString("name"),
                                    values[0].getAsString("other")});

            return null;
        }
    }
}
