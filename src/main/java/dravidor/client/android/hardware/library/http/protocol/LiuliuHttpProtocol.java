/*
 * Declares the Liuliu endpoints, each a POST under /liuliu that takes a String marked @Tag and a
 * FYPB.FY_CLIENT body and returns FYPB.FY_CLIENT. The calls cover the index, weather, poos list
 * and detail, health monitoring, step goals and ranks, walk records, binding, settings and
 * uploads. Nothing here enforces an order between them.
 */
package dravidor.client.android.hardware.library.http.protocol;

import callara.client.android.retrofit.http.Body;
import callara.client.android.retrofit.http.POST;
import callara.client.android.retrofit.http.Tag;

import dravidor.client.android.hardware.library.http.gpb.FYPB;

public interface LiuliuHttpProtocol {
    @POST("/liuliu/getIndex")
    FYPB.FY_CLIENT getIndex(@Tag String tag, @Body FYPB.FY_CLIENT param);

    @POST("/liuliu/getWeather")
    FYPB.FY_CLIENT getWeather(@Tag String tag, @Body FYPB.FY_CLIENT param);

    @POST("/liuliu/getPoosList")
    FYPB.FY_CLIENT getPoosList(@Tag String tag, @Body FYPB.FY_CLIENT param);

    @POST("/liuliu/getHealthMonitor")
    FYPB.FY_CLIENT getHealthMonitor(@Tag String tag, @Body FYPB.FY_CLIENT param);

    @POST("/liuliu/getPoosDetail")
    FYPB.FY_CLIENT getPoosDetail(@Tag String tag, @Body FYPB.FY_CLIENT param);

    /**
     * Sets the step goal; stepRanks below reads rankings through a separate path.
     */
    @POST("/liuliu/setStepGoal")
    FYPB.FY_CLIENT setStepGoal(@Tag String tag, @Body FYPB.FY_CLIENT param);

    @POST("/liuliu/stepRanks")
    FYPB.FY_CLIENT stepRanks(@Tag String tag, @Body FYPB.FY_CLIENT param);

    @POST("/liuliu/getWalkList")
    FYPB.FY_CLIENT getWalkList(@Tag String tag, @Body FYPB.FY_CLIENT param);

    @POST("/liuliu/getWalkInfo")
    FYPB.FY_CLIENT getWalkInfo(@Tag String tag, @Body FYPB.FY_CLIENT param);

    @POST("/liuliu/bind")
    FYPB.FY_CLIENT bind(@Tag String tag, @Body FYPB.FY_CLIENT param);

    @POST("/liuliu/petList")
    FYPB.FY_CLIENT petList(@Tag String tag, @Body FYPB.FY_CLIENT param);

    @POST("/liuliu/getPetWalkRecord")
    FYPB.FY_CLIENT getPetWalkRecord(@Tag String tag, @Body FYPB.FY_CLIENT param);

    /**
     * LiuliuSettingBean, with its about and buy URLs, is a settings-shaped holder, but this
     * signature returns only FYPB.FY_CLIENT.
     */
    @POST("/liuliu/getSetting")
    FYPB.FY_CLIENT getSetting(@Tag String tag, @Body FYPB.FY_CLIENT param);

    @POST("/liuliu/cancelBind")
    FYPB.FY_CLIENT cancelBind(@Tag String tag, @Body FYPB.FY_CLIENT param);

    @POST("/liuliu/uploadWalkInfo")
    FYPB.FY_CLIENT uploadWalkInfo(@Tag String tag, @Body FYPB.FY_CLIENT param);

    /**
     * The method is named upload but posts to /liuliu/uploadStep.
     */
    @POST("/liuliu/uploadStep")
    FYPB.FY_CLIENT upload(@Tag String tag, @Body FYPB.FY_CLIENT param);
}
