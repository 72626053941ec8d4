/*
 * Declares the hooks a module must implement, one per host lifecycle step plus onActivityResult;
 * ModuleManager forwards each of them to the registered modules in its fixed order, while
 * getModuleName only supplies a name string.
 */
package dravidor.client.android.hardware.module;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public abstract class BaseModule {

    public abstract String getModuleName();

    public abstract void onActivityCreateView(View rootView);

    public abstract void onActivityRestoreInstanceState(Bundle savedInstanceState);

    public abstract void onActivityCreate();

    public abstract void onActivityResume();

    public abstract void onActivityPause();

    public abstract void onActivityFinish();

    public abstract void onActivitySaveInstanceState(Bundle outState);

    public abstract void onActivityRelease();

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

}
