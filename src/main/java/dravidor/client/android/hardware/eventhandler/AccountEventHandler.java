/*
 * Ends or renews the signed-in session in response to three bus events, all delivered on the main
 * thread. A passive logout or an admin kick first logs the current account out through the user
 * controller, then hands the application a ClientException so it can finish its own logout. A kick
 * also shows the event text as a toast. A token-expired event retries the login in the background,
 * and falls back to the same application logout only for a small set of server codes.
 */
package dravidor.client.android.hardware.eventhandler;

import callara.client.android.exception.ClientException;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.NetworkUtils;
import callara.client.android.utils.executor.AsyncQueueExecutorWithHttp;
import callara.client.android.utils.executor.MainThreadExecutor;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import dravidor.client.android.hardware.PetstarApplication;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.BaseApplication;
import dravidor.client.android.hardware.library.account.Account;
import dravidor.client.android.hardware.library.account.AccountManager;
import dravidor.client.android.hardware.library.controller.UserController;
import dravidor.client.android.hardware.library.event.TokenExpireEvent;
import dravidor.client.android.hardware.library.event.message.AdminKickEvent;
import dravidor.client.android.hardware.library.event.message.PassiveLogoutEvent;
import dravidor.client.android.hardware.library.utils.PetStringUtil;

public class AccountEventHandler {
    /**
     * Application whose logout(ClientException) does the app-wide sign-out; it is also the toast
     * context.
     */
    private PetstarApplication mPetstarApplication;

    public AccountEventHandler(PetstarApplication petstarApplication) {
        this.mPetstarApplication = petstarApplication;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PassiveLogoutEvent event) {
        Account account = AccountManager.getInstance().getLoginAccount();
        // No listener is passed, so nothing here reacts to the controller's result before the
        // application logout runs.
        UserController.getInstance().logout(account, null);

        mPetstarApplication.logout(new ClientException(PetStringUtil.getString(R.string.pet_text_898)));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AdminKickEvent event) {
        ToastUtils.show(mPetstarApplication, event.content);

        Account account = AccountManager.getInstance().getLoginAccount();
        UserController.getInstance().logout(account, null);

        // The kick text becomes the exception message, so the same text reaches both the toast and
        // the application logout.
        mPetstarApplication.logout(new ClientException(event.content));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final TokenExpireEvent event) {
        // Without a network the event is dropped: no relogin is tried and the session is left as
        // it is.
        if (NetworkUtils.isNetworkAvailable(BaseApplication.app)) {
            //token过期,再次请求登录
            AsyncQueueExecutorWithHttp.getInstance().execute(new Runnable() {

                @Override
                public void run() {
                    try {
                        // Blocks on the HTTP queue executor's thread, which keeps the call off the
                        // main thread; a successful relogin needs nothing further here.
                        UserController.getInstance().reloginSync(event.account);
                    } catch (Exception e) {
                        if (e instanceof ClientException) {
                            final ClientException clientException = (ClientException) e;
                            // server error codes that force a logout
                            if (clientException.getCode() == 4102 ||
                                    clientException.getCode() == 4103 ||
                                    clientException.getCode() == 4101 ||
                                    clientException.getCode() == 4105 ||
                                    clientException.getCode() == 4117) {
                                // The logout is posted back to the main thread because this catch
                                // runs on the executor's thread. Any other exception, or a
                                // ClientException with a different code, leaves the session
                                // untouched.
                                MainThreadExecutor.getInstance().execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        mPetstarApplication.logout(clientException);
                                    }
                                });
                            }
                        }
                    }
                }
            });
        }
    }


}
