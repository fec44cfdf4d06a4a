/*
 * Reuses BluetoothResultBuilder's receiver, timing and result codes, and only swaps the three
 * hooks so they read the GPS provider. The missing state, 4003, comes when the device lists no GPS
 * provider.
 */
package in.dortavel.otex.diagnose.fragment;

import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;

import in.dortavel.otex.diagnose.model.GpsTest;

/**
 * Passes once GPS is in the state the test expects ("mi", 1 = on); the Bluetooth check with the
 * GPS provider in its place.
 */
public class GpsResultBuilder extends BluetoothResultBuilder {

    public static GpsResultBuilder newInstance(GpsTest test) {
        GpsResultBuilder fragment = new GpsResultBuilder();
        Bundle bundle = new Bundle();
        bundle.putParcelable(ARG_DIAGNOSE_TEST, test);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Boolean readState() {
        LocationManager manager = (LocationManager) requireContext().getSystemService(Context.LOCATION_SERVICE);
        // Returning null here makes the inherited checkState store 4003.
        if (manager == null || !manager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
            return null;
        }
        // Example: "mi" 1 and GPS off gives false, so no result until the user turns GPS on.
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    public String getStateAction() {
        // LocationManager sends this broadcast when a provider is enabled or disabled, which
        // re-runs the inherited checkState.
        return LocationManager.PROVIDERS_CHANGED_ACTION;
    }

    @Override
    public boolean isExpectedOn() {
        return ((GpsTest) getDiagnoseContext()).isOn();
    }
}
