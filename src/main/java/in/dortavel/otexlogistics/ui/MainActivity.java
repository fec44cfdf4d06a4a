/*
 * Runs a single container that takes the user through terms, permissions, device registration,
 * on-device diagnosis and quote submission, with the current step kept as an AppState in
 * Preference. navigateToState reads appState and either swaps in a fragment, launches the OTEx QC
 * split or starts registration; most step callbacks set appState and call it again. Registration
 * stores AES-encrypted registration data and its key as text, and launchDiagnoseSplit later parses
 * that key to decrypt the data for the OTEx config. Network calls go through OtexApiManager, with
 * one shared progress dialog shown before each call and hidden when it returns. Quote and
 * registration requests from OTEx are posted to the main looper before they touch dialogs or
 * fragments.
 */
package in.dortavel.otexlogistics.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import in.dortavel.otex.ExchangeSetup;
import in.dortavel.otex.OTEx;
import in.dortavel.otex.OTExConfig;
import in.dortavel.otex.SetupError;
import in.dortavel.otex.diagnose.semi.ButtonDiagnoseFragment;
import in.dortavel.otex.fragment.QcSplitManager;
import in.dortavel.otexlogistics.ExchangeCallback;
import in.dortavel.otexlogistics.MainApplication;
import in.dortavel.otexlogistics.R;
import in.dortavel.otexlogistics.response.SubmitResultResponse;
import in.dortavel.otexlogistics.service.APIException;
import in.dortavel.otexlogistics.service.DeviceRegistrationService;
import in.dortavel.otexlogistics.service.OnTNCFetchListener;
import in.dortavel.otexlogistics.service.OtexApiManager;
import in.dortavel.otexlogistics.service.SubmitResultService;
import in.dortavel.otexlogistics.service.TncService;
import in.dortavel.otexlogistics.ui.permission.PermissionFragment;
import in.dortavel.otexlogistics.ui.tnc.TNCFragment;
import in.dortavel.otexlogistics.utils.AdvertiseIdGenerator;
import in.dortavel.otexlogistics.utils.AlertDialogHelper;
import in.dortavel.otexlogistics.utils.AppState;
import in.dortavel.otexlogistics.utils.EncryptionUtil;
import in.dortavel.otexlogistics.utils.OnDialogClickListener;
import in.dortavel.otexlogistics.utils.Preference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class MainActivity extends AppCompatActivity
        implements ButtonDiagnoseFragment.OnButtonPressedListener, QcSplitManager.QcSplitCallback, onActionListener {

  /**
   * Single shared spinner; hideProgress nulls it, so the next showProgress builds a fresh one.
   */
  public ProgressDialog progressDialog;
  /**
   * Current step of the flow; the constructor default is replaced by the stored state in onCreate.
   */
  public AppState appState;
  /**
   * Passed to OTEx when registering; its pin code is set in onCreate before any navigation.
   */
  public ExchangeSetup exchangeSetup;
  /**
   * Counts network failures across fetchTnc retries; a non-network failure sets it back to zero,
   * and reaching the limit closes the activity.
   */
  public int failureCount;

  public MainActivity() {
    this.exchangeSetup = new ExchangeSetup();
    this.appState = AppState.tnc;
  }

  /**
   * Adds on top of the current fragment and pushes a back stack entry, under the tag that
   * onBackPressed looks up to pop ResetHelpFragment.
   */
  public void addFragment(final Fragment fragment) {
    final FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
    transaction.add(R.id.main_diagnose_container, fragment, "Main_Activity_Fragment");
    transaction.addToBackStack(fragment.getClass().getSimpleName());
    transaction.commitAllowingStateLoss();
  }

  /**
   * Shows the spinner and fetches terms for templateKey; on failure it reports to the listener,
   * then shows a dialog whose buttons decide between retrying and closing.
   */
  public void fetchTnc(final String templateKey, final OnTNCFetchListener listener) {
    this.showProgress();
    final TncService service = new TncService(templateKey);
    OtexApiManager.getInstance().fetchTnC(service, new ExchangeCallback<String>() {
      public void onFailure(final APIException e) {
        MainActivity.this.hideProgress();
        // Network failures are counted; the activity closes after repeated failures
        final OnDialogClickListener dialogListener = new OnDialogClickListener() {
          public void onNegativeClick(final DialogInterface dialogInterface) {
            if (e.getKind() == APIException.Kind.NETWORK) {
              MainActivity.this.failureCount++;
              // Negative path closes at two: with the count at 1, this press makes it 2 and
              // finishes.
              if (MainActivity.this.failureCount == 2) {
                MainActivity.this.finish();
              }
            }
            else {
              MainActivity.this.failureCount = 0;
            }
          }

          public void onPositiveClick(final DialogInterface dialogInterface) {
            if (e.getKind() == APIException.Kind.NETWORK) {
              MainActivity.this.failureCount++;
              // Positive path allows more attempts: presses that bring the count to 1 and 2 retry,
              // the one that brings it to 3 finishes without retrying.
              if (MainActivity.this.failureCount == 3) {
                MainActivity.this.finish();
                return;
              }
            }
            else {
              MainActivity.this.failureCount = 0;
            }
            // Retries with the same key and listener, so a new spinner and a new failure dialog
            // follow if it fails again.
            MainActivity.this.fetchTnc(templateKey, listener);
          }
        };
        // Prefers the server's error message when the exception carries one.
        final String message = e.hasError() ? e.getError().getMessage() : e.getMessage();
        if (listener != null) {
          listener.fail(message);
        }
        AlertDialogHelper.showAlertDialog(MainActivity.this, "Error", message, "OK", false, "", dialogListener, false);
      }

      public void onResponse(final String response) {
        Log.e("resposne", response);
        MainActivity.this.hideProgress();
        if (listener != null) {
          listener.onSuccess(response);
        }
      }
    });
  }

  /**
   * Does nothing when no diagnose list is stored. Any failure in key parsing, decryption or launch
   * shows an error dialog; the progress dialog is already hidden.
   */
  public final void launchDiagnoseSplit() {
    // Hides any spinner left from the registration call that leads here.
    this.hideProgress();
    final String diagnoseList = Preference.getDiagnoseList();
    if (diagnoseList != null && diagnoseList.length() > 0) {
      try {
        // The key was saved by registerDevice as Arrays.toString text and must be turned back into
        // bytes before decryption.
        final byte[] key = parseEncKey(Preference.getEncKey());
        final String registrationData = EncryptionUtil.getInstance().aesDecrypt(Preference.getRegistrationData(), key);
        // Tests start automatically, but results are not auto-proceeded, so OTEx reports back
        // through onQuoteRequest before anything is submitted.
        final OTExConfig config = new OTExConfig.Builder()
                .setQcMode(QcSplitManager.QcMode.LG_CUST)
                .setDiagnoseData(diagnoseList)
                .setRegistrationData(registrationData)
                .setDerFileName(OTEx.DERFileName.OTEX)
                .setFragmentTag("diagnose_fragment")
                .setIsNeedToAutoProceedResult(false)
                .setIsNeedToAutoStartTest(true)
                .build();
        // Mounts the split into the same container used by the app's own fragments, with this
        // activity as its callback.
        OTEx.getInstance().launchQcSplit(config, this.findViewById(R.id.main_diagnose_container), this.getSupportFragmentManager(), this);
      }
      catch (Exception ex) {
        AlertDialogHelper.showAlertDialog(this, "Error", "Something wrong");
      }
    }
  }

  /**
   * Each case moves to the next screen for the current step; cases none and tnc reload appState
   * from Preference rather than advancing it.
   */
  public final void navigateToState() {
    switch (appState) {
      case none:
        replaceFragment(TNCFragment.newInstance());
        this.appState = Preference.getDiagnoseState();
        break;
      case tnc:
        this.replaceFragment(PermissionFragment.newInstance());
        this.appState = Preference.getDiagnoseState();
        break;
      case permission:
        // With a diagnose list already stored, registration is skipped and the split is launched
        // straight away.
        final String diagnoseList = Preference.getDiagnoseList();
        if (diagnoseList != null && diagnoseList.length() > 0) {
          this.launchDiagnoseSplit();
          break;
        }
        this.registerWithAdvertiseId();
        break;
      case auto:
        // Reached after a successful submit; the QR screen is given the transaction id saved from
        // the registration response.
        this.showQrVerification(Preference.getTransactionId());
        break;

    }
  }

  /**
   * Safe to call when nothing is showing; it only dismisses and clears a visible dialog.
   */
  public void hideProgress() {
    if (this.progressDialog != null && this.progressDialog.isShowing()) {
      this.progressDialog.dismiss();
      this.progressDialog = null;
    }
  }

  /**
   * Fetches the advertising id, then hops to the UI thread before asking OTEx to register; OTEx
   * answers through onRegistrationRequest.
   */
  public final void registerWithAdvertiseId() {
    new AdvertiseIdGenerator(advertiseId -> {
        this.runOnUiThread(()->{
            OTEx.getInstance().registerQcSplit(this, this.exchangeSetup, OTEx.DERFileName.OTEX, MainApplication.getAppContext(), advertiseId);
        });
    }).execute();
  }

  public final void confirmClose() {
    AlertDialogHelper.showAlertDialog(this, "Close", "Are you sure?", true, new OnDialogClickListener() {
      public void onNegativeClick(final DialogInterface dialogInterface) {
      }

      public void onPositiveClick(final DialogInterface dialogInterface) {
        // Calls the superclass back handling directly, so this class's onBackPressed checks are
        // not run again.
        MainActivity.super.onBackPressed();
      }
    });
  }

  public void launchResetHelpFragment() {
    this.addFragment(ResetHelpFragment.newInstance());
  }

  /**
   * A visible ResetHelpFragment is popped; else running tests stop (OTEx.onBackPress), or it asks before closing.
   */
  public void onBackPressed() {
    FragmentManager supportFragmentManager = this.getSupportFragmentManager();
    Fragment fragment = this.getSupportFragmentManager().findFragmentByTag("Main_Activity_Fragment");
    if (fragment != null && fragment.isVisible() && fragment instanceof ResetHelpFragment) {
      supportFragmentManager.popBackStack();
    }
    else if (!OTEx.onBackPress(supportFragmentManager, "diagnose_fragment")) {
      this.confirmClose();
    }
  }

  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    // Set before navigateToState, which may pass exchangeSetup to OTEx registration.
    this.exchangeSetup.setPinCode(122001);
    this.setContentView(R.layout.activity_main);
    this.getWindow().setFormat(PixelFormat.TRANSLUCENT);
    final Toolbar toolbar = this.findViewById(R.id.toolbar);
    this.setSupportActionBar(toolbar);
    final ActionBar supportActionBar = this.getSupportActionBar();
    // A failure while reading the version or setting the toolbar is ignored, leaving the default
    // title.
    try {
      final String versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
      if (supportActionBar != null) {
        supportActionBar.setDisplayHomeAsUpEnabled(false);
        supportActionBar.setDisplayShowHomeEnabled(false);
        supportActionBar.setDisplayShowTitleEnabled(true);
        supportActionBar.setTitle(this.getString(R.string.app_name) + " (v" + versionName + ")");
        toolbar.setNavigationIcon(ContextCompat.getDrawable(this, R.mipmap.ic_launcher_white));
      }
    }
    catch (Exception ex) {}
    // Resumes at the persisted step instead of the constructor default.
    this.appState = Preference.getDiagnoseState();
    // Navigation runs only on a fresh start; after recreation the fragment manager restores the
    // existing fragments.
    if (bundle == null) {
      this.navigateToState();
    }
  }

  @Override
  public void onExchangeSetup(final SetupError setupError)
  {
    Toast.makeText(this, setupError.getMessage(), Toast.LENGTH_SHORT).show();
  }

  @Override
  public void onHomePressed() {
    final Intent intent = new Intent(this, MainActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
    this.startActivity(intent);
  }

  @Override
  public void onPermissionGranted() {
    // The permission step is not persisted here, so a restart resumes from the stored state.
    this.appState = AppState.permission;
    this.navigateToState();
  }

  @Override
  public void onQuoteRequest(
          final QcSplitManager.QcMode qcMode, final String key, final String data,
          ArrayList<String> quoteSkipList
  ) {
    // Posted to the main looper because the confirmation dialog must be shown on the UI thread;
    // the skip list is not used.
    new Handler(Looper.getMainLooper()).post(()->{
        this.showQuoteConfirmation(qcMode, key, data);
    });
  }

  @Override
  public void onRecentAppsPressed() {
  }

  @Override
  public void onRegistrationRequest(final String key, final String data, final String registrationData) {
    // Posted to the main looper so registration's dialogs and progress run on the UI thread.
    new Handler(Looper.getMainLooper()).post(()->{
        this.registerDevice(key, data, registrationData);
    });
  }

  @Override
  public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Forwards the result to whichever fragment currently sits in the container.
    final Fragment fragmentById = this.getSupportFragmentManager().findFragmentById(R.id.main_diagnose_container);
    if (fragmentById != null) {
      fragmentById.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  @Override
  public void onTestComplete(final int resultCode, final String testKey, final String value) {
  }

  @Override
  public void onTestStart(final String testKey) {
  }

  @Override
  public void onTncAgree() {
    // Persisting tnc means a later launch skips the terms and opens the permission screen.
    this.appState = AppState.tnc;
    Preference.setDiagnoseState(appState);
    this.navigateToState();
  }

  @Override
  public void onTncDisAgree() {
    this.finish();
  }

  @Override
  public HashMap<String, String> previousResultMap(final QcSplitManager.QcMode qcMode) {
    return null;
  }

  /**
   * Swaps the container content without a back stack entry, so Back does not return to the
   * previous screen.
   */
  public void replaceFragment(final Fragment fragment) {
    final FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
    transaction.replace(R.id.main_diagnose_container, fragment);
    transaction.commitAllowingStateLoss();
  }

  @Override
  public void submitResult(final QcSplitManager.QcMode qcMode,
                           final HashMap<String, String> resultMap) {
  }
  public void showProgress() {
    if (this.progressDialog == null) {
      this.progressDialog = new ProgressDialog(this);
      this.progressDialog.setMessage("Please wait...");
      this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      this.progressDialog.setCancelable(false);
    }
    // Reuses the existing dialog and avoids showing it twice.
    if (!this.progressDialog.isShowing()) {
      this.progressDialog.show();
    }
  }

  public final void showQrVerification(final String transactionId) {
    this.replaceFragment(QrVerificationFragment.newInstance(transactionId));
  }

  /**
   * Stores the encrypted registration data and its key before the network call, because
   * launchDiagnoseSplit reads both back after the response.
   */
  public final void registerDevice(final String key, final String data, final String registrationData) {
    final EncryptionUtil instance = EncryptionUtil.getInstance();
    try {
      Preference.setRegistrationData(instance.aesEncrypt(registrationData));
      // Saved in the form "[1, -2, 3]", which parseEncKey reverses.
      Preference.setEncKey(Arrays.toString(instance.getKey()));
      this.showProgress();
      final DeviceRegistrationService service = new DeviceRegistrationService(key, data);
      OtexApiManager.getInstance().deviceRegistration(service, new ExchangeCallback<String>() {
        public void onFailure(final APIException e) {
          MainActivity.this.hideProgress();
          final String message = e.hasError() ? e.getError().getMessage() : e.getMessage();
          AlertDialogHelper.showAlertDialog(MainActivity.this, "Error", message);
        }

        public void onResponse(final String response) {
            MainActivity.this.hideProgress();
            // A successful response carries the diagnose list and ids, which handleDiagnoseList
            // stores and then launches the split.
            MainActivity.this.handleDiagnoseList(response);
        }
      });
    }
    catch (Exception ex) {
      this.hideProgress();
      AlertDialogHelper.showAlertDialog(this, "Error", "Something wrong");
    }
  }

  /**
   * Wraps the key and data under "_k" and "_d"; only LG_CUST mode asks for confirmation, other
   * modes do nothing.
   */
  public final void showQuoteConfirmation(final QcSplitManager.QcMode qcMode, final String key, final String data) {
    try {
      final HashMap<String, Object> params = new HashMap<String, Object>();
      params.put("_k", key);
      params.put("_d", data);
      if (qcMode == QcSplitManager.QcMode.LG_CUST) {
        AlertDialogHelper.showAlertDialog(this, "Confirmation", "Are you sure you want to Continue to quote?", "Yes", true, "No", new OnDialogClickListener() {
          public void onPositiveClick(final DialogInterface dialogInterface) {
            submitResultData(params);
          }

          public void onNegativeClick(final DialogInterface dialogInterface) {
          }
        });
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * An empty or null body is ignored. A body that is not a JSON object throws at parse, before the
   * raw list is stored.
   */
  public final void handleDiagnoseList(final String response) {
    if (response != null && response.length() > 0) {
      // Parsing happens before storing, so a parse failure leaves the previous stored list
      // unchanged.
      final JsonObject asJsonObject = new JsonParser().parse(response).getAsJsonObject();
      Preference.setDiagnoseList(response);
      if (asJsonObject != null) {
        // Each id is stored only when present, so a missing field keeps the previously stored
        // value.
        if (asJsonObject.has("udid")) {
          Preference.setUDID(asJsonObject.get("udid").getAsString());
        }
        if (asJsonObject.has("udsec")) {
          Preference.setSecretKey(asJsonObject.get("udsec").getAsString());
        }
        if (asJsonObject.has("oTxnId")) {
          Preference.setTransactionId(asJsonObject.get("oTxnId").getAsString());
        }
      }
      // launchDiagnoseSplit reads the list back from Preference, so the store above must come
      // first.
      this.launchDiagnoseSplit();
    }
  }

  // Parses a key stored in Arrays.toString form back into bytes
  public final byte[] parseEncKey(final String encKey) {
    // Example: "[1, -2, 3]" becomes "1,-2,3", splits into three parts and gives bytes {1, -2, 3};
    // an empty or non-numeric part makes Byte.parseByte throw.
    final String[] split = encKey.replace(" ", "").replace("[", "").replace("]", "").split(",");
    final byte[] array = new byte[split.length];
    for (int i = 0; i < split.length; ++i) {
      array[i] = Byte.parseByte(split[i]);
    }
    return array;
  }

  /**
   * Sends the quote data with the stored transaction id; success moves the flow to the auto step.
   */
  public final void submitResultData(final HashMap<String, Object> data) {
    this.showProgress();
    final SubmitResultService service = new SubmitResultService();
    service.setData(data);
    service.setTransactionId(Preference.getTransactionId());

    OtexApiManager.getInstance().submitResult(service, new ExchangeCallback<SubmitResultResponse>() {
      public void onFailure(final APIException e) {
        MainActivity.this.hideProgress();
        final OnDialogClickListener dialogListener = new OnDialogClickListener() {
          public void onNegativeClick(final DialogInterface dialogInterface) {
          }

          public void onPositiveClick(final DialogInterface dialogInterface) {
          }
        };
        final String message = e.hasError() ? e.getError().getMessage() : e.getMessage();
        AlertDialogHelper.showAlertDialog(MainActivity.this, "Error", message, "OK", false, "", dialogListener, false);
      }
      public void onResponse(final SubmitResultResponse submitResultResponse) {
        MainActivity.this.hideProgress();
        if (submitResultResponse.isSuccess()) {
          // Persisted so that a restart also opens the QR verification screen.
          MainActivity.this.appState = AppState.auto;
          Preference.setDiagnoseState(MainActivity.this.appState);
          final FragmentManager supportFragmentManager = MainActivity.this.getSupportFragmentManager();
          if (supportFragmentManager != null) {
            // Removes the diagnose fragment before navigating so the QR screen replaces it.
            OTEx.unregister(supportFragmentManager, "diagnose_fragment");
          }
          MainActivity.this.navigateToState();
        }
        else {
          final OnDialogClickListener dialogListener = new OnDialogClickListener() {
            public void onNegativeClick(final DialogInterface dialogInterface) {
            }

            public void onPositiveClick(final DialogInterface dialogInterface) {

            }
          };
          // A response that reports no success gets a generic error and the flow stays at the
          // current step.
          AlertDialogHelper.showAlertDialog(MainActivity.this, "Error", "Something wrong", "OK", false,
                                            "", dialogListener, false);
        }
      }
    });
  }
}
