/*
 * Gives the host GPS state and location results: getClientLocation first reports any cached value
 * from ClientLocationStore, then starts a fresh request through a lazily created
 * ClientLocationManager unless a recent request makes that unnecessary. The request time is a
 * static field, so the five-minute throttle is shared by every LocationModule instance and by both
 * the address and latitude/longitude paths. Fresh results and errors reach the host through a
 * listener that reads the callback field on each delivery, so nulling it in onActivityRelease
 * stops later deliveries.
 */
package dravidor.client.android.hardware.module;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import callara.client.android.exception.ClientException;
import callara.client.android.utils.DeviceUtils;

import dravidor.client.android.hardware.library.location.ClientLatLng;
import dravidor.client.android.hardware.library.location.ClientLocation;
import dravidor.client.android.hardware.library.location.ClientLocationManager;
import dravidor.client.android.hardware.library.location.ClientLocationStore;

public class LocationModule extends BaseModule {

    /** Callback for GPS and location events */
    public interface LocationModuleCallback {
        /**
         * onCheckGpsEnable and onCheckGpsDisEnable are sent only when getClientLocation is asked
         * to check GPS; neither one stops the request.
         */
        void onCheckGpsEnable();
        void onCheckGpsDisEnable();
        /**
         * The boolean is true when the value came from ClientLocationStore's cache and false when
         * it came from a new ClientLocationManager result.
         */
        void onGetClientLocation(ClientLocation location, boolean gethistroytlocation);
        /**
         * The flag means the same as in the ClientLocation form; which form a fresh request
         * delivers is up to ClientLocationManager.
         */
        void onGetClientLocation(ClientLatLng latLng, boolean gethistroytlocation);
        void onGetClientLocationError(ClientException e);
        /**
         * Fired from onActivityResume only when GPS was off at the previous check and is on now.
         */
        void onGPSChangeEnable();
    }

    /** Manager */
    private ModuleManager mModuleManager;
    /** Location tools */
    private ClientLocationManager mClientLocationManager;
    /** Location status */
    private boolean mLastGpsStatus;
    /** Callback */
    private LocationModuleCallback mLocationModuleCallback;
    /** The latest request location time */
    private static long sLastRequestLocationTime = 0;

    public LocationModule(ModuleManager moduleManager, LocationModuleCallback locationModuleCallback){
        mModuleManager = moduleManager;
        mLocationModuleCallback = locationModuleCallback;
    }

    @Override
    public void onActivityCreateView(View rootView) {}

    @Override
    public void onActivityRestoreInstanceState(Bundle savedInstanceState) {}

    @Override
    public void onActivityCreate(){
        // Without this baseline, the first resume would compare against false and report a change
        // whenever GPS is on.
        mLastGpsStatus = DeviceUtils.isOpenGPS(mModuleManager.getActivity());
    }

    @Override
    public void onActivityResume(){
        boolean gpsStatus = DeviceUtils.isOpenGPS(mModuleManager.getActivity());
        // Example: GPS is off at create, the user turns it on and returns, and resume sees true,
        // so the callback fires; a change from on to off only updates the stored state.
        if (mLastGpsStatus != gpsStatus && gpsStatus) {
            if (mLocationModuleCallback != null) {
                mLocationModuleCallback.onGPSChangeEnable();
            }
        }
        mLastGpsStatus = gpsStatus;
    }
    
    @Override
    public void onActivityPause() {}

    @Override
    public void onActivityFinish(){}

    @Override
    public void onActivitySaveInstanceState(Bundle outState){}

    @Override
    public void onActivityRelease(){
        // Cleared before release, so any listener results that still arrive are dropped by the
        // null checks.
        mLocationModuleCallback = null;
        if (mClientLocationManager != null) {
            mClientLocationManager.release();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    @Override
    public String getModuleName() {
        return "LocationModule";
    }

    public void getClientLocation(boolean checkOpenGps, boolean hasAddress, boolean isImmediate) {
        getClientLocation(checkOpenGps, hasAddress, isImmediate, false);
    }

    public void getClientLocation(boolean checkOpenGps, boolean hasAddress, boolean isImmediate, boolean quick){
        // This only reports GPS state; the location lookup below goes ahead either way.
        if(checkOpenGps){
            if(mLocationModuleCallback != null){
                if (!DeviceUtils.isOpenGPS(mModuleManager.getActivity())) {
                    mLocationModuleCallback.onCheckGpsDisEnable();
                }else{
                    mLocationModuleCallback.onCheckGpsEnable();
                }
            }
        }

        // First we try to get Location in cache, then get it Location in different way
        if (hasAddress) {
            // Get ClientLocation
            ClientLocation clientLocation = ClientLocationStore.getInstance().getLastClientLocation();
            if(clientLocation != null){
                // Report the cached ClientLocation first
                if(mLocationModuleCallback != null){
                    mLocationModuleCallback.onGetClientLocation(clientLocation, true);
                }
            }
            // Judge it whether should go on get ClientLocation
            if (!isImmediate && (clientLocation != null &&
                    (System.currentTimeMillis() - sLastRequestLocationTime) < 5 * 60 * 1000)) {
                // Reached, for example, with a cached value, isImmediate false, the last request
                // at 1,000,000 ms and now 1,200,000 ms: the gap of 200,000 is below 300,000 (5 *
                // 60 * 1000), so only the cached value is reported. With no cached value or with
                // isImmediate set, this return is skipped; the first call compares against 0 and
                // so also makes a request.
                return;
            }
            // Stamped when the request starts, not when it succeeds, so a failed request still
            // holds off the next non-immediate call for five minutes if a cached value exists.
            sLastRequestLocationTime = System.currentTimeMillis();
        } else {
            // Get ClientLatLng
            ClientLatLng clientLatLng = ClientLocationStore.getInstance().getLastClientLatLng();
            if(clientLatLng != null){
                // Report the cached ClientLatLng first
                if(mLocationModuleCallback != null){
                    mLocationModuleCallback.onGetClientLocation(clientLatLng, true);
                }
            }
            // Judge it whether should go on get ClientLocation
            if (!isImmediate && (clientLatLng != null &&
                    (System.currentTimeMillis() - sLastRequestLocationTime) < 5 * 60 * 1000)) {
                return;
            }
            // Uses the same static timestamp as the address path, so a request on either path
            // throttles both.
            sLastRequestLocationTime = System.currentTimeMillis();
        }
        // Built once and reused for later requests; its listener reads mLocationModuleCallback at
        // delivery time.
        if (mClientLocationManager == null) {
            mClientLocationManager = new ClientLocationManager(mModuleManager.getActivity(), new ClientLocationManager.ClientLocationListener() {
                @Override
                public void onSuccess(ClientLocationManager clientLocationManager, ClientLatLng clientLatLng) {
                    if(mLocationModuleCallback != null){
                        mLocationModuleCallback.onGetClientLocation(clientLatLng, false);
                    }
                }

                @Override
                public void onSuccess(ClientLocationManager clientLocationManager, ClientLocation clientLocation) {
                    if(mLocationModuleCallback != null){
                        mLocationModuleCallback.onGetClientLocation(clientLocation, false);
                    }
                }

                @Override
                public void onError(ClientLocationManager clientLocationManager, ClientException e) {
                    if(mLocationModuleCallback != null){
                        mLocationModuleCallback.onGetClientLocationError(e);
                    }
                }
            });
        }
        // hasAddress only chooses which cached value is checked above; the same request call is
        // made on both paths, with only quick passed on.
        mClientLocationManager.requestLocationAndAddress(quick);
    }
}
