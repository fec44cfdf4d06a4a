/*
 * Adds nothing to BaseViewHolder; binding and tap handling stay in the base class.
 */
package in.dortavel.otexlogistics.ui.permission.hoder;

import android.view.View;
import android.widget.AdapterView;

import androidx.annotation.NonNull;

/**
 * The SIM tile.
 */
public class SimHolder extends BaseViewHolder {

    public SimHolder(@NonNull View itemView, AdapterView.OnItemClickListener itemClickListener) {
        super(itemView, itemClickListener);
    }
}
