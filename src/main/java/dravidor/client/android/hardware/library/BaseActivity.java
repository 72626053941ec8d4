/*
 * Base activity whose lifecycle callbacks are final and forward to overridable onSafe* hooks, each
 * wrapped so that an exception is reported through ExceptionLogUtils and usually ends the activity
 * with finish(). onResume and onPause bracket a visible period: they toggle isVisible, pair
 * analytics calls, and register and unregister a connectivity receiver whose offline-to-online
 * transitions call checkData while visible. Shared helpers post Runnables to executors and skip
 * them once the activity is destroyed. They also track controllers that finish releases, replace
 * fragments by tag and force the resource locale from the login account's language.
 */
package dravidor.client.android.hardware.library;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.umeng.analytics.MobclickAgent;
import com.xiaomi.mipush.sdk.MiPushClient;

import callara.client.android.utils.ActivitiesHelper;
import callara.client.android.utils.Helper;
import callara.client.android.utils.KeyBoardUtils;
import callara.client.android.utils.LogUtils;
import callara.client.android.utils.NetworkUtils;
import callara.client.android.utils.executor.AsyncExecutor;
import callara.client.android.utils.executor.AsyncQueueExecutor;
import callara.client.android.utils.executor.MainThreadExecutor;

import java.util.Locale;

import dravidor.client.android.hardware.library.account.Account;
import dravidor.client.android.hardware.library.account.AccountManager;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.ControllerUtils;
import dravidor.client.android.hardware.library.utils.ExceptionLogUtils;
import dravidor.client.android.hardware.library.utils.LanguageUtil;

public abstract class BaseActivity extends FragmentActivity {
    /**
     * Tag passed with every report to ExceptionLogUtils, so all failures caught by this class
     * share one category.
     */
    private static final String SAFETAG = "Safe";

    /**
     * Matched twice: once by the IntentFilter and again inside the receiver.
     */
    private static final String CONNECTIVITY_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";

    /**
     * A new instance is created on each registration, and the field keeps only the latest one,
     * which is the one unregisterNetworkReceiver removes.
     */
    private NetworkBroadcastReceiver mNetworkBroadcastReceiver;
    /**
     * Connectivity at the last check, seeded in onCreate and overwritten by every broadcast, so
     * only a change from false to true triggers checkData.
     */
    private boolean mLastNetworkStatus;

    /**
     * True from the start of onResume until onPause; it gates onSafeCheckData and is returned by
     * isVisibleToUser.
     */
    private boolean isVisible;
    /**
     * One-shot guards so onSafePostCreate runs on the first onStart and onSafePostResume on the
     * first onResume; finish sets both back to false.
     */
    private boolean mCalledOnPostCreate;
    private boolean mCalledOnPostResume;

    /**
     * The only required hook, called from onCreate after orientation, initial network status and
     * ActivitiesHelper registration are set up.
     */
    protected abstract void onSafeCreate(Bundle savedInstanceState);

    protected void onSafeActivityResult(int requestCode, int resultCode, Intent data) {

    }

    protected void onSafePostCreate() {

    }

    protected void onSafeStart() {

    }

    protected void onSafeResume() {

    }

    protected void onSafePostResume() {

    }

    /**
     * Refresh hook called at the end of every onResume and from checkData, which the connectivity
     * receiver also uses when the network returns.
     */
    protected void onSafeCheckData() {

    }

    protected void onSafePause() {

    }

    protected void onSafeStop() {

    }

    /**
     * Called from finish after controller listeners are cleared, not from onDestroy.
     */
    protected void onSafeRelease() {

    }

    protected void onSafeDestroy() {

    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Forces every subclass into portrait, calling setRequestedOrientation only when the
        // current request differs.
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        mLastNetworkStatus = NetworkUtils.isNetworkAvailable(getContext());
        // Paired with removeActivity in onDestroy.
        ActivitiesHelper.getInstance().addActivity(this);
        try {
            onSafeCreate(savedInstanceState);
        } catch (Exception e) {
            ExceptionLogUtils.postCatchedException(SAFETAG, getClass().getSimpleName() + " onCreate Error!!!!!!", e);
            finish();
        }
    }

    /**
     * Final and only calls super, so subclasses get post-resume work through onSafePostResume,
     * which onResume invokes once.
     */
    @Override
    protected final void onPostResume() {
        super.onPostResume();
    }

    /**
     * All three setContentView overloads turn an inflation or view failure into a report plus
     * finish instead of a crash.
     */
    @Override
    public void setContentView(int layoutResID) {
        try {
            super.setContentView(layoutResID);
        } catch (Exception e) {
            ExceptionLogUtils.postCatchedException(SAFETAG, getClass().getSimpleName() + " setContentView Error!!!!!!", e);
            finish();
        }
    }

    @Override
    public void setContentView(View view) {
        try {
            super.setContentView(view);
        } catch (Exception e) {
            ExceptionLogUtils.postCatchedException(SAFETAG, getClass().getSimpleName() + " setContentView Error!!!!!!", e);
            finish();
        }
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        try {
            super.setContentView(view, params);
        } catch (Exception e) {
            ExceptionLogUtils.postCatchedException(SAFETAG, getClass().getSimpleName() + " setContentView Error!!!!!!", e);
            finish();
        }
    }

    private void registerNetworkReceiver() {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(CONNECTIVITY_CHANGE_ACTION);
            filter.setPriority(1000);
            // A fresh receiver per onResume, removed again in onPause, so broadcasts arrive only
            // while the activity is resumed.
            mNetworkBroadcastReceiver = new NetworkBroadcastReceiver();
            registerReceiver(mNetworkBroadcastReceiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void unregisterNetworkReceiver() {
        try {
            // If registration had failed, the exception thrown here is caught and printed rather
            // than propagated.
            unregisterReceiver(mNetworkBroadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected final void onStart() {
        super.onStart();
        try {
            // The two hooks sit in separate try blocks, so if onSafePostCreate throws, finish is
            // requested but onSafeStart still runs.
            if (!mCalledOnPostCreate) {
                mCalledOnPostCreate = true;
                onSafePostCreate();
            }
        } catch (Exception e) {
            ExceptionLogUtils.postCatchedException(SAFETAG, getClass().getSimpleName() + " onSafePostCreate Error!!!!!!", e);
            finish();
        }
        try {
            onSafeStart();
        } catch (Exception e) {
            ExceptionLogUtils.postCatchedException(SAFETAG, getClass().getSimpleName() + " onStart Error!!!!!!", e);
            finish();
        }
    }

    @Override
    protected final void onResume() {
        super.onResume();
        // Set before the hooks run, so onSafeResume can already call checkData successfully.
        isVisible = true;
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels every notification this app posted, then the push client's own, whenever any
        // subclass resumes.
        nm.cancelAll();
        //清空通知
        MiPushClient.clearNotification(getContext());
        // Page-start and resume analytics calls, keyed by simple class name and paired with
        // page-end and pause in onPause.
        MobclickAgent.onPageStart(this.getClass().getSimpleName());
        MobclickAgent.onResume(this);
        LogUtils.d("UmengPageTrack", getClass().getSimpleName() + " - display - onResume");
        registerNetworkReceiver();
        try {
            onSafeResume();
        } catch (Exception e) {
            ExceptionLogUtils.postCatchedException(SAFETAG, getClass().getSimpleName() + " onResume Error!!!!!!", e);
            finish();
        }
        try {
            if (!mCalledOnPostResume) {
                mCalledOnPostResume = true;
                onSafePostResume();
            }
        } catch (Exception e) {
            ExceptionLogUtils.postCatchedException(SAFETAG, getClass().getSimpleName() + " onSafePostResume Error!!!!!!", e);
            finish();
        }
        try {
            // The order is onSafeResume, then the first-time onSafePostResume, then
            // onSafeCheckData, each guarded separately, so an earlier failure does not stop later
            // hooks.
            if (isVisible) {
                onSafeCheckData();
            }
        } catch (Exception e) {
            ExceptionLogUtils.postCatchedException(SAFETAG, getClass().getSimpleName() + " onSafeCheckData Error!!!!!!", e);
            finish();
        }
    }

    /**
     * Public refresh entry; it does nothing between onPause and the next onResume because
     * isVisible is false then.
     */
    public void checkData() {
        try {
            if (isVisible) {
                onSafeCheckData();
            }
        } catch (Exception e) {
            ExceptionLogUtils.postCatchedException(SAFETAG, getClass().getSimpleName() + " checkData Error!!!!!!", e);
            finish();
        }
    }

    public boolean isVisibleToUser() {
        return isVisible;
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super runs first, so fragments get their results before the subclass hook sees them.
        super.onActivityResult(requestCode, resultCode, data);
        try {
            onSafeActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            ExceptionLogUtils.postCatchedException(SAFETAG, getClass().getSimpleName() + " onActivityResult Error!!!!!!", e);
            finish();
        }
    }

    @Override
    protected final void onPause() {
        super.onPause();
        // Cleared first, so any checkData call made during onSafePause or a late broadcast is
        // ignored.
        isVisible = false;
        MobclickAgent.onPageEnd(this.getClass().getSimpleName());
        MobclickAgent.onPause(this);
        LogUtils.d("UmengPageTrack", getClass().getSimpleName() + " - hidden - onPause");
        KeyBoardUtils.hideSoftInput(this);
        unregisterNetworkReceiver();
        try {
            onSafePause();
        } catch (Exception e) {
            ExceptionLogUtils.postCatchedException(SAFETAG, getClass().getSimpleName() + " onPause Error!!!!!!", e);
            // After a failure here, finish is requested only if Helper.isDestroyedActivity reports
            // the activity is not yet destroyed.
            if (!isDestroyedActivity()) {
                finish();
            }
        }
    }

    /**
     * Not final, so an override must call super to keep controllers released. finish can run more
     * than once, for example after two failing hooks. On a second run, clearAllControllerListener
     * finds null and does nothing, but onSafeRelease runs again.
     */
    @Override
    public void finish() {
        KeyBoardUtils.hideSoftInput(this);
        super.finish();
        try {
            clearAllControllerListener();
            mCalledOnPostCreate = false;
            mCalledOnPostResume = false;
            onSafeRelease();
        } catch (Exception e) {
            ExceptionLogUtils.postCatchedException(SAFETAG, getClass().getSimpleName() + " finish Error!!!!!!", e);
            e.printStackTrace();
        }
    }

    @Override
    protected final void onStop() {
        super.onStop();
        try {
            onSafeStop();
        } catch (Exception e) {
            ExceptionLogUtils.postCatchedException(SAFETAG, getClass().getSimpleName() + " onStop Error!!!!!!", e);
            if (!isDestroyedActivity()) {
                finish();
            }
        }
    }

    @Override
    protected final void onDestroy() {
        super.onDestroy();
        // Removed from ActivitiesHelper before the hook, so an exception from onSafeDestroy cannot
        // skip it. Failures here are only reported and do not call finish.
        ActivitiesHelper.getInstance().removeActivity(this);
        try {
            onSafeDestroy();
        } catch (Exception e) {
            ExceptionLogUtils.postCatchedException(SAFETAG, getClass().getSimpleName() + " onDestroy Error!!!!!!", e);
        }
    }

    /**
     * On the background queue, clears the in-memory image caches of both managers held by the
     * login account, then requests a GC. It is skipped if the activity is destroyed by the time
     * the task runs.
     */
    public void systemGC() {
        runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                getLoginAccount().getImageCacheManager().getFrescoCacheManager().clearAllMemoryCache();
                getLoginAccount().getImageCacheManager().getImageLoaderCacheManager().clearAllMemoryCache();
                System.gc();
            }
        });
    }

    public final boolean isDestroyedActivity() {
        return Helper.isDestroyedActivity(this);
    }

    /**
     * Returns the application context, not this activity; use getActivity where an Activity is
     * required.
     */
    public Context getContext() {
        return this.getApplicationContext();
    }

    protected Activity getActivity() {
        return this;
    }

    /**
     * Rewrites the locale of the shared Configuration on every call. "en" maps to English and
     * "zh-tw" to Traditional Chinese; any other value, including null, maps to Simplified Chinese.
     * updateConfiguration applies it to the same Resources object before it is returned.
     */
    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        Configuration configuration = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();
        String lan = LanguageUtil.getCurrentLanguage(getLoginAccount());
        if ("en".equals(lan)) {
            configuration.locale = Locale.ENGLISH;
        } else if ("zh-tw".equals(lan)) {
            configuration.locale = Locale.TRADITIONAL_CHINESE;
        } else {
            configuration.locale = Locale.SIMPLIFIED_CHINESE;
        }
        resources.updateConfiguration(configuration, dm);
        return resources;
    }

    /**
     * A null action is ignored. Otherwise the action runs on the main thread after delayMillis,
     * only if the activity is not destroyed at that moment, and its exceptions are reported rather
     * than rethrown.
     */
    public final void runOnUiThread(final Runnable action, long delayMillis) {
        if (null != action) {
            MainThreadExecutor.getInstance().executeDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isDestroyedActivity()) {
                        try {
                            action.run();
                        } catch (Exception e) {
                            ExceptionLogUtils.postCatchedException(SAFETAG, getClass().getSimpleName()
                                    + " runOnUiThread Error!!!!!!", e);
                        }
                    }
                }
            }, delayMillis);
        }
    }

    /**
     * The background and async variants share the same guard and reporting. They differ only in
     * the executor singleton used, AsyncQueueExecutor here and AsyncExecutor below, and in whether
     * a delay is applied.
     */
    public final void runOnBackgroundThread(final Runnable action) {
        if (null != action) {
            AsyncQueueExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    if (!isDestroyedActivity()) {
                        try {
                            action.run();
                        } catch (Exception e) {
                            ExceptionLogUtils.postCatchedException(SAFETAG, getClass().getSimpleName() + " runOnBackgroundThread Error!!!!!!", e);
                        }
                    }
                }
            });
        }
    }

    public final void runOnBackgroundThread(final Runnable action, long delayMillis) {
        if (null != action) {
            AsyncQueueExecutor.getInstance().executeDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isDestroyedActivity()) {
                        try {
                            action.run();
                        } catch (Exception e) {
                            ExceptionLogUtils.postCatchedException(SAFETAG, getClass().getSimpleName() + " runOnBackgroundThread Error!!!!!!", e);
                        }
                    }
                }
            }, delayMillis);
        }
    }

    public final void runOnAsyncThread(final Runnable action) {
        if (null != action) {
            AsyncExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    if (!isDestroyedActivity()) {
                        try {
                            action.run();
                        } catch (Exception e) {
                            ExceptionLogUtils.postCatchedException(SAFETAG, getClass().getSimpleName() + " runOnAsyncThread Error!!!!!!", e);
                        }
                    }
                }
            });
        }
    }

    public final void runOnAsyncThread(final Runnable action, long delayMillis) {
        if (null != action) {
            AsyncExecutor.getInstance().executeDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isDestroyedActivity()) {
                        try {
                            action.run();
                        } catch (Exception e) {
                            ExceptionLogUtils.postCatchedException(SAFETAG, getClass().getSimpleName() + " runOnAsyncThread Error!!!!!!", e);
                        }
                    }
                }
            }, delayMillis);
        }
    }

    /**
     * Delegates to the AccountManager singleton on each call; getResources and systemGC also go
     * through it.
     */
    public final Account getLoginAccount() {
        return AccountManager.getInstance().getLoginAccount();
    }

    /**
     * Returns null by default; subclasses may override it to supply a key.
     */
    public String getActivityKey() {
        return null;
    }

    private ControllerUtils mControllerUtils;

    /**
     * Null-safe cancel; it does not remove the controller from mControllerUtils.
     */
    public final void cancelController(Controller controller) {
        if (null != controller) {
            controller.cancelController();
        }
    }

    /**
     * Lazily creates the ControllerUtils. After finish has cleared it, the next registration
     * starts a new one.
     */
    public final Controller registController(Controller controller) {
        if (null == mControllerUtils) {
            mControllerUtils = new ControllerUtils();
        }
        return mControllerUtils.registController(controller);
    }

    private void clearAllControllerListener() {
        if (null != mControllerUtils) {
            mControllerUtils.clearAllControllerListener();
            mControllerUtils = null;
        }
    }

    /**
     * Skips null and already recycled bitmaps, so a repeated call is harmless.
     */
    public void recycleBitmap(Bitmap bitmap) {
        if (null != bitmap && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Does nothing unless id is positive, fragment is non-null and tag is non-empty. An existing
     * fragment with the same tag is removed in its own transaction before the replace.
     * commitAllowingStateLoss allows the change after state is saved, but then it is not kept in
     * that saved state.
     */
    protected void addFragment(int id, Fragment fragment, String tag) {
        if (id > 0 && null != fragment && !TextUtils.isEmpty(tag)) {
            Fragment oldFragment = getSupportFragmentManager().findFragmentByTag(tag);
            if (null != oldFragment) {
                removeFragment(oldFragment);
            }
            getSupportFragmentManager().beginTransaction()
                    .replace(id, fragment, tag)
                    .commitAllowingStateLoss();
        }
    }

    protected void removeFragment(Fragment fragment) {
        if (null != fragment) {
            getSupportFragmentManager().beginTransaction()
                    .remove(fragment)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread and reads and writes the
     * activity's fields there. Example: with the status going false to true while visible,
     * checkData runs; true to true or true to false only updates mLastNetworkStatus.
     */
    private class NetworkBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked again even though the filter registers only this one action.
            if (TextUtils.equals(intent.getAction(), CONNECTIVITY_CHANGE_ACTION)) {
                boolean currentNetworkStatus = NetworkUtils.isNetworkAvailable(getContext());
                if (!mLastNetworkStatus && currentNetworkStatus) {
                    if (isVisible) {
                        // checkData reports an exception thrown by onSafeCheckData and finishes
                        // the activity, like the lifecycle paths.
                        checkData();
                    }
                }
                // Updated on every broadcast, so each loss and restoration of the network while
                // resumed yields one checkData.
                mLastNetworkStatus = currentNetworkStatus;
            }
        }
    }
}
