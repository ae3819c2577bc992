/*
 * A fragment that only shows the fragment_credits layout, which the Fragment base constructor
 * inflates for it.
 */
package app.ui.main.fragments;

import androidx.fragment.app.Fragment;

import com.solsavo.dembia.R;

/**
 * The credits screen: the libraries the app is built with.
 */
public class CreditsFragment extends Fragment {

    public CreditsFragment() {
        super(R.layout.fragment_credits);
    }
}
