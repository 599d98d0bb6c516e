package unnamed;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import cn.fenbedex.talkmoment.WaApplication;

/**
 * Finds the device's position once per request and tells every listener waiting for it; each
 * listener hears one result and is then dropped.
 */
public class LocationManager {

    /** Location permission is missing. */
    public static final int ERROR_PERMISSION = 1;
    /** No location provider is enabled. */
    public static final int ERROR_NO_PROVIDER = 2;
    /** No fresh position came within {@link #TIMEOUT_MILLIS}. */
    public static final int ERROR_TIMEOUT = 3;

    /** How long a fresh position is waited for before the request is withdrawn. */
    private static final long TIMEOUT_MILLIS = 30000;

    private static final LocationManager instance = new LocationManager();

    private final List<LocationCallback> listeners = new ArrayList<>();
    private boolean requesting = false;

    public static LocationManager getInstance() {
        return instance;
    }

    public synchronized void addLocationListener(LocationCallback callback) {
        if (callback != null && !listeners.contains(callback)) {
            listeners.add(callback);
        }
    }

    /**
     * Asks for a fresh position from the network or gps provider. The last known position, when
     * there is one, is passed on at once; otherwise the listeners wait for the fresh one, or hear
     * ERROR_TIMEOUT when none comes in time.
     */
    public void requestLocation() {
        Context context = WaApplication.appContext;
        final android.location.LocationManager system =
                (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        String provider = null;
        if (system != null) {
            if (system.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER)) {
                provider = android.location.LocationManager.NETWORK_PROVIDER;
            } else if (system.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
                provider = android.location.LocationManager.GPS_PROVIDER;
            }
        }
        if (provider == null) {
            notifyError(ERROR_NO_PROVIDER);
            return;
        }
        try {
            Location last = system.getLastKnownLocation(provider);
            if (last != null) {
                notifyLocation(false, last);
                return;
            }
            synchronized (this) {
                if (requesting) {
                    return;
                }
                requesting = true;
            }
            final Handler timeout = new Handler(Looper.getMainLooper());
            final LocationListener update = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    timeout.removeCallbacksAndMessages(null);
                    synchronized (LocationManager.this) {
                        requesting = false;
                    }
                    notifyLocation(true, location);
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
            };
            system.requestSingleUpdate(provider, update, Looper.getMainLooper());
            timeout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    system.removeUpdates(update);
                    synchronized (LocationManager.this) {
                        requesting = false;
                    }
                    notifyError(ERROR_TIMEOUT);
                }
            }, TIMEOUT_MILLIS);
        } catch (SecurityException e) {
            synchronized (this) {
                requesting = false;
            }
            notifyError(ERROR_PERMISSION);
        }
    }

    private List<LocationCallback> takeListeners() {
        synchronized (this) {
            List<LocationCallback> waiting = new ArrayList<>(listeners);
            listeners.clear();
            return waiting;
        }
    }

    private void notifyLocation(boolean fresh, Location location) {
        LocationInfo info = new LocationInfo(location);
        for (LocationCallback callback : takeListeners()) {
            callback.onLocation(fresh, info);
        }
    }

    private void notifyError(int code) {
        for (LocationCallback callback : takeListeners()) {
            callback.onError(code);
        }
    }
}
