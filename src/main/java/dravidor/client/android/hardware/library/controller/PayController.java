/*
 * Singleton that wraps HttpPayStore requests in controllers. Payment methods and goods go through
 * runDataController under fixed cache keys. Alipay and WeChat trade orders go through
 * runCommandController. Results reach the caller through the Listener, and the WeChat path also
 * keeps the response's appid in a static field.
 */
package dravidor.client.android.hardware.library.controller;

import dravidor.client.android.hardware.library.account.Account;
import dravidor.client.android.hardware.library.controller.core.BaseControllers;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.ControllerCacheParams;
import dravidor.client.android.hardware.library.controller.core.ControllerRunnable;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.http.bean.AlipayTradeBean;
import dravidor.client.android.hardware.library.http.bean.GoodListBean;
import dravidor.client.android.hardware.library.http.bean.PayMethodListBean;
import dravidor.client.android.hardware.library.http.bean.WechatTradeBean;
import dravidor.client.android.hardware.library.store.remote.HttpPayStore;

public class PayController extends BaseControllers {
    private PayController() {
    }

    public static PayController getInstance() {
        return PayController.SingletonHolder.INSTANCE;
    }



    /**
     * Unlike the other methods this one returns void, discarding the Controller from
     * runDataController, so results arrive only through the listener.
     */
    public void getPayMethod(final Account account, Listener<PayMethodListBean> listener) {
        runDataController(new ControllerCacheParams(true, true, "getPayMethod"), account, listener, new ControllerRunnable<PayMethodListBean>() {
            @Override
            public PayMethodListBean run(Controller controller) {
                return account.getHttpStoreManager().getStore(HttpPayStore.class).getPayMethod(controller.getTag());
            }
        });
    }


    public Controller getAlipayTrade(final Account account, final String deviceId, final int amount, final int goodId, Listener<AlipayTradeBean> listener) {
        // Trade orders are commands with no cache params, so each call goes to the store with the
        // given device id, amount and good id.
        return runCommandController(account, listener, new ControllerRunnable<AlipayTradeBean>() {
            @Override
            public AlipayTradeBean run(Controller controller) {
                return account.getHttpStoreManager().getStore(HttpPayStore.class).getAlipayTrade(controller.getTag(), deviceId, amount, goodId);
            }
        });
    }

    /**
     * Static, so one value is shared by every caller and account; it starts as null and is
     * overwritten by each getWechatTrade response.
     */
    public static String WX_APPID;


    public Controller getWechatTrade(final Account account, final String deviceId, final int amount, final int goodId, Listener<WechatTradeBean> listener) {
        return runCommandController(account, listener, new ControllerRunnable<WechatTradeBean>() {
            @Override
            public WechatTradeBean run(Controller controller) {
                WechatTradeBean result = account.getHttpStoreManager().getStore(HttpPayStore.class).getWechatTrade(controller.getTag(), deviceId, amount, goodId);
                // Set before run returns, so WX_APPID already holds this appid by the time the
                // listener receives the trade.
                WX_APPID = result.appid;
                return result;
            }
        });
    }

    public Controller getGoods(final Account account, Listener<GoodListBean> listener) {
        // Goods use one cache entry under the fixed key "getGoods", as payment methods do under
        // "getPayMethod".
        return runDataController(new ControllerCacheParams(true, true, "getGoods"), account, listener, new ControllerRunnable<GoodListBean>() {
            @Override
            public GoodListBean run(Controller controller) {
                return account.getHttpStoreManager().getStore(HttpPayStore.class).getGoods(controller.getTag());
            }
        });
    }


    /**
     * Holder class that builds the single instance on first use from getInstance.
     */
    private static class SingletonHolder {
        public static final PayController INSTANCE = new PayController();
    }
}
