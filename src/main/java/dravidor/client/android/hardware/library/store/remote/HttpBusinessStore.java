/*
 * Declares the business remote calls as annotated signatures bound to BusinessHttpProtocol, each
 * taking a @ProtocolTag string first and declaring ClientException. All but getAdvertising carry
 * @ProtocolHost(HttpProtocolFactory.Host.Login). getVerifyCode and checkVerifyCode also carry a
 * @ProtocolType of the FYPBType kind. Those two take a request object through their own parameter
 * annotations, @ProtocolGetSmsReqParam and @ProtocolCheckSmsReqParam, instead of separate
 * @ProtocolParam values. No state is shared between the methods.
 */
package dravidor.client.android.hardware.library.store.remote;

import callara.client.android.exception.ClientException;

import dravidor.client.android.hardware.library.bean.AdListBean;
import dravidor.client.android.hardware.library.bean.CheckVersionBean;
import dravidor.client.android.hardware.library.bean.ConfigureBean;
import dravidor.client.android.hardware.library.bean.GetUploadTokenBean;
import dravidor.client.android.hardware.library.bean.GetVerifyCodeBean;
import dravidor.client.android.hardware.library.http.HttpProtocolFactory;
import dravidor.client.android.hardware.library.http.bean.VerifyCodeBean;
import dravidor.client.android.hardware.library.http.protocol.BusinessHttpProtocol;
import dravidor.client.android.hardware.library.store.remote.core.CheckSmsReq;
import dravidor.client.android.hardware.library.store.remote.core.GetSmsReq;
import dravidor.client.android.hardware.library.store.remote.core.ProtocolCheckSmsReqParam;
import dravidor.client.android.hardware.library.store.remote.core.ProtocolClazz;
import dravidor.client.android.hardware.library.store.remote.core.ProtocolGetSmsReqParam;
import dravidor.client.android.hardware.library.store.remote.core.ProtocolHost;
import dravidor.client.android.hardware.library.store.remote.core.ProtocolParam;
import dravidor.client.android.hardware.library.store.remote.core.ProtocolTag;
import dravidor.client.android.hardware.library.store.remote.core.ProtocolType;

public interface HttpBusinessStore {
    @ProtocolClazz(BusinessHttpProtocol.class)
    @ProtocolHost(HttpProtocolFactory.Host.Login)
    CheckVersionBean checkVersion(@ProtocolTag String tag) throws ClientException;

    /**
     * <b>获取验证码</b><br />
     * <br />
     * <b>输出：</b><br />
     * ${@link GetVerifyCodeBean}
     * <br />
     * <br />
     */
    @ProtocolClazz(BusinessHttpProtocol.class)
    @ProtocolHost(HttpProtocolFactory.Host.Login)
    @ProtocolType(HttpProtocolFactory.FYPBType.GetSms)
    GetVerifyCodeBean getVerifyCode(@ProtocolTag String tag,
                                    @ProtocolGetSmsReqParam GetSmsReq req) throws ClientException;

    /**
     * <b>确认验证码</b><br />
     */
    @ProtocolClazz(BusinessHttpProtocol.class)
    @ProtocolHost(HttpProtocolFactory.Host.Login)
    @ProtocolType(HttpProtocolFactory.FYPBType.CheckSms)
    boolean checkVerifyCode(@ProtocolTag String tag,
                            @ProtocolCheckSmsReqParam CheckSmsReq req) throws ClientException;

    /**
     * <b>发送邮件验证</b><br />
     */
    @ProtocolClazz(BusinessHttpProtocol.class)
    @ProtocolHost(HttpProtocolFactory.Host.Login)
    Boolean getEmailVerifyCode(@ProtocolTag String tag,
                               @ProtocolParam(name = "type") int type,
                               @ProtocolParam(name = "account") String account) throws ClientException;

    /**
     * <b>图片验证码</b><br />
     * <br />
     * <b>输出：</b><br />
     * ${@link VerifyCodeBean}
     * <br />
     * <br />
     */
    @ProtocolClazz(BusinessHttpProtocol.class)
    @ProtocolHost(HttpProtocolFactory.Host.Login)
    VerifyCodeBean getGraphicsVerifyCode(@ProtocolTag String tag,
                                         @ProtocolParam(name = "account") String account) throws ClientException;

    /**
     * 获取配置
     */
    @ProtocolClazz(BusinessHttpProtocol.class)
    @ProtocolHost(HttpProtocolFactory.Host.Login)
    ConfigureBean getConfigure(@ProtocolTag String tag,
                               @ProtocolParam(name = "dpi") String dpi) throws ClientException;

    /**
     * type and serviceType are both int, so swapping them compiles without error.
     */
    @ProtocolClazz(BusinessHttpProtocol.class)
    @ProtocolHost(HttpProtocolFactory.Host.Login)
    GetUploadTokenBean getUploadToken(@ProtocolTag String tag,
                                      @ProtocolParam(name = "type") int type,
                                      @ProtocolParam(name = "serviceType") int serviceType) throws ClientException;

    @ProtocolClazz(BusinessHttpProtocol.class)
    AdListBean getAdvertising(@ProtocolTag String tag,
                              @ProtocolParam(name = "type") int type) throws ClientException;
}
