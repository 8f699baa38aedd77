/*
 * Application subclass whose startup only runs the platform default.
 */
package rsea.app.core;

import android.app.Application;

public class WApplication extends Application {

    public WApplication() {

    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
