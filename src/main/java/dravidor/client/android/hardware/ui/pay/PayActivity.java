/*
 * Lets the user pay for a goods item on a device with Alipay or WeChat. launch puts the device id,
 * goods id and amount into the intent, and onSafeCreate finishes at once if any of them is
 * invalid. A tap on a payment row asks PayController for a trade order and shows a progress dialog
 * that can cancel the request. The returned order then goes to PayManager to open the payment app.
 * The final outcome comes back as PaySuccessEvent or PayFailEvent on the common event bus, which
 * the activity joins after creation and leaves on release.
 */
package dravidor.client.android.hardware.ui.pay;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import callara.client.android.exception.ClientException;
import callara.client.android.support.EventBusUtil;
import callara.client.android.uilibrary.utils.OnNotFastClickListener;
import callara.client.android.uilibrary.utils.ToastUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import dravidor.client.android.hardware.PetstarActivity;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.controller.PayController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.event.pay.PayFailEvent;
import dravidor.client.android.hardware.library.event.pay.PaySuccessEvent;
import dravidor.client.android.hardware.library.http.bean.AlipayTradeBean;
import dravidor.client.android.hardware.library.http.bean.WechatTradeBean;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;

public class PayActivity extends PetstarActivity {

    private String mDeviceId;
    private int mGoodId;
    private int mAmount;
    /**
     * The order request in flight, if any. Each new tap cancels it before starting another, and
     * dismissing the progress dialog cancels it too.
     */
    private Controller mPayController;

    /**
     * Does nothing when activity is null. The extra keys here must match the ones read in
     * onSafeCreate.
     */
    public static void launch(Activity activity, String mDeviceId, int mGoodId, int mAmount) {
        if (activity != null) {
            Intent intent = new Intent(activity,PayActivity.class);
            intent.putExtra("deviceId",mDeviceId).putExtra("goodId",mGoodId)
                    .putExtra("amount",mAmount);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        super.onSafeCreate(savedInstanceState);
        mDeviceId = getIntent().getStringExtra("deviceId");
        // A missing int extra defaults to -1, which the check below rejects. An amount of 0
        // passes, because only negative values are refused.
        mGoodId = getIntent().getIntExtra("goodId",-1);
        mAmount = getIntent().getIntExtra("amount",-1);
        if(TextUtils.isEmpty(mDeviceId) || mGoodId < 0 || mAmount < 0){
            finish();
        }else{
            setContentView(R.layout.activity_pay);
            initTitleBar();
            initView();
        }
    }

    private void initView() {
        // Each row starts its own provider's order flow, using the amount and goods id read when
        // the activity was created.
        getUIModule().setViewInertOnClickListener(R.id.alipay_layout, new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View view) {
                payAli(mAmount,mGoodId);
            }
        });
        getUIModule().setViewInertOnClickListener(R.id.wechatpay_layout, new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View view) {
                payWechat(mAmount,mGoodId);
            }
        });
    }

    @Override
    protected void onSafePostCreate() {
        super.onSafePostCreate();
        // Registered here and unregistered in onSafeRelease, so the pay event handlers at the end
        // only run between those two points.
        EventBusUtil.getInstance().getCommonEventBus().register(this);
    }


    @Override
    protected void onSafeRelease() {
        super.onSafeRelease();
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
    }

    /**
     * Cancels any earlier request and registers the new one with the activity. onStart stores the
     * controller again and shows a progress dialog, and dismissing that dialog cancels the
     * request. onNext clears mPayController before dismissing the dialog, so the dismiss listener
     * finds no finished request to cancel. It then passes the order to PayManager. onError only
     * dismisses the dialog and shows the error detail.
     */
    private void payWechat(int amount, int productId) {
        cancelController(mPayController);
        registController(mPayController = PayController.getInstance().getWechatTrade(getLoginAccount(), mDeviceId, amount, productId,new Listener<WechatTradeBean>() {
            @Override
            public void onStart(Controller controller) {
                super.onStart(controller);
                mPayController = controller;
                getDialogModule().showProgressDialog(PetStringUtil.getString(R.string.creating_pay_order), new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        cancelController(mPayController);
                    }
                });
            }

            @Override
            public void onNext(Controller controller, WechatTradeBean result) {
                super.onNext(controller, result);
                mPayController = null;
                getDialogModule().dismissDialog();
                PayManager.getInstance().payWechat(result);
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                super.onError(controller, error);
                getDialogModule().dismissDialog();
                ToastUtils.show(getContext(), error.getDetail());
            }
        }));
    }


    /**
     * Same flow as payWechat, except that the order goes to PayManager.payAli together with this
     * activity, which the Alipay task is built from.
     */
    private void payAli(int amount, int productId) {
        cancelController(mPayController);
        registController(mPayController = PayController.getInstance().getAlipayTrade(getLoginAccount(), mDeviceId, amount, productId,new Listener<AlipayTradeBean>() {
            @Override
            public void onStart(Controller controller) {
                super.onStart(controller);
                mPayController = controller;
                getDialogModule().showProgressDialog(PetStringUtil.getString(R.string.creating_pay_order), new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        cancelController(mPayController);
                    }
                });
            }

            @Override
            public void onNext(Controller controller, AlipayTradeBean result) {
                super.onNext(controller, result);
                mPayController = null;
                getDialogModule().dismissDialog();
                PayManager.getInstance().payAli(getActivity(),result);
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                super.onError(controller, error);
                getDialogModule().dismissDialog();
                ToastUtils.show(getContext(), error.getDetail());
            }
        }));
    }


    private void initTitleBar(){
        TitleBar titleBar = (TitleBar) findViewById(R.id.titleBar);
        titleBar.setLeftViewIsBack();
        titleBar.setTitleView(PetStringUtil.getString(R.string.pay_method_title));
        titleBar.setLeftViewOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                finish();
            }
        });
    }

    /**
     * A success event shows a tip and closes the screen. A failure event below only shows its
     * message and keeps the screen open, so the user can try either method again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PaySuccessEvent paySuccessEvent) {
        if (paySuccessEvent != null) {
            ToastUtils.show(getContext(), PetStringUtil.getString(R.string.pay_success_tip));
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PayFailEvent payFailEvent) {
        if (payFailEvent != null) {
            ToastUtils.show(getContext(), payFailEvent.errorMsg);
        }
    }
}
