/*
 * Extends the base tile with a settings button whose taps go to their own listener, apart from the
 * tile's item click. bind shows that button only when the permission is neither granted nor still
 * undetermined.
 */
package in.dortavel.otexlogistics.ui.permission.hoder;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import androidx.annotation.NonNull;

import in.dortavel.otexlogistics.R;
import in.dortavel.otexlogistics.ui.permission.PermissionFragment;

/**
 * A runtime-permission tile; its settings button shows once the permission can only be granted
 * from the app's settings.
 */
public class PermissionHolder extends BaseViewHolder {
    public Button settingsButton;

    public PermissionHolder(@NonNull View itemView, View.OnClickListener clickListener, AdapterView.OnItemClickListener itemClickListener) {
        super(itemView, itemClickListener);
        settingsButton = itemView.findViewById(R.id.settingsBtn);
        settingsButton.setOnClickListener(clickListener);
    }

    @Override
    public void bind(PermissionFragment.PermissionItem item) {
        super.bind(item);
        // If granted, the button is hidden; if not granted but notDetermined, it is hidden; if not
        // granted and determined, it is shown.
        settingsButton.setVisibility(!item.status && !item.notDetermined ? View.VISIBLE : View.GONE);
    }
}
