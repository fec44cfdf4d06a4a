/*
 * Model for a camera check tied to one camera through its test id. parseExtra sets quality and
 * sensitivity from the extra JSON, with fallbacks of 65 and 50. getIconRes and getCameraThumbRes
 * return the back-camera drawable only when the id equals the back camera's id, and the front
 * drawable otherwise. Both numbers are appended after the base fields in a Parcel before
 * CameraDiagnoseFragment receives the test.
 */
package in.dortavel.otex.diagnose.model;

import android.os.Parcel;
import android.os.Parcelable;

import in.dortavel.otex.ExchangeManager;
import in.dortavel.otex.R;
import in.dortavel.otex.diagnose.DiagnoseFragment;
import in.dortavel.otex.diagnose.fragment.CameraDiagnoseFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraTest extends DiagnoseTest {
    public int quality;
    public double sensitivity;
    
    public static final Parcelable.Creator<CameraTest> CREATOR = new Parcelable.Creator<CameraTest>() {
        @Override
        public CameraTest createFromParcel(Parcel parcel) {
            return new CameraTest(parcel);
        }

        @Override
        public CameraTest[] newArray(int size) {
            return new CameraTest[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void parseExtra(String extra) {
        // Defaults are set here: field initialisers would run after this and overwrite the extra.
        sensitivity = 50.0d;
        quality = 65;
        try {
            JSONObject object = new JSONObject(extra);
            // Sensitivity is read with optInt, so a value of 42.7 in the extra becomes 42.0. If
            // the extra fails to parse, the 50.0 and 65 assigned above remain.
            sensitivity = object.optInt("cd", 50);
            quality = object.optInt("ca", 65);
        } catch (Exception e) {
            // malformed extras are ignored
        }
    }

    @Override
    public DiagnoseFragment createScreen() {
        return CameraDiagnoseFragment.newInstance(this);
    }
    
    /**
     * @return the sensitivity
     */
    public double getSensitivity() {
        return sensitivity;
    }
    
    
    public int getQuality() {
        return quality;
    }

    /**
     * This constructor is private, yet the CREATOR above can call it because it is nested in this
     * class. Reads follow the write order: quality, then sensitivity.
     */
    private CameraTest(Parcel parcel) {
        super(parcel);
        quality = parcel.readInt();
        sensitivity = parcel.readDouble();
    }

    public CameraTest(JSONObject json) throws JSONException {
        super(json);
        // getIconRes is overridden below, so this stores the id-dependent drawable in iconRes
        // instead of a fixed one.
        setIconRes(getIconRes());
        setThumbRes(getCameraThumbRes());
    }

    public final int getCameraThumbRes() {
        // Any test id other than the back camera's falls through to the front-camera drawable.
        if (getTestId().equals(ExchangeManager.CameraId.BACK_CAMERA.getId())) {
            return R.drawable.ic_camera_b_thumb;
        }
        return R.drawable.ic_camera_f_thumb;
    }

    @Override
    public int getIconRes() {
        if (getTestId().equals(ExchangeManager.CameraId.BACK_CAMERA.getId())) {
            return R.drawable.ic_camera_b_thumb;
        }
        return R.drawable.ic_camera_f_thumb;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(quality);
        dest.writeDouble(sensitivity);
    }
}
