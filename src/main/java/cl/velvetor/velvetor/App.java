package cl.velvetor.velvetor;

import android.app.Application;
import android.content.pm.PackageManager;

import cl.velvetor.velvetor.sqlite.DatabaseManager;
import cl.velvetor.velvetor.sqlite.SqLiteMan;

public class App extends Application {
    /** Sent to the server on every sync and shown in Login's info dialog. */
    public static String VERSION_NAME = "";

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            VERSION_NAME = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            VERSION_NAME = "";
        }
        // Runs before Login and the sync timer, the first callers of the DAOs.
        DatabaseManager.initializeInstance(new SqLiteMan(this));
    }
}
