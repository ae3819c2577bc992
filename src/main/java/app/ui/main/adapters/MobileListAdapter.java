/*
 * Binds a list of Mobile objects to RecyclerView rows inflated from mobile_item, filling five text
 * views per row from the mobile's getters. The adapter keeps a reference to the caller's list, not
 * a copy, so the owning fragment changes that list and then calls notifyDataSetChanged. A row tap
 * goes to MainActivity.showEntrySpecs, and when a delete listener was given, the row's delete
 * control reports the row's mobile to it.
 */
package app.ui.main.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solsavo.dembia.R;
import com.solsavo.dembia.activities.MainActivity;

import java.util.ArrayList;

import app.ui.main.models.Mobile;

/**
 * Lists mobiles, one row each. Tapping a row shows its entry specs; with a delete listener, each
 * row also has a delete control.
 */
public class MobileListAdapter extends RecyclerView.Adapter<MobileListAdapter.ViewHolder> {
    private final MainActivity activity;
    private final ArrayList<Mobile> mobiles;
    /**
     * Null for a read-only list, in which case every row's delete control is hidden.
     */
    private final OnMobileDeleteListener deleteListener;

    public MobileListAdapter(MainActivity activity, ArrayList<Mobile> mobiles,
                             OnMobileDeleteListener deleteListener) {
        this.activity = activity;
        this.mobiles = mobiles;
        this.deleteListener = deleteListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.mobile_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Mobile mobile = mobiles.get(position);
        holder.name.setText(mobile.getName());
        holder.other.setText(mobile.getOther());
        holder.price.setText(mobile.getPrice());
        holder.brand.setText(mobile.getBrand());
        holder.status.setText(mobile.getStatus());
        // The lambda captures this row's mobile, and rebinding a recycled holder replaces the
        // listener, so a tap never reports the holder's previous mobile.
        holder.itemView.setOnClickListener(view -> activity.showEntrySpecs(mobile));
        // Visibility is set on every bind, not once, because holders are recycled between rows.
        // With a null listener the control is GONE, so the user cannot tap it.
        holder.delete.setVisibility(deleteListener != null ? View.VISIBLE : View.GONE);
        holder.delete.setOnClickListener(view -> deleteListener.onMobileDelete(mobile));
    }

    @Override
    public int getItemCount() {
        return mobiles.size();
    }

    public interface OnMobileDeleteListener {
        void onMobileDelete(Mobile mobile);
    }

    /**
     * Looks up the row's views once, when the holder is created, so binding does not search the
     * layout on every scroll.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name, other, price, brand, status;
        final View delete;

        ViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.name);
            other = view.findViewById(R.id.other);
            price = view.findViewById(R.id.price);
            brand = view.findViewById(R.id.brand);
            status = view.findViewById(R.id.status);
            delete = view.findViewById(R.id.delete);
        }
    }
}
