/*
 * Hosts the OTP screen as a fragment and hands the timing work to an OTPManager, acting as its
 * callback to show codes, the countdown and connectivity state. newInstance puts the secret,
 * refresh time and time difference into the arguments and also writes the difference into
 * TimeDifferenceStore. onCreate reads the secret and refresh time back and takes the difference
 * from the store. onViewCreated binds the views and builds the manager, and the pause, resume and
 * destroy callbacks forward to it, so the ticker stops in the background and restarts in the
 * foreground.
 */
package in.dortavel.udid_core.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import in.dortavel.udid_core.R;
import in.dortavel.udid_core.UDIDCore;
import in.dortavel.udid_core.otp.OTPManager;
import in.dortavel.udid_core.otp.TimeDifferenceStore;

import java.util.Locale;

public class OtpManagerFragment extends Fragment implements View.OnClickListener, OTPManager.OtpManagerCallback {
    /**
     * The callbacks below use these views without null checks, so they rely on onViewCreated
     * having run first.
     */
    public View progressView;
    public TextView connectLabel, otpText, timerText;
    public Button syncButton;
    /**
     * The defaults hold only when no arguments are set. refreshTime is the code lifetime handed to
     * OTPManager, whose timer counts it down once per second.
     */
    public long refreshTime = 5, timeDifference = 0;
    public String secretKey;
    public OTPManager otpManager;

    public static OtpManagerFragment newInstance(String secretKey, long timeDifference, long refreshTime) {
        Bundle args = new Bundle();
        args.putString("secret_key", secretKey);
        args.putLong("time_difference_key", timeDifference);
        // The difference goes to the shared store as well as the arguments, and onCreate reads it
        // from the store, not from the bundle.
        TimeDifferenceStore.getInstance().putTimeDiference(timeDifference);
        args.putLong("time_to_refresh", refreshTime);
        OtpManagerFragment fragment = new OtpManagerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Posts to the UI thread so it can be called from any thread, and does nothing while the
     * fragment is detached, when getActivity() is null.
     */
    public final void showProgressView() {
        if (getActivity() != null && isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressView.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Called by OTPManager from its connectivity callbacks: the sync button and the offline label
     * swap visibility.
     */
    @Override
    public void connectedToInternet() {
        connectLabel.setVisibility(View.GONE);
        syncButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void disconnectedToInternet() {
        connectLabel.setVisibility(View.VISIBLE);
        syncButton.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.syncNowBtn) {
            // otpManager is null until onViewCreated has built it, and stays null if getContext()
            // was null there.
            if (otpManager != null)
                otpManager.onSyncButtonClicked();
        }
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // If the arguments lack the refresh key, refreshTime becomes 0 rather than keeping its
            // default of 5.
            refreshTime = bundle.getLong("time_to_refresh", 0);
            timeDifference = TimeDifferenceStore.getInstance().getTimeDifference();
            secretKey = bundle.getString("secret_key");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_otp, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (otpManager != null)
            otpManager.onDestroy();
    }


    @Override
    public void onPause() {
        super.onPause();
        if (otpManager != null)
            otpManager.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (otpManager != null)
            otpManager.onResume();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressView = view.findViewById(R.id.progressView);
        connectLabel = view.findViewById(R.id.connectLabel);
        otpText = view.findViewById(R.id.tv_otp);
        syncButton = view.findViewById(R.id.syncNowBtn);
        syncButton.setOnClickListener(this);
        timerText = view.findViewById(R.id.tv_timer);
        // The manager registers a receiver on this context, so it is built only while a context
        // exists. The progress view then stays visible until the first onOtpGenerated.
        if (getContext() != null) {
            otpManager = new OTPManager(getContext(), secretKey, timeDifference, refreshTime, this, UDIDCore.getInstance().getListener());
            showProgressView();
        }
    }

    @Override
    public void onError(String errorMsg) {
    }

    @Override
    public void onOtpGenerated(int otp) {
        // Only the first code hides the spinner; later codes just replace the text.
        if (progressView.getVisibility() == View.VISIBLE) {
            progressView.setVisibility(View.GONE);
        }
        otpText.setText(String.format(Locale.getDefault(), "%d", otp));
    }

    @Override
    public void onTick(long tick) {
        // tick is the number of seconds left. For example, a refresh time of 30 shows 30, then 29
        // and 28 on unchanged ticks.
        timerText.setText(String.format(Locale.getDefault(), "OTP expire in : %d", tick));
    }
}
