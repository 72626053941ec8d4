/*
 * Declares the bowl endpoints, each a POST under /bowl. Every method takes a String marked @Tag
 * and a FYPB.FY_CLIENT marked @Body, and returns FYPB.FY_CLIENT directly. No logic lives here, so
 * a change to a path or parameter list changes the request sent. Paired names such as
 * setting/getSetting, setFeeding/getFeeding and setPetWeight/getPetWeight write and read the same
 * kind of data through separate paths.
 */
package dravidor.client.android.hardware.library.http.protocol;

import callara.client.android.retrofit.http.Body;
import callara.client.android.retrofit.http.POST;
import callara.client.android.retrofit.http.Tag;

import dravidor.client.android.hardware.library.http.gpb.FYPB;

public interface BowlHttpProtocol {
    @POST("/bowl/setting")
    FYPB.FY_CLIENT setting(@Tag String tag, @Body FYPB.FY_CLIENT param);

    @POST("/bowl/getSetting")
    FYPB.FY_CLIENT getSetting(@Tag String tag, @Body FYPB.FY_CLIENT param);

    @POST("/bowl/setFeeding")
    FYPB.FY_CLIENT setFeeding(@Tag String tag, @Body FYPB.FY_CLIENT param);

    @POST("/bowl/getFeeding")
    FYPB.FY_CLIENT getFeeding(@Tag String tag, @Body FYPB.FY_CLIENT param);

    @POST("/bowl/dailyInfo")
    FYPB.FY_CLIENT getDailyInfo(@Tag String tag, @Body FYPB.FY_CLIENT param);

    /**
     * The method name differs from the path: deleteDailyInfo posts to /bowl/delete.
     */
    @POST("/bowl/delete")
    FYPB.FY_CLIENT deleteDailyInfo(@Tag String tag, @Body FYPB.FY_CLIENT param);

    @POST("/bowl/dailySum")
    FYPB.FY_CLIENT dailySum(@Tag String tag, @Body FYPB.FY_CLIENT param);

    @POST("/bowl/dailyStatistics")
    FYPB.FY_CLIENT getDailyStatistics(@Tag String tag, @Body FYPB.FY_CLIENT param);

    @POST("/bowl/feedGuide")
    FYPB.FY_CLIENT feedGuide(@Tag String tag, @Body FYPB.FY_CLIENT param);

    @POST("/bowl/getFoodList")
    FYPB.FY_CLIENT getFoodList(@Tag String tag, @Body FYPB.FY_CLIENT param);

    @POST("/bowl/petList")
    FYPB.FY_CLIENT petList(@Tag String tag, @Body FYPB.FY_CLIENT param);

    @POST("/bowl/getPetFeedStatus")
    FYPB.FY_CLIENT getPetFeedStatus(@Tag String tag, @Body FYPB.FY_CLIENT param);

    @POST("/bowl/getFoodStore")
    FYPB.FY_CLIENT getFoodStore(@Tag String tag, @Body FYPB.FY_CLIENT param);

    @POST("/bowl/uploadElectricity")
    FYPB.FY_CLIENT uploadElectricity(@Tag String tag, @Body FYPB.FY_CLIENT param);

    @POST("/bowl/addFood")
    FYPB.FY_CLIENT addFood(@Tag String tag, @Body FYPB.FY_CLIENT param);

    /**
     * Shares the name deviceBind with HardwareHttpProtocol, but this one posts under /bowl, so
     * callers must pick the right interface.
     */
    @POST("/bowl/bind")
    FYPB.FY_CLIENT deviceBind(@Tag String tag, @Body FYPB.FY_CLIENT param);

    @POST("/bowl/setPetWeight")
    FYPB.FY_CLIENT setPetWeight(@Tag String tag, @Body FYPB.FY_CLIENT param);

    @POST("/bowl/getPetWeight")
    FYPB.FY_CLIENT getPetWeight(@Tag String tag, @Body FYPB.FY_CLIENT param);

    /**
     * Pairs with deviceBind above; the two use separate paths, /bowl/cancelBind and /bowl/bind.
     */
    @POST("/bowl/cancelBind")
    FYPB.FY_CLIENT cancelBind(@Tag String tag, @Body FYPB.FY_CLIENT param);

    /**
     * Posts to /bowl/upload, a different path from the Liuliu upload method, which posts to
     * /liuliu/uploadStep.
     */
    @POST("/bowl/upload")
    FYPB.FY_CLIENT upload(@Tag String tag, @Body FYPB.FY_CLIENT param);

}
