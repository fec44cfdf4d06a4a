/*
 * Turns a JSON diagnostic response into a list of typed test objects and carries that list across
 * a Parcel. The string constructor reads the tl array and hands it to parseItems, which picks a
 * concrete DiagnoseTest class for each entry from its tid. Subclasses read the parsed items
 * through getItems once the parent constructor returns. Parcelling writes and reads only the item
 * list, in the same typed-list format.
 */
package in.dortavel.otex.api.report;

import android.os.Parcel;
import android.os.Parcelable;

import in.dortavel.otex.ExchangeManager;
import in.dortavel.otex.api.TestBase;
import in.dortavel.otex.diagnose.data.AudioJackTest;
import in.dortavel.otex.diagnose.model.AccelerometerDiagnoseData;
import in.dortavel.otex.diagnose.model.BackButtonDiagnoseData;
import in.dortavel.otex.diagnose.model.BatteryTest;
import in.dortavel.otex.diagnose.model.BatteryTest2;
import in.dortavel.otex.diagnose.model.BatteryDiagnoseContext;
import in.dortavel.otex.diagnose.model.BlinkTest;
import in.dortavel.otex.diagnose.model.BluetoothTest;
import in.dortavel.otex.diagnose.model.CameraTest;
import in.dortavel.otex.diagnose.data.CategorizedDeadPixelTest;
import in.dortavel.otex.diagnose.model.ChargerTest;
import in.dortavel.otex.diagnose.model.CheckBoxTest;
import in.dortavel.otex.diagnose.model.CompassTest;
import in.dortavel.otex.diagnose.model.DeadPixelTest;
import in.dortavel.otex.diagnose.model.DiagnoseTest;
import in.dortavel.otex.diagnose.data.DropdownTest;
import in.dortavel.otex.diagnose.model.GpsTest;
import in.dortavel.otex.diagnose.model.HomeButtonTest;
import in.dortavel.otex.diagnose.model.LiveCallDiagnoseData;
import in.dortavel.otex.diagnose.model.MicTest;
import in.dortavel.otex.diagnose.model.PowerTest;
import in.dortavel.otex.diagnose.model.ProximityTest;
import in.dortavel.otex.diagnose.model.RadioTest;
import in.dortavel.otex.diagnose.model.RecentButtonDiagnose;
import in.dortavel.otex.diagnose.model.RemarkData;
import in.dortavel.otex.diagnose.model.SensorTest;
import in.dortavel.otex.diagnose.model.SimDiagnoseData;
import in.dortavel.otex.diagnose.model.SpeakerDiagnose;
import in.dortavel.otex.diagnose.model.SpeakerReceiverData;
import in.dortavel.otex.diagnose.model.SpeakerTest;
import in.dortavel.otex.diagnose.data.TouchCalibrationTest;
import in.dortavel.otex.diagnose.data.VibrationTest;
import in.dortavel.otex.diagnose.model.VolumeDiagnoseData;
import in.dortavel.otex.diagnose.data.WifiTest;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class DiagnosticReport extends TestBase implements Parcelable {

    /**
     * Always rebuilds a plain DiagnosticReport, so a CategorizedReport sent through a Parcel comes
     * back without its category map.
     */
    public static final Creator<DiagnosticReport> CREATOR = new Creator<DiagnosticReport>() {
        @Override
        public DiagnosticReport createFromParcel(Parcel in) {
            return new DiagnosticReport(in);
        }

        @Override
        public DiagnosticReport[] newArray(int size) {
            return new DiagnosticReport[size];
        }
    };


    /**
     * Null after a failed parse; otherwise holds only entries that mapped to a known tid and had a
     * test id.
     */
    public List<DiagnoseTest> items;

    /**
     * Throws JSONException when the text is not a JSON object or has no tl array, and
     * InvalidObjectException when tl is empty.
     */
    public DiagnosticReport(String response) throws InvalidObjectException, JSONException {
        super();
        final JSONObject payload = new JSONObject(response);
        final JSONArray list = payload.getJSONArray("tl");
        if (list == null || list.length() <= 0) {
            throw new InvalidObjectException("Invalid response");
        }

        parseItems(list);
    }

    /**
     * Must read exactly what writeToParcel writes, a typed list, using DiagnoseTest.CREATOR for
     * every element.
     */
    public DiagnosticReport(Parcel in) {
        items = in.createTypedArrayList(DiagnoseTest.CREATOR);

    }

    public List<DiagnoseTest> getItems() {
        return items;
    }

    /**
     * Replaces items with a fresh list sized to the array and fills it in array order. optString
     * gives a default instead of throwing when tid is absent, and that value still goes through
     * the id lookup.
     */
    public final void parseItems(JSONArray list) throws JSONException {
        try {
            items = new ArrayList<>(list.length());
            for (int i = 0; i < list.length(); i++) {
                // A non-object element in tl makes this cast throw ClassCastException.
                final JSONObject item = (JSONObject) list.get(i);
                final String tid = item.optString("tid");
                DiagnoseTest test = null;
                // Several ids share one class: both cameras build CameraTest, both flashlights
                // build BlinkTest, and the two manual camera ids, the device id question and
                // single choice all build RadioTest. An id with no case here leaves test null and
                // the entry is dropped.
                switch (ExchangeManager.CameraId.fromId(tid)) {
                    case BACK_CAMERA:
                    case FRONT_CAMERA:
                        test = new CameraTest(item);
                        break;
                    case MICROPHONE:
                        test = new MicTest(item);
                        break;
                    case BLUETOOTH:
                        test = new BluetoothTest(item);
                        break;
                    case WIFI:
                        test = new WifiTest(item);
                        break;

                    case MANUAL_CAMERA_BACK:
                    case MANUAL_CAMERA_FRONT:
                    case DEVICE_ID_QUESTION:
                        test = new RadioTest(item);
                        break;
                    case MANUAL_DROPDOWN:
                        test = new DropdownTest(item);
                        break;
                    case MANUAL_MULTI_CHOICE:
                        test = new CheckBoxTest(item);
                        break;
                    case MANUAL_SINGLE_CHOICE:
                        test = new RadioTest(item);
                        break;
                    case BATTERY:
                        test = new BatteryTest(item);
                        break;
                    case LONG_BATTERY:
                        test = new BatteryTest2(item);
                        break;
                    case VOLUME:
                        test = new VolumeDiagnoseData(item);
                        break;
                    case BUTTON_BACK:
                        test = new BackButtonDiagnoseData(item);
                        break;
                    case BUTTON_HOME:
                        test = new HomeButtonTest(item);
                        break;
                    case BUTTON_RECENT_APPS:
                        test = new RecentButtonDiagnose(item);
                        break;
                    case EAR_SPEAKER:
                        test = new SpeakerReceiverData(item);
                        break;
                    case FINGERPRINT:
                        test = new BatteryDiagnoseContext(item);
                        break;
                    case GPS:
                        test = new GpsTest(item);
                        break;
                    case CHARGING:
                        test = new ChargerTest(item);
                        break;
                    case TOUCH_CALIBRATION:
                        test = new TouchCalibrationTest(item);
                        break;
                    case PROXIMITY_SENSOR:
                        test = new ProximityTest(item);
                        break;
                    case SENSOR_ACCELEROMETER:
                        test = new AccelerometerDiagnoseData(item);
                        break;
                    case SENSOR_COMPASS:
                        test = new CompassTest(item);
                        break;
                    case SENSOR_GYROSCOPE:
                        test = new SensorTest(item);
                        break;

                    case DEAD_PIXEL:
                        // The check sees the runtime object, so it is true even while
                        // CategorizedReport's constructor is still inside its super call, and the
                        // categorized dead pixel variant is built.
                        if (this instanceof CategorizedReport) {
                            test = new CategorizedDeadPixelTest(item);
                        } else {
                            test = new DeadPixelTest(item);
                        }
                        break;
                    case REMARK:
                        test = new RemarkData(item);
                        break;
                    case SPEAKER:
                        test = new SpeakerDiagnose(item);
                        break;
                    case EAR_PHONE:
                        test = new SpeakerTest(item);
                        break;
                    case FRONT_FLASHLIGHT:
                        test = new BlinkTest(item);
                        break;
                    case BACK_FLASHLIGHT:
                        test = new BlinkTest(item);
                        break;
                    case VIBRATION:
                        test = new VibrationTest(item);
                        break;
                    case SIM_CARD:
                        test = new SimDiagnoseData(item);
                        break;
                    case AUDIO_JACK:
                        test = new AudioJackTest(item);
                        break;
                    case POWER_BUTTON:
                        test = new PowerTest(item);
                        break;
                    case LIVE_CALL:
                        test = new LiveCallDiagnoseData(item);
                        break;
                }

                // Entries whose object reports no test id are skipped as well, so items can be
                // shorter than tl; for example three entries with one unknown tid yield two items.
                if (test != null && test.hasTestId()) {
                    items.add(test);
                }
            }
        } catch (JSONException e) {
            // Clearing items before rethrowing leaves no half-filled list behind for a caller that
            // catches the exception.
            items = null;
            throw e;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes only the item list; anything a subclass adds is not saved.
        dest.writeTypedList(items);
    }

    @Override
    public int describeContents() {
        // No special objects such as file descriptors are written, so 0 is returned.
        return 0;
    }


}
