/*
 * Reports one location fix through the callback. It first tries the last known location of the GPS
 * provider and then the network provider. If neither has one, it subscribes to the first enabled
 * provider on the main looper and removes the subscription after the first fix. If no provider is
 * enabled it reports 0, 0 with accuracy 0. The callback therefore runs either before requestGPS
 * returns or later on the main thread.
 */
package rsea.app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * 현재 위치 한번 구하기 (권한은 호출하는 쪽에서 확인)
 */
@SuppressLint("MissingPermission")
public class GPSManager {

    /**
     * The order makes GPS win over network in both passes.
     */
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private LocationManager locationManager;

    public GPSManager(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * 마지막 위치가 있으면 바로, 없으면 켜져있는 제공자의 첫 위치를 전달한다.
     * 켜진 제공자가 없으면 0, 0 을 전달한다.
     */
    public void requestGPS(final GPSCallback callback) {
        for (String provider : PROVIDERS) {
            // The age of a cached fix is not checked, so an old GPS fix beats a newer network one.
            Location last = locationManager.getLastKnownLocation(provider);
            if (last != null) {
                callback.cbGPSResult(last.getLatitude(), last.getLongitude(), last.getAccuracy());
                return;
            }
        }
        for (String provider : PROVIDERS) {
            if (locationManager.isProviderEnabled(provider)) {
                // With zero minimum time and distance, the first available fix is delivered.
                locationManager.requestLocationUpdates(provider, 0, 0, new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        // The listener unregisters before reporting, so the callback runs once per
                        // request.
                        locationManager.removeUpdates(this);
                        callback.cbGPSResult(location.getLatitude(), location.getLongitude(), location.getAccuracy());
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                    }
                }, Looper.getMainLooper());
                // Only the first enabled provider is asked, and the callback waits until it
                // reports a fix.
                return;
            }
        }
        callback.cbGPSResult(0, 0, 0);
    }

    public interface GPSCallback {
        void cbGPSResult(double lat, double lng, float accuracy);
    }
}
