package dravidor.client.android.hardware.library.store.remote;

import callara.client.android.exception.ClientException;

import dravidor.client.android.hardware.library.bean.PetFoodBean;
import dravidor.client.android.hardware.library.http.bean.AddPetBean;
import dravidor.client.android.hardware.library.http.bean.GetHotPetBreedsBean;
import dravidor.client.android.hardware.library.http.bean.GetPetBreedsBean;
import dravidor.client.android.hardware.library.http.bean.GetPetDetailBean;
import dravidor.client.android.hardware.library.http.bean.GetPetFoodListBean;
import dravidor.client.android.hardware.library.http.bean.GetPetRacesBean;
import dravidor.client.android.hardware.library.http.bean.PetListBean;
import dravidor.client.android.hardware.library.http.protocol.PetHttpProtocol;
import dravidor.client.android.hardware.library.store.remote.core.ProtocolClazz;
import dravidor.client.android.hardware.library.store.remote.core.ProtocolMethod;
import dravidor.client.android.hardware.library.store.remote.core.ProtocolParam;
import dravidor.client.android.hardware.library.store.remote.core.ProtocolTag;

public interface HttpPetStore {
	/**
	 * 增加宠物
	 * @param tag
	 * @param name
	 * @param icon
	 * @param gender
	 * @param breedId
	 * @param birthday
	 * @return
	 * @throws ClientException
	 */
	@ProtocolClazz(PetHttpProtocol.class)
	public AddPetBean addPet(@ProtocolTag String tag,@ProtocolParam(name = "name") String name,@ProtocolParam(name = "icon") String icon,@ProtocolParam(name = "gender") int gender,@ProtocolParam(name = "breedId") long breedId,@ProtocolParam(name = "birthday") String birthday)throws ClientException;
	
	/**
	 * 删除宠物
	 * @param tag
	 * @param petId
	 * @return
	 * @throws ClientException
	 */
	@ProtocolClazz(PetHttpProtocol.class)
	public boolean delPet(@ProtocolTag String tag,@ProtocolParam(name = "petId") long petId)throws ClientException;
	
	/**
	 * 获取宠物详情
	 * @param tag
	 * @param petId
	 * @return
	 * @throws ClientException
	 */
	@ProtocolClazz(PetHttpProtocol.class)
	public GetPetDetailBean getPetDetail(@ProtocolTag String tag,@ProtocolParam(name = "petId") long petId)throws ClientException;
	
	/**
	 * 获取用户的宠物详情
	 * @param tag
	 * @param uid
	 * @return
	 * @throws ClientException
	 */
	@ProtocolClazz(PetHttpProtocol.class)
	public PetListBean userPets(@ProtocolTag String tag,@ProtocolParam(name = "uid") long uid)throws ClientException;
	
	/**
	 * 获取宠物物种
	 * @param tag
	 * @return
	 * @throws ClientException
	 */
	@ProtocolClazz(PetHttpProtocol.class)
	public GetPetRacesBean getPetRaces(@ProtocolTag String tag)throws ClientException;
	
	/**
	 * 获取宠物品种
	 * @param tag
	 * @param raceId
	 * @param type
	 * @return
	 * @throws ClientException
	 */
	@ProtocolClazz(PetHttpProtocol.class)
	public GetPetBreedsBean getPetBreeds(@ProtocolTag String tag,@ProtocolParam(name = "raceId") int raceId,
			@ProtocolParam(name= "type", autoFilter = true) int type) throws ClientException;
	
	/**
	 * 获取热门品种
	 * @param tag
	 * @param raceId
	 * @return
	 * @throws ClientException
	 */
	@ProtocolClazz(PetHttpProtocol.class)
	public GetHotPetBreedsBean getHotPetBreeds(@ProtocolTag String tag,@ProtocolParam(name = "raceId") int raceId) throws ClientException;
	
	/**
	 * 获取宠物食品列表
	 */
	@ProtocolClazz(PetHttpProtocol.class)
	public GetPetFoodListBean getPetFoodList(@ProtocolTag String tag,@ProtocolParam(name = "raceId") int raceId) throws ClientException;
	
	/**
	 * 更新宠物出生日期
	 * @param tag
	 * @param petId
	 * @param birthday
	 * @return
	 * @throws ClientException
	 */
	@ProtocolMethod("update")
	@ProtocolClazz(PetHttpProtocol.class)
	public boolean updatePetBirthday(@ProtocolTag String tag,@ProtocolParam(name = "petId") long petId,
			@ProtocolParam(name= "birthday") String birthday) throws ClientException;
	
	/**
	 * 更新宠物品种
	 * @param tag
	 * @param petId
	 * @param breed
	 * @return
	 * @throws ClientException
	 */
	@ProtocolMethod("update")
	@ProtocolClazz(PetHttpProtocol.class)
	public boolean updatePetBreed(@ProtocolTag String tag,@ProtocolParam(name = "petId") long petId,
			@ProtocolParam(name= "breed") long breed) throws ClientException;
	
	/**
	 * 更新宠物food
	 * @param tag
	 * @param petId
	 * @param foodId
	 * @return
	 * @throws ClientException
	 */
	@ProtocolMethod("update")
	@ProtocolClazz(PetHttpProtocol.class)
	public boolean updatePetFood(@ProtocolTag String tag,@ProtocolParam(name = "petId") long petId,
			@ProtocolParam(name= "foodId") int foodId) throws ClientException;
	
	/**
	 * 更新宠物性别
	 * @param tag
	 * @param petId
	 * @param gender
	 * @return
	 * @throws ClientException
	 */
	@ProtocolMethod("update")
	@ProtocolClazz(PetHttpProtocol.class)
	public boolean updatePetGender(@ProtocolTag String tag,@ProtocolParam(name = "petId") long petId,
			@ProtocolParam(name= "gender") int gender) throws ClientException;
	
	/**
	 * 更新宠物头像
	 * @param tag
	 * @param petId
	 * @param icon
	 * @return
	 * @throws ClientException
	 */
	@ProtocolMethod("update")
	@ProtocolClazz(PetHttpProtocol.class)
	public boolean updatePetIcon(@ProtocolTag String tag,@ProtocolParam(name = "petId") long petId,
			@ProtocolParam(name= "icon") String icon) throws ClientException;
	
	/**
	 * 更新宠物昵称
	 * @param tag
	 * @param petId
	 * @param name
	 * @return
	 * @throws ClientException
	 */
	@ProtocolMethod("update")
	@ProtocolClazz(PetHttpProtocol.class)
	public boolean updatePetName(@ProtocolTag String tag,@ProtocolParam(name = "petId") long petId,
			@ProtocolParam(name= "name") String name) throws ClientException;
	
	/**
	 * 更新宠物体重
	 * @param tag
	 * @param petId
	 * @param weight
	 * @return
	 * @throws ClientException
	 */
	@ProtocolMethod("update")
	@ProtocolClazz(PetHttpProtocol.class)
	public boolean updatePetWeight(@ProtocolTag String tag,@ProtocolParam(name = "petId") long petId,
			@ProtocolParam(name= "weight") float weight) throws ClientException;

	/**
	 * 获取宠物食品详情
	 * @throws ClientException
	 */
	@ProtocolClazz(PetHttpProtocol.class)
	public PetFoodBean getPetFoodDetail(@ProtocolTag String tag,@ProtocolParam(name = "foodId") int foodId) throws ClientException;

}
