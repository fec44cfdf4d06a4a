/*
 * Finds the four tile views once per holder and binds a PermissionItem into them; subclasses add
 * views of their own. A tap is reported through AdapterView.OnItemClickListener with a null parent
 * view, so listeners must not rely on that argument.
 */
package in.dortavel.otexlogistics.ui.permission.hoder;

import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import in.dortavel.otexlogistics.R;
import in.dortavel.otexlogistics.ui.permission.PermissionFragment;

/**
 * One checklist tile: icon, label, state and the steps still to take. A tap on the tile goes to
 * the item click listener with the tile's position.
 */
public abstract class BaseViewHolder extends RecyclerView.ViewHolder {
    public ImageView icon;
    public TextView label;
    public TextView status;
    public TextView steps;

    public BaseViewHolder(@NonNull View itemView, AdapterView.OnItemClickListener itemClickListener) {
        super(itemView);
        icon = itemView.findViewById(R.id.icon);
        label = itemView.findViewById(R.id.label);
        status = itemView.findViewById(R.id.status);
        steps = itemView.findViewById(R.id.steps);
        // The position is read at tap time, not at construction, so it follows the tile when items
        // move; during a layout change it can be NO_POSITION (-1).
        itemView.setOnClickListener(v -> {
            // A null listener makes taps do nothing.
            if (itemClickListener != null) {
                itemClickListener.onItemClick(null, v, getAdapterPosition(), getItemId());
            }
        });
    }

    public void bind(PermissionFragment.PermissionItem item) {
        icon.setImageResource(item.resID);
        label.setText(item.label);
        // A true status shows the done text; false shows the pending text.
        status.setText(item.status ? R.string.text_status_done : R.string.text_status_pending);
        // One step per line; an empty list joins to an empty string and leaves the view blank.
        steps.setText(TextUtils.join("\n", item.stepsList));
    }
}
