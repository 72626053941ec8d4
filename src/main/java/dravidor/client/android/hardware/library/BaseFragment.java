/*
 * Turns each Fragment lifecycle callback into a final method that calls an overridable onSafe*
 * hook inside try/catch; a thrown exception is reported through ExceptionLogUtils and the host
 * activity is finished. Visibility is derived from resume state together with the user-visible
 * hint. Each visibility change updates isVisible and reports a page start or end to MobclickAgent.
 * onSafeCheckData runs while visible: on resume, when the network comes back, or through
 * checkData. A connectivity receiver is registered from onResume to onPause, and controllers
 * registered here are cleared in onDestroy. The thread helpers drop queued actions once the host
 * BaseActivity reports itself destroyed.
 */
package dravidor.client.android.hardware.library;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.umeng.analytics.MobclickAgent;

import callara.client.android.utils.LogUtils;
import callara.client.android.utils.NetworkUtils;
import callara.client.android.utils.executor.AsyncExecutor;
import callara.client.android.utils.executor.AsyncQueueExecutor;
import callara.client.android.utils.executor.MainThreadExecutor;

import dravidor.client.android.hardware.library.account.Account;
import dravidor.client.android.hardware.library.account.AccountManager;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.ControllerUtils;
import dravidor.client.android.hardware.library.utils.ExceptionLogUtils;

public abstract class BaseFragment extends Fragment {

    /**
     * Tag passed with every exception reported from the lifecycle and thread wrappers.
     */
    private final static String SAFETAG = "Safe";

    /**
     * Created lazily by registController and set back to null in onDestroy, so it exists only
     * while a controller has been registered.
     */
    private ControllerUtils mControllerUtils;

    /**
     * Set in onViewCreated before the hook runs, so getRootView already works inside
     * onSafeViewCreated; it stays null until then.
     */
    private View mRootView;

    /**
     * Makes onSafePostCreate run only on the first onStart; onDestroy resets it.
     */
    private boolean mCalledOnPostCreate;
    /**
     * Makes onSafePostResume run only on the first onResume; onDestroy resets it.
     */
    private boolean mCalledOnPostResume;

    /**
     * Written only by onSafeVisibilityChanged; gates every onSafeCheckData call.
     */
    private boolean isVisible;

    protected void onSafeAttach(Context context) {}

    /**
     * Final so subclasses must use onSafeAttach; super runs first so the fragment is attached
     * before the hook sees it.
     */
    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        try {
            onSafeAttach(context);
        } catch (Exception e) {
            ExceptionLogUtils.postCatchedException(SAFETAG, getClass().getSimpleName() + " onSafeAttach Error!!!!!!", e);
            getActivity().finish();
        }
    }

    protected void onSafeCreate(@Nullable Bundle savedInstanceState) {}

    /**
     * The network state is recorded before the hook so the receiver has a previous value to
     * compare with on its first broadcast.
     */
    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLastNetworkStatus = NetworkUtils.isNetworkAvailable(getContext());
        try {
            onSafeCreate(savedInstanceState);
        } catch (Exception e) {
            ExceptionLogUtils.postCatchedException(SAFETAG, getClass().getSimpleName() + " onCreate Error!!!!!!", e);
            getActivity().finish();
        }
    }

    @Nullable
    protected abstract View onSafeCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState);

    /**
     * Returns the hook's view if it is non-null; a null view or a thrown exception falls through
     * to super.onCreateView.
     */
    @Override
    public final @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = null;
        try {
            view = onSafeCreateView(inflater, container, savedInstanceState);
            if (view != null) {
                return view;
            }
        } catch (Exception e) {
            ExceptionLogUtils.postCatchedException(SAFETAG, getClass().getSimpleName() + " onCreateView Error!!!!!!", e);
            getActivity().finish();
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    protected void onSafeViewCreated(View view, @Nullable Bundle savedInstanceState) {}

    @Override
    public final void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRootView = view;
        try {
            onSafeViewCreated(view, savedInstanceState);
        } catch (Exception e) {
            ExceptionLogUtils.postCatchedException(SAFETAG, getClass().getSimpleName() + " onViewCreated Error!!!!!!", e);
            getActivity().finish();
        }
    }

    protected void onSafeActivityCreated(@Nullable Bundle savedInstanceState) {}

    @Override
    public final void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            onSafeActivityCreated(savedInstanceState);
        } catch (Exception e) {
            ExceptionLogUtils.postCatchedException(SAFETAG, getClass().getSimpleName() + " onActivityCreated Error!!!!!!", e);
            getActivity().finish();
        }
    }

    public View getRootView() {
        return mRootView;
    }

    /**
     * Hands out the application context rather than the activity, falling back to
     * BaseApplication.app when no activity is attached, so callers need no attach check.
     */
    @Override
    public Context getContext() {
        return getActivity() != null ? getActivity().getApplicationContext() : BaseApplication.app;
    }

    /**
     * Fires onSafeCheckData only when the network goes from unavailable to available while
     * visible; e.g. last false, now true, visible true gives a check, while last true, now true
     * gives none. The last status is updated in every case.
     */
    private class NetworkBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), CONNECTIVITY_CHANGE_ACTION)) {
                boolean currentNetworkStatus = NetworkUtils.isNetworkAvailable(getContext());
                if (!mLastNetworkStatus && currentNetworkStatus && isVisible) {
                    onSafeCheckData();
                }
                mLastNetworkStatus = currentNetworkStatus;
            }
        }

    }

    private static final String CONNECTIVITY_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
    private NetworkBroadcastReceiver mNetworkBroadcastReceiver;
    private boolean mLastNetworkStatus;

    /**
     * Registration failures are swallowed, leaving the fragment without network-change checks for
     * this resume.
     */
    private void registerNetworkReceiver() {
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(CONNECTIVITY_CHANGE_ACTION);
            // Sets the filter's priority to 1000.
            intentFilter.setPriority(1000);
            mNetworkBroadcastReceiver = new NetworkBroadcastReceiver();
            getActivity().registerReceiver(mNetworkBroadcastReceiver, intentFilter);
        } catch (Exception e) {
        }
    }

    /**
     * Called from onPause; a failure to unregister is only printed.
     */
    private void unregisterNetworkReceiver() {
        try {
            getActivity().unregisterReceiver(mNetworkBroadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void onSafePostCreate() {}

    /**
     * The one-time post-create hook runs before onSafeStart, and each sits in its own try block,
     * so a failure in one is reported under its own message.
     */
    @Override
    public final void onStart() {
        super.onStart();
        try {
            if (!mCalledOnPostCreate) {
                mCalledOnPostCreate = true;
                onSafePostCreate();
            }
        } catch (Exception e) {
            ExceptionLogUtils.postCatchedException(SAFETAG, getClass().getSimpleName() + " onSafePostCreate Error!!!!!!", e);
            getActivity().finish();
        }
        try {
            onSafeStart();
        } catch (Exception e) {
            ExceptionLogUtils.postCatchedException(SAFETAG, getClass().getSimpleName() + " onStart Error!!!!!!", e);
            getActivity().finish();
        }
    }

    protected void onSafeStart() {}

    protected void onSafeResume() {}

    protected void onSafePostResume() {}

    protected void onSafeCheckData() {}

    /**
     * The order matters: the receiver is registered, visibility is reported so isVisible is
     * current, the hooks run, then onSafeCheckData runs only if visible. The visibility call is
     * not inside a try block.
     */
    @Override
    public final void onResume() {
        super.onResume();
        registerNetworkReceiver();
        if (getUserVisibleHint()) {
            onSafeVisibilityChanged(true, false);
        }
        try {
            onSafeResume();
        } catch (Exception e) {
            ExceptionLogUtils.postCatchedException(SAFETAG, getClass().getSimpleName() + " onResume Error!!!!!!", e);
            getActivity().finish();
        }
        try {
            if (!mCalledOnPostResume) {
                mCalledOnPostResume = true;
                onSafePostResume();
            }
        } catch (Exception e) {
            ExceptionLogUtils.postCatchedException(SAFETAG, getClass().getSimpleName() + " onSafePostResume Error!!!!!!", e);
            getActivity().finish();
        }
        try {
            if (isVisible) {
                onSafeCheckData();
            }
        } catch (Exception e) {
            ExceptionLogUtils.postCatchedException(SAFETAG, getClass().getSimpleName() + " onSafeCheckData Error!!!!!!", e);
            getActivity().finish();
        }
    }

    /**
     * Public entry for outside callers that need a data check; it does nothing while the fragment
     * is not visible.
     */
    public void checkData() {
        try {
            if (isVisible) {
                onSafeCheckData();
            }
        } catch (Exception e) {
            ExceptionLogUtils.postCatchedException(SAFETAG, getClass().getSimpleName() + " checkData Error!!!!!!", e);
            getActivity().finish();
        }
    }

    public boolean isVisibleToUser() {
        return isVisible;
    }

    protected void onSafeActivityResult(int requestCode, int resultCode, Intent data) {}

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            onSafeActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            ExceptionLogUtils.postCatchedException(SAFETAG, getClass().getSimpleName() + " onActivityResult Error!!!!!!", e);
            getActivity().finish();
        }
    }

    protected void onSafePause() {}

    /**
     * Unregisters the receiver and reports hidden before the hook. On failure the activity is
     * finished only if attached and not already destroyed, and the cast requires a BaseActivity
     * host.
     */
    @Override
    public final void onPause() {
        super.onPause();
        unregisterNetworkReceiver();
        if (getUserVisibleHint()) {
            onSafeVisibilityChanged(false, false);
        }
        try {
            onSafePause();
        } catch (Exception e) {
            ExceptionLogUtils.postCatchedException(SAFETAG, getClass().getSimpleName() + " onPause Error!!!!!!", e);
            if (getActivity() != null && !((BaseActivity) getActivity()).isDestroyedActivity()) {
                getActivity().finish();
            }
        }
    }

    /**
     * Reports only while resumed; a hint set before resume is reported by onResume instead. For
     * example, a page becoming current while resumed reports (true, true).
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isResumed()) {
            onSafeVisibilityChanged(isVisibleToUser, true);
        }
    }

    /**
     * Subclasses that override this must call super, or isVisible and the MobclickAgent page
     * tracking stop updating. The second argument only picks the source name written to the log.
     */
    protected void onSafeVisibilityChanged(boolean isVisibleToUser, boolean isHappenedInSetUserVisibleHintMethod) {
        isVisible = isVisibleToUser;
        if (isVisibleToUser) {
            MobclickAgent.onPageStart(getClass().getSimpleName());
            LogUtils.d("UmengPageTrack", getClass().getSimpleName() + " - display - " + (isHappenedInSetUserVisibleHintMethod ? "setUserVisibleHint" : "onResume"));
        } else {
            MobclickAgent.onPageEnd(getClass().getSimpleName());
            LogUtils.d("UmengPageTrack", getClass().getSimpleName() + " - hidden - " + (isHappenedInSetUserVisibleHintMethod ? "setUserVisibleHint" : "onPause"));
        }
    }

    protected void onSafeStop() {}

    @Override
    public final void onStop() {
        super.onStop();
        try {
            onSafeStop();
        } catch (Exception e) {
            ExceptionLogUtils.postCatchedException(SAFETAG, getClass().getSimpleName() + " onStop Error!!!!!!", e);
            if (getActivity() != null && !((BaseActivity) getActivity()).isDestroyedActivity()) {
                getActivity().finish();
            }
        }
    }

    protected void onSafeDestroyView() {}

    /**
     * onSafeRelease runs before onSafeDestroyView, each in its own try block so a failing release
     * still lets the view hook run.
     */
    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        try {
            onSafeRelease();
        } catch (Exception e) {
            ExceptionLogUtils.postCatchedException(SAFETAG, getClass().getSimpleName() + " onSafeRelease Error!!!!!!", e);
            if (getActivity() != null && !((BaseActivity) getActivity()).isDestroyedActivity()) {
                getActivity().finish();
            }
        }
        try {
            onSafeDestroyView();
        } catch (Exception e) {
            ExceptionLogUtils.postCatchedException(SAFETAG, getClass().getSimpleName() + " onDestroyView Error!!!!!!", e);
            if (getActivity() != null && !((BaseActivity) getActivity()).isDestroyedActivity()) {
                getActivity().finish();
            }
        }
    }

    protected void onSafeDestroy() {}

    /**
     * Controller listeners are cleared before the hook, and the one-time flags are reset so a
     * later start and resume run the post hooks again.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        clearAllControllerListener();
        try {
            mCalledOnPostCreate = false;
            mCalledOnPostResume = false;
            onSafeDestroy();
        } catch (Exception e) {
            ExceptionLogUtils.postCatchedException(SAFETAG, getClass().getSimpleName() + " onDestroy Error!!!!!!", e);
            if (getActivity() != null && !((BaseActivity) getActivity()).isDestroyedActivity()) {
                getActivity().finish();
            }
        }
    }

    protected void onSafeRelease() {}

    protected void onSafeDetach() {}

    @Override
    public final void onDetach() {
        super.onDetach();
        try {
            onSafeDetach();
        } catch (Exception e) {
            ExceptionLogUtils.postCatchedException(SAFETAG, getClass().getSimpleName() + " onDetach Error!!!!!!", e);
            if (getActivity() != null && !((BaseActivity) getActivity()).isDestroyedActivity()) {
                getActivity().finish();
            }
        }
    }

    /**
     * Clears both image memory caches on the background queue and then requests a GC; it needs a
     * logged-in account and an attached activity.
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

    /**
     * Skips a null action or a detached fragment. When it runs, it drops the action only if the
     * host is a destroyed BaseActivity. Exceptions are reported but do not finish the activity.
     */
    public final void runOnUiThread(final Runnable action) {
        final Activity context = getActivity();
        if (action == null || context == null) {
            return;
        }
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null || !(getActivity() instanceof BaseActivity) || !((BaseActivity) getActivity()).isDestroyedActivity()) {
                    try {
                        action.run();
                    } catch (Exception e) {
                        ExceptionLogUtils.postCatchedException(SAFETAG, getClass().getSimpleName() + " runOnUiThread Error!!!!!!", e);
                    }
                }
            }
        });
    }

    /**
     * Same rules as the undelayed form, but posts through MainThreadExecutor after delayMillis
     * instead of the activity's runOnUiThread.
     */
    public final void runOnUiThread(final Runnable action, long delayMillis) {
        final Activity context = getActivity();
        if (action == null || context == null) {
            return;
        }
        MainThreadExecutor.getInstance().executeDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null || !(getActivity() instanceof BaseActivity) || !((BaseActivity) getActivity()).isDestroyedActivity()) {
                    try {
                        action.run();
                    } catch (Exception e) {
                        ExceptionLogUtils.postCatchedException(SAFETAG, getClass().getSimpleName() + " runOnUiThread Error!!!!!!", e);
                    }
                }
            }
        }, delayMillis);
    }

    /**
     * Queues the action on AsyncQueueExecutor with the same attach and destroyed checks; errors
     * are reported, not thrown.
     */
    public final void runOnBackgroundThread(final Runnable action) {
        final Activity context = getActivity();
        if (action == null || context == null) {
            return;
        }
        AsyncQueueExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null || !(getActivity() instanceof BaseActivity) || !((BaseActivity) getActivity()).isDestroyedActivity()) {
                    try {
                        action.run();
                    } catch (Exception e) {
                        ExceptionLogUtils.postCatchedException(SAFETAG, getClass().getSimpleName() + " runOnBackgroundThread Error!!!!!!", e);
                    }
                }
            }
        });
    }

    /**
     * Delayed form of the AsyncQueueExecutor helper; the destroyed check is made when the action
     * runs, not when it is queued.
     */
    public final void runOnBackgroundThread(final Runnable action, long delayMillis) {
        final Activity context = getActivity();
        if (action == null || context == null) {
            return;
        }
        AsyncQueueExecutor.getInstance().executeDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null || !(getActivity() instanceof BaseActivity) || !((BaseActivity) getActivity()).isDestroyedActivity()) {
                    try {
                        action.run();
                    } catch (Exception e) {
                        ExceptionLogUtils.postCatchedException(SAFETAG, getClass().getSimpleName() + " runOnBackgroundThread Error!!!!!!", e);
                    }
                }
            }
        }, delayMillis);
    }

    /**
     * Same guards as the background helpers but uses AsyncExecutor.
     */
    public final void runOnAsyncThread(final Runnable action) {
        final Activity context = getActivity();
        if (action == null || context == null) {
            return;
        }
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null || !(getActivity() instanceof BaseActivity) || !((BaseActivity) getActivity()).isDestroyedActivity()) {
                    try {
                        action.run();
                    } catch (Exception e) {
                        ExceptionLogUtils.postCatchedException(SAFETAG, getClass().getSimpleName() + " runOnAsyncThread Error!!!!!!", e);
                    }
                }
            }
        });
    }

    /**
     * Delayed AsyncExecutor form; the same destroyed check is made when the action runs.
     */
    public final void runOnAsyncThread(final Runnable action, long delayMillis) {
        final Activity context = getActivity();
        if (action == null || context == null) {
            return;
        }
        AsyncExecutor.getInstance().executeDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null || !(getActivity() instanceof BaseActivity) || !((BaseActivity) getActivity()).isDestroyedActivity()) {
                    try {
                        action.run();
                    } catch (Exception e) {
                        ExceptionLogUtils.postCatchedException(SAFETAG, getClass().getSimpleName() + " runOnAsyncThread Error!!!!!!", e);
                    }
                }
            }
        }, delayMillis);
    }

    public final Account getLoginAccount() {
        return AccountManager.getInstance().getLoginAccount();
    }

    /**
     * Null-tolerant shortcut for cancelling a single controller.
     */
    public final void cancelController(Controller controller) {
        if (controller != null) {
            controller.cancelController();
        }
    }

    /**
     * Creates the ControllerUtils on first use and returns whatever its registController returns.
     */
    public final Controller registController(Controller controller) {
        if (mControllerUtils == null) {
            mControllerUtils = new ControllerUtils();
        }
        return mControllerUtils.registController(controller);
    }

    /**
     * Called from onDestroy; nulling the field makes a later registController start a fresh
     * ControllerUtils.
     */
    private void clearAllControllerListener() {
        if (mControllerUtils != null) {
            mControllerUtils.clearAllControllerListener();
            mControllerUtils = null;
        }
    }

    /**
     * Ignores null or already-recycled bitmaps, so calling it twice is harmless.
     */
    public void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
