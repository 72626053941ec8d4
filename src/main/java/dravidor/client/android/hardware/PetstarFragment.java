/*
 * Base fragment that hands its lifecycle to a ModuleManager, so each registered module receives
 * the fragment's create, view, restore, resume, pause, save, result, destroy and release calls.
 * Dialog, UI and Picker modules are registered when the fragment is created, and subclasses add
 * others through registerModule. Location and picker callbacks are empty defaults that subclasses
 * override as needed.
 */
package dravidor.client.android.hardware;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import callara.client.android.exception.ClientException;
import callara.client.android.uilibrary.adapter.CommonAdapter;
import callara.client.android.uilibrary.adapter.CommonRcvAdapter;

import java.util.List;

import dravidor.client.android.hardware.library.BaseFragment;
import dravidor.client.android.hardware.library.location.ClientLatLng;
import dravidor.client.android.hardware.library.location.ClientLocation;
import dravidor.client.android.hardware.module.BaseModule;
import dravidor.client.android.hardware.module.DialogModule;
import dravidor.client.android.hardware.module.LocationModule;
import dravidor.client.android.hardware.module.ModuleManager;
import dravidor.client.android.hardware.module.PickerModule;
import dravidor.client.android.hardware.module.ThirdShareModule;
import dravidor.client.android.hardware.module.UIModule;

public abstract class PetstarFragment extends BaseFragment
        implements LocationModule.LocationModuleCallback, PickerModule.PickerMediaModuleCallback {

    /**
     * Created in onSafeCreate; before that, registerModule and the module getters have no manager
     * to use.
     */
    private ModuleManager mModuleManager;

    @Override
    public void onSafeCreate(@Nullable Bundle savedInstanceState) {
        super.onSafeCreate(savedInstanceState);
        // The manager takes this fragment as its host.
        mModuleManager = new ModuleManager(this);
        mModuleManager.registerModule(DialogModule.class);
        mModuleManager.registerModule(UIModule.class);
        mModuleManager.registerModule(PickerModule.class);
    }

    @Override
    public void onSafeViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The view is forwarded to the modules before the superclass handles it, so modules can
        // attach to it first.
        mModuleManager.onActivityCreateView(view);
        super.onSafeViewCreated(view, savedInstanceState);
    }

    @Override
    public void onSafeActivityCreated(@Nullable Bundle savedInstanceState) {
        // Saved state reaches the modules before the superclass's onSafeActivityCreated runs.
        mModuleManager.onActivityRestoreInstanceState(savedInstanceState);
        super.onSafeActivityCreated(savedInstanceState);
    }

    /**
     * Call only after onSafeCreate has run, because the manager does not exist until then.
     */
    protected void registerModule(Class<? extends BaseModule> moduleClz) {
        mModuleManager.registerModule(moduleClz);
    }

    @Override
    protected void onSafePostCreate() {
        super.onSafePostCreate();
        mModuleManager.onActivityCreate();
    }

    @Override
    public void onSafeResume() {
        super.onSafeResume();
        mModuleManager.onActivityResume();
    }

    @Override
    public void onSafePause() {
        super.onSafePause();
        mModuleManager.onActivityPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The modules write their state after the superclass has saved its own.
        mModuleManager.onActivitySaveInstanceState(outState);
    }

    @Override
    public void onSafeActivityResult(int requestCode, int resultCode, Intent data) {
        super.onSafeActivityResult(requestCode, resultCode, data);
        mModuleManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSafeDestroy() {
        super.onSafeDestroy();
        // The modules are notified after the superclass has destroyed the fragment; release
        // follows separately in onSafeRelease.
        mModuleManager.onActivityFinish();
    }

    @Override
    protected void onSafeRelease() {
        super.onSafeRelease();
        mModuleManager.onActivityRelease();
    }

    /**
     * Overloads for list and RecyclerView adapters; each ignores a null adapter.
     */
    public void releaseCommonAdapter(CommonAdapter adapter) {
        if (adapter != null) {
            adapter.release();
        }
    }

    public void releaseCommonAdapter(CommonRcvAdapter adapter) {
        if (adapter != null) {
            adapter.release();
        }
    }

    public DialogModule getDialogModule() {
        return mModuleManager.getDialogModule();
    }

    /**
     * LocationModule is not among the modules registered in onSafeCreate, so a subclass must
     * register it before using this getter.
     */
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
     * Empty default; subclasses that use the location module override the callbacks they need.
     */
    @Override
    public void onGetClientLocation(ClientLatLng clientLatLng, boolean isCache) {

    }

    @Override
    public void onGetClientLocation(ClientLocation clientLocation, boolean isCache) {

    }

    @Override
    public void onGetClientLocationError(ClientException e) {

    }

    @Override
    public void onCheckGpsDisEnable() {

    }

    @Override
    public void onCheckGpsEnable() {

    }

    @Override
    public void onGPSChangeEnable() {

    }

    /**
     * Empty default for the picker callbacks; override it to receive picked images or video.
     */
    @Override
    public void onPickerImage(Uri photoUri) {

    }

    @Override
    public void onPickerImages(List<Uri> photoUris) {

    }

    @Override
    public void onPickerVideo(Uri videoUri, Uri imageUri) {

    }
}
