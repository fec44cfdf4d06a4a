/*
 * Gates a SIM check on phone-state and coarse-location permissions, then reports a filled results
 * list through publishResults when the progress ring finishes. Each onResume reruns
 * collectSimInfo, which asks for the permissions once and stores an error code on a later resume
 * still without them. Otherwise it starts the progress and reads the data at once through the
 * inner TelephonyInfo2. TelephonyInfo2 gathers everything in its constructor from public APIs and
 * from per-slot TelephonyManager methods found by name through reflection, so its getters only
 * return stored values.
 */
package in.dortavel.otex.diagnose.fragment;

import android.Manifest;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import in.dortavel.otex.KeyValuePair;
import in.dortavel.otex.R;
import in.dortavel.otex.diagnose.DiagnoseFragment;
import in.dortavel.otex.diagnose.model.DiagnoseTest;
import in.dortavel.otex.diagnose.model.SimDiagnoseData;
import in.dortavel.otex.widget.CircleRoadProgress;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * SIM check. It collects the last call date, SIM state, carrier name, signal dBm and ASU for up to
 * two slots into results, and onProgressFinished reports them together.
 */
public class SimDiagnoseFragment extends DiagnoseFragment implements CircleRoadProgress.ProgressListener {

    /**
     * Read from the arguments in onCreate. It supplies the texts, the icon and the button
     * settings.
     */
    public SimDiagnoseData diagnoseData;

    public CircleRoadProgress progress;

    /**
     * Set after the first permission request or settings prompt, so later resumes neither ask
     * again nor reopen settings.
     */
    public boolean permissionRequested;

    /**
     * Each collectSimInfo pass empties this list and fills it afresh, so a resume reports each
     * entry once.
     */
    public final ArrayList<KeyValuePair> results = new ArrayList<>();

    public SimDiagnoseFragment() {
    }

    public static SimDiagnoseFragment newInstance(SimDiagnoseData diagnoseData) {
        SimDiagnoseFragment fragment = new SimDiagnoseFragment();
        Bundle args = new Bundle();
        args.putParcelable("arg_sim_diagnose_context", diagnoseData);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fires after the progress started in collectSimInfo ends. All entries are added synchronously
     * right after the progress starts, so the list is complete by then.
     */
    @Override
    public void onProgressFinished() {
        publishResults(results);
    }

    public void collectSimInfo() {
        results.clear();
        // With both permissions held, a one-time settings prompt appears if isPermissionGranted
        // reports either check (0 or 51) as not granted; otherwise data is collected. Without
        // them, the first pass requests them and a later pass stores 4002.
        if (hasPhonePermissions()) {
            if (getActivity() != null && (!isPermissionGranted(getActivity(), 0) || !isPermissionGranted(getActivity(), 51)) && !permissionRequested) {
                showPermissionSettings();
                permissionRequested = true;
            } else {
                startProgress(progress, getProgressDuration(), this);
                TelephonyInfo2 telephonyInfo = new TelephonyInfo2(getActivity());
                long lastCallDate = telephonyInfo.queryLastCallDate();
                // Passes only when queryLastCallDate found a call, since it returns -1 otherwise.
                results.add(new KeyValuePair("cld", lastCallDate, lastCallDate != -1));
                int simState = telephonyInfo.getSimState1();
                // Any state other than absent or unknown, such as PIN required or ready, counts as
                // inserted.
                boolean isSimInserted = simState != TelephonyManager.SIM_STATE_ABSENT && simState != TelephonyManager.SIM_STATE_UNKNOWN;
                // Signal, carrier and ASU entries always pass, even when they hold the defaults 0,
                // null or -2 because nothing was read.
                results.add(new KeyValuePair("css1", telephonyInfo.getDbm1(), true));
                results.add(new KeyValuePair("con1", telephonyInfo.getCarrierName1(), true));
                results.add(new KeyValuePair("asu1", telephonyInfo.getAsuLevel1(), true));
                results.add(new KeyValuePair("ss1", simState, isSimInserted));
                if (telephonyInfo.isDualSim()) {
                    simState = telephonyInfo.getSimState2();
                    boolean isSimInserted2 = simState != TelephonyManager.SIM_STATE_ABSENT && simState != TelephonyManager.SIM_STATE_UNKNOWN;
                    results.add(new KeyValuePair("css2", telephonyInfo.getDbm2(), true));
                    results.add(new KeyValuePair("con2", telephonyInfo.getCarrierName2(), true));
                    results.add(new KeyValuePair("asu2", telephonyInfo.getAsuLevel2(), true));
                    // Slot two passes only when both slots count as inserted.
                    results.add(new KeyValuePair("ss2", simState, isSimInserted2 && isSimInserted));
                }
            }
        } else if (permissionRequested) {
            results.add(new KeyValuePair(
                    "ss1",
                    4002,
                    false
            ));
            // The short progress then reports a list holding only this entry.
            startProgress(progress, getShortProgressDuration(), this);
        } else {
            requestPhonePermissions();
            permissionRequested = true;
        }
    }

    /**
     * Both READ_PHONE_STATE and ACCESS_COARSE_LOCATION must be held.
     */
    public final boolean hasPhonePermissions() {
        boolean hasPermission;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            hasPermission = hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION) && hasPermission(Manifest.permission.READ_PHONE_STATE);
        } else {
            hasPermission = hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION) && hasPermission(Manifest.permission.READ_PHONE_STATE);
        }
        return hasPermission;
    }

    @Override
    public DiagnoseTest getDiagnoseContext() {
        return diagnoseData;
    }

    /**
     * Both permissions are asked for in one request with code 0. collectSimInfo runs again on the
     * next onResume and rechecks both.
     */
    public final void requestPhonePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
        } else {
            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
        }
    }

    @Override
    public void onClick(View v) {
        // Skip submits a fixed 4001 entry directly and leaves the collected list unsent.
        if (v.getId() == R.id.nextButton) {
            // skip sim info
            submitResult(new KeyValuePair(
                    "ss1",
                    4001,
                    false,
                    true
            ));
        }

        if (v.getId() == R.id.prevButton) {
            goToPrevious();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            diagnoseData = getArguments().getParcelable("arg_sim_diagnose_context");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_diagnose_base, container, false);
    }

    /**
     * Only the progress is stopped here; onResume then clears the list and collects it again.
     */
    @Override
    public void onPause() {
        stopProgress(progress);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        collectSimInfo();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // progress
        progress = view.findViewById(R.id.circleProgress);

        // title
        TextView title = view.findViewById(R.id.diagnoseTitle);
        // Each view is null-checked, so a layout without one of them still binds the rest.
        if (title != null) {
            title.setText(getDiagnoseContext().getTitle());
        }

        // message
        TextView message = view.findViewById(R.id.diagnoseMessage);
        if (message != null) {
            message.setText(getDiagnoseContext().getMessage());
        }

        // image
        ImageView image = view.findViewById(R.id.image);
        if (image != null) {
            image.setImageResource(getDiagnoseContext().getIconRes());
        }

        // next button
        Button nextButton = view.findViewById(R.id.nextButton);
        if (nextButton != null) {
            nextButton.setVisibility(getDiagnoseContext().isPrimaryEnabled() ? View.VISIBLE : View.GONE);
            nextButton.setText(getDiagnoseContext().getPositiveText());
            nextButton.setOnClickListener(this);
        }

        // previous button
        Button prevButton = view.findViewById(R.id.prevButton);
        if (prevButton != null) {
            prevButton.setVisibility(getDiagnoseContext().isSecondaryEnabled() ? View.VISIBLE : View.GONE);
            prevButton.setText(getDiagnoseContext().getNegativeText());
            prevButton.setOnClickListener(this);
        }
    }

    /**
     * Takes a snapshot of SIM and signal data for two slots in its constructor. Slot two counts as
     * present only if a per-slot state lookup succeeds.
     */
    public final class TelephonyInfo2 {
        public String carrierName1;
        public String carrierName2;
        public int simState1;
        public int simState2;
        public int dbm1;
        public int dbm2;
        /**
         * Stays -2 when no registered cell was read for that slot, for example below API 17 or
         * when fewer cells are registered.
         */
        public int asuLevel1 = -2;
        public int asuLevel2 = -2;

        private TelephonyInfo2(Context context) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                // The public single-slot state comes first. simState2 starts as unknown, so
                // isDualSim is false unless a per-slot call below succeeds. With no manager both
                // stay 0, which equals SIM_STATE_UNKNOWN.
                simState1 = telephonyManager.getSimState();
                simState2 = TelephonyManager.SIM_STATE_UNKNOWN;
            }
            // getSimStateGemini is tried first. Any exception, including a missing method or a
            // value that does not parse, moves on to getSimState(int), which may overwrite a
            // slot-one value already set.
            try {
                String state1str = invokeTelephonyMethod(context, "getSimStateGemini", 0);
                if (!TextUtils.isEmpty(state1str)) {
                    simState1 = Integer.parseInt(state1str);
                }
                String state2str = invokeTelephonyMethod(context, "getSimStateGemini", 1);
                if (!TextUtils.isEmpty(state2str)) {
                    simState2 = Integer.parseInt(state2str);
                }
            } catch (Exception ignored) {
                // fall back to the plain getSimState(int) method
                try {
                    String state1str = invokeTelephonyMethod(context, "getSimState", 0);
                    if (!TextUtils.isEmpty(state1str)) {
                        simState1 = Integer.parseInt(state1str);
                    }
                    String state2str = invokeTelephonyMethod(context, "getSimState", 1);
                    if (!TextUtils.isEmpty(state2str)) {
                        simState2 = Integer.parseInt(state2str);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // From API 22 the names come from the active subscription list: the first entry for
            // slot one, the second for slot two. A shorter list leaves the missing names null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                SubscriptionManager subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                List<SubscriptionInfo> subscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();
                if (subscriptionInfoList != null) {
                    for (int i = 0; i < subscriptionInfoList.size(); i++) {
                        if (i == 0) {
                            carrierName1 = (String) subscriptionInfoList.get(i).getCarrierName();
                        } else if (i == 1) {
                            carrierName2 = (String) subscriptionInfoList.get(i).getCarrierName();
                        }
                    }
                }
            } else {
                // Below API 22 the names come through reflection, and a throw on slot one leaves
                // both names null.
                try {
                    carrierName1 = invokeTelephonyMethod(context, "getSimOperatorNameForPhone", 0);
                    carrierName2 = invokeTelephonyMethod(context, "getSimOperatorNameForPhone", 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Registered cells fill the slots in list order: the first goes to slot one, the
            // second to slot two, and later ones are ignored. A null manager or cell list throws
            // inside the try and leaves the defaults.
            try {
                int dbm = 0;
                int asuLevel = 0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    int index = 0;
                    List<CellInfo> cellInfos = telephonyManager.getAllCellInfo();
                    for (CellInfo info : cellInfos) {
                        if (info.isRegistered()) {
                            if (info instanceof CellInfoGsm) {
                                CellSignalStrengthGsm gsm = ((CellInfoGsm) info).getCellSignalStrength();
                                dbm = gsm.getDbm();
                                asuLevel = gsm.getAsuLevel();
                            } else if (info instanceof CellInfoCdma) {
                                CellSignalStrengthCdma cdma = ((CellInfoCdma) info).getCellSignalStrength();
                                dbm = cdma.getDbm();
                                asuLevel = cdma.getAsuLevel();
                            } else if (info instanceof CellInfoLte) {
                                CellSignalStrengthLte lte = ((CellInfoLte) info).getCellSignalStrength();
                                dbm = lte.getDbm();
                                asuLevel = lte.getAsuLevel();
                            } else {
                                // Other cell types record 0 for both values.
                                asuLevel = 0;
                                dbm = 0;
                            }

                            if (index == 0) {
                                dbm1 = dbm;
                                asuLevel1 = asuLevel;
                            } else if (index == 1) {
                                dbm2 = dbm;
                                asuLevel2 = asuLevel;
                            }
                            index++;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Calls a public method taking one int, found by name on the runtime class of the
         * TelephonyManager, for the given slot. A null return becomes an empty string, which
         * callers skip through TextUtils.isEmpty. Lookup and call failures go to the caller.
         */
        public final String invokeTelephonyMethod(Context ctx, String methodName, int slotID) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            Class telephonyClass = Class.forName(telephonyManager.getClass().getName());
            Method method = telephonyClass.getMethod(methodName, int.class);

            Object value = method.invoke(telephonyManager, slotID);
            return value != null ? value.toString() : "";
        }

        /**
         * Call log rows come newest first, and the first row with a duration above zero gives the
         * date, so zero-length calls are passed over. Returns -1 with no activity, no such row, or
         * any error such as a duration that does not parse.
         */
        public final long queryLastCallDate() {
            long lastCallDate = -1;
            Cursor managedCursor = null;

            try {
                if (getActivity() == null) return -1;
                managedCursor = getActivity().getContentResolver().query(android.provider.CallLog.Calls.CONTENT_URI, new String[]{android.provider.CallLog.Calls.DURATION, android.provider.CallLog.Calls.DATE}, null, null,
                        android.provider.CallLog.Calls.DATE + " DESC");

                if (managedCursor != null && managedCursor.getCount() > 0) {
                    int durationColumn = managedCursor.getColumnIndex(android.provider.CallLog.Calls.DURATION);
                    int dateColumn = managedCursor.getColumnIndex(android.provider.CallLog.Calls.DATE);
                    while (managedCursor.moveToNext()) {
                        String durationVal = managedCursor.getString(durationColumn);
                        if (Long.parseLong(durationVal) > 0) {
                            String dateVal = managedCursor.getString(dateColumn);
                            lastCallDate = Long.parseLong(dateVal);
                            break;
                        }
                    }
                }
            } catch (Exception ignored) {
            } finally {
                // Closed however the search ends: empty, found, or stopped by an error.
                if (managedCursor != null) {
                    managedCursor.close();
                }
            }
            return lastCallDate;
        }

        public int getSimState1() {
            return simState1;
        }

        public int getSimState2() {
            return simState2;
        }

        public String getCarrierName1() {
            return carrierName1;
        }

        public String getCarrierName2() {
            return carrierName2;
        }

        public int getDbm1() {
            return dbm1;
        }

        public int getDbm2() {
            return dbm2;
        }

        public int getAsuLevel1() {
            return asuLevel1;
        }

        public int getAsuLevel2() {
            return asuLevel2;
        }

        public boolean isDualSim() {
            // A second slot in the unknown state is treated as absent.
            return simState2 != TelephonyManager.SIM_STATE_UNKNOWN;
        }
    }
}
