/*
 * Receives payment results from the WeChat SDK. The activity is created with the result intent and
 * passes it to handleIntent with itself as the handler, then finishes at once so no screen is
 * shown. handleIntent reports back through onReq or onResp, and onResp forwards pay outcomes to
 * the PayManager singleton.
 */
package dravidor.client.android.hardware.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import callara.client.android.utils.LogUtils;

import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.controller.PayController;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.ui.pay.PayManager;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
	
	private static final String TAG = "WXPayEntryActivity";
	
    private IWXAPI api;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

    	api = WXAPIFactory.createWXAPI(this, PayController.WX_APPID);
        api.handleIntent(getIntent(), this);
        LogUtils.i("weixin", "onCreate-->");
        finish();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Storing the new intent keeps getIntent in step with the result now being handled when
		// the activity is reused.
		setIntent(intent);
        api.handleIntent(intent, this);
        LogUtils.i("weixin", "onNewIntent-->");
	}

	@Override
	public void onReq(BaseReq req) {
		LogUtils.i("weixin", "req-->" + req.getType() + " " + req.toString());
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.i("weixin", "onResp-->" + resp.errCode + "  " + resp.getType() + " " + resp.errStr);
		
		// 5: pay response type
		if(resp.getType() == 5){
            // Code 0 reports success and code -1 reports failure with a localized message, while
            // any other code gives PayManager no callback.
            if(resp.errCode == 0){
                PayManager.getInstance().callPaySuccess();
            }else if(resp.errCode == -1){
                PayManager.getInstance().callPayFail(resp.errCode, PetStringUtil.getString(R.string.pay_fail));
            }
		}
	}
}
