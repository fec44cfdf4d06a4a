/*
 * Runs the blocking advertising id lookup on an AsyncTask background thread, then passes the id to
 * the callback on the main thread. Any failure during the lookup is logged and becomes null, so
 * the callback must accept null.
 */
package in.dortavel.otexlogistics.utils;

import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import in.dortavel.otexlogistics.MainApplication;

/**
 * Reads the Google advertising id in the background and hands it to the callback; without Google
 * Play services it hands on null.
 */
public class AdvertiseIdGenerator extends AsyncTask<Void, Void, String> {
    public Callback callback;

    public AdvertiseIdGenerator(Callback callback) {
        this.callback = callback;
    }

    @Override
    public String doInBackground(Void... voids) {
        try {
            return AdvertisingIdClient.getAdvertisingIdInfo(MainApplication.getAppContext()).getId();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onPostExecute(String advertiseId) {
        // callback must not be null; it runs even when the id is null.
        callback.onAdvertiseId(advertiseId);
    }

    public interface Callback {
        void onAdvertiseId(String advertiseId);
    }
}
