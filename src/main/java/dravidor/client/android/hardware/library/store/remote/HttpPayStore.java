/*
 * Declares the payment remote calls as annotated signatures bound to PayHttpProtocol: two tag-only
 * reads and two trade requests. Each takes a @ProtocolTag string first and declares
 * ClientException, and no state is shared.
 */
package dravidor.client.android.hardware.library.store.remote;

import callara.client.android.exception.ClientException;

import dravidor.client.android.hardware.library.http.bean.AlipayTradeBean;
import dravidor.client.android.hardware.library.http.bean.GoodListBean;
import dravidor.client.android.hardware.library.http.bean.PayMethodListBean;
import dravidor.client.android.hardware.library.http.bean.WechatTradeBean;
import dravidor.client.android.hardware.library.http.protocol.PayHttpProtocol;
import dravidor.client.android.hardware.library.store.remote.core.ProtocolClazz;
import dravidor.client.android.hardware.library.store.remote.core.ProtocolParam;
import dravidor.client.android.hardware.library.store.remote.core.ProtocolTag;

public interface HttpPayStore {
    @ProtocolClazz(PayHttpProtocol.class)
    PayMethodListBean getPayMethod(@ProtocolTag String tag) throws ClientException;

    @ProtocolClazz(PayHttpProtocol.class)
    GoodListBean getGoods(@ProtocolTag String tag) throws ClientException;

    /**
     * getWechatTrade and getAlipayTrade take the same deviceId, amount and goodsType and differ
     * only in their method and result bean. amount and goodsType are both int, so swapping them
     * compiles.
     */
    @ProtocolClazz(PayHttpProtocol.class)
    WechatTradeBean getWechatTrade(@ProtocolTag String tag,
                                   @ProtocolParam(name = "deviceId") String deviceId,
                                   @ProtocolParam(name = "amount") int amount,
                                   @ProtocolParam(name = "goodsType") int goodsType) throws ClientException;

    @ProtocolClazz(PayHttpProtocol.class)
    AlipayTradeBean getAlipayTrade(@ProtocolTag String tag,
                                   @ProtocolParam(name = "deviceId") String deviceId,
                                   @ProtocolParam(name = "amount") int amount,
                                   @ProtocolParam(name = "goodsType") int goodsType) throws ClientException;
}
