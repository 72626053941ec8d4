/*
 * Runs the client side of Alipay and WeChat payments and reports results to a single
 * PayManagerCallback held by a process-wide singleton. payAli runs the blocking Alipay call on a
 * new thread, then posts the result map to a Handler that turns its status into success or an
 * error code. payWechat checks that WeChat is installed and new enough, then sends a PayReq built
 * from the server order. The later WeChat outcome has to be passed in through callPaySuccess or
 * callPayFail. While no callback is set, every report is skipped.
 */
package dravidor.client.android.hardware.ui.pay;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import callara.client.android.utils.LogUtils;

import java.util.Map;

import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.BaseApplication;
import dravidor.client.android.hardware.library.controller.PayController;
import dravidor.client.android.hardware.library.http.bean.AlipayTradeBean;
import dravidor.client.android.hardware.library.http.bean.WechatTradeBean;
import dravidor.client.android.hardware.library.utils.PetStringUtil;

/**
 * 支付管理类（微信、支付宝）
 */
public class PayManager {
    private static final String TAG = "PayManager";
    private PayManager() {
    }

    /**
     * Holds one callback only: setting a new one replaces the old one, and setting null turns
     * reporting off.
     */
    private PayManagerCallback payManagerCallback;

    /**
     * INSTANCE is created by the class loader the first time getInstance runs, which gives one
     * shared instance without explicit locking.
     */
    private static class SingletonHolder {
        public static final PayManager INSTANCE = new PayManager();
    }

    public static PayManager getInstance() {
        return PayManager.SingletonHolder.INSTANCE;
    }

    /**
     * The Handler is created here, so it is bound to the calling thread's Looper and handleMessage
     * runs on that thread. The caller therefore needs a Looper. payV2 blocks until the user is
     * done in Alipay, which is why it runs on its own thread.
     */
    public void payAli(Activity activity,final AlipayTradeBean result) {
        final AliPayHandler handler = new AliPayHandler();

        // 必须异步调用
        final Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(activity);
                Map<String, String> map = alipay.payV2(result.orderInfo, true);

                Message msg = new Message();
                // Message code 1 is the only case that AliPayHandler handles.
                msg.what = 1;
                msg.obj = map;
                handler.sendMessage(msg);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * 微信支付
     *
     * @return return true when the wechat pay is ready to pay
     */
    public boolean payWechat(WechatTradeBean wechatTradeBean) {
        // Returns true only when the request reached WeChat. Each failure branch reports a
        // negative code through the callback instead, if one is set.
        boolean ret = false;
        IWXAPI api = WXAPIFactory.createWXAPI(BaseApplication.app, PayController.WX_APPID);

        if (!api.isWXAppInstalled()) {
            if (payManagerCallback != null) {
                payManagerCallback.payError(CODE_WECHAT_NOT_INSTALLED, PetStringUtil.getString(R.string.wechat_is_not_installed));
            }
        } else {
            // A WeChat client whose reported support API is below this constant is treated as
            // unable to pay.
            boolean isPaySupported = api.getWXAppSupportAPI() >= 0x22000001;

            if (!isPaySupported) {
                if (payManagerCallback != null) {
                    payManagerCallback.payError(CODE_WECHAT_PAY_VERSION_LOW, PetStringUtil.getString(R.string.wechat_payment_is_not_supported));
                }
            } else {
                PayReq req = new PayReq();
                req.appId = wechatTradeBean.appid;
                req.partnerId = wechatTradeBean.partnerid;
                req.prepayId = wechatTradeBean.prepayid;
                req.nonceStr = wechatTradeBean.nonceStr;
                // The timestamp is sent as its decimal string, because PayReq fields are text.
                req.timeStamp = String.valueOf(wechatTradeBean.timestamp);
                req.packageValue = wechatTradeBean.packageStr;
                req.sign = wechatTradeBean.sign;

                boolean isSendReq = api.sendReq(req);
                if (isSendReq) {
                    LogUtils.d(TAG, "下单成功，调起微信支付");
                    ret = true;
                } else {
                    if (payManagerCallback != null) {
                        payManagerCallback.payError(CODE_INVOK_WECHAT_FAILED, PetStringUtil.getString(R.string.pay_fail));
                    }
                }
            }
        }

        return ret;
    }

    /**
     * 设置支付成功与否的回调
     */
    public void setPayManagerCallback(PayManagerCallback payManagerCallback) {
        this.payManagerCallback = payManagerCallback;
    }

    /**
     * 调用PayCallback回调的支付成功接口
     */
    public void callPaySuccess(){
        if (payManagerCallback != null) {
            payManagerCallback.paySuccess();
        }
    }

    /**
     * 调用PayCallback回调的支付失败接口
     */
    public void callPayFail(int errorCode, String errorDetail){
        if (payManagerCallback != null) {
            payManagerCallback.payError(errorCode,errorDetail);
        }
    }

    public interface PayManagerCallback {
        void paySuccess();

        void payError(int errorCode, String errorDetail);
    }

    /**
     * WeChat setup failures use negative codes. Alipay reports 2000 only when the returned status
     * is missing or not a number.
     */
    public static final int CODE_ALIPAY_FAILED = 2000;//支付宝支付失败
    public static final int CODE_WECHAT_NOT_INSTALLED = -1000;//微信未安装
    public static final int CODE_WECHAT_PAY_VERSION_LOW = -1001;//微信支付版本过低
    public static final int CODE_INVOK_WECHAT_FAILED = -1002;//调起微信支付失败

    /**
     * This is an inner class, so it reads whatever payManagerCallback is set when the message
     * arrives, not the one set when payment began.
     */
    private class AliPayHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    Map<String, String> rawResult = (Map<String, String>) msg.obj;
                    // A null result map counts as a failure with the fallback code.
                    if (rawResult == null) {
                        if (payManagerCallback != null) {
                            payManagerCallback.payError(CODE_ALIPAY_FAILED, PetStringUtil.getString(R.string.pay_fail));
                        }
                        return;
                    }

                    String rawResultStatus = null;
                    String memo = null;
                    // Only resultStatus and memo are kept, and a missing key leaves its value
                    // null.
                    for (String key : rawResult.keySet()) {
                        if (TextUtils.equals(key, "resultStatus")) {
                            rawResultStatus = rawResult.get(key);
                        } else if (TextUtils.equals(key, "result")) {
                        } else if (TextUtils.equals(key, "memo")) {
                            memo = rawResult.get(key);
                        }
                    }

                    LogUtils.d("rawResultStatus=" + rawResultStatus + ", memo=" + memo);

                    // Only the status "9000" counts as success. Any other numeric status becomes
                    // the error code itself, so "1234" reports 1234. A null or non-numeric status
                    // makes Integer.valueOf throw, which leaves the code at 2000, and memo is
                    // passed as the detail.
                    if (TextUtils.equals(rawResultStatus, "9000")) {
                        if (payManagerCallback != null) {
                            payManagerCallback.paySuccess();
                        }
                    } else {
                        if (payManagerCallback != null) {
                            int code = CODE_ALIPAY_FAILED;
                            try {
                                code = Integer.valueOf(rawResultStatus);
                            } catch (Exception e) {
                            }
                            payManagerCallback.payError(code, memo);
                        }
                    }
                    break;
                }
            }
        }
    }
}
