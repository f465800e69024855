package hr.galbelix.noncontactdelivery.Classes;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application; keeps its context for the static helpers.
 */
public class NCD_Application extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getAppContext() {
        return context;
    }
}
