/*
 * Inflates the reset help layout and does nothing else. It keeps no state and takes no arguments,
 * so newInstance is a plain constructor call.
 */
package in.dortavel.otexlogistics.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import in.dortavel.otexlogistics.R;

/**
 * Explains how to reset the device; shown over the QR screen and closed by back.
 */
public class ResetHelpFragment extends Fragment {

    public static ResetHelpFragment newInstance() {
        return new ResetHelpFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_reset_help, container, false);
    }
}
