/*
 * Coordinates the modules of one activity or fragment: a host registers module classes, then calls
 * each lifecycle method here, which walks a fixed list of five class names in constructor order
 * and forwards the call only to those registered. getModule creates each module on first lookup
 * and caches it in one field per type, so a module's state lasts as long as the manager.
 * LocationModule and PickerModule get the host itself as their callback, cast from the activity
 * when one was given and from the fragment otherwise.
 */
package dravidor.client.android.hardware.module;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import dravidor.client.android.hardware.PetstarActivity;
import dravidor.client.android.hardware.PetstarFragment;
import dravidor.client.android.hardware.library.utils.ExceptionLogUtils;

public class ModuleManager {

    /** The activity */
    private PetstarActivity mActivity;
    /** The fragment */
    private PetstarFragment mFragment;
    /** All known modules, in the order their lifecycle is executed */
    private final List<String> mModuleClazzNames = new ArrayList<>();
    /** The modules that were registered and receive lifecycle callbacks */
    private final List<String> mRegistedModuleClazzNames = new ArrayList<>();

    /**
     * Tag used when reporting a lookup of an unregistered module.
     */
    private static final String SAFETAG = "Safe";

    private LocationModule mLocationModule;
    private DialogModule mDialogModule;
    private UIModule mUIModule;
    private PickerModule mPickerModule;
    private ThirdShareModule mThirdShareModule;

    /**
     * Fragment host: mActivity stays null, so getActivity asks the fragment and the module
     * callbacks are cast from the fragment.
     */
    public ModuleManager(PetstarFragment fragment){
        mFragment = fragment;
        mModuleClazzNames.add(LocationModule.class.getName());// Add LocationModule to list
        mModuleClazzNames.add(DialogModule.class.getName());// Add DialogModule to list
        mModuleClazzNames.add(UIModule.class.getName());// Add UIModule to list
        mModuleClazzNames.add(PickerModule.class.getName());// Add PickerModule to list
        mModuleClazzNames.add(ThirdShareModule.class.getName());// Add ThirdShareModule to list
    }

    /**
     * Activity host: mFragment stays null and is never read, since every branch checks mActivity
     * first.
     */
    public ModuleManager(PetstarActivity activity){
        mActivity = activity;
        mModuleClazzNames.add(LocationModule.class.getName());// Add LocationModule to list
        mModuleClazzNames.add(DialogModule.class.getName());// Add DialogModule to list
        mModuleClazzNames.add(UIModule.class.getName());// Add UIModule to list
        mModuleClazzNames.add(PickerModule.class.getName());// Add PickerModule to list
        mModuleClazzNames.add(ThirdShareModule.class.getName());// Add ThirdShareModule to list
    }

    public void registerModule(Class<? extends BaseModule> clz){
        // Registration order does not change call order. Duplicates are kept in the list, but each
        // module still gets one call per step because the loops run over mModuleClazzNames. A
        // class not among the five is stored but never called.
        mRegistedModuleClazzNames.add(clz.getName());
    }

    // Callback the lifecycle of Activity to BaseModule
    public void onActivityCreateView(View rootView){
        // The order is always Location, Dialog, UI, Picker, ThirdShare, filtered by registration;
        // contains is a linear scan of a short list.
        for (String module : mModuleClazzNames) {
            if(mRegistedModuleClazzNames.contains(module)){
                // getModule builds the module if this is its first lookup, so a registered module
                // can be created just to receive a lifecycle call, including release.
                getModule(module).onActivityCreateView(rootView);
            }
        }
    }
    
    public void onActivityRestoreInstanceState(Bundle savedInstanceState){
        for (String module : mModuleClazzNames) {
            if(mRegistedModuleClazzNames.contains(module)){
                getModule(module).onActivityRestoreInstanceState(savedInstanceState);
            }
        }
    }

    public void onActivityCreate(){
        for (String module : mModuleClazzNames) {
            if(mRegistedModuleClazzNames.contains(module)){
                getModule(module).onActivityCreate();
            }
        }
    }

    public void onActivityResume() {
        for (String module : mModuleClazzNames) {
            if(mRegistedModuleClazzNames.contains(module)){
                getModule(module).onActivityResume();
            }
        }
    }
    
    public void onActivityPause() {
        for (String module : mModuleClazzNames) {
            if(mRegistedModuleClazzNames.contains(module)){
                getModule(module).onActivityPause();
            }
        }
    }

    public void onActivityFinish(){
        for (String module : mModuleClazzNames) {
            if(mRegistedModuleClazzNames.contains(module)){
                getModule(module).onActivityFinish();
            }
        }
    }

    public void onActivitySaveInstanceState(Bundle outState){
        for (String module : mModuleClazzNames) {
            if(mRegistedModuleClazzNames.contains(module)){
                getModule(module).onActivitySaveInstanceState(outState);
            }
        }
    }
    
    public void onActivityRelease() {
        for (String module : mModuleClazzNames) {
            if(mRegistedModuleClazzNames.contains(module)){
                getModule(module).onActivityRelease();
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data){
        for (String module : mModuleClazzNames) {
            if(mRegistedModuleClazzNames.contains(module)){
                getModule(module).onActivityResult(requestCode, resultCode, data);
            }
        }
    }
    
    public BaseModule getModule(String moduleClazzName){
        // An unregistered name is only logged; the module is still created and returned below.
        if (!mRegistedModuleClazzNames.contains(moduleClazzName)) {
            ExceptionLogUtils.postCatchedException(SAFETAG, "getModule "+moduleClazzName+" not register");
        }
        BaseModule module = null;
        // An unknown name returns null; the typed getters below always pass one of the five names.
        if(LocationModule.class.getName().equals(moduleClazzName)){
            if(mLocationModule == null){
                // The host must implement LocationModuleCallback, or this cast throws
                // ClassCastException when the module is first built.
                mLocationModule = new LocationModule(this, mActivity == null ? (LocationModule.LocationModuleCallback)mFragment : (LocationModule.LocationModuleCallback)mActivity);
            }
            module = mLocationModule;
        }else if(DialogModule.class.getName().equals(moduleClazzName)){
            if(mDialogModule == null){
                mDialogModule = new DialogModule(this);
            }
            module = mDialogModule;
        }else if(UIModule.class.getName().equals(moduleClazzName)){
            if(mUIModule == null){
                mUIModule = new UIModule(this);
            }
            module = mUIModule;
        }else if(PickerModule.class.getName().equals(moduleClazzName)){
            if(mPickerModule == null){
                // The same rule holds for PickerMediaModuleCallback.
                mPickerModule = new PickerModule(this, mActivity == null ? (PickerModule.PickerMediaModuleCallback)mFragment : (PickerModule.PickerMediaModuleCallback)mActivity);
            }
            module = mPickerModule;
        }else if(ThirdShareModule.class.getName().equals(moduleClazzName)){
            if(mThirdShareModule == null){
                mThirdShareModule = new ThirdShareModule(this);
            }
            module = mThirdShareModule;
        }
        return module;
    }

    public DialogModule getDialogModule(){
        // A typed getter for an unregistered module logs through getModule but still returns a
        // working instance.
        return (DialogModule)getModule(DialogModule.class.getName());
    }

    public LocationModule getLocationModule(){
        return (LocationModule)getModule(LocationModule.class.getName());
    }

    public UIModule getUIModule(){
        return (UIModule)getModule(UIModule.class.getName());
    }

    public ThirdShareModule getThirdShareModule(){
        return (ThirdShareModule)getModule(ThirdShareModule.class.getName());
    }

    public PickerModule getPickerModule(){
        return (PickerModule)getModule(PickerModule.class.getName());
    }

    public PetstarActivity getActivity(){
        // With a fragment host, the activity is read from the fragment on each call and cast to
        // PetstarActivity.
        return mActivity == null ? (PetstarActivity)mFragment.getActivity() : mActivity;
    }
}
