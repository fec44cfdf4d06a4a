/*
 * Adds nothing to BaseViewHolder; binding and tap handling all stay in the base class.
 */
package in.dortavel.otexlogistics.ui.permission.hoder;

import android.view.View;
import android.widget.AdapterView;

import androidx.annotation.NonNull;

/**
 * The internet tile.
 */
public class InternetHolder extends BaseViewHolder {

    public InternetHolder(@NonNull View itemView, AdapterView.OnItemClickListener itemClickListener) {
        super(itemView, itemClickListener);
    }
}
