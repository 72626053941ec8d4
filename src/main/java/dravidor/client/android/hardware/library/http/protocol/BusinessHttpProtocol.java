package dravidor.client.android.hardware.library.http.protocol;

import callara.client.android.retrofit.http.Body;
import callara.client.android.retrofit.http.POST;
import callara.client.android.retrofit.http.Tag;

import dravidor.client.android.hardware.library.http.gpb.FYPB;

/**
 * 后台接口协议
 */
public interface BusinessHttpProtocol {
    //系统设置
    /**
     * 获取上传Token
     */
    @POST("/upload/getToken")
    FYPB.FY_CLIENT getUploadToken(@Body FYPB.FY_CLIENT param);

    /**
     * 获取后台配置信息
     */
    @POST("/login/getConfigure")
    FYPB.FY_CLIENT getConfigure(@Tag String tag, @Body FYPB.FY_CLIENT param);

    /**
     * 检查版本更新
     */
    @POST("/login/checkVersion")
    FYPB.FY_CLIENT checkVersion(@Tag String tag, @Body FYPB.FY_CLIENT param);

    //验证码
    /**
     * 获取图片验证码
     */
    @POST("/login/getVerifyCode")
    FYPB.FY_CLIENT getGraphicsVerifyCode(@Tag String tag, @Body FYPB.FY_CLIENT param);

    /**
     * 获取手机验证码
     */
    @POST("/login/getSmsCode")
    FYPB.FY_CLIENT getVerifyCode(@Tag String tag, @Body FYPB.FY_CLIENT param);

    /**
     * 校验手机验证码
     */
    @POST("/login/checkSmsCode")
    FYPB.FY_CLIENT checkVerifyCode(@Tag String tag, @Body FYPB.FY_CLIENT param);

    /**
     * 获取邮箱验证码
     */
    @POST("/login/getEmailCode")
    FYPB.FY_CLIENT getEmailVerifyCode(@Tag String tag, @Body FYPB.FY_CLIENT param);

    //广告
    /**
     * 拉取广告信息
     */
    @POST("/system/GetAdvertising")
    FYPB.FY_CLIENT getAdvertising(@Tag String tag, @Body FYPB.FY_CLIENT param);
}
