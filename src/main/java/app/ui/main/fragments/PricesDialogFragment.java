/*
 * Shows prices_dialog_message with two buttons. Close passes no listener and only dismisses. The
 * other button calls the host activity's Listener.onDontShowAgain with this dialog, leaving the
 * activity to record the choice. The host must implement Listener, or the tap fails on the cast.
 */
package app.ui.main.fragments;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.solsavo.dembia.R;

/**
 * Shown at start until the user asks not to see it again: tells how to read the prices.
 */
public class PricesDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.prices_dialog_message)
                .setPositiveButton(R.string.dont_show_again, (dialog, which) ->
                        ((Listener) getActivity()).onDontShowAgain(this))
                .setNegativeButton(R.string.close, null)
                .create();
    }

    public interface Listener {
        void onDontShowAgain(DialogFragment dialog);
    }
}
