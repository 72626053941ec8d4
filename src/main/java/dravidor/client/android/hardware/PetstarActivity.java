/*
 * Base activity that plugs a ModuleManager into its lifecycle. onSafeCreate builds the manager,
 * registers the dialog, UI and picker modules and passes on the saved bundle. Each setContentView
 * overload then gives the root view to the modules, and the later lifecycle hooks forward to the
 * manager. Picker and location callbacks have empty bodies for subclasses to override.
 * setContentView, registerModule, onSafeResume and the module getters use the manager without a
 * null check, so they need onSafeCreate to have run.
 */
package dravidor.client.android.hardware;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.LayoutInflaterFactory;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.MaterialDialog;

import callara.client.android.exception.ClientException;
import callara.client.android.uilibrary.adapter.CommonAdapter;
import callara.client.android.uilibrary.adapter.CommonRcvAdapter;

import java.util.List;

import dravidor.client.android.hardware.library.BaseActivity;
import dravidor.client.android.hardware.library.location.ClientLatLng;
import dravidor.client.android.hardware.library.location.ClientLocation;
import dravidor.client.android.hardware.module.BaseModule;
import dravidor.client.android.hardware.module.DialogModule;
import dravidor.client.android.hardware.module.LocationModule;
import dravidor.client.android.hardware.module.ModuleManager;
import dravidor.client.android.hardware.module.PickerModule;
import dravidor.client.android.hardware.module.ThirdShareModule;
import dravidor.client.android.hardware.module.UIModule;

public abstract class PetstarActivity extends BaseActivity implements PickerModule.PickerMediaModuleCallback, LocationModule.LocationModuleCallback, LayoutInflaterFactory {

    /**
     * Null until onSafeCreate; pause, save, result, finish and release check for null before using
     * it.
     */
    private ModuleManager mModuleManager;

    @Override
    protected void onSafeCreate(android.os.Bundle savedInstanceState) {
        mModuleManager = new ModuleManager(this);
        mModuleManager.registerModule(DialogModule.class);
        mModuleManager.registerModule(UIModule.class);
        mModuleManager.registerModule(PickerModule.class);
        // Runs after the three registrations, so these modules exist when the saved bundle is
        // handed on.
        mModuleManager.onActivityRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // A layout resource is inflated into android.R.id.content, so its first child is the
        // inflated root. If there is no child, the modules are not told of any view.
        View container = mModuleManager.getActivity().findViewById(android.R.id.content);
        if (container != null && container instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) container;
            View layout = viewGroup.getChildAt(0);
            if (layout != null)
                mModuleManager.onActivityCreateView(layout);
        }
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        // A view set directly is already the root, so it is passed on as is.
        mModuleManager.onActivityCreateView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        mModuleManager.onActivityCreateView(view);
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
    }

    /**
     * Lets a subclass add modules. It must run after onSafeCreate, because the manager is used
     * without a check.
     */
    protected void registerModule(Class<? extends BaseModule> moduleClz) {
        mModuleManager.registerModule(moduleClz);
    }

    @Override
    protected void onSafePostCreate() {
        super.onSafePostCreate();
        // Modules get their create callback in post-create, after onSafeCreate has built the
        // manager.
        mModuleManager.onActivityCreate();
    }

    @Override
    protected void onSafeResume() {
        super.onSafeResume();
        // Every resume cancels all notifications this app has posted, then resumes the modules.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        mModuleManager.onActivityResume();
    }

    @Override
    protected void onSafePause() {
        super.onSafePause();
        if (mModuleManager != null)
            mModuleManager.onActivityPause();
    }

    @Override
    protected void onSaveInstanceState(android.os.Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mModuleManager != null) {
            mModuleManager.onActivitySaveInstanceState(outState);
        }
    }

    @Override
    protected void onSafeActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onSafeActivityResult(requestCode, resultCode, data);
        if (mModuleManager != null)
            mModuleManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void finish() {
        super.finish();
        // Modules are told after super.finish() has been called.
        if (mModuleManager != null) {
            mModuleManager.onActivityFinish();
        }
    }

    @Override
    protected void onSafeRelease() {
        super.onSafeRelease();
        if (mModuleManager != null) {
            mModuleManager.onActivityRelease();
        }
    }

    /**
     * Null adapters are ignored. An overload exists for each of the two adapter types.
     */
    public void releaseCommonAdapter(CommonAdapter commonAdapter) {
        if (commonAdapter != null) {
            commonAdapter.release();
        }
    }

    public void releaseCommonAdapter(CommonRcvAdapter commonAdapter) {
        if (commonAdapter != null) {
            commonAdapter.release();
        }
    }

    /**
     * Getters hand back the manager's module for that type and need onSafeCreate to have run.
     */
    public DialogModule getDialogModule() {
        return mModuleManager.getDialogModule();
    }

    public LocationModule getLocationModule() {
        return mModuleManager.getLocationModule();
    }

    public UIModule getUIModule() {
        return mModuleManager.getUIModule();
    }

    public ThirdShareModule getThirdShareModule() {
        return mModuleManager.getThirdShareModule();
    }

    public PickerModule getPickerModule() {
        return mModuleManager.getPickerModule();
    }

    /**
     * Empty default callbacks; a subclass overrides only those it needs.
     */
    @Override
    public void onPickerImage(Uri fileUri) {
    }

    @Override
    public void onPickerImages(List<Uri> photos) {

    }

    @Override
    public void onPickerVideo(Uri videoUri, Uri thumbUri) {

    }

    @Override
    public void onGetClientLocation(ClientLatLng clientLatLng, boolean isCache) {

    }

    @Override
    public void onGetClientLocation(ClientLocation clientLocation, boolean isCache) {

    }

    @Override
    public void onCheckGpsDisEnable() {

    }

    @Override
    public void onCheckGpsEnable() {

    }

    @Override
    public void onGetClientLocationError(ClientException e) {

    }

    @Override
    public void onGPSChangeEnable() {

    }

    /**
     * Skips a null or hidden dialog. Any Throwable from dismiss is printed and swallowed.
     */
    public void dissmissDialog(final MaterialDialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}
