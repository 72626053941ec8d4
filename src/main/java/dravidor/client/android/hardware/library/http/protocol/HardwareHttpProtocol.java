/*
 * Declares the device endpoints, each a POST under /device with a String marked @Tag and a
 * FYPB.FY_CLIENT body, returning FYPB.FY_CLIENT directly. Several features come as open/close
 * pairs on separate paths: walk, Bluetooth and real-time location. There is no shared state and no
 * call order in this interface. Names such as deviceBind, petList and cancelBind also exist in the
 * bowl and Liuliu interfaces, but under other prefixes.
 */
package dravidor.client.android.hardware.library.http.protocol;

import callara.client.android.retrofit.http.Body;
import callara.client.android.retrofit.http.POST;
import callara.client.android.retrofit.http.Tag;

import dravidor.client.android.hardware.library.http.gpb.FYPB;

public interface HardwareHttpProtocol {
    @POST("/device/info")
    FYPB.FY_CLIENT deviceInfo(@Tag String tag, @Body FYPB.FY_CLIENT param);

    @POST("/device/petHealthStatus")
    FYPB.FY_CLIENT petHealthStatus(@Tag String tag, @Body FYPB.FY_CLIENT param);

    /**
     * petHealthList and petHealthStatus (above) post to different paths, /device/healthList and
     * /device/petHealthStatus.
     */
    @POST("/device/healthList")
    FYPB.FY_CLIENT petHealthList(@Tag String tag, @Body FYPB.FY_CLIENT param);

    @POST("/device/bind")
    FYPB.FY_CLIENT deviceBind(@Tag String tag, @Body FYPB.FY_CLIENT param);

    @POST("/device/petList")
    FYPB.FY_CLIENT petList(@Tag String tag, @Body FYPB.FY_CLIENT param);

    @POST("/device/location")
    FYPB.FY_CLIENT deviceLocation(@Tag String tag, @Body FYPB.FY_CLIENT param);

    /**
     * Both petLocationList and deviceLocation (above) return FYPB.FY_CLIENT, and the interface
     * does not show how their contents differ.
     */
    @POST("/device/petLocationList")
    FYPB.FY_CLIENT petLocationList(@Tag String tag, @Body FYPB.FY_CLIENT param);

    @POST("/device/cancelBind")
    FYPB.FY_CLIENT cancelBind(@Tag String tag, @Body FYPB.FY_CLIENT param);

    @POST("/device/restart")
    FYPB.FY_CLIENT restart(@Tag String tag, @Body FYPB.FY_CLIENT param);

    @POST("/device/off")
    FYPB.FY_CLIENT deviceOff(@Tag String tag, @Body FYPB.FY_CLIENT param);

    /**
     * Step ranks and sports ranks use separate paths; the Liuliu interface has its own stepRanks
     * under /liuliu.
     */
    @POST("/device/stepRanks")
    FYPB.FY_CLIENT petStepRanks(@Tag String tag, @Body FYPB.FY_CLIENT param);

    @POST("/device/sportsRanks")
    FYPB.FY_CLIENT petSportsRanks(@Tag String tag, @Body FYPB.FY_CLIENT param);

    /**
     * Opening and closing a walk are separate calls, and nothing here ties a close to an earlier
     * open.
     */
    @POST("/device/openWalk")
    FYPB.FY_CLIENT openWalk(@Tag String tag, @Body FYPB.FY_CLIENT param);

    @POST("/device/closeWalk")
    FYPB.FY_CLIENT closeWalk(@Tag String tag, @Body FYPB.FY_CLIENT param);

    @POST("/device/healthManage")
    FYPB.FY_CLIENT petHealthManage(@Tag String tag, @Body FYPB.FY_CLIENT param);

    @POST("/device/petLocationStatus")
    FYPB.FY_CLIENT petLocationStatus(@Tag String tag, @Body FYPB.FY_CLIENT param);

    @POST("/device/setFence")
    FYPB.FY_CLIENT setFence(@Tag String tag, @Body FYPB.FY_CLIENT param);

    @POST("/device/setNotice")
    FYPB.FY_CLIENT setNotice(@Tag String tag, @Body FYPB.FY_CLIENT param);

    @POST("/device/getNotice")
    FYPB.FY_CLIENT getNotice(@Tag String tag, @Body FYPB.FY_CLIENT param);

    /**
     * The path spells "Location" in full, while the method name keeps its own spelling.
     */
    @POST("/device/uploadUserLocation")
    FYPB.FY_CLIENT uploadUserLocaion(@Tag String tag, @Body FYPB.FY_CLIENT param);

    @POST("/device/openBluetooth")
    FYPB.FY_CLIENT openBluetooth(@Tag String tag, @Body FYPB.FY_CLIENT param);

    @POST("/device/closeBluetooth")
    FYPB.FY_CLIENT closeBluetooth(@Tag String tag, @Body FYPB.FY_CLIENT param);

    /**
     * Real-time location is switched on and off by two separate endpoints, like walk and
     * Bluetooth.
     */
    @POST("/device/openRealTimeLocation")
    FYPB.FY_CLIENT openRealTimeLocation(@Tag String tag, @Body FYPB.FY_CLIENT param);

    @POST("/device/closeRealTimeLocation")
    FYPB.FY_CLIENT closeRealTimeLocation(@Tag String tag, @Body FYPB.FY_CLIENT param);


}
