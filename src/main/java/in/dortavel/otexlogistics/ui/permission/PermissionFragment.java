/*
 * Shows a two-column grid of the runtime permissions, SIM state and internet access the app needs,
 * and lets the user proceed once they are met. The items list is shared state. updateAllStatuses
 * and updateItemStatus rewrite each item's status and hints. Three broadcast receivers, registered
 * in onResume and removed in onPause, flip the status of SIM, internet and Bluetooth-type items,
 * and the adapter is told to redraw after each change. The action button checks internet, then
 * runtime permissions (requesting any that are undecided), then battery optimization, then a
 * usable SIM, and only then calls onPermissionGranted on the host. After a permission result the
 * statuses are refreshed and, if all were granted, the button is clicked again to resume that
 * chain.
 */
package in.dortavel.otexlogistics.ui.permission;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.dortavel.otexlogistics.MainApplication;
import in.dortavel.otexlogistics.R;
import in.dortavel.otexlogistics.ui.BaseFragment;
import in.dortavel.otexlogistics.ui.PViewType;
import in.dortavel.otexlogistics.ui.onActionListener;
import in.dortavel.otexlogistics.utils.AlertDialogHelper;
import in.dortavel.otexlogistics.utils.AppUtils;
import in.dortavel.otexlogistics.utils.OnDialogClickListener;
import in.dortavel.otexlogistics.utils.TelephonyInfo;

import java.util.ArrayList;
import java.util.List;

public class PermissionFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Request code shared by requestPermissions and onRequestPermissionsResult; only results
     * carrying it are handled.
     */
    public static int permissionRequestCode = 101;
    public final IntentFilter mConnectionIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    public final IntentFilter mBluetoothIntentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
    /**
     * Matched by its literal action string; SimDetector reads the SIM state from this broadcast.
     */
    public final IntentFilter mSimIntentFilter = new IntentFilter("android.intent.action.SIM_STATE_CHANGED");
    public final ConnectionDetector mConnectionDetector = new ConnectionDetector();
    public final SimDetector mSimDetector = new SimDetector();
    public Button actionButton;
    public onActionListener actionListener;
    public PermissionRecyclerGridViewAdapter adapter;
    /**
     * Same list object the adapter holds once onViewCreated creates it, so changes made in place
     * show up after notifyDataSetChanged. Replacing it after that would leave the adapter on the
     * old list.
     */
    public List<PermissionItem> permissionItems = new ArrayList<>();
    /**
     * Request code for the system enable-Bluetooth screen, checked in onActivityResult.
     */
    public int bluetoothRequestCode = 123;


    public static PermissionFragment newInstance() {
        return new PermissionFragment();
    }

    /**
     * Builds the six items in the order the grid shows them: four runtime permissions, then the
     * SIM and internet checks, which carry an empty permission string. The closing
     * updateAllStatuses(false) gives each unmet item its first hint. It runs before the adapter
     * exists, and actionButton must already be set because the proceed label may be applied.
     */
    public final void addPermissionItems() {
        PermissionItem permissionItem = new PermissionItem(getString(R.string.text_camera),
                Manifest.permission.CAMERA, R.drawable.ic_camera_b_thumb, PViewType.PERMISSION);
        permissionItems.add(permissionItem);
        permissionItem = new PermissionItem(getString(R.string.text_microphone),
                Manifest.permission.RECORD_AUDIO, R.drawable.ic_mic_thumb, PViewType.PERMISSION);
        permissionItems.add(permissionItem);
        permissionItem = new PermissionItem(getString(R.string.text_location),
                Manifest.permission.ACCESS_FINE_LOCATION, R.drawable.ic_gps, PViewType.PERMISSION);
        permissionItems.add(permissionItem);
        permissionItem = new PermissionItem(getString(R.string.text_phone_state),
                Manifest.permission.READ_PHONE_STATE, R.drawable.ic_phone_black_24dp, PViewType.PERMISSION);
        permissionItems.add(permissionItem);
        permissionItem = new PermissionItem(getString(R.string.text_sim_satet), "", R.drawable.ic_sim_card, PViewType.SIM_CHECK);
        permissionItems.add(permissionItem);
        permissionItem = new PermissionItem(getString(R.string.text_internet), "", R.drawable.ic_wifi_thumb, PViewType.INTERNET);
        permissionItems.add(permissionItem);
        updateAllStatuses(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_permission_list, container, false);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a host activity that implements onActionListener is kept. Otherwise actionListener
        // stays null and onClick never reports success.
        if (context instanceof onActionListener) {
            actionListener = (onActionListener) context;
        }
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        actionButton = view.findViewById(R.id.actionBtn);
        actionButton.setOnClickListener(this);

        // Rebuilt on every view creation so the items are not appended twice when the view is
        // recreated.
        permissionItems = new ArrayList<>();
        addPermissionItems();
        RecyclerView recyclerView = view.findViewById(R.id.list);
        GridLayoutManager manager = new GridLayoutManager(getContext(), 2);
        recyclerView.setLayoutManager(manager);
        // The click listener opens the app's system settings page; the adapter hands it only to
        // permission holders.
        adapter = new PermissionRecyclerGridViewAdapter(permissionItems, v -> openAppSettings());
        // Must be set before setAdapter, because the adapter reads the item listener when it
        // creates holders.
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Refreshes every item through updateItemStatus and sets the proceed label when all of them
     * pass. An item fails when its status is false; the SIM and internet items also fail on a
     * not-ready SIM in slot 1 or no connection. Example: all four permissions granted and online,
     * but the slot 1 SIM not ready, gives false and leaves the label unchanged. Nothing here
     * resets the label when a check later fails.
     */
    public final void updateAllStatuses(boolean isFromUser) {

        boolean isAllPermissionGranted = true;
        for (int i = 0; i < permissionItems.size(); i++) {
            PermissionItem permissionItem = permissionItems.get(i);
            permissionItem = updateItemStatus(permissionItem, isFromUser);
            if (!permissionItem.status) {
                isAllPermissionGranted = false;
            }
            switch (permissionItem.viewType) {
                case PViewType.SIM_CHECK:
                    // Only slot 1 is checked here, whereas onClick also accepts slot 2 on dual-SIM
                    // devices.
                    if (getContext() != null && new TelephonyInfo(getContext()).getSimState1() != TelephonyInfo.SIM_STATE_READY) {
                        isAllPermissionGranted = false;
                    }
                    break;
                case PViewType.INTERNET:
                    if (!AppUtils.isOnline()) {
                        isAllPermissionGranted = false;
                    }
                    break;
            }

            // updateItemStatus returns the same object, so this stores the updated item back in
            // its own slot.
            permissionItems.set(i, permissionItem);
        }
        if (isAllPermissionGranted) {
            actionButton.setText(R.string.proceed);
        }
    }

    /**
     * Rewrites one item's status, notDetermined flag and hint steps, and returns the same object.
     * A granted permission clears the hints and marks the item met. Otherwise, when isFromUser is
     * true, the item's type picks the branch. When it is false, a first hint is added only if none
     * exists, so repeated refreshes do not stack hints and status keeps its value.
     */
    public final PermissionItem updateItemStatus(PermissionItem permissionItem, boolean isFromUser) {
        if (ContextCompat.checkSelfPermission(MainApplication.getAppContext(),
                permissionItem.permission) == PackageManager.PERMISSION_GRANTED) {
            permissionItem.stepsList.clear();
            permissionItem.status = true;
            permissionItem.notDetermined = false;
        } else if (isFromUser) {
            switch (permissionItem.viewType) {
                case PViewType.PERMISSION:
                    permissionItem.stepsList.clear();
                    // After a request, no rationale means the system will not show the dialog
                    // again. The hint then points to the settings screen and the item stops
                    // counting as undecided; otherwise it stays undecided so the next tap requests
                    // again.
                    if (!shouldShowRequestPermissionRationale(permissionItem.permission)) {
                        permissionItem.stepsList.add(getString(R.string.alert_alert_permission_from_setting));
                        permissionItem.notDetermined = false;
                        permissionItem.status = false;
                    } else {
                        permissionItem.stepsList.add(getString(R.string.alert_grant_permission));
                        permissionItem.notDetermined = true;
                    }
                    break;
                // SIM items keep their current state here; SimDetector sets their status.
                case PViewType.SIM_CHECK:
                    break;
                case PViewType.INTERNET:
                    // Online marks the item met and redraws at once. Offline marks it undecided
                    // with the grant hint and leaves status as it was.
                    if (AppUtils.isOnline()) {
                        permissionItem.stepsList.clear();
                        permissionItem.status = true;
                        permissionItem.notDetermined = false;
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        permissionItem.stepsList.clear();
                        permissionItem.stepsList.add(getString(R.string.alert_grant_permission));
                        permissionItem.notDetermined = true;
                    }
                    break;
            }
        } else {
            if (permissionItem.stepsList.size() == 0) {
                permissionItem.stepsList.add(getString(R.string.alert_grant_permission));
                permissionItem.notDetermined = true;
            }
        }

        return permissionItem;
    }

    /**
     * Returns true only when the flag passed in is true and every runtime permission item is
     * granted. The first undecided item starts one request covering all runtime permissions and
     * returns false, since the answer arrives later in onRequestPermissionsResult. Example: camera
     * granted and microphone undecided gives a request listing all four permissions and a false
     * result. Passing false can only yield false.
     */
    public final boolean checkAndRequestPermissions(boolean shouldRequestForPermission, List<PermissionItem> permissionItems) {

        boolean permissionStatus = shouldRequestForPermission;
        List<String> runtimePermissions = new ArrayList<>();
        for (PermissionItem permissionItem : permissionItems) {
            if (permissionItem.viewType == PViewType.PERMISSION) {
                runtimePermissions.add(permissionItem.permission);
            }
        }

        for (PermissionItem permissionItem : permissionItems) {
            if (permissionItem.viewType != PViewType.PERMISSION) {
                continue;
            }
            if (permissionItem.notDetermined) {
                String[] permission = new String[runtimePermissions.size()];
                requestPermissions(runtimePermissions.toArray(permission), permissionRequestCode);
                return false;
            }
            // A decided but denied item ends the scan with false and requests nothing.
            if (!permissionItem.status) {
                permissionStatus = false;
                break;
            }
        }
        return permissionStatus;
    }

    /**
     * Runs the gate behind the action button. Each failing check returns early, so later checks
     * run only when earlier ones pass. The battery dialog or the SIM alert is shown in place of
     * calling the host.
     */
    @Override
    public void onClick(View v) {

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // When isInternetDisable reports true, nothing else is checked.
        if (isInternetDisable()) {
            return;
        }
        // False here may mean a request was just started; its result clicks the button again.
        boolean isAllpermissionEnable = checkAndRequestPermissions(true, permissionItems);
        if (isAllpermissionEnable && actionListener != null) {
            if (getContext() == null) {
                return;
            }
            // The app must be exempt from battery optimization first. The dialog offers to ask for
            // that, and nothing here re-runs the click afterwards.
            if (!AppUtils.checKIfIgnoreBatteryOptimizationOn(getContext())) {
                showBatteryOptimizationDialog();
                return;
            }
            // SIM state checks run only after all earlier checks have passed.
            TelephonyInfo telephonyInfo = new TelephonyInfo(activity);
            // Ready, present and loaded SIM states are accepted for slot 1. Slot 2 is consulted
            // only on dual-SIM devices.
            if (telephonyInfo.getSimState1() == TelephonyInfo.SIM_STATE_READY
                    || telephonyInfo.getSimState1() == TelephonyInfo.SIM_STATE_PRESENT
                    || telephonyInfo.getSimState1() == TelephonyInfo.SIM_STATE_LOADED) {
                actionListener.onPermissionGranted();
            } else {
                if (telephonyInfo.isDualSIM()) {
                    if (telephonyInfo.getSimState2() == TelephonyInfo.SIM_STATE_READY
                            || telephonyInfo.getSimState2() == TelephonyInfo.SIM_STATE_PRESENT
                            || telephonyInfo.getSimState2() == TelephonyInfo.SIM_STATE_LOADED) {
                        actionListener.onPermissionGranted();
                    } else {
                        AlertDialogHelper.showAlertDialog(getContext(), getString(R.string.text_sim_required),
                                getString(R.string.error_sim_required));
                    }
                } else {
                    AlertDialogHelper.showAlertDialog(getContext(), getString(R.string.text_sim_required),
                            getString(R.string.error_sim_required));
                }
            }
        }
    }

    /**
     * The positive choice passes a still-attached context to
     * AppUtils.askForWhiteListingOfApplication; the negative choice does nothing further.
     */
    public final void showBatteryOptimizationDialog() {
        AlertDialogHelper.showAlertDialog(getContext(), getString(R.string.title_battry_saver_mode),
                getString(R.string.alert_battry_saver), getString(R.string.disable_batrry_saver), false, "", new OnDialogClickListener() {
                    @Override
                    public void onPositiveClick(DialogInterface dialogInterface) {
                        Context context = getContext();
                        if (context != null) {
                            AppUtils.askForWhiteListingOfApplication(context);
                        }
                    }

                    @Override
                    public void onNegativeClick(DialogInterface dialogInterface) {

                    }
                });
    }

    /**
     * Handles a tap on a grid cell according to the item's type. Permissions go through the same
     * request path as the button, SIM and internet taps only explain what is missing, and
     * Bluetooth is switched on directly or through the system prompt. A negative position is
     * ignored.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position < 0) {
            return;
        }

        PermissionItem permissionItem = permissionItems.get(position);
        switch (permissionItem.viewType) {
            case PViewType.PERMISSION:
                // The result is ignored. A request started here is answered in
                // onRequestPermissionsResult, which may click the action button.
                checkAndRequestPermissions(true, permissionItems);
                break;
            case PViewType.SIM_CHECK:
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                TelephonyInfo telephonyInfo = new TelephonyInfo(activity);
                // Only shows an alert. Unlike onClick, a loaded SIM is not accepted here.
                if (telephonyInfo.getSimState1() == TelephonyInfo.SIM_STATE_READY
                        || telephonyInfo.getSimState1() == TelephonyInfo.SIM_STATE_PRESENT) {

                } else {
                    if (telephonyInfo.isDualSIM()) {
                        if (telephonyInfo.getSimState2() == TelephonyInfo.SIM_STATE_READY
                                || telephonyInfo.getSimState2() == TelephonyInfo.SIM_STATE_PRESENT) {
                        } else {
                            AlertDialogHelper.showAlertDialog(getContext(), getString(R.string.text_sim_required),
                                    getString(R.string.error_sim_required));
                        }
                    } else {
                        AlertDialogHelper.showAlertDialog(getContext(), getString(R.string.text_sim_required),
                                getString(R.string.error_sim_required));
                    }
                }
                break;
            case PViewType.INTERNET:
                if (!AppUtils.isOnline()) {
                    AlertDialogHelper.showAlertDialog(getContext(), "Internet Required", "Please connect to internet.");
                }
                break;
            case PViewType.BLUETOOTH:
                // getDefaultAdapter returns null on devices without Bluetooth, so the tap does
                // nothing there.
                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (mBluetoothAdapter == null) {
                    return;
                }
                if (mBluetoothAdapter.isEnabled()) {

                } else {
                    // With BLUETOOTH_ADMIN the adapter is enabled directly with no prompt.
                    // Otherwise the system enable screen is started, and its result arrives in
                    // onActivityResult with bluetoothRequestCode.
                    if (ContextCompat.checkSelfPermission(MainApplication.getAppContext(), Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED) {
                        mBluetoothAdapter.enable();
                    } else {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivityForResult(enableBtIntent, bluetoothRequestCode);
                    }
                }
                break;
        }
    }

    /**
     * Opens this app's details page in system settings through a package URI built from the
     * activity's package name; skipped when detached.
     */
    public final void openAppSettings() {
        Activity activity = getActivity();
        if (activity != null) {
            Intent intent = new Intent();
            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Statuses are refreshed with isFromUser true, so denied items get hints that reflect the
        // user's answer. An empty grantResults array leaves the flag true and still clicks the
        // button, which runs the whole gate again.
        if (requestCode == permissionRequestCode) {
            boolean isPermissionGranted = true;
            updateAllStatuses(true);
            adapter.notifyDataSetChanged();
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    isPermissionGranted = false;
                    break;
                }
            }

            if (isPermissionGranted) {
                // performClick re-enters onClick, which rechecks everything instead of assuming
                // success.
                actionButton.performClick();
            }

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only when Bluetooth is now on does the first Bluetooth-type item take the adapter's
        // state and the grid redraw; a refusal changes nothing.
        if (requestCode == bluetoothRequestCode) {
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter.isEnabled()) {
                for (PermissionItem item : permissionItems) {
                    if (item.viewType == PViewType.BLUETOOTH) {
                        item.status = mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON;
                        break;
                    }
                }
                adapter.notifyDataSetChanged();
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Statuses are rechecked on every resume, which picks up permissions changed in the
        // settings screen opened from the grid.
        updateAllStatuses(false);
        adapter.notifyDataSetChanged();
        // Receivers live only while the fragment is resumed. Errors are printed and ignored so a
        // failing registration does not stop the resume.
        try {
            Activity activity = getActivity();
            if (activity != null) {
                activity.registerReceiver(mConnectionDetector, mConnectionIntentFilter);
                activity.registerReceiver(mBluetoothBroadcastReceiver, mBluetoothIntentFilter);
                activity.registerReceiver(mSimDetector, mSimIntentFilter);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // unregisterReceiver throws for a receiver that is not registered. The catch keeps that
        // inside onPause, and one failing call skips the ones after it.
        try {
            Activity activity = getActivity();
            if (activity != null) {
                activity.unregisterReceiver(mConnectionDetector);
                activity.unregisterReceiver(mBluetoothBroadcastReceiver);
                activity.unregisterReceiver(mSimDetector);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the status of every SIM item from the state text in the broadcast's "ss" extra. READY
     * or LOADED in any letter case counts as met; any other value or a missing extra does not.
     * Example: "loaded" gives true and "ABSENT" gives false.
     */
    public class SimDetector extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String stateStr = intent.getStringExtra("ss");
            for (PermissionItem item : permissionItems) {
                if (item.viewType == PViewType.SIM_CHECK) {
                    item.status = (stateStr != null && (stateStr.equalsIgnoreCase("READY") || stateStr.equalsIgnoreCase("LOADED")));
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    public class ConnectionDetector extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as false, so the internet item counts as met unless the
            // broadcast reports no connectivity.
            boolean isDisconnected = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY,
                    false);
            for (PermissionItem item : permissionItems) {
                if (item.viewType == PViewType.INTERNET) {
                    item.status = !isDisconnected;
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Unlike the SIM and internet receivers, this one checks the action first. It updates only the
     * first Bluetooth-type item, from the adapter's current state rather than from the broadcast
     * extras.
     */
    public final BroadcastReceiver mBluetoothBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                for (PermissionItem item : permissionItems) {
                    if (item.viewType == PViewType.BLUETOOTH) {
                        item.status = mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON;
                        break;
                    }
                }
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Plain holder for one grid cell, changed in place by the fragment and its receivers. status
     * and notDetermined start false and stepsList starts empty until updateItemStatus fills them.
     */
    public static class PermissionItem {

        public String label;
        public int resID;
        public String permission;
        public boolean status;
        /**
         * True when the next tap should issue a permission request; checkAndRequestPermissions
         * tests it before status.
         */
        public boolean notDetermined;
        /**
         * Hint lines for the cell. updateItemStatus clears the list before adding a hint, or adds
         * one only to an empty list, so it holds at most one line.
         */
        public List<String> stepsList = new ArrayList<>();
        // 1 = runtime permission, 2 = SIM, 3 = internet, 4 = bluetooth
        public int viewType;

        public PermissionItem(String label, String permission, int res, int viewType) {
            this.label = label;
            this.resID = res;
            this.permission = permission;
            this.viewType = viewType;
        }
    }
}
