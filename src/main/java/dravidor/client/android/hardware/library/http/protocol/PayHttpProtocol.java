/*
 * Declares the payment endpoints, each a POST under /pay that takes a String marked @Tag and a
 * FYPB.FY_CLIENT body and returns FYPB.FY_CLIENT.
 */
package dravidor.client.android.hardware.library.http.protocol;

import callara.client.android.retrofit.http.Body;
import callara.client.android.retrofit.http.POST;
import callara.client.android.retrofit.http.Tag;

import dravidor.client.android.hardware.library.http.gpb.FYPB;

public interface PayHttpProtocol {
    @POST("/pay/getGoods")
    FYPB.FY_CLIENT getGoods(@Tag String tag, @Body FYPB.FY_CLIENT param);

    /**
     * Named getPayMethod, this posts to /pay/payMethodBean.
     */
    @POST("/pay/payMethodBean")
    FYPB.FY_CLIENT getPayMethod(@Tag String tag, @Body FYPB.FY_CLIENT param);

    @POST("/pay/aliPay")
    FYPB.FY_CLIENT getAlipayTrade(@Tag String tag, @Body FYPB.FY_CLIENT param);

    @POST("/pay/weixinPay")
    FYPB.FY_CLIENT getWechatTrade(@Tag String tag, @Body FYPB.FY_CLIENT param);

}
