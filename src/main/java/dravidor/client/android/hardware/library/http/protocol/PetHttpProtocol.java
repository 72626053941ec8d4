/*
 * Declares the pet endpoints as annotated interface methods; each is a POST to the path in its
 * @POST value and sends an FYPB.FY_CLIENT message as the body, with FYPB.FY_CLIENT as the declared
 * return type. Each also takes a String marked @Tag, which is attached to the request as metadata
 * rather than written into the body. The methods share no state and impose no call order. By path
 * they fall into pet profiles and breeds, pet records, notices, and food.
 */
package dravidor.client.android.hardware.library.http.protocol;

import callara.client.android.retrofit.http.Body;
import callara.client.android.retrofit.http.POST;
import callara.client.android.retrofit.http.Tag;

import dravidor.client.android.hardware.library.http.gpb.FYPB;

public interface PetHttpProtocol {

    /**
     * Every endpoint uses the same FY_CLIENT envelope type, so the compiler cannot tell a body
     * built for one path from another; only the chosen method decides the path.
     */
    @POST("/pet/userPets")
    FYPB.FY_CLIENT userPets(@Tag String tag, @Body FYPB.FY_CLIENT body);

    @POST("/pet/hotBreed")
    FYPB.FY_CLIENT getHotPetBreeds(@Tag String tag, @Body FYPB.FY_CLIENT body);

    @POST("/pet/breedList")
    FYPB.FY_CLIENT getPetBreeds(@Tag String tag, @Body FYPB.FY_CLIENT body);

    @POST("/pet/race")
    FYPB.FY_CLIENT getPetRaces(@Tag String tag, @Body FYPB.FY_CLIENT body);

    @POST("/pet/add")
    FYPB.FY_CLIENT addPet(@Tag String tag, @Body FYPB.FY_CLIENT body);

    @POST("/pet/update")
    FYPB.FY_CLIENT update(@Tag String tag, @Body FYPB.FY_CLIENT body);

    @POST("/pet/info")
    FYPB.FY_CLIENT getPetDetail(@Tag String tag, @Body FYPB.FY_CLIENT body);

    @POST("/pet/delete")
    FYPB.FY_CLIENT delPet(@Tag String tag, @Body FYPB.FY_CLIENT body);

    /**
     * Paths under /pet/record list, add and delete record entries, both events and text.
     */
    @POST("/pet/record/list")
    FYPB.FY_CLIENT petRecordList(@Tag String tag, @Body FYPB.FY_CLIENT body);

    @POST("/pet/record/eventList")
    FYPB.FY_CLIENT petRecordEventList(@Tag String tag, @Body FYPB.FY_CLIENT body);

    @POST("/pet/record/addEvent")
    FYPB.FY_CLIENT petRecordAddEvent(@Tag String tag, @Body FYPB.FY_CLIENT body);

    @POST("/pet/record/addText")
    FYPB.FY_CLIENT petRecordAddText(@Tag String tag, @Body FYPB.FY_CLIENT body);

    @POST("/pet/record/del")
    FYPB.FY_CLIENT petRecordDel(@Tag String tag, @Body FYPB.FY_CLIENT body);

    /**
     * Paths under /pet/notice cover a notice's open, reopen, finish and close steps, plus its
     * finish time and history.
     */
    @POST("/pet/notice/info")
    FYPB.FY_CLIENT petNoticeInfo(@Tag String tag, @Body FYPB.FY_CLIENT body);

    @POST("/pet/notice/open")
    FYPB.FY_CLIENT petNoticeOpen(@Tag String tag, @Body FYPB.FY_CLIENT body);

    @POST("/pet/notice/reOpen")
    FYPB.FY_CLIENT petNoticeReOpen(@Tag String tag, @Body FYPB.FY_CLIENT body);

    @POST("/pet/notice/finish")
    FYPB.FY_CLIENT petNoticeFinish(@Tag String tag, @Body FYPB.FY_CLIENT body);

    @POST("/pet/notice/close")
    FYPB.FY_CLIENT petNoticeClose(@Tag String tag, @Body FYPB.FY_CLIENT body);

    @POST("/pet/notice/updateFinishTime")
    FYPB.FY_CLIENT updateFinishTime(@Tag String tag, @Body FYPB.FY_CLIENT body);

    @POST("/pet/notice/history")
    FYPB.FY_CLIENT petNoticeHistory(@Tag String tag, @Body FYPB.FY_CLIENT body);

    /**
     * The food list and the single food detail are separate requests.
     */
    @POST("/pet/foodList")
    FYPB.FY_CLIENT getPetFoodList(@Tag String tag, @Body FYPB.FY_CLIENT body);

    @POST("/pet/foodInfo")
    FYPB.FY_CLIENT getPetFoodDetail(@Tag String tag, @Body FYPB.FY_CLIENT body);

}
