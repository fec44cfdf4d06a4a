/*
 * Declares only the colour-change callback; the dialog itself adds no behaviour.
 */
package in.dortavel.otexlogistics.ui;

import androidx.fragment.app.DialogFragment;

/**
 * A screen-colour dialog; only its listener is used.
 */
public class BlinkDialogFragment extends DialogFragment {

    public interface ChangeScreenColorListener {
        void onChangeColor();
    }
}
