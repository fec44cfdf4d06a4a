/*
 * A shared singleton that mounts a QC split fragment into a host container, builds a registration
 * request from setup and device data, shows a dead-pixel spot dialog from a diagnostic payload,
 * and passes back presses or removal on to the fragment by its tag. Both launchQcSplit and
 * registerQcSplit set the DER file name on the shared instance, and getDerFileName falls back to
 * OTEX when neither has run. The static helpers keep no state and work only through the fragment
 * manager and tag given to them.
 */
package in.dortavel.otex;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import in.dortavel.otex.api.CipherHolder;
import in.dortavel.otex.api.report.DiagnosticReport;
import in.dortavel.otex.api.report.ReportRequest;
import in.dortavel.otex.diagnose.model.DeadPixelTest;
import in.dortavel.otex.diagnose.model.DiagnoseTest;
import in.dortavel.otex.fragment.QcSplitManager;
import in.dortavel.otex.widget.SpotDialogFragment;

import java.util.List;

import org.json.JSONObject;

public class OTEx {

    /**
     * Created lazily by getInstance, and every later call returns the same object.
     */
    public static OTEx instance;

    public OTExConfig otExConfig;

    public DERFileName derFileName;

    public DERFileName getDerFileName() {
        // A null name, as before any launch or register call, reads as OTEX.
        return derFileName == null ? DERFileName.OTEX : derFileName;
    }

    public static OTEx getInstance() {
        if (instance == null) {
            instance = new OTEx();
        }
        return instance;
    }

    public void launchQcSplit(OTExConfig otExConfig, ViewGroup view, FragmentManager fragmentManager, QcSplitManager.QcSplitCallback callback) {
        // A missing config, container or manager makes the call a no-op and leaves the stored
        // config as it was.
        if (otExConfig == null || view == null || fragmentManager == null) {
            return;
        }
        // Both values are stored before the tag lookup, so the getters reflect this config even
        // when the early return below is taken.
        this.otExConfig = otExConfig;
        derFileName = otExConfig.getDerFileName();
        try {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // The tag lookup stops a second copy being added: a fragment already added returns
            // early, while one that was found but not added is added again to the container.
            Fragment fragment = fragmentManager.findFragmentByTag(otExConfig.getFragmentTag());
            if (fragment == null) {
                String registrationData = otExConfig.getRegistrationData();
                ExchangeSetup setup = null;
                DeviceInfo deviceInfo;
                // Without registration data, both setup and device info stay null and are handed
                // to the new fragment that way.
                if (registrationData != null) {
                    setup = new ExchangeSetup(otExConfig.getRegistrationData());
                    deviceInfo = new DeviceInfo.ExchangeRequestBuilder().setRegistrationData(otExConfig.getRegistrationData());
                } else {
                    deviceInfo = null;
                }
                fragment = QcSplitManager.newInstance(setup
                        , deviceInfo
                        , otExConfig.getDiagnoseData()
                        , otExConfig.getQcMode()
                        , callback);
            } else if (fragment.isAdded()) {
                return;
            }
            transaction.add(view.getId(), fragment, otExConfig.getFragmentTag());
            // Committing with possible state loss lets the add go through even after the host has
            // saved its state.
            transaction.commitAllowingStateLoss();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    public void registerQcSplit(QcSplitManager.QcSplitCallback callback, ExchangeSetup setup, DERFileName name, Context context) {
        registerQcSplit(callback, setup, name, context, null);
    }

    public void registerQcSplit(QcSplitManager.QcSplitCallback callback, ExchangeSetup setup
            , DERFileName name, Context context, String advertisingId) {
        derFileName = name;
        // The shorter overload passes a null advertising ID.
        DeviceInfo deviceInfo = new DeviceInfo.ExchangeRequestBuilder().withContext(context, advertisingId);
        try {
            JSONObject jsonObject = new JSONObject();
            if (setup != null) {
                setup.toJson(jsonObject);
            }
            if (deviceInfo != null) {
                deviceInfo.toJson(jsonObject);
            }
            // The same setup and device info that went into the JSON are given to the request
            // builder.
            CipherHolder cipherHolder = new ReportRequest.Builder(context).build(setup, deviceInfo);
            // The callback fires only when a cipher holder is built; the plain JSON goes along
            // with the wrapped key and the encrypted data.
            if (cipherHolder != null) {
                callback.onRegistrationRequest(cipherHolder.getKey(), cipherHolder.getData(), jsonObject.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The caller hears of the failure, as a failed quote request is reported.
            if (callback != null) {
                callback.onExchangeSetup(new SetupError(ExchangeError.Kind.UNKNOWN_ERROR));
            }
        }
    }

    public OTExConfig getOtExConfig() {
        return otExConfig;
    }

    public static void launchSpotActivity(FragmentManager supportFragmentManager, String payload) {
        try {
            DiagnosticReport report = new DiagnosticReport(payload);
            // Any exception from parsing the payload is caught below and printed, and then no
            // dialog is shown.
            int size = report.getItems().size();
            List<DiagnoseTest> diagnoseTestList = report.getItems();
            for (int i = 0; i < size; i++) {
                DiagnoseTest diagnoseTest = diagnoseTestList.get(i);
                // Only the first dead-pixel test opens a dialog, because the loop stops there, and
                // tests of other types are skipped.
                if (diagnoseTest instanceof DeadPixelTest) {
                    showDialog(supportFragmentManager, (DeadPixelTest) diagnoseTest);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showDialog(FragmentManager supportFragmentManager, DeadPixelTest diagnoseTest) {
        DialogFragment dialogFragment = SpotDialogFragment.newInstance(diagnoseTest.getIntervalMs(), diagnoseTest.getColors(), diagnoseTest.isTapToBegin());
        // Turning off cancel keeps a back press or an outside tap from closing the dialog, and the
        // class name serves as its tag.
        dialogFragment.setCancelable(false);
        FragmentTransaction transaction = supportFragmentManager.beginTransaction();
        transaction.add(dialogFragment, SpotDialogFragment.class.getName());
        transaction.commitAllowingStateLoss();
    }

    public enum DERFileName {
        OTEX, RSA
    }

    public static boolean onBackPress(FragmentManager fragmentManager, String fragmentTag) {
        Fragment fragment = fragmentManager.findFragmentByTag(fragmentTag);
        // A missing fragment or one of another type returns false, so the host handles the back
        // press itself.
        if (fragment instanceof QcSplitManager) {
            return ((QcSplitManager) fragment).onBackPress();
        } else return false;
    }

    /**
     * Removes the fragment with the given tag from the fragment manager.
     */
    public static void unregister(@NonNull FragmentManager fragmentManager, String fragmentTag) {
        try {
            Fragment fragment = fragmentManager.findFragmentByTag(fragmentTag);
            // When no fragment has the tag, nothing is committed.
            if (fragment != null) {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.remove(fragment);
                fragmentTransaction.commitAllowingStateLoss();
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }
}
