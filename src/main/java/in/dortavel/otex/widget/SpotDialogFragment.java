/*
 * Shows a borderless full-screen TextView and steps through the colour list by posting itself on
 * that view. Each run paints the colour at index, advances index and schedules the next run one
 * interval later; once the list is used up, the dialog closes. The tap-to-begin path removes its
 * own click listener before the first run, so further taps cannot start a second chain.
 * onDestroyView removes the pending run so nothing touches the view after it is gone.
 */
package in.dortavel.otex.widget;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import in.dortavel.otex.R;

/**
 * Full-screen dialog for spotting dead pixels: it fills the screen with each colour in turn, one
 * per interval, and closes after the last one. With tap to begin it waits for a tap first.
 */
public class SpotDialogFragment extends DialogFragment implements Runnable {

    public static final String ARG_INTERVAL = "arg_interval";
    public static final String ARG_COLORS = "arg_colors";
    public static final String ARG_TAP_TO_BEGIN = "arg_tap_to_begin";

    public TextView spotView;
    /**
     * The position of the next colour. It is not saved, so a re-created fragment starts again from
     * the first colour.
     */
    public int index;

    public static SpotDialogFragment newInstance(long intervalMs, int[] colors, boolean tapToBegin) {
        Bundle args = new Bundle();
        args.putLong(ARG_INTERVAL, intervalMs);
        args.putIntArray(ARG_COLORS, colors);
        args.putBoolean(ARG_TAP_TO_BEGIN, tapToBegin);
        SpotDialogFragment fragment = new SpotDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        spotView = new TextView(inflater.getContext());
        spotView.setGravity(Gravity.CENTER);
        spotView.setTextColor(Color.WHITE);
        if (getArguments().getBoolean(ARG_TAP_TO_BEGIN)) {
            spotView.setText(R.string.otex_spot_tap_to_begin);
            spotView.setOnClickListener(view -> {
                view.setOnClickListener(null);
                run();
            });
        } else {
            run();
        }
        return spotView;
    }

    /**
     * Shows the next colour for one interval, or closes the dialog after the last colour.
     */
    @Override
    public void run() {
        int[] colors = getArguments().getIntArray(ARG_COLORS);
        // An empty colour list closes the dialog on the first run, before anything is painted.
        if (index < colors.length) {
            spotView.setText(null);
            spotView.setBackgroundColor(colors[index++]);
            // The interval is read from the arguments each time. For example, 3 colours at 1000 ms
            // close the dialog about 3 s after the first run.
            spotView.postDelayed(this, getArguments().getLong(ARG_INTERVAL));
        } else {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onDestroyView() {
        spotView.removeCallbacks(this);
        super.onDestroyView();
    }
}
