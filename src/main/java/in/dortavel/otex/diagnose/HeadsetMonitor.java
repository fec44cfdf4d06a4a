/*
 * Tracks wired, USB and Bluetooth audio devices for the diagnose screens. routeOf sorts each
 * AudioDeviceInfo into one of two routes, or into none. The callback from startListening passes
 * each batch of added or removed devices to notifyRoutes. notifyRoutes then asks isConnected for
 * the state of each route as it is now, so removing one of two Bluetooth devices still reports the
 * route as connected. Call startListening and release in pairs; below API 23 only the two isNo
 * checks work, and they use the older AudioManager flags.
 */
package in.dortavel.otex.diagnose;

import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import androidx.fragment.app.FragmentActivity;

import java.util.EnumSet;

/**
 * Watches the wired and Bluetooth audio devices and tells the listener when one comes or goes.
 */
public class HeadsetMonitor {

    public enum AudioRoute {
        HEADPHONE,
        BLUETOOTH
    }

    public interface Listener {
        void onRouteChanged(AudioRoute route, boolean connected);
    }

    public final AudioManager audioManager;
    public final Listener listener;
    /**
     * Non-null exactly while a callback is registered; startListening and release use it as the
     * registration flag.
     */
    public AudioDeviceCallback deviceCallback;

    public HeadsetMonitor(FragmentActivity activity, Listener listener) {
        this.audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    /**
     * Starts listening for device changes (API 23 and later). The listener hears, on the main
     * thread, each route whose devices changed and whether one of them is still there.
     */
    public void startListening() {
        // Returns early on a second call, so the callback is never registered twice and the
        // listener never hears each change twice.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || deviceCallback != null) {
            return;
        }
        deviceCallback = new AudioDeviceCallback() {
            @Override
            public void onAudioDevicesAdded(AudioDeviceInfo[] devices) {
                notifyRoutes(devices);
            }

            @Override
            public void onAudioDevicesRemoved(AudioDeviceInfo[] devices) {
                notifyRoutes(devices);
            }
        };
        // A null handler makes AudioManager deliver the callbacks on the main looper's thread.
        audioManager.registerAudioDeviceCallback(deviceCallback, null);
    }

    /**
     * Unregisters the callback and clears the field, so a later startListening registers again;
     * calling it twice, or without a start, does nothing.
     */
    public void release() {
        if (deviceCallback != null) {
            audioManager.unregisterAudioDeviceCallback(deviceCallback);
            deviceCallback = null;
        }
    }

    /**
     * True when neither a wired headset or headphones nor a Bluetooth audio device is connected.
     */
    public boolean isNoOutputDevice() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Before API 23 getDevices does not exist, so the older flags are read; a Bluetooth
            // device counts here when A2DP or SCO audio is on.
            return !audioManager.isWiredHeadsetOn() && !audioManager.isBluetoothA2dpOn() && !audioManager.isBluetoothScoOn();
        }
        return !isConnected(AudioRoute.HEADPHONE) && !isConnected(AudioRoute.BLUETOOTH);
    }

    /**
     * True when no headset microphone, wired or Bluetooth, is connected.
     */
    public boolean isNoInputDevice() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return !audioManager.isWiredHeadsetOn() && !audioManager.isBluetoothScoOn();
        }
        // Input devices go through the same routeOf mapping, so a wired headset, USB headset or
        // Bluetooth SCO microphone makes this false.
        for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
            if (routeOf(device) != null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only output devices are scanned; a route counts as connected when at least one of its
     * devices is present, and with an empty list it is false.
     */
    public final boolean isConnected(AudioRoute route) {
        for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            if (routeOf(device) == route) {
                return true;
            }
        }
        return false;
    }

    /**
     * The EnumSet removes duplicates, so a batch with two Bluetooth devices calls the listener
     * once for BLUETOOTH. The boolean sent is the route's state now, not whether the batch added
     * or removed it. Devices of other types are left out, and an empty batch calls nothing.
     */
    public final void notifyRoutes(AudioDeviceInfo[] devices) {
        EnumSet<AudioRoute> routes = EnumSet.noneOf(AudioRoute.class);
        for (AudioDeviceInfo device : devices) {
            if (routeOf(device) != null) {
                routes.add(routeOf(device));
            }
        }
        for (AudioRoute route : routes) {
            listener.onRouteChanged(route, isConnected(route));
        }
    }

    /**
     * Wired headsets, wired headphones and USB headsets all count as HEADPHONE; A2DP and SCO count
     * as BLUETOOTH; any other type, such as the built-in speaker, gives null.
     */
    public static AudioRoute routeOf(AudioDeviceInfo device) {
        switch (device.getType()) {
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
            case AudioDeviceInfo.TYPE_USB_HEADSET:
                return AudioRoute.HEADPHONE;
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                return AudioRoute.BLUETOOTH;
            default:
                return null;
        }
    }
}
