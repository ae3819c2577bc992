/*
 * Shows the full catalog from MainActivity.getAllMobiles in a read-only list with no delete
 * controls. The activity calls onMobilesLoaded after fetching. If that call comes before the view
 * exists, it only sets loaded, and onCreateView replays it; onCreateView also replays it when the
 * activity reports a pending home refresh. handleBackPress lets the activity scroll the list back
 * to its first row.
 */
package app.ui.main.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solsavo.dembia.R;
import com.solsavo.dembia.activities.MainActivity;

import java.util.ArrayList;

import app.ui.main.adapters.MobileListAdapter;
import app.ui.main.models.Mobile;

/**
 * The home screen: every mobile of the catalog, behind a progress indicator until it is loaded.
 */
public class HomeFragment extends Fragment {
    private final ArrayList<Mobile> mobiles = new ArrayList<>();
    private MobileListAdapter adapter;
    private RecyclerView mobileList;
    private View progress;
    private boolean loaded;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        MainActivity activity = (MainActivity) getActivity();
        // A null listener hides the delete control on every catalog row.
        adapter = new MobileListAdapter(activity, mobiles, null);
        mobileList = view.findViewById(R.id.mobile_list);
        mobileList.setLayoutManager(new LinearLayoutManager(activity));
        mobileList.setAdapter(adapter);
        progress = view.findViewById(R.id.progress);

        // The catalog was loaded before this fragment or its view existed.
        if (loaded || activity.isHomeRefreshPending())
            onMobilesLoaded();
        return view;
    }

    public void onMobilesLoaded() {
        loaded = true;
        if (adapter == null)
            return;
        mobiles.clear();
        mobiles.addAll(((MainActivity) getActivity()).getAllMobiles());
        adapter.notifyDataSetChanged();
        // Nothing in this class shows progress again, so after the first load the indicator stays
        // hidden.
        progress.setVisibility(View.GONE);
    }

    public void handleBackPress() {
        mobileList.scrollToPosition(0);
    }
}
