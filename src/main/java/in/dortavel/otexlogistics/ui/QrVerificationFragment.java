/*
 * Shows a QR code and the text of the string given to newInstance, next to a one-time code that
 * renews on a fixed period. newInstance puts the string in the arguments and onCreate reads it
 * back. onViewCreated draws and frames the QR image, then registers this fragment with UDIDCore as
 * both the OTP callback and the time-sync source. The returned OTPManager is the shared state:
 * pause, resume and destroy are passed on to it, each new code refreshes the text and the
 * countdown, and time-sync requests are answered from the server time API. An options-menu item
 * opens the spot screen.
 */
package in.dortavel.otexlogistics.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import in.dortavel.otex.OTEx;
import in.dortavel.otexlogistics.ExchangeCallback;
import in.dortavel.otexlogistics.R;
import in.dortavel.otexlogistics.response.ServerTimeResponse;
import in.dortavel.otexlogistics.service.APIException;
import in.dortavel.otexlogistics.service.GetServerTimeService;
import in.dortavel.otexlogistics.service.OtexApiManager;
import in.dortavel.otexlogistics.utils.AppUtils;
import in.dortavel.otexlogistics.utils.Border;
import in.dortavel.otexlogistics.utils.MenuUtils;
import in.dortavel.otexlogistics.utils.Preference;
import in.dortavel.otexlogistics.utils.TimerView;
import in.dortavel.udid_core.UDIDCore;
import in.dortavel.udid_core.otp.OTPManager;
import in.dortavel.udid_core.otp.TimeSyncRequestListener;
import in.dortavel.udid_core.otp.TimeUpdateListener;

public class QrVerificationFragment extends BaseFragment implements TimeSyncRequestListener, OTPManager.OtpManagerCallback, BlinkDialogFragment.ChangeScreenColorListener {
    /**
     * Value encoded in the QR image and shown as the transaction id; stays null when the fragment
     * has no arguments.
     */
    public String qrData;
    public TimerView timerView;
    /**
     * Seconds each code lasts. It is passed both to the OTP observer and to the countdown
     * restarted on every new code, so the two stay in step.
     */
    public int otpPeriod = 30;
    /**
     * Set in onViewCreated and released in onDestroy or when the view is made again; stays null if
     * no context was available at view creation.
     */
    public OTPManager otpManager;
    public TextView otpView;

    /**
     * Encodes the string into a 500 by 500 QR matrix and turns it into a bitmap through AppUtils.
     * An encoding failure is printed and null is returned, which the caller treats as no image.
     */
    public final Bitmap generateQrBitmap(String dataString) {
        MultiFormatWriter writer = new MultiFormatWriter();
        try {
            BitMatrix bitMatrix = writer.encode(dataString, BarcodeFormat.QR_CODE, 500, 500);
            return AppUtils.createBitmap(bitMatrix);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The argument key must match the one read in onCreate, so the value survives the fragment
     * being recreated from its saved arguments.
     */
    public static QrVerificationFragment newInstance(String data) {
        QrVerificationFragment verificationFragment = new QrVerificationFragment();
        Bundle args = new Bundle();
        args.putString("key_value", data);
        verificationFragment.setArguments(args);
        return verificationFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the menu callbacks below are not invoked for this fragment.
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            qrData = getArguments().getString("key_value");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_qr_verfication, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView transactionIdView = view.findViewById(R.id.transactionId);
        Button resetButton = view.findViewById(R.id.btn_reset);
        resetButton.setOnClickListener(view1 -> {
            // The reset button acts only when the host is a MainActivity that is not finishing.
            Activity activity = getActivity();
            if (activity instanceof MainActivity && !activity.isFinishing()) {
                ((MainActivity) activity).launchResetHelpFragment();
            }
        });
        ImageView imageView = view.findViewById(R.id.qrImage);
        final Bitmap bitmap = generateQrBitmap(qrData);
        // A null bitmap leaves the ImageView as inflated, with only the border added.
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
        if (getContext() != null) {
            int colorRed = ContextCompat.getColor(getContext(), R.color.red);
            Border border = new Border(colorRed, 5);
            // Five pixels of padding keep the image from covering the border drawn as the
            // background.
            imageView.setPadding(5, 5, 5, 5);
            // setBackground exists only from API 16; older devices get the deprecated
            // setBackgroundDrawable with the same border.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                imageView.setBackground(border);
            } else {
                imageView.setBackgroundDrawable(border);
            }
        }
        transactionIdView.setText(qrData);
        timerView = view.findViewById(R.id.timer);
        otpView = view.findViewById(R.id.otp);
        // Placeholder text until the first onOtpGenerated call replaces it.
        otpView.setText(R.string.text_generating_apk);
        if (otpManager != null) {
            // The view is made again: the observer of the earlier view is released first.
            otpManager.onDestroy();
        }
        if (getContext() != null) {
            // Passes this fragment twice: once as the listener asked to supply server time, and
            // once as the receiver of generated codes. The secret key comes from Preference and
            // the period from otpPeriod.
            otpManager = UDIDCore.getInstance().addOtpObserver(getContext(), Preference.getSecretKey(), 0L, otpPeriod, this, this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (otpManager != null) {
            otpManager.onDestroy();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onOtpGenerated(int otp) {
        // Called with each new code. The number is shown as plain digits with no padding, so an
        // otp of 42 shows as 42, and the countdown restarts from otpPeriod.
        otpView.setText(String.valueOf(otp));
        timerView.start(otpPeriod, null, 0);
    }

    @Override
    public void onTick(long tick) {
    }

    @Override
    public void onError(String message) {
    }

    @Override
    public void onPause() {
        super.onPause();
        if (otpManager != null) {
            otpManager.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (otpManager != null) {
            otpManager.onResume();
        }
    }

    @Override
    public void onTimeSyncRequest(final TimeUpdateListener callback) {
        // Fetches the server time and passes it on through the given listener. On failure the
        // listener is not called at all, so no time update reaches it.
        GetServerTimeService service = new GetServerTimeService();
        OtexApiManager.getInstance().getServerTime(service, new ExchangeCallback<ServerTimeResponse>() {

            @Override
            public void onResponse(ServerTimeResponse response) {
                if (callback != null) {
                    callback.onSuccess(response.getTime());
                }
            }

            @Override
            public void onFailure(APIException error) {

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.show_spot) {
            if (getActivity() != null) {
                // Opens the spot screen with the stored diagnose list through the activity's
                // fragment manager. This is skipped when the fragment is detached, yet the item is
                // still reported as handled.
                OTEx.launchSpotActivity(getActivity().getSupportFragmentManager(), Preference.getDiagnoseList());
            }
            return true;
        }

        // Every other item also returns true, so it counts as consumed and no other handler sees
        // it.
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (getContext() == null) {
            return;
        }

        // This runs each time the menu is prepared, so the item is added only when it is not
        // already present, which avoids duplicates.
        if (!MenuUtils.isMenuItemAdded(getContext(), R.id.show_spot, menu)) {
            MenuUtils.addMenuItem(getContext(), menu,
                    R.string.text_show_spots, R.drawable.ic_show_spot, R.id.show_spot, 0, MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    @Override
    public void onChangeColor() {

    }

    @Override
    public void connectedToInternet() {

    }

    @Override
    public void disconnectedToInternet() {

    }
}
