/*
 * Runs MainActivity screen by screen against the StubServer, through terms, the permission
 * checklist, registration, the diagnosis run, the QR step with its rolling code, help and the back
 * dialogs. Each test starts from cleared statics and preferences, as a fresh process would. Steps
 * not reached by clicking are set up by writing the saved step into Preference before start().
 * waitFor and waitForDialog advance both real time and looper time, because server replies come on
 * other threads while the app's delays run on the main looper.
 */
package in.dortavel.otexlogistics.ui;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import in.dortavel.otex.fragment.QcSplitManager;
import in.dortavel.otex.widget.SpotDialogFragment;
import in.dortavel.otexlogistics.R;
import in.dortavel.otexlogistics.service.CasProvider;
import in.dortavel.otexlogistics.service.ExchangeService;
import in.dortavel.otexlogistics.service.OtexApiManager;
import in.dortavel.otexlogistics.service.OtexApiManagerTest;
import in.dortavel.otexlogistics.service.OtexAuthService;
import in.dortavel.otexlogistics.ui.permission.PermissionFragment;
import in.dortavel.otexlogistics.ui.tnc.TNCFragment;
import in.dortavel.otexlogistics.utils.AppState;
import in.dortavel.otexlogistics.utils.Border;
import in.dortavel.otexlogistics.utils.Preference;
import in.dortavel.otexlogistics.utils.PreferenceService;
import in.dortavel.udid_core.otp.OTPManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.StubServer;

/**
 * The app's flow through MainActivity as Android starts it, with the stand-in server behind it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The four permissions granted together in toDiagnosis and in the checklist test, and reported
     * back as granted.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE};
    private StubServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        startServer();
        ExchangeService.sAuthResponse = null;
        OtexAuthService.casProvider = new CasProvider();
        // Clearing these statics means no auth token, provider or manager instance from an earlier
        // test is reused.
        OtexApiManager.instance = null;
        // A new process: no preferences held from an earlier test
        PreferenceService.instance = null;
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private void startServer() throws Exception {
        server = OtexApiManagerTest.startStub();
    }

    private void start() {
        // Each call builds a fresh activity, as a relaunch would, and the step saved in Preference
        // decides its first screen.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
    }

    // Lets the server answer and the main looper run until done holds
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 300 rounds of a 30 ms sleep, for replies on other threads, and 100 ms of looper
        // time, for delays posted on the main thread: about 9 s real time and 30 s looper time
        // before the final assertion fails.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(30);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(done.getAsBoolean());
    }

    private Fragment screen() {
        // Each step's screen is checked by the fragment now held in main_diagnose_container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_diagnose_container);
    }

    // The showing dialog with this title or message
    private AlertDialog waitForDialog(String text) throws InterruptedException {
        waitFor(() -> {
            // Only the latest AlertDialog is looked at, so an older open dialog with the wanted
            // text does not count; a missing title or message becomes the string null through
            // String.valueOf.
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && (text.equals(String.valueOf(shadowOf(dialog).getTitle()))
                    || text.equals(String.valueOf(shadowOf(dialog).getMessage())));
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void click(AlertDialog dialog, int button) {
        // Idling after the click runs what the button's listener posts, such as the next dialog or
        // the finish.
        dialog.getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // From the checklist, with permissions, battery optimisation and SIM in order, through registration
    // to the diagnosis
    private void toDiagnosis() throws InterruptedException {
        Context app = RuntimeEnvironment.getApplication();
        // With every permission granted and battery optimisation already ignored, the checklist's
        // permission and battery checks pass without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // AppState.tnc makes start() open the checklist, as it does after agreeing to the terms.
        Preference.setDiagnoseState(AppState.tnc);
        start();
        activity.findViewById(R.id.actionBtn).performClick();
        // The diagnosis fragment appears once registration has answered, so this waits on the
        // server.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("diagnose_fragment") != null);
    }

    private void seedQrStep() throws Exception {
        // Seeds what a finished registration and submit leave behind, so start() opens the QR
        // screen directly: step auto, a transaction id, a secret key and the stub's test list
        // wrapped under tl.
        Preference.setDiagnoseState(AppState.auto);
        Preference.setTransactionId("TXN-42");
        Preference.setSecretKey("JBMRJ6EKCWZR0FQOGWITP2VPTILP1DCI");
        Preference.setDiagnoseList("{\"tl\":" + new String(Files.readAllBytes(Paths.get("stubs/tests.json"))) + "}");
        start();
    }

    @Test
    public void startShowsTheTitleAndTheSavedStep() {
        start();
        assertEquals("OTEx Logistics (v1.0)", activity.getSupportActionBar().getTitle().toString());
        assertTrue(screen() instanceof TNCFragment);

        // Saving tnc before the second start shows that the first screen follows the step read
        // from Preference.
        Preference.setDiagnoseState(AppState.tnc);
        start();
        assertTrue(screen() instanceof PermissionFragment);
    }

    @Test
    public void agreeOnTheTermsOpensTheChecklistAndDisagreeCloses() throws Exception {
        start();
        waitFor(() -> text(R.id.tncText).contains("Terms and Conditions"));
        // Agreeing opens the checklist and saves tnc, the step a later start resumes from.
        activity.findViewById(R.id.btn_agree).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(screen() instanceof PermissionFragment);
        assertEquals(AppState.tnc, Preference.getDiagnoseState());

        // Back at step none, a fresh activity shows the terms again, and Disagree finishes it at
        // once, with no looper idle needed.
        Preference.setDiagnoseState(AppState.none);
        start();
        activity.findViewById(R.id.btn_disagree).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void termsServerDownOffersRetriesThenCloses() throws Exception {
        // With the server down before start, the terms fetch fails and Error is shown; the first
        // two positive presses retry and keep the activity open, and the third finishes it.
        server.stop();
        start();
        for (int i = 0; i < 3; i++) {
            AlertDialog dialog = waitForDialog("Error");
            assertFalse(activity.isFinishing());
            click(dialog, DialogInterface.BUTTON_POSITIVE);
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void checklistShowsEachItemAndAsksForWhatIsMissing() throws Exception {
        Preference.setDiagnoseState(AppState.tnc);
        start();
        RecyclerView list = activity.findViewById(R.id.list);
        // Six tiles, the first being the camera permission, shown as Needed before any grant.
        assertEquals(6, list.getAdapter().getItemCount());
        TextView label = list.getChildAt(0).findViewById(R.id.label);
        TextView status = list.getChildAt(0).findViewById(R.id.status);
        assertEquals("Camera", label.getText().toString());
        assertEquals("Needed", status.getText().toString());

        list.getChildAt(0).performClick();
        // Tapping the camera tile asks the system for CAMERA first in its request.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Granted in the system dialog: the button's checks go on to battery optimisation
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // The results array is all zeros, which is PERMISSION_GRANTED for each of the four; the
        // request code is the one the activity used.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, PERMISSIONS, new int[4]);
        // With the permissions in place, the next check is battery optimisation, whose positive
        // button must start the system's ignore-optimisations request.
        click(waitForDialog(activity.getString(R.string.alert_battry_saver)), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).getNextStartedActivity().getAction());

        // No ready SIM: its tile says one is required
        shadowOf(activity.getSystemService(TelephonyManager.class)).setSimState(0, TelephonyManager.SIM_STATE_ABSENT);
        // Tile 4 is the SIM check; scrolling and idling first makes sure its holder is bound,
        // since findViewHolderForAdapterPosition returns null for an item not laid out.
        list.scrollToPosition(4);
        shadowOf(getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(4).itemView.performClick();
        waitForDialog(activity.getString(R.string.text_sim_required));
    }

    @Test
    public void grantedChecklistRegistersAndStoresTheList() throws Exception {
        toDiagnosis();
        // Registration must leave the test list, transaction id, secret key and UDID stored, each
        // non-empty.
        assertTrue(Preference.getDiagnoseList().contains("\"tl\""));
        assertTrue(Preference.getTransactionId().length() > 0);
        assertTrue(Preference.getSecretKey().length() > 0);
        assertTrue(Preference.getUDID().length() > 0);
    }

    @Test
    public void registrationReplyThatIsNoObjectIsNotKept() {
        start();
        // ExchangeService turns the throw into the failure dialog
        assertThrows(IllegalStateException.class, () -> activity.handleDiagnoseList("[]"));
        assertNull(Preference.getDiagnoseList());
    }

    @Test
    public void diagnosisRunsTheStoredListWithoutRegisteringAgain() throws Exception {
        toDiagnosis();
        // On this second start the list is already stored, so the action button opens the
        // diagnosis straight after one idle, with no wait on the server.
        start();
        activity.findViewById(R.id.actionBtn).performClick();
        shadowOf(getMainLooper()).idle();
        QcSplitManager diagnosis = (QcSplitManager) activity.getSupportFragmentManager().findFragmentByTag("diagnose_fragment");
        assertEquals(QcSplitManager.QcMode.LG_CUST, diagnosis.mode);
        // The first test has started
        assertNotNull(diagnosis.getChildFragmentManager().findFragmentById(in.dortavel.otex.R.id.diagnose_container));
        // Back stops the running tests, and asks nothing
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        activity.onBackPressed();
        shadowOf(getMainLooper()).idle();
        assertNull(diagnosis.getChildFragmentManager().findFragmentById(in.dortavel.otex.R.id.diagnose_container));
        // Comparing with the dialog that was latest before Back shows that no new one appeared;
        // shown may be null if no dialog was ever created.
        assertEquals(shown, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void storedRegistrationThatCannotBeReadShowsAnError() throws Exception {
        toDiagnosis();
        // With the stored EncKey replaced by [], pressing the action button must show Something
        // wrong instead of opening the tests.
        Preference.setEncKey("[]");
        start();
        activity.findViewById(R.id.actionBtn).performClick();
        waitForDialog("Something wrong");
    }

    @Test
    public void doneAndYesReachTheQrScreen() throws Exception {
        toDiagnosis();
        // btn_done comes from the in.dortavel.otex R class, like the other diagnosis views.
        activity.findViewById(in.dortavel.otex.R.id.btn_done).performClick();
        click(waitForDialog("Are you sure you want to Continue to quote?"), DialogInterface.BUTTON_POSITIVE);
        // Yes submits the results; the QR screen then follows, the step becomes auto and the
        // stored transaction id is shown.
        waitFor(() -> screen() instanceof QrVerificationFragment);
        assertEquals(AppState.auto, Preference.getDiagnoseState());
        assertEquals(Preference.getTransactionId(), text(R.id.transactionId));
        // The code is all digits only once it has been generated, so this waits for it instead of
        // checking at once.
        waitFor(() -> text(R.id.otp).matches("\\d+"));
    }

    @Test
    public void submitRefusedShowsSomethingWrong() throws Exception {
        toDiagnosis();
        // A new server knows no transaction
        server.stop();
        // The restarted server has none of the transactions the first one registered, so submit is
        // refused and the step stays at tnc, leaving the flow to start again from the checklist.
        startServer();
        activity.findViewById(in.dortavel.otex.R.id.btn_done).performClick();
        click(waitForDialog("Are you sure you want to Continue to quote?"), DialogInterface.BUTTON_POSITIVE);
        waitForDialog("Something wrong");
        assertEquals(AppState.tnc, Preference.getDiagnoseState());
    }

    @Test
    public void qrScreenShowsTheTransactionInARedBorderAndTheRollingCode() throws Exception {
        seedQrStep();
        ImageView qr = activity.findViewById(R.id.qrImage);
        assertNotNull(qr.getDrawable());
        // The QR image's background must be a Border painted red; any other drawable fails the
        // cast.
        assertEquals(activity.getColor(R.color.red), ((Border) qr.getBackground()).paint.getColor());
        assertEquals("TXN-42", text(R.id.transactionId));
        waitFor(() -> text(R.id.otp).matches("\\d+"));
    }

    @Test
    public void qrScreenMadeAgainReleasesItsEarlierOtpObserver() throws Exception {
        seedQrStep();
        QrVerificationFragment qr = (QrVerificationFragment) screen();
        OTPManager first = qr.otpManager;
        // Detaching and attaching rebuilds the fragment's view, which must make a new OTPManager
        // and unregister the earlier one's connectivity receiver, or it would still be listed
        // among the application's receivers.
        activity.getSupportFragmentManager().beginTransaction().detach(qr).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(qr).commitNow();
        assertNotSame(first, qr.otpManager);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .noneMatch(r -> r.broadcastReceiver == first.connectivityReceiver));
    }

    @Test
    public void resetOpensTheHelpAndBackClosesIt() throws Exception {
        seedQrStep();
        // Reset puts the help screen under the tag Main_Activity_Fragment, and Back returns to the
        // QR screen rather than closing the activity.
        activity.findViewById(R.id.btn_reset).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("Main_Activity_Fragment") instanceof ResetHelpFragment);
        activity.onBackPressed();
        shadowOf(getMainLooper()).idle();
        assertTrue(screen() instanceof QrVerificationFragment);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void showSpotsOpensTheSpotDialog() throws Exception {
        seedQrStep();
        // clickMenuItem returns whether the options menu handled the item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.show_spot));
        shadowOf(getMainLooper()).idle();
        // The spot dialog is found by its class name, used as its tag.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(SpotDialogFragment.class.getName()));
    }

    @Test
    public void backAsksBeforeClosing() throws Exception {
        start();
        // Back asks Are you sure?, with No keeping the activity open and Yes finishing it.
        activity.onBackPressed();
        click(waitForDialog("Are you sure?"), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        click(waitForDialog("Are you sure?"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }
}
