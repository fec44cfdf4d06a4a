/*
 * Dialog that shows one image decoded from a local file path passed in its arguments, filling the
 * whole screen, and closes when its done button is tapped. newInstance stores the path under
 * IMAGE_URL_KEY; onViewCreated reads it back and decodes it, skipping an empty or missing path.
 */
package in.dortavel.otex.diagnose.manual;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import in.dortavel.otex.R;

public class ImageDialogFragment extends DialogFragment implements View.OnClickListener {

    public static String IMAGE_URL_KEY = "key_image_url";

    public ImageView imageView;

    public static ImageDialogFragment newInstance(String imagePath) {
        Bundle args = new Bundle();
        args.putString(IMAGE_URL_KEY, imagePath);
        ImageDialogFragment fragment = new ImageDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_show_image, container);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        imageView = view.findViewById(R.id.iv_invoice);
        Button done = view.findViewById(R.id.btn_done);
        done.setOnClickListener(this);
        Bundle args = getArguments();
        if (args != null) {
            String imagePath = args.getString(IMAGE_URL_KEY);
            if (!TextUtils.isEmpty(imagePath)) {
                loadImage(imagePath);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                // Applied in onStart because the dialog window exists by then; MATCH_PARENT in
                // both directions makes the dialog fill the screen.
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // keeps a retained dialog from being dismissed on configuration change
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    /**
     * Decodes the whole file on the calling thread, which is the UI thread when called from
     * onViewCreated. decodeFile returns null for an unreadable or non-image file, and passing null
     * leaves the view without an image.
     */
    public final void loadImage(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        imageView.setImageBitmap(bitmap);

    }

    @Override
    public void onClick(View v) {
        // Only the done button has this listener, so any click closes the dialog.
        dismiss();
    }
}
