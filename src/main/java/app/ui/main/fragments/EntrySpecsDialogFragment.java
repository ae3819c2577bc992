/*
 * Reads a Mobile parcelled into the arguments and shows its name as the title and its eight spec
 * fields through the entry_specs format. The positive button hands the mobile to the hosting
 * activity, which must implement OnLinkClickListener, and the dialog opens nothing itself.
 */
package app.ui.main.fragments;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.solsavo.dembia.R;

import app.ui.main.models.Mobile;

/**
 * The entry specifications of the mobile in its arguments, with a button to its full page.
 */
public class EntrySpecsDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The mobile must be in the arguments before the dialog is shown. Keeping it there rather
        // than in a field lets a recreated dialog read it again.
        Mobile mobile = getArguments().getParcelable(getString(R.string.intent_mobile_entry));

        return new AlertDialog.Builder(getActivity())
                .setTitle(mobile.getName())
                .setMessage(getString(R.string.entry_specs, mobile.getDisplay1(),
                        mobile.getDisplay2(), mobile.getCamera1(), mobile.getCamera2(),
                        mobile.getCpu1(), mobile.getCpu2(), mobile.getBattery1(),
                        mobile.getBattery2()))
                .setPositiveButton(R.string.open_link, (dialog, which) ->
                        ((OnLinkClickListener) getActivity()).onLinkClick(this, mobile))
                .setNegativeButton(R.string.close, null)
                .create();
    }

    public interface OnLinkClickListener {
        void onLinkClick(EntrySpecsDialogFragment dialog, Mobile mobile);
    }
}
