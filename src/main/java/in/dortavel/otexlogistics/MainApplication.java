/*
 * Stores the application context once the app is created, so static code can reach it without
 * holding an Activity.
 */
package in.dortavel.otexlogistics;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application: keeps the application context for the classes that have none of their own.
 */
public class MainApplication extends Application {

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    /**
     * Returns null until onCreate has run.
     */
    public static Context getAppContext() {
        return appContext;
    }
}
