/*
 * Asks the user to rate the app. The positive button opens this app's store listing, found by the
 * app's own package name, and Later only dismisses.
 */
package app.ui.main.fragments;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.solsavo.dembia.R;

/**
 * Asks the user to rate the app, and opens its store page.
 */
public class RateUsDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.rate_us_message)
                .setPositiveButton(R.string.rate, (dialog, which) -> openStorePage())
                .setNegativeButton(R.string.later, null)
                .create();
    }

    /**
     * The market: scheme opens an installed store app. When no activity handles it, startActivity
     * throws ActivityNotFoundException, and the same details listing, with the same id query,
     * opens over https instead. A package named p gives id=p in both URIs.
     */
    private void openStorePage() {
        String packageName = getActivity().getPackageName();

        // The store app first; without one, the store's web page.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException noStoreException) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
