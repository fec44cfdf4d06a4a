/*
 * Adds nothing to BaseViewHolder; binding and tap handling all stay in the base class.
 */
package in.dortavel.otexlogistics.ui.permission.hoder;

import android.view.View;
import android.widget.AdapterView;

import androidx.annotation.NonNull;

/**
 * The Bluetooth tile.
 */
public class BluetoothHolder extends BaseViewHolder {

    public BluetoothHolder(@NonNull View itemView, AdapterView.OnItemClickListener itemClickListener) {
        super(itemView, itemClickListener);
    }
}
