/*
 * Declares the Liuliu remote calls as annotated signatures bound to LiuliuHttpProtocol, each
 * taking a @ProtocolTag string first and declaring ClientException. They cover settings, a raw
 * data upload, binding, step goal and ranks, index, weather, walk, poo and health-monitor queries,
 * and a walk upload. Range parameters here are labelled "begin" and "end", where the bowl and
 * hardware stores use "start" and "end". Apart from upload, the writes return a boxed Boolean,
 * which can hold null.
 */
package dravidor.client.android.hardware.library.store.remote;

import callara.client.android.exception.ClientException;

import java.util.List;

import dravidor.client.android.hardware.library.bean.LiuliuHealthMonitor;
import dravidor.client.android.hardware.library.bean.LiuliuIndexBean;
import dravidor.client.android.hardware.library.bean.PooCountListBean;
import dravidor.client.android.hardware.library.bean.PoosTimeListBean;
import dravidor.client.android.hardware.library.bean.WalkInfoBean;
import dravidor.client.android.hardware.library.bean.WalkTimeListBean;
import dravidor.client.android.hardware.library.bean.WeathInfoBean;
import dravidor.client.android.hardware.library.http.bean.LiuliuSettingBean;
import dravidor.client.android.hardware.library.http.bean.PetListBean;
import dravidor.client.android.hardware.library.http.bean.PetWalkRecordStatusListBean;
import dravidor.client.android.hardware.library.http.bean.StepRankListBean;
import dravidor.client.android.hardware.library.http.protocol.LiuliuHttpProtocol;
import dravidor.client.android.hardware.library.store.remote.core.ProtocolClazz;
import dravidor.client.android.hardware.library.store.remote.core.ProtocolParam;
import dravidor.client.android.hardware.library.store.remote.core.ProtocolTag;

public interface HttpLiuliuStore {
    /**
     * Takes only the tag.
     */
    @ProtocolClazz(LiuliuHttpProtocol.class)
    LiuliuSettingBean getSetting(@ProtocolTag String tag) throws ClientException;

    /**
     * The device address is labelled "mac" here, where the bowl store's upload labels it
     * "bowlMac"; the two calls are not interchangeable.
     */
    @ProtocolClazz(LiuliuHttpProtocol.class)
    boolean upload(@ProtocolTag String tag,
                   @ProtocolParam(name = "id") String id,
                   @ProtocolParam(name = "version") int version,
                   @ProtocolParam(name = "mac") String mac,
                   @ProtocolParam(name = "data") List<String> data) throws ClientException;

    /**
     * Order is petId, id, mac, the reverse of the bowl store's deviceBind, which puts id first.
     * Since petId is long and id a String, swapping them fails to compile.
     */
    @ProtocolClazz(LiuliuHttpProtocol.class)
    Boolean bind(@ProtocolTag String tag,
                 @ProtocolParam(name = "petId") long petId,
                 @ProtocolParam(name = "id") String id,
                 @ProtocolParam(name = "mac") String mac) throws ClientException;

    /**
     * Cancels by petId alone and returns a boxed Boolean.
     */
    @ProtocolClazz(LiuliuHttpProtocol.class)
    Boolean cancelBind(@ProtocolTag String tag,
                       @ProtocolParam(name = "petId") long petId) throws ClientException;

    /**
     * Takes only the tag.
     */
    @ProtocolClazz(LiuliuHttpProtocol.class)
    PetListBean petList(@ProtocolTag String tag) throws ClientException;

    /**
     * step is an int goal for the given petId.
     */
    @ProtocolClazz(LiuliuHttpProtocol.class)
    Boolean setStepGoal(@ProtocolTag String tag,
                        @ProtocolParam(name = "petId") long petId,
                        @ProtocolParam(name = "step") int step) throws ClientException;

    /**
     * petId and date are both long and pageNum and pageSize both int, so swapping within either
     * pair compiles. The order also differs from the hardware store's petStepRanks.
     */
    @ProtocolClazz(LiuliuHttpProtocol.class)
    StepRankListBean stepRanks(@ProtocolTag String tag,
                               @ProtocolParam(name = "petId") long petId,
                               @ProtocolParam(name = "date") long date,
                               @ProtocolParam(name = "pageNum") int pageNum,
                               @ProtocolParam(name = "pageSize") int pageSize) throws ClientException;

    /**
     * Takes only petId.
     */
    @ProtocolClazz(LiuliuHttpProtocol.class)
    LiuliuIndexBean getIndex(@ProtocolTag String tag,
                             @ProtocolParam(name = "petId") long petId) throws ClientException;

    /**
     * lat and lng are long, as in the hardware store's uploadUserLocaion, so fractional
     * coordinates must be converted to integers first.
     */
    @ProtocolClazz(LiuliuHttpProtocol.class)
    WeathInfoBean getWeather(@ProtocolTag String tag,
                             @ProtocolParam(name = "lat") long lat,
                             @ProtocolParam(name = "lng") long lng) throws ClientException;

    /**
     * A begin and end range after petId. getPetWalkRecord and getPoosList share this shape and
     * differ only in their result beans.
     */
    @ProtocolClazz(LiuliuHttpProtocol.class)
    WalkTimeListBean getWalkList(@ProtocolTag String tag,
                                 @ProtocolParam(name = "petId") long petId,
                                 @ProtocolParam(name = "begin") long begin,
                                 @ProtocolParam(name = "end") long end) throws ClientException;

    /**
     * A single date instead of a range.
     */
    @ProtocolClazz(LiuliuHttpProtocol.class)
    WalkInfoBean getWalkInfo(@ProtocolTag String tag,
                             @ProtocolParam(name = "petId") long petId,
                             @ProtocolParam(name = "date") long date) throws ClientException;

    /**
     * Same petId, begin, end shape as getWalkList.
     */
    @ProtocolClazz(LiuliuHttpProtocol.class)
    PetWalkRecordStatusListBean getPetWalkRecord(@ProtocolTag String tag,
                                                 @ProtocolParam(name = "petId") long petId,
                                                 @ProtocolParam(name = "begin") long begin,
                                                 @ProtocolParam(name = "end") long end) throws ClientException;

    /**
     * Besides the begin and end range, it sends walkTime as an int and poos as a List<Integer>.
     * The result is boxed, so it can be null.
     */
    @ProtocolClazz(LiuliuHttpProtocol.class)
    Boolean uploadWalkInfo(@ProtocolTag String tag,
                           @ProtocolParam(name = "petId") long petId,
                           @ProtocolParam(name = "begin") long begin,
                           @ProtocolParam(name = "end") long end,
                           @ProtocolParam(name = "walkTime") int walkTime,
                           @ProtocolParam(name = "poos") List<Integer> poos) throws ClientException;

    /**
     * Range query over begin and end for one pet.
     */
    @ProtocolClazz(LiuliuHttpProtocol.class)
    PooCountListBean getPoosList(@ProtocolTag String tag,
                                 @ProtocolParam(name = "petId") long petId,
                                 @ProtocolParam(name = "begin") long begin,
                                 @ProtocolParam(name = "end") long end) throws ClientException;

    /**
     * Takes a single time, while getPoosList above takes a range.
     */
    @ProtocolClazz(LiuliuHttpProtocol.class)
    PoosTimeListBean getPoosDetail(@ProtocolTag String tag,
                                   @ProtocolParam(name = "petId") long petId,
                                   @ProtocolParam(name = "time") long time) throws ClientException;

    /**
     * Takes petId and a single date, like getWalkInfo.
     */
    @ProtocolClazz(LiuliuHttpProtocol.class)
    LiuliuHealthMonitor getHealthMonitor(@ProtocolTag String tag,
                 @ProtocolParam(name = "petId") long petId,
                 @ProtocolParam(name = "date") long date) throws ClientException;
}
