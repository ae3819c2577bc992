/*
 * Shows the followed mobiles, which MainActivity supplies through getDatabaseMobiles, with
 * MainActivity as the rows' delete listener. Loading happens in the activity, which calls reload
 * to copy the current list into the adapter. User actions (add, settings entries, rate) go out
 * through Listener, which the host activity implements. A load can finish before this view exists,
 * so reload only records loaded in that case, and onCreateView and onHiddenChanged replay it, also
 * checking the activity's pending-refresh flag.
 */
package app.ui.main.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solsavo.dembia.R;
import com.solsavo.dembia.activities.MainActivity;

import java.util.ArrayList;

import app.ui.main.adapters.MobileListAdapter;
import app.ui.main.models.Mobile;

/**
 * The following screen: the followed mobiles, each with a delete control, an add control that
 * picks one of the fetched mobiles, and the settings entries in its options menu.
 */
public class FollowingFragment extends Fragment {
    private final ArrayList<Mobile> mobiles = new ArrayList<>();
    private MobileListAdapter adapter;
    private View progress;
    private Listener listener;
    /**
     * Set by reload even while there is no view, so the next onCreateView fills the list.
     */
    private boolean loaded;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement Listener; otherwise the cast fails with a ClassCastException at
        // attach.
        listener = (Listener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu is never called, and the settings entries would
        // not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_following, container, false);
        MainActivity activity = (MainActivity) getActivity();
        adapter = new MobileListAdapter(activity, mobiles, activity);
        RecyclerView mobileList = view.findViewById(R.id.mobile_list);
        mobileList.setLayoutManager(new LinearLayoutManager(activity));
        mobileList.setAdapter(adapter);
        progress = view.findViewById(R.id.progress);
        view.findViewById(R.id.add).setOnClickListener(button -> pickMobile());

        // The followed mobiles were loaded before this fragment or its view existed.
        if (loaded || activity.isFollowingRefreshPending())
            reload();
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // A restored fragment may come back into view after a load that it missed.
        if (!hidden && ((MainActivity) getActivity()).isFollowingRefreshPending())
            reload();
    }

    /**
     * Labels each fetched mobile by name plus other, the pair that tells variants apart. The
     * dialog's index maps straight back into allMobiles because names is built in the same order.
     */
    private void pickMobile() {
        ArrayList<Mobile> allMobiles = ((MainActivity) getActivity()).getAllMobiles();
        String[] names = new String[allMobiles.size()];

        for (int i = 0; i < names.length; i++)
            names[i] = allMobiles.get(i).getName() + " " + allMobiles.get(i).getOther();
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.add)
                .setItems(names, (dialog, which) -> listener.onAddMobile(allMobiles.get(which)))
                .show();
    }

    /**
     * Ignored while there is no view, since progress is still null then.
     */
    public void setRefreshing(boolean refreshing) {
        if (progress != null)
            progress.setVisibility(refreshing ? View.VISIBLE : View.GONE);
    }

    /**
     * Replaces the whole list, so a deleted mobile disappears, and notifyDataSetChanged rebinds
     * every row. It also hides the progress indicator that setRefreshing showed.
     */
    public void reload() {
        loaded = true;
        if (adapter == null)
            return;
        mobiles.clear();
        mobiles.addAll(((MainActivity) getActivity()).getDatabaseMobiles());
        adapter.notifyDataSetChanged();
        setRefreshing(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.following_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The other entries are matched by their label text.
        if (item.getItemId() == R.id.rate_us)
            listener.onRateUsRequested();
        else
            listener.onSettingsItemSelected(item.getTitle().toString());
        // Every item is reported as consumed, including entries that the listener does not act on.
        return true;
    }

    /**
     * Implemented by the host activity. Settings entries arrive by their label text, so renaming a
     * label in the menu changes what the activity receives.
     */
    public interface Listener {
        void onAddMobile(Mobile mobile);

        void onSettingsItemSelected(String item);

        void onRateUsRequested();
    }
}
