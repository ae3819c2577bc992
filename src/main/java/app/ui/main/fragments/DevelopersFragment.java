/*
 * A fragment that only shows the fragment_developers layout, which is passed to the Fragment base
 * constructor to inflate.
 */
package app.ui.main.fragments;

import androidx.fragment.app.Fragment;

import com.solsavo.dembia.R;

/**
 * The developers screen: the markup of the catalog page that the app reads.
 */
public class DevelopersFragment extends Fragment {

    public DevelopersFragment() {
        super(R.layout.fragment_developers);
    }
}
