/*
 * A request starts in requestLocationAndAddress and reaches onLocation through a provider
 * callback, the timeout or the quick path. onLocation reports the coordinates at once and geocodes
 * on a worker thread. mUpdateListener marks the one request still waiting: stopUpdates clears it,
 * and both the update listener and the timeout compare against it, so whichever fires first wins
 * and the other does nothing. Listener callbacks check mListener when they run, so release also
 * silences callbacks already posted.
 */
package dravidor.client.android.hardware.library.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;

import callara.client.android.exception.ClientException;
import callara.client.android.utils.executor.AsyncExecutor;
import callara.client.android.utils.executor.MainThreadExecutor;

import dravidor.client.android.hardware.PetstarActivity;
import dravidor.client.android.hardware.library.BaseApplication;
import dravidor.client.android.hardware.library.bean.CityBean;
import dravidor.client.android.hardware.library.bean.ProvinceBean;
import dravidor.client.android.hardware.library.controller.ProvinceController;

/**
 * One-shot location with the platform LocationManager (network and GPS providers). The fix is
 * converted to AMap (GCJ-02) coordinates, saved in ClientLocationStore and reported as a
 * ClientLatLng; the AMap reverse geocoder then fills a ClientLocation (province and city matched
 * against the local province list), which is saved and reported too. Callbacks run on the main
 * thread. A missing location permission is reported as a ClientException whose cause is an
 * IllegalAccessException.
 */
public class ClientLocationManager {

    /**
     * A successful request yields the coordinate onSuccess first and the address onSuccess later.
     * If geocoding fails, onError follows the coordinate onSuccess.
     */
    public interface ClientLocationListener {
        void onSuccess(ClientLocationManager clientLocationManager, ClientLatLng clientLatLng);

        void onSuccess(ClientLocationManager clientLocationManager, ClientLocation clientLocation);

        void onError(ClientLocationManager clientLocationManager, ClientException e);
    }

    /** Longest wait for a fix. */
    private static final long TIMEOUT = 30 * 1000;
    /** A last known fix younger than this answers a quick request. */
    private static final long QUICK_MAX_AGE = 2 * 60 * 1000;

    private ClientLocationListener mListener;
    private LocationManager mLocationManager;
    private LocationListener mUpdateListener;

    /**
     * Only the application's LocationManager is kept; the activity itself is not stored.
     */
    public ClientLocationManager(PetstarActivity activity, ClientLocationListener listener) {
        mListener = listener;
        mLocationManager = (LocationManager) activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Asks for a fresh fix; quick lets a recent last known fix answer at once. A request still
     * waiting is replaced.
     */
    public void requestLocationAndAddress(boolean quick) {
        // Removing the previous listener first also disarms its pending timeout, since the timeout
        // compares against mUpdateListener.
        stopUpdates();
        if (mListener == null) {
            return;
        }
        try {
            Location last = getLastKnownLocation();
            // With quick set, a last known fix 90 seconds old answers at once, while one 150
            // seconds old leads to a fresh request.
            if (quick && last != null && System.currentTimeMillis() - last.getTime() < QUICK_MAX_AGE) {
                onLocation(last);
                return;
            }
            final LocationListener updateListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    // Both providers get this same listener. The first fix stops updates and
                    // clears mUpdateListener, so a fix from the other provider, or one queued
                    // after a newer request, is ignored.
                    if (mUpdateListener == this) {
                        stopUpdates();
                        onLocation(location);
                    }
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
            boolean requested = false;
            // Network comes before GPS, and every provider that exists and is enabled is
            // registered. A minimum time and distance of 0 means the first fix is taken, and it is
            // delivered on the main looper.
            for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
                if (mLocationManager.getAllProviders().contains(provider) && mLocationManager.isProviderEnabled(provider)) {
                    mUpdateListener = updateListener;
                    mLocationManager.requestLocationUpdates(provider, 0, 0, updateListener, Looper.getMainLooper());
                    requested = true;
                }
            }
            // With no usable provider, the newest last known fix is used however old it is; only
            // without one does onError come.
            if (!requested) {
                onFail(last, new ClientException());
                return;
            }
            mUpdateListener = updateListener;
            // Fires after 30 seconds if this request is still the waiting one, and falls back to
            // the newest last known fix at that time.
            MainThreadExecutor.getInstance().executeDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mUpdateListener == updateListener) {
                        stopUpdates();
                        onFail(getLastKnownLocation(), new ClientException());
                    }
                }
            }, TIMEOUT);
        } catch (SecurityException e) {
            // Reached when location permission is missing. Any listener registered before the
            // throw is removed, and the exception is wrapped as the class comment describes.
            stopUpdates();
            callError(new ClientException(new IllegalAccessException(e.getMessage())));
        }
    }

    /**
     * Stops any running request; no callback is made afterwards.
     */
    public void release() {
        stopUpdates();
        mListener = null;
    }

    /**
     * Without a fresh fix, a last known one is still better than nothing.
     */
    private void onFail(Location last, ClientException error) {
        // The fallback fix goes through onLocation like a fresh one, so it is converted, saved and
        // geocoded too.
        if (last != null) {
            onLocation(last);
        } else {
            callError(error);
        }
    }

    private Location getLastKnownLocation() {
        Location best = null;
        // Only enabled providers are asked, and the fix with the latest time wins. A network fix
        // from 10 seconds ago beats a GPS fix from 5 minutes ago.
        for (String provider : mLocationManager.getProviders(true)) {
            Location location = mLocationManager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    private void stopUpdates() {
        if (mUpdateListener != null) {
            try {
                mLocationManager.removeUpdates(mUpdateListener);
            } catch (SecurityException e) {
                // nothing was registered
            }
            // Clearing the field is what makes a pending timeout or a late provider callback of
            // the old request do nothing.
            mUpdateListener = null;
        }
    }

    private void onLocation(Location location) {
        // The platform fix is in GPS coordinates and is converted to AMap's before anything is
        // saved or reported.
        LatLng latLng = new CoordinateConverter(BaseApplication.app).from(CoordinateConverter.CoordType.GPS)
                .coord(new LatLng(location.getLatitude(), location.getLongitude())).convert();
        final ClientLatLng clientLatLng = new ClientLatLng();
        clientLatLng.latitude = latLng.latitude;
        clientLatLng.longitude = latLng.longitude;
        // The time is the moment of conversion, not location.getTime(), so a reused last known fix
        // is stamped as new.
        clientLatLng.time = System.currentTimeMillis();
        // Saved before the listener hears of it, whether or not a listener is still set.
        ClientLocationStore.getInstance().saveLastClientLatLng(clientLatLng);
        if (mListener != null) {
            mListener.onSuccess(this, clientLatLng);
        }
        // The reverse geocode is a blocking network call, so it runs on the AsyncExecutor and its
        // result is posted back to the main thread.
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final ClientLocation clientLocation = getAddress(clientLatLng);
                    ClientLocationStore.getInstance().saveLastClientLocation(clientLocation);
                    MainThreadExecutor.getInstance().execute(new Runnable() {
                        @Override
                        public void run() {
                            if (mListener != null) {
                                mListener.onSuccess(ClientLocationManager.this, clientLocation);
                            }
                        }
                    });
                } catch (Exception e) {
                    // Any failure, a null address included, reaches onError on the main thread.
                    // The coordinates saved earlier stay saved.
                    callError(e instanceof ClientException ? (ClientException) e : new ClientException(e));
                }
            }
        });
    }

    private ClientLocation getAddress(ClientLatLng clientLatLng) throws Exception {
        GeocodeSearch geocodeSearch = new GeocodeSearch(BaseApplication.app);
        // Searches within 200 metres of the converted point, in AMap coordinates.
        RegeocodeAddress address = geocodeSearch.getFromLocation(new RegeocodeQuery(
                new LatLonPoint(clientLatLng.latitude, clientLatLng.longitude), 200f, GeocodeSearch.AMAP));
        if (address == null) {
            throw new ClientException();
        }
        ClientLocation clientLocation = new ClientLocation();
        clientLocation.latitude = clientLatLng.latitude;
        clientLocation.longitude = clientLatLng.longitude;
        clientLocation.time = clientLatLng.time;
        clientLocation.provinceName = address.getProvince();
        // Municipalities have no separate city name.
        clientLocation.cityName = TextUtils.isEmpty(address.getCity()) ? address.getProvince() : address.getCity();
        clientLocation.district = address.getDistrict();
        clientLocation.street = address.getTownship();
        clientLocation.addr = address.getFormatAddress();
        ProvinceController provinceController = ProvinceController.getInstance();
        // On a match, the province names in all three languages and the id are taken from the
        // local list.
        ProvinceBean province = provinceController.getProvinceByNameSync(clientLocation.provinceName);
        if (province != null) {
            clientLocation.provinceId = province.provinceID;
            clientLocation.provinceName = province.provinceName;
            clientLocation.provinceNameUS = province.provinceNameUS;
            clientLocation.provinceNameTW = province.provinceNameTW;
            // The position is looked up with the geocoder's province name, not the replaced one.
            clientLocation.provincePosition = provinceController.getProvincePositionByNameSync(address.getProvince());
        }
        // Kept before replacement, so the position lookup uses the same name that matched the
        // city.
        String cityName = clientLocation.cityName;
        CityBean city = provinceController.getCityByNameSync(cityName);
        if (city != null) {
            clientLocation.cityId = city.cityID;
            clientLocation.cityName = city.name;
            clientLocation.cityNameUS = city.nameUS;
            clientLocation.cityNameTW = city.nameTW;
            clientLocation.cityPosition = provinceController.getCityPositionByNameSync(cityName);
        }
        return clientLocation;
    }

    /**
     * Always posted, even from the main thread, and mListener is read only when the post runs.
     */
    private void callError(final ClientException error) {
        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onError(ClientLocationManager.this, error);
                }
            }
        });
    }
}
