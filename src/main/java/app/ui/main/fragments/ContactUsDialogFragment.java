/*
 * Builds an alert dialog whose message is the contact_email string and whose positive button
 * starts an ACTION_SENDTO intent on a mailto: URI built from that same string, so the shown
 * address and the address used cannot differ. The negative button passes no listener and only
 * dismisses.
 */
package app.ui.main.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.solsavo.dembia.R;

/**
 * Shows the contact e-mail address, with a button that writes to it.
 */
public class ContactUsDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.contact_us)
                .setMessage(R.string.contact_email)
                .setPositiveButton(R.string.send_email, (dialog, which) ->
                        startActivity(new Intent(Intent.ACTION_SENDTO,
                                Uri.parse("mailto:" + getString(R.string.contact_email)))))
                .setNegativeButton(R.string.close, null)
                .create();
    }
}
