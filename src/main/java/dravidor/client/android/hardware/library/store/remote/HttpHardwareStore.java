/*
 * Declares the hardware remote calls as annotated signatures bound to HardwareHttpProtocol, each
 * taking a @ProtocolTag string first and declaring ClientException. openWalk, closeWalk,
 * openBluetooth, closeBluetooth, deviceLocation and setFence take a List<Long> labelled "petIds".
 * petList and getNotice take only the tag, and the rest take a single long petId, some with dates,
 * ranges or paging. Every boolean result here is primitive, so none can come back null. No state
 * is shared and no call order is imposed by this code.
 */
package dravidor.client.android.hardware.library.store.remote;

import callara.client.android.exception.ClientException;

import java.util.List;

import dravidor.client.android.hardware.library.bean.DeviceInfoBean;
import dravidor.client.android.hardware.library.bean.HardwareWalkTimeIntervalBean;
import dravidor.client.android.hardware.library.bean.HealthManageBean;
import dravidor.client.android.hardware.library.bean.SettingNoticeBean;
import dravidor.client.android.hardware.library.http.bean.LocationStatusListBean;
import dravidor.client.android.hardware.library.http.bean.LocationsBean;
import dravidor.client.android.hardware.library.http.bean.PetHealthStatusListBean;
import dravidor.client.android.hardware.library.http.bean.PetListBean;
import dravidor.client.android.hardware.library.http.bean.PetLocationListBean;
import dravidor.client.android.hardware.library.http.bean.StepRankListBean;
import dravidor.client.android.hardware.library.http.protocol.HardwareHttpProtocol;
import dravidor.client.android.hardware.library.store.remote.core.ProtocolClazz;
import dravidor.client.android.hardware.library.store.remote.core.ProtocolParam;
import dravidor.client.android.hardware.library.store.remote.core.ProtocolTag;

/**
 * Two labels differ from their Java names. deviceBind's mac is labelled "code", and setFence's
 * List parameter is named petId but labelled "petIds". Renaming either Java parameter leaves its
 * label unchanged. petStepRanks takes pageNum, pageSize, date, petId, while the Liuliu store's
 * stepRanks takes petId, date, pageNum, pageSize. Its date and petId are both long and its paging
 * values both int, so a call written in the other order still compiles.
 */
public interface HttpHardwareStore {
    /**
     * <b>查询宠物列表</b><br />
     * <br />
     * <b>输出：</b><br />
     * ${@link PetListBean}
     * <br />
     * <br />
     */
    @ProtocolClazz(HardwareHttpProtocol.class)
    PetListBean petList(@ProtocolTag String tag) throws ClientException;

    /**
     * <b>开启/下单开启</b><br />
     * <br />
     * <b>输出：</b><br />
     * ${@link HardwareWalkTimeIntervalBean}
     * <br />
     * <br />
     */
    @ProtocolClazz(HardwareHttpProtocol.class)
    HardwareWalkTimeIntervalBean openWalk(@ProtocolTag String tag,
                                          @ProtocolParam(name = "petIds") List<Long> petIds) throws ClientException;

    /**
     * <b>关闭/下单关闭</b><br />
     */
    @ProtocolClazz(HardwareHttpProtocol.class)
    boolean closeWalk(@ProtocolTag String tag,
                      @ProtocolParam(name = "petIds") List<Long> petIds) throws ClientException;

    /**
     * 开启蓝牙
     */
    @ProtocolClazz(HardwareHttpProtocol.class)
    boolean openBluetooth(@ProtocolTag String tag,
                          @ProtocolParam(name = "petIds") List<Long> petIds) throws ClientException;

    /**
     * 关闭蓝牙
     */
    @ProtocolClazz(HardwareHttpProtocol.class)
    boolean closeBluetooth(@ProtocolTag String tag,
                           @ProtocolParam(name = "petIds") List<Long> petIds) throws ClientException;

    /**
     * <b>宠物里程追踪</b><br />
     * <br />
     * <b>输出：</b><br />
     * ${@link LocationsBean}
     * <br />
     * <br />
     */
    @ProtocolClazz(HardwareHttpProtocol.class)
    LocationsBean petLocationList(@ProtocolTag String tag,
                                  @ProtocolParam(name = "petId") long petId,
                                  @ProtocolParam(name = "date") long date) throws ClientException;

    /**
     * <b>设备位置</b><br />
     * <br />
     * <b>输出：</b><br />
     * ${@link PetLocationListBean}
     * <br />
     * <br />
     */
    @ProtocolClazz(HardwareHttpProtocol.class)
    PetLocationListBean deviceLocation(@ProtocolTag String tag,
                                       @ProtocolParam(name = "type") int type,
                                       @ProtocolParam(name = "petIds") List<Long> petIds) throws ClientException;

    /**
     * <b>宠物绑定设备</b><br />
     * <br />
     * <b>输出：</b><br />
     * ${@link DeviceInfoBean}
     * <br />
     * <br />
     */
    @ProtocolClazz(HardwareHttpProtocol.class)
    DeviceInfoBean deviceBind(@ProtocolTag String tag,
                              @ProtocolParam(name = "id") String id,
                              @ProtocolParam(name = "code") String mac,
                              @ProtocolParam(name = "type") int type,
                              @ProtocolParam(name = "petId") long petId) throws ClientException;

    /**
     * <b>取消绑定</b><br />
     */
    @ProtocolClazz(HardwareHttpProtocol.class)
    boolean cancelBind(@ProtocolTag String tag,
                       @ProtocolParam(name = "petId") long petId) throws ClientException;

    /**
     * <b>关机</b><br />
     */
    @ProtocolClazz(HardwareHttpProtocol.class)
    boolean deviceOff(@ProtocolTag String tag,
                      @ProtocolParam(name = "petId") long petId) throws ClientException;

    /**
     * <b>重启</b><br />
     */
    @ProtocolClazz(HardwareHttpProtocol.class)
    boolean restart(@ProtocolTag String tag,
                    @ProtocolParam(name = "petId") long petId) throws ClientException;

    /**
     * <b>设备当前宠物信息</b><br />
     * <br />
     * <b>输出：</b><br />
     * ${@link DeviceInfoBean}
     * <br />
     * <br />
     */
    @ProtocolClazz(HardwareHttpProtocol.class)
    DeviceInfoBean deviceInfo(@ProtocolTag String tag,
                              @ProtocolParam(name = "petId") long petId) throws ClientException;

    /**
     * <b>运动步数</b><br />
     * <br />
     * <b>输出：</b><br />
     * ${@link HealthManageBean}
     * <br />
     * <br />
     */
    @ProtocolClazz(HardwareHttpProtocol.class)
    HealthManageBean petHealthManage(@ProtocolTag String tag,
                                     @ProtocolParam(name = "petId") long petId,
                                     @ProtocolParam(name = "date") long date) throws ClientException;

    /**
     * <b>日常步数排名</b><br />
     * <br />
     * <b>输出：</b><br />
     * ${@link StepRankListBean}
     * <br />
     * <br />
     */
    @ProtocolClazz(HardwareHttpProtocol.class)
    StepRankListBean petStepRanks(@ProtocolTag String tag,
                                  @ProtocolParam(name = "pageNum") int pageNum,
                                  @ProtocolParam(name = "pageSize") int pageSize,
                                  @ProtocolParam(name = "date") long date,
                                  @ProtocolParam(name = "petId") long petId) throws ClientException;

    /**
     * <b>物品离身/近身状况</b><br />
     * <br />
     * <b>输出：</b><br />
     * ${@link LocationStatusListBean}
     * <br />
     * <br />
     */
    @ProtocolClazz(HardwareHttpProtocol.class)
    LocationStatusListBean petLocationStatus(@ProtocolTag String tag,
                                             @ProtocolParam(name = "petId") long petId,
                                             @ProtocolParam(name = "start") long start,
                                             @ProtocolParam(name = "end") long end) throws ClientException;

    /**
     * <b>健康状态</b><br />
     * <br />
     * <b>输出：</b><br />
     * ${@link PetHealthStatusListBean}
     * <br />
     * <br />
     */
    @ProtocolClazz(HardwareHttpProtocol.class)
    PetHealthStatusListBean petHealthStatus(@ProtocolTag String tag,
                                            @ProtocolParam(name = "petId") long petId,
                                            @ProtocolParam(name = "start") long start,
                                            @ProtocolParam(name = "end") long end) throws ClientException;

    /**
     * <b>开启实时追踪</b><br />
     * <br />
     * <b>输出：</b><br />
     * ${@link HardwareWalkTimeIntervalBean}
     * <br />
     * <br />
     */
    @ProtocolClazz(HardwareHttpProtocol.class)
    HardwareWalkTimeIntervalBean openRealTimeLocation(@ProtocolTag String tag,
                                                      @ProtocolParam(name = "petId") long petId) throws ClientException;

    /**
     * <b>关闭实时追踪</b><br />
     */
    @ProtocolClazz(HardwareHttpProtocol.class)
    boolean closeRealTimeLocation(@ProtocolTag String tag,
                                  @ProtocolParam(name = "petId") long petId) throws ClientException;

    /**
     * <b>设置围栏</b><br />
     */
    @ProtocolClazz(HardwareHttpProtocol.class)
    boolean setFence(@ProtocolTag String tag,
                     @ProtocolParam(name = "petIds") List<Long> petId,
                     @ProtocolParam(name = "radius") int radius) throws ClientException;

    /**
     * <b>获取配置信息</b><br />
     * <br />
     * <b>输出：</b><br />
     * ${@link SettingNoticeBean}
     * <br />
     * <br />
     */
    @ProtocolClazz(HardwareHttpProtocol.class)
    SettingNoticeBean getNotice(@ProtocolTag String tag) throws ClientException;

    /**
     * <b>保存通知设置</b><br />
     */
    @ProtocolClazz(HardwareHttpProtocol.class)
    boolean setNotice(@ProtocolTag String tag,
                      @ProtocolParam(name = "notice") int notice) throws ClientException;

    /**
     * lat and lng are long, not double, so a fractional coordinate must be turned into an integer
     * before the call; a plain cast drops the fraction, e.g. (long) 31.23 gives 31. The method
     * name is kept as spelled, so callers must use it exactly.
     */
    @ProtocolClazz(HardwareHttpProtocol.class)
    boolean uploadUserLocaion(@ProtocolTag String tag, @ProtocolParam(name = "lat") long lat, @ProtocolParam(name = "lng") long lng) throws ClientException;
}
