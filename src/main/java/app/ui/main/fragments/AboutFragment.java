/*
 * A fragment whose whole content is the fragment_about layout, which the Fragment base class
 * inflates.
 */
package app.ui.main.fragments;

import androidx.fragment.app.Fragment;

import com.solsavo.dembia.R;

/**
 * The about screen: what the app does.
 */
public class AboutFragment extends Fragment {

    public AboutFragment() {
        super(R.layout.fragment_about);
    }
}
