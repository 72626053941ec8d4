/*
 * Declares the bowl-device remote calls as annotated signatures with no bodies, each bound by
 * @ProtocolClazz to BowlHttpProtocol. Every method takes a @ProtocolTag string first and labels
 * each further argument with a @ProtocolParam name, and every one declares ClientException. The
 * methods share no state and this code imposes no call order on them. Reads return bean types.
 * Writes return a primitive boolean, or for setPetWeight and addFood a boxed Boolean; unlike the
 * primitive, a Boolean can hold null, so unboxing it directly can throw a NullPointerException.
 */
package dravidor.client.android.hardware.library.store.remote;

import callara.client.android.exception.ClientException;

import java.util.List;

import dravidor.client.android.hardware.library.bean.BowlDailyInfoListBean;
import dravidor.client.android.hardware.library.bean.BowlDailyStatisticListBean;
import dravidor.client.android.hardware.library.bean.BowlDailySumBean;
import dravidor.client.android.hardware.library.bean.BowlFeedGuideBean;
import dravidor.client.android.hardware.library.bean.BowlFeedSettingBean;
import dravidor.client.android.hardware.library.bean.BowlFoodListBean;
import dravidor.client.android.hardware.library.bean.BowlFoodStoreBean;
import dravidor.client.android.hardware.library.bean.BowlPetWeightListBean;
import dravidor.client.android.hardware.library.bean.BowlSettingBean;
import dravidor.client.android.hardware.library.http.bean.BowlPetFeedStatusListBean;
import dravidor.client.android.hardware.library.http.bean.PetListBean;
import dravidor.client.android.hardware.library.http.protocol.BowlHttpProtocol;
import dravidor.client.android.hardware.library.store.remote.core.ProtocolClazz;
import dravidor.client.android.hardware.library.store.remote.core.ProtocolParam;
import dravidor.client.android.hardware.library.store.remote.core.ProtocolTag;

public interface HttpBowlStore {
    /**
     * The Java parameter is called cup but its label is "value", so renaming the Java parameter
     * leaves the label unchanged.
     */
    @ProtocolClazz(BowlHttpProtocol.class)
    boolean setting(@ProtocolTag String tag,
                    @ProtocolParam(name = "value") int cup) throws ClientException;

    /**
     * Takes only the tag, with no device or pet id.
     */
    @ProtocolClazz(BowlHttpProtocol.class)
    BowlSettingBean getSetting(@ProtocolTag String tag) throws ClientException;

    /**
     * The data goes as a List<String> beside id, version and bowlMac; this signature does not fix
     * the format of each string.
     */
    @ProtocolClazz(BowlHttpProtocol.class)
    boolean upload(@ProtocolTag String tag,
                   @ProtocolParam(name = "id") String id,
                   @ProtocolParam(name = "version") int version,
                   @ProtocolParam(name = "bowlMac") String bowlMac,
                   @ProtocolParam(name = "data") List<String> data) throws ClientException;

    /**
     * Argument order is id, petId, bowlMac. The Liuliu store's bind puts petId before id, so code
     * moved between the two must reorder its arguments.
     */
    @ProtocolClazz(BowlHttpProtocol.class)
    boolean deviceBind(@ProtocolTag String tag,
                       @ProtocolParam(name = "id") String id,
                       @ProtocolParam(name = "petId") long petId,
                       @ProtocolParam(name = "bowlMac") String bowlMac) throws ClientException;

    /**
     * Identifies the binding to cancel by petId alone.
     */
    @ProtocolClazz(BowlHttpProtocol.class)
    boolean cancelBind(@ProtocolTag String tag,
                       @ProtocolParam(name = "petId") long petId) throws ClientException;

    @ProtocolClazz(BowlHttpProtocol.class)
    PetListBean petList(@ProtocolTag String tag) throws ClientException;

    /**
     * The start and end pair follows petId, as in getPetWeight and getDailyStatistics. All three
     * are long, so a call with them swapped still compiles.
     */
    @ProtocolClazz(BowlHttpProtocol.class)
    BowlPetFeedStatusListBean getPetFeedStatus(@ProtocolTag String tag,
                                               @ProtocolParam(name = "petId") long petId,
                                               @ProtocolParam(name = "start") long start,
                                               @ProtocolParam(name = "end") long end) throws ClientException;

    /**
     * Uses the same "id" and "bowlMac" labels as upload and adds an int labelled "electricity".
     */
    @ProtocolClazz(BowlHttpProtocol.class)
    boolean uploadElectricity(@ProtocolTag String tag,
                              @ProtocolParam(name = "id") String id,
                              @ProtocolParam(name = "electricity") int electricity,
                              @ProtocolParam(name = "bowlMac") String bowlMac) throws ClientException;

    /**
     * Same petId, start, end shape as getPetFeedStatus; only the result bean differs.
     */
    @ProtocolClazz(BowlHttpProtocol.class)
    BowlPetWeightListBean getPetWeight(@ProtocolTag String tag,
                                       @ProtocolParam(name = "petId") long petId,
                                       @ProtocolParam(name = "start") long start,
                                       @ProtocolParam(name = "end") long end) throws ClientException;

    /**
     * The weight is a float and the time a long. The result is a boxed Boolean.
     */
    @ProtocolClazz(BowlHttpProtocol.class)
    Boolean setPetWeight(@ProtocolTag String tag,
                         @ProtocolParam(name = "petId") long petId,
                         @ProtocolParam(name = "weight") float weight,
                         @ProtocolParam(name = "time") long time) throws ClientException;

    /**
     * foodId, foodType and count are all int, so passing them in the wrong order, e.g. count
     * before foodId, compiles without complaint.
     */
    @ProtocolClazz(BowlHttpProtocol.class)
    Boolean addFood(@ProtocolTag String tag,
                    @ProtocolParam(name = "petId") long petId,
                    @ProtocolParam(name = "foodId") int foodId,
                    @ProtocolParam(name = "foodType") int foodType,
                    @ProtocolParam(name = "count") int count) throws ClientException;

    /**
     * Takes only petId; getFoodList below has the same arguments and differs only in its result
     * bean.
     */
    @ProtocolClazz(BowlHttpProtocol.class)
    BowlFoodStoreBean getFoodStore(@ProtocolTag String tag,
                                   @ProtocolParam(name = "petId") long petId) throws ClientException;

    @ProtocolClazz(BowlHttpProtocol.class)
    BowlFoodListBean getFoodList(@ProtocolTag String tag,
                                 @ProtocolParam(name = "petId") long petId) throws ClientException;

    /**
     * Several ids travel as one String labelled "ids", not as a list, so the caller must put them
     * into that single string before the call.
     */
    @ProtocolClazz(BowlHttpProtocol.class)
    boolean deleteDailyInfo(@ProtocolTag String tag,
                            @ProtocolParam(name = "ids") String ids) throws ClientException;

    /**
     * The order here is petId then time, but dailySum below takes time then petId. Both are long,
     * so copying a call from one to the other compiles while sending the values under the wrong
     * labels.
     */
    @ProtocolClazz(BowlHttpProtocol.class)
    BowlDailyInfoListBean getDailyInfo(@ProtocolTag String tag,
                                       @ProtocolParam(name = "petId") long petId,
                                       @ProtocolParam(name = "time") long time) throws ClientException;

    /**
     * The reversed order, time before petId, is part of this signature, e.g. dailySum(tag, time,
     * petId).
     */
    @ProtocolClazz(BowlHttpProtocol.class)
    BowlDailySumBean dailySum(@ProtocolTag String tag,
                              @ProtocolParam(name = "time") long time,
                              @ProtocolParam(name = "petId") long petId) throws ClientException;

    /**
     * Range query taking petId, start, end, all long.
     */
    @ProtocolClazz(BowlHttpProtocol.class)
    BowlDailyStatisticListBean getDailyStatistics(@ProtocolTag String tag,
                                                  @ProtocolParam(name = "petId") long petId,
                                                  @ProtocolParam(name = "start") long start,
                                                  @ProtocolParam(name = "end") long end) throws ClientException;

    /**
     * feedGuide and getFeeding both take only petId and differ in their result beans.
     */
    @ProtocolClazz(BowlHttpProtocol.class)
    BowlFeedGuideBean feedGuide(@ProtocolTag String tag,
                                @ProtocolParam(name = "petId") long petId) throws ClientException;

    @ProtocolClazz(BowlHttpProtocol.class)
    BowlFeedSettingBean getFeeding(@ProtocolTag String tag,
                                   @ProtocolParam(name = "petId") long petId) throws ClientException;

    /**
     * up and down are both int and follow petId; swapping them still compiles.
     */
    @ProtocolClazz(BowlHttpProtocol.class)
    boolean setFeeding(@ProtocolTag String tag,
                       @ProtocolParam(name = "petId") long petId,
                       @ProtocolParam(name = "up") int up,
                       @ProtocolParam(name = "down") int down) throws ClientException;
}
