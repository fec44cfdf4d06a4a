/*
 * Builds one DeviceInfo snapshot by calling DeviceUtils helpers one after another and copying each
 * result into the model, with PermissionChecker deciding whether cameras are queried. Optional
 * values such as the device IDs, screen size, location and camera lists are set only when they are
 * present. When they are absent, those fields keep whatever DeviceInfo holds by default. The
 * rooted and emulated flags are derived from their descriptive strings rather than computed
 * separately.
 */
package in.dortavel.udid_core.device;

import android.Manifest;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.location.Location;
import android.os.Build;
import android.text.TextUtils;

import in.dortavel.udid_core.model.DeviceInfo;

import java.util.ArrayList;

public class DeviceInfoCollector {

    public DeviceInfoCollector() {
    }

    public DeviceInfo getDeviceInfo(Context context) {
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setManufacturer(DeviceUtils.getManufacturer());
        deviceInfo.setBuildId(DeviceUtils.getBuildId());
        String imei = DeviceUtils.formatDeviceIds(DeviceUtils.getDeviceIds(context, null));
        // A null or empty formatted ID string is skipped, so the IMEI field stays unset rather
        // than holding an empty value.
        if (!TextUtils.isEmpty(imei)) {
            deviceInfo.setImei(imei);
        }
        deviceInfo.setProductName(DeviceUtils.getProductName());
        deviceInfo.setBrandName(DeviceUtils.getBrandName());
        deviceInfo.setUserAgent(DeviceUtils.getUserAgent());
        String rootedString = DeviceUtils.getRootedString();
        deviceInfo.setRootedString(rootedString);
        // The flag mirrors the string: exactly "NA" gives 0, and any other text, including an
        // empty string, gives 1.
        deviceInfo.setIsRooted(rootedString.equals("NA") ? 0 : 1);
        deviceInfo.setEmulatedString(DeviceUtils.getEmulatedString(context));
        // Reads the string back from deviceInfo, so this line must follow the setter above; it
        // uses the same rule where "NA" gives 0.
        deviceInfo.setEmulated(deviceInfo.getEmulatedString().equals("NA") ? 0 : 1);
        deviceInfo.setRam(DeviceUtils.getRam());
        deviceInfo.setStorage(DeviceUtils.getStorage());
        deviceInfo.setProcessor(DeviceUtils.getProcessor());
        deviceInfo.setCores("" + DeviceUtils.getCoreCount());
        deviceInfo.setChipset(DeviceUtils.getChipset());
        deviceInfo.setProcessorCoreCpu("" + DeviceUtils.getProcessorCoreCpu());
        deviceInfo.setProcessorCoreSys("" + DeviceUtils.getProcessorCoreSys());
        ArrayList<Integer> dimensions = DeviceUtils.getScreenDimensions(context);
        // Both entries are required, so a null list or one with fewer than two items leaves width
        // and height unset. Index 0 is treated as width and index 1 as height.
        if (dimensions != null && dimensions.size() >= 2) {
            deviceInfo.setScrenWidth(dimensions.get(0));
            deviceInfo.setScreenHeight(dimensions.get(1));
        }
        deviceInfo.setOs(DeviceUtils.getOs());
        deviceInfo.setOsName(DeviceUtils.getOsName());
        deviceInfo.setPlateform(DeviceUtils.getPlatform());

        Location location = DeviceUtils.getLocation(context);
        // Without a location both coordinates stay unset; otherwise they are stored as decimal
        // strings through string concatenation.
        if (location != null) {
            deviceInfo.setLattitude("" + location.getLatitude());
            deviceInfo.setLongitude("" + location.getLongitude());
        }
        deviceInfo.setIpAddress(DeviceUtils.getIpAddress(true));

        // Resolutions are queried only when CAMERA counts as granted, which is always the case
        // below Android 6.0; otherwise both camera lists stay unset.
        if (PermissionChecker.hasPermission(context, Manifest.permission.CAMERA)) {
            // Lollipop and later pass the camera2 facing constants to the same helper, while older
            // releases pass the legacy Camera facing constants.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                deviceInfo.setFrontCamPixelList(DeviceUtils.getCameraResolutionList(CameraCharacteristics.LENS_FACING_FRONT, context));
                deviceInfo.setBackCamPixelList(DeviceUtils.getCameraResolutionList(CameraCharacteristics.LENS_FACING_BACK, context));
            } else {
                deviceInfo.setFrontCamPixelList(DeviceUtils.getCameraResolutionList(Camera.CameraInfo.CAMERA_FACING_FRONT, context));
                deviceInfo.setBackCamPixelList(DeviceUtils.getCameraResolutionList(Camera.CameraInfo.CAMERA_FACING_BACK, context));
            }
        }

        int batterCapacity = DeviceUtils.getBatteryCapacity(context);
        // A reading of zero or below is not usable, so the default-capacity helper supplies the
        // value instead.
        if (batterCapacity <= 0) {
            batterCapacity = DeviceUtils.getDefaultBatteryCapacity(context);
        }
        deviceInfo.setBatteryCapacity(batterCapacity);
        deviceInfo.setAndroidId(DeviceUtils.getAndroidId(context));
        return deviceInfo;

    }
}
