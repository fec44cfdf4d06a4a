/*
 * Binds the fragment's item list to grid cells and picks a holder class from each item's viewType.
 * Every holder inflates the same cell layout. The item listener goes to all holders and the extra
 * click listener only to permission holders; both are read when a holder is created.
 */
package in.dortavel.otexlogistics.ui.permission;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import in.dortavel.otexlogistics.R;
import in.dortavel.otexlogistics.ui.PViewType;
import in.dortavel.otexlogistics.ui.permission.hoder.BaseViewHolder;
import in.dortavel.otexlogistics.ui.permission.hoder.BluetoothHolder;
import in.dortavel.otexlogistics.ui.permission.hoder.InternetHolder;
import in.dortavel.otexlogistics.ui.permission.hoder.PermissionHolder;
import in.dortavel.otexlogistics.ui.permission.hoder.SimHolder;

import java.util.List;

public class PermissionRecyclerGridViewAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    /**
     * The fragment's own list, not a copy; the fragment edits it in place and calls
     * notifyDataSetChanged.
     */
    public final List<PermissionFragment.PermissionItem> items;
    /**
     * Read in onCreateViewHolder, so it must be set before the first holders are made; holders
     * made earlier keep the old value.
     */
    public AdapterView.OnItemClickListener itemClickListener;
    public View.OnClickListener clickListener;

    public PermissionRecyclerGridViewAdapter(List<PermissionFragment.PermissionItem> items, View.OnClickListener onClickListener) {
        this.items = items;
        clickListener = onClickListener;
    }

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The viewType passed in is the one getItemViewType returned, which is the item's viewType
        // field.
        switch (viewType) {
            case PViewType.PERMISSION:
                return new PermissionHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_permission_grid,
                        parent, false), clickListener, itemClickListener);
            case PViewType.SIM_CHECK:
                return new SimHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_permission_grid,
                        parent, false), itemClickListener);
            case PViewType.INTERNET:
                return new InternetHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_permission_grid,
                        parent, false), itemClickListener);
            case PViewType.BLUETOOTH:
                return new BluetoothHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_permission_grid,
                        parent, false), itemClickListener);

            // An unknown type falls back to a permission cell, with both listeners.
            default:
                return new PermissionHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_permission_grid,
                        parent, false), clickListener, itemClickListener);
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the item's own type makes RecyclerView reuse a holder only for items of the
        // same kind.
        return items.get(position).viewType;
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

}
