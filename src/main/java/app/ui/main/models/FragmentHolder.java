/*
 * Both fields are final and set once in the constructor, so a holder always returns the fragment
 * and tag it was built with.
 */
package app.ui.main.models;

import androidx.fragment.app.Fragment;

/**
 * A fragment added to MainActivity's container, with the tag it was added under.
 */
public class FragmentHolder {
    private final Fragment fragment;
    private final String tag;

    public FragmentHolder(Fragment fragment, String tag) {
        this.fragment = fragment;
        this.tag = tag;
    }

    public Fragment getFragment() {
        return fragment;
    }

    public String getTag() {
        return tag;
    }
}
