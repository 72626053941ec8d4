/*
 * Defines hardware-feature statistics event ids and two shortcuts that build a CommonStatistics
 * record and pass it to StatisticsController's onStatisticsEvent. Most ids are the previous
 * constant plus one, so inserting or reordering a chained line shifts every id after it. Some
 * blocks start instead from fixed literals.
 */
package dravidor.client.android.hardware.library.statistics;

import java.util.HashMap;
import java.util.Map;

import dravidor.client.android.hardware.library.controller.StatisticsController;

/**
 * 硬件统计
 */
public class HardwareStatistics extends CommonStatistics {
    /**
     * Hides CommonStatistics.TYPE with the same value "type", a ready key for the two-argument
     * addStatisticEvent.
     */
    public static final String TYPE = "type";

    /** 防走丢 */
    public static final int HARDWARE_WALK = 10003007;
    /** 选择设备 */
    public static final int HARDWARE_WALK_CHOOSE = HARDWARE_WALK + 1;
    /** 距离设置 */
    public static final int HARDWARE_WALK_RAIL_SET_RADIUS = HARDWARE_WALK_CHOOSE + 1;
    /** 更换底图 */
    public static final int HARDWARE_WALK_RAIL_BACKGROUND = HARDWARE_WALK_RAIL_SET_RADIUS + 1;
    /** 围栏关闭 */
    public static final int HARDWARE_WALK_RAIL_CLOSE = HARDWARE_WALK_RAIL_BACKGROUND + 1;
    /** 连接设备 */
    public static final int HARDWARE_WALK_BLUETOOTH = HARDWARE_WALK_RAIL_CLOSE + 1;

    /** 位置 */
    public static final int HARDWARE_LOCATION = HARDWARE_WALK_BLUETOOTH + 1;
    /** 定位 */
    public static final int HARDWARE_LOCATION_REFLUS = HARDWARE_LOCATION + 1;
    /** 导航 */
    public static final int HARDWARE_LOCATION_NAVIGATION = HARDWARE_LOCATION_REFLUS + 1;
    /** 选择宠物 */
    public static final int HARDWARE_LOCATION_CHOOSE_PET = HARDWARE_LOCATION_NAVIGATION + 1;
    /** 轨迹 */
    public static final int HARDWARE_TRACK = HARDWARE_LOCATION_CHOOSE_PET + 1;
    /** 选择时间 */
    public static final int HARDWARE_TRACK_DATE = HARDWARE_TRACK + 1;
    /** 回放 */
    public static final int HARDWARE_LOCATION_TRACK_PLAY = HARDWARE_TRACK_DATE + 1;
    /** 健康 */
    public static final int HARDWARE_HEALTH = HARDWARE_LOCATION_TRACK_PLAY + 1;
    /** 日期 */
    public static final int HARDWARE_HEALTH_DATE = HARDWARE_HEALTH + 1;
    /** 进入排行 */
    public static final int HARDWARE_HEALTH_ENTER_RANK = HARDWARE_HEALTH_DATE + 1;
    /** 增加体重 */
    public static final int HARDWARE_HEALTH_ADD_WEIGHT = HARDWARE_HEALTH_ENTER_RANK + 1;
    /** 增加活动量 */
    public static final int HARDWARE_HEALTH_ADD_GRAIN = HARDWARE_HEALTH_ADD_WEIGHT + 1;

    /** 设置 */
    public static final int HARDWARE_HARDWARE_SETTING = HARDWARE_HEALTH_ADD_GRAIN + 1;
    /**
     * Chained from 10003007: HARDWARE_HARDWARE_SETTING is 10003025, so this is 10003026 and
     * HARDWARE_SETTING_WALK is 10003027.
     */
    public static final int HARDWARE_SETTING_FENCE = HARDWARE_HARDWARE_SETTING + 1;
    public static final int HARDWARE_SETTING_WALK = HARDWARE_SETTING_FENCE + 1;
    /** 充值 */
    public static final int HARDWARE_SETTING_CHARGE = HARDWARE_SETTING_WALK + 1;
    /**
     * HARDWARE_SETTING_CHARGE is 10003028, so POWER is 10003029 and BUY is 10003030.
     */
    public static final int HARDWARE_SETTING_POWER = HARDWARE_SETTING_CHARGE + 1;
    public static final int HARDWARE_SETTING_BUY = HARDWARE_SETTING_POWER + 1;
    /** 关于 */
    public static final int HARDWARE_SETTING_ABOURT = HARDWARE_SETTING_BUY + 1;

    /** 配对部分 1.图解 2.扫码 3.手动添加 */
    public static final int HARDWARE_BIND_ILLUSTRATION = HARDWARE_SETTING_ABOURT + 1;
    /**
     * With the illustration at 10003032, code capture is 10003033 and manual adding is 10003034.
     */
    public static final int HARDWARE_BINDINGS_CODE_CAPTURE = HARDWARE_BIND_ILLUSTRATION + 1;
    public static final int HARDWARE_BINDINGS_MANUAL = HARDWARE_BINDINGS_CODE_CAPTURE + 1;

    /** 账号详情 */
    public static final int HARDWARE_DEVICE_SETTING = HARDWARE_BINDINGS_MANUAL + 1;
    /** 取消绑定 */
    public static final int HARDWARE_SETTING_CANCEL_BINDINGS = HARDWARE_DEVICE_SETTING + 1;
    /** 确定取消绑定 */
    public static final int HARDWARE_SETTING_CONFIRM_CANCEL_BINDINGS = HARDWARE_SETTING_CANCEL_BINDINGS + 1;
    /** 远程关机 */
    public static final int HARDWARE_SETTING_REMOTELY_SHUT_DOWN = HARDWARE_SETTING_CONFIRM_CANCEL_BINDINGS + 1;
    /** 重启设备 */
    public static final int HARDWARE_SETTING_RESTART_DEVICE = HARDWARE_SETTING_REMOTELY_SHUT_DOWN + 1;
    /** 添加宠物 */
    public static final int HARDWARE_ADD_PET = HARDWARE_SETTING_RESTART_DEVICE + 1;

    /** 粮盆 */
    public static final int HARDWARE_BOWL_BIND = 10004041;
    /**
     * The bowl block restarts at the literal 10004041, so these run from 10004042 up to 10004050
     * at HARDWARE_BOWL_UNBIND.
     */
    public static final int HARDWARE_BOWL_FEED_ANALYSIS = HARDWARE_BOWL_BIND + 1;
    public static final int HARDWARE_BOWL_FEED_SETTING_SAVE = HARDWARE_BOWL_FEED_ANALYSIS + 1;
    public static final int HARDWARE_BOWL_DAILY_FEED = HARDWARE_BOWL_FEED_SETTING_SAVE + 1;
    public static final int HARDWARE_BOWL_DAILY_FEED_DETAIL = HARDWARE_BOWL_DAILY_FEED + 1;
    public static final int HARDWARE_BOWL_SETTING = HARDWARE_BOWL_DAILY_FEED_DETAIL + 1;
    public static final int HARDWARE_BOWL_EATING_DISORDE = HARDWARE_BOWL_SETTING + 1;
    public static final int HARDWARE_BOWL_CONNECT_NOTICE = HARDWARE_BOWL_EATING_DISORDE + 1;
    public static final int HARDWARE_BOWL_BUY = HARDWARE_BOWL_CONNECT_NOTICE + 1;
    public static final int HARDWARE_BOWL_UNBIND = HARDWARE_BOWL_BUY + 1;
    /**
     * A fixed literal, not chained, so 10004051 to 10004056 stay unused, and adding a chained
     * constant above does not move this id.
     */
    public static final int HARDWARE_BOWL_ADD_PET = 10004057;

    /**
     * The third block starts at 11004061, and its chained ids reach 11004070 at
     * HARDWARE_BOWL_STAPLE_FOOD_SAVE.
     */
    public static final int HARDWARE_BOWL_FEED_DETAIL = 11004061;
    public static final int HARDWARE_BOWL_DIET_MONITORING = HARDWARE_BOWL_FEED_DETAIL + 1;
    public static final int HARDWARE_BOWL_STAPLE_FOOD = HARDWARE_BOWL_DIET_MONITORING + 1;
    public static final int HARDWARE_BOWL_GRAIN_BARREL = HARDWARE_BOWL_STAPLE_FOOD + 1;
    public static final int HARDWARE_BOWL_NO_ENOUGH = HARDWARE_BOWL_GRAIN_BARREL + 1;
    public static final int HARDWARE_BOWL_DIET_VIEW_ALL = HARDWARE_BOWL_NO_ENOUGH + 1;
    public static final int HARDWARE_BOWL_WEIGHT_VIEW_ALL = HARDWARE_BOWL_DIET_VIEW_ALL + 1;
    public static final int HARDWARE_BOWL_FLOAT_SETTING = HARDWARE_BOWL_WEIGHT_VIEW_ALL + 1;
    public static final int HARDWARE_BOWL_WEIGHT_UPDATE = HARDWARE_BOWL_FLOAT_SETTING + 1;
    public static final int HARDWARE_BOWL_STAPLE_FOOD_SAVE = HARDWARE_BOWL_WEIGHT_UPDATE + 1;

    /**
     * @Description: 简单统计
     */
    public static void addStatisticEvent(int eventId) {

        // Builds a record with an empty extension string and hands it to the StatisticsController
        // singleton.
        StatisticsController.getInstance().onStatisticsEvent(newCommonStatistics(eventId));
    }


    /**
     * @Description: 带一个参数的统计
     */
    public static void addStatisticEvent(int eventId, String key, long value) {
        // A fresh map is needed each call because newCommonStatistics clears it after encoding;
        // key TYPE with value 2 gives keyValues {"type":2}.
        Map<String, Object> keyValues = new HashMap<String, Object>();
        keyValues.put(key, value);
        StatisticsController.getInstance().onStatisticsEvent(newCommonStatistics(eventId, keyValues));
    }
}
