/*
 * Keeps one user's profile and the per-user store managers, and routes every profile read and
 * write through the login account that AccountManager keeps in preferences. Each getter loads that
 * stored account again; if it is not a visitor and has this account's uid, the stored value is
 * returned, otherwise this object's own field. Each setter writes its own field first and, when
 * the uids match, also copies the value onto the stored account and saves it. Saving only stages
 * the JSON; updateToLoginAccount asks AccountManager to write it to disk and reload.
 */
package dravidor.client.android.hardware.library.account;

import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;

import callara.client.android.support.ImageDisplayer;
import callara.client.android.utils.Helper;
import callara.client.android.utils.java.BitUtils;
import callara.client.android.utils.java.UriUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import dravidor.client.android.hardware.library.bean.PetBean;
import dravidor.client.android.hardware.library.bean.UserBean;
import dravidor.client.android.hardware.library.bean.UserInfoBean;
import dravidor.client.android.hardware.library.store.local.cache.manager.HttpCacheStoreManager;
import dravidor.client.android.hardware.library.store.local.cache.manager.ImageCacheStoreManager;
import dravidor.client.android.hardware.library.store.local.db.manager.DBStoreManager;
import dravidor.client.android.hardware.library.store.local.file.FileStoreManager;
import dravidor.client.android.hardware.library.store.local.sharepre.manager.PreferencesStoreManager;
import dravidor.client.android.hardware.library.store.remote.manager.HttpStoreManager;

/**
 * Instances are both live objects and the JSON payload AccountManager stores, so only the fields
 * marked for Gson survive a save and restore.
 */
public class Account {
	/**
	 * isVistor compares with <=, so uid 0 and any negative uid both count as a visitor.
	 */
	public static final long VISTOR_UID = 0;

	/**
	 * Codes held in mLoginType; nothing in this class branches on them.
	 */
	public static final int LOGIN_TYPE_MOBILE = 1;
	public static final int LOGIN_TYPE_EMAIL = 7;
	public static final int LOGIN_TYPE_SSO = 99;
	
	/**
	 * Gson in AccountManager is built to skip fields without this annotation, so the annotated
	 * fields below form the whole stored record.
	 */
	@Expose
	private String mUuid;
	@Expose
	private long mUid;
	@Expose
	private String mUserName;
	@Expose
	private String mPassword;
	@Expose
	private int mLoginType;
	@Expose
	private String mCountryCode;
	@Expose
	private String mNickName;
	@Expose
	private String mAvatar;
	@Expose
	private List<PetBean> mPets;
	@Expose
	private String mSessionKey;
	@Expose
	private long mBirthday;
	@Expose
	private int mOpenAge;
	@Expose
	private String mAddress;
	@Expose
	private int mGender;
	@Expose
	private int mCityId;
	@Expose
	private String mCityName;
	/**
	 * Stored as 1 or 0 and exposed as a boolean by isBindPhone and setIsBindPhone.
	 */
	@Expose
	private int isBindPhone;
	@Expose
	private String mThirdToken;
	@Expose
	private long mThirdExpireTime;
	/**
	 * Read only as bit flags by the isShowHardware... methods.
	 */
	@Expose
	private int mHardwareNoticeSetting;
	
	/**
	 * Not annotated, so never serialized: an account rebuilt from JSON starts with all six
	 * managers null and creates them on first use.
	 */
	private ImageCacheStoreManager mImageCacheStoreManager;
	private FileStoreManager mFileStoreManager;
	private DBStoreManager mDBStoreManager;
	private HttpStoreManager mHttpStoreManager;
	private HttpCacheStoreManager mHttpCacheStoreManager;
	private PreferencesStoreManager mPreferencesStoreManager;

	/**
	 * Gson can build instances through this no-argument constructor when restoring the stored
	 * account.
	 */
	private Account() {
	}

	/**
	 * The uuid is a name-based UUID of the uid's decimal text, so the same uid always yields the
	 * same uuid, which AccountManager stores as the login key. mUid is not assigned here and stays
	 * 0 until setUid, so isVistor is true for a fresh instance until then.
	 */
	public Account(long uid) {
		this.mUuid = UUID.nameUUIDFromBytes(String.valueOf(uid).getBytes()).toString();
	}
	
	public static Account newAccount(long uid) {
		return new Account(uid);
	}
	
	/**
	 * Each manager getter creates its manager on first call, handing it this account, and returns
	 * the same instance afterwards.
	 */
	public HttpCacheStoreManager getHttpCacheStoreManager() {
		if (mHttpCacheStoreManager == null) {
			mHttpCacheStoreManager = new HttpCacheStoreManager(this);
		}
		return mHttpCacheStoreManager;
	}
	
	public HttpStoreManager getHttpStoreManager() {
		if (mHttpStoreManager == null) {
			mHttpStoreManager = new HttpStoreManager(this);
		}
		return mHttpStoreManager;
	}
	
	public PreferencesStoreManager getPreferencesStoreManager() {
		if (mPreferencesStoreManager == null) {
			mPreferencesStoreManager = new PreferencesStoreManager(this);
		}
		return mPreferencesStoreManager;
	}
	
	public DBStoreManager getDBStoreManager() {
		if (mDBStoreManager == null) {
			mDBStoreManager = new DBStoreManager(this);
		}
		return mDBStoreManager;
	}
	
	public ImageCacheStoreManager getImageCacheManager() {
		if (mImageCacheStoreManager == null) {
			mImageCacheStoreManager = new ImageCacheStoreManager(this);
		}
		return mImageCacheStoreManager;
	}
	
	public FileStoreManager getFileStoreManager() {
		if (mFileStoreManager == null) {
			mFileStoreManager = new FileStoreManager(this);
		}
		return mFileStoreManager;
	}
	
	public String getUuid() {
		return mUuid;
	}
	
	public long getUid() {
		return mUid;
	}
	
	public void setUid(long uid) {
		mUid = uid;
	}
	
	public boolean isVistor() {
		return mUid <= VISTOR_UID;
	}

	/**
	 * Example: if the stored login account has uid 42 and this object has uid 42, the stored
	 * mUserName wins; if this object has uid 7, or nothing is stored and a visitor comes back,
	 * this object's own field is returned. The same pattern is used by each profile getter below.
	 */
	public String getUserName() {
		Account loginAccount = AccountManager.getInstance().getLoginAccountNoCache();
		return loginAccount.isVistor() || loginAccount.getUid()!=mUid ? mUserName : loginAccount.mUserName;
	}
	
	/**
	 * Own field first, then the stored copy, so a non-matching or visitor account changes only
	 * this object. The save is staged; it reaches disk only after updateToLoginAccount or another
	 * commit.
	 */
	public void setUserName(String userName) {
		mUserName = userName;
		Account loginAccount = AccountManager.getInstance().getLoginAccountNoCache();
		if (!loginAccount.isVistor() && loginAccount.getUid()==mUid) {
			loginAccount.mUserName = userName;
			AccountManager.getInstance().saveLoginAccount(loginAccount);
		}
	}
	
	public String getPassword() {
		Account loginAccount = AccountManager.getInstance().getLoginAccountNoCache();
		return loginAccount.isVistor() || loginAccount.getUid()!=mUid ? mPassword : loginAccount.mPassword;
	}
	
	public void setPassword(String password) {
		mPassword = password;
		Account loginAccount = AccountManager.getInstance().getLoginAccountNoCache();
		if (!loginAccount.isVistor() && loginAccount.getUid()==mUid) {
			loginAccount.mPassword = password;
			AccountManager.getInstance().saveLoginAccount(loginAccount);
		}
	}
	
	public int getLoginType() {
		Account loginAccount = AccountManager.getInstance().getLoginAccountNoCache();
		return loginAccount.isVistor() || loginAccount.getUid()!=mUid ? mLoginType : loginAccount.mLoginType;
	}
	
	public void setLoginType(int loginType) {
		mLoginType = loginType;
		Account loginAccount = AccountManager.getInstance().getLoginAccountNoCache();
		if (!loginAccount.isVistor() && loginAccount.getUid()==mUid) {
			loginAccount.mLoginType = loginType;
			AccountManager.getInstance().saveLoginAccount(loginAccount);
		}
	}
	
	public String getThirdToken() {
		Account loginAccount = AccountManager.getInstance().getLoginAccountNoCache();
		return loginAccount.isVistor() || loginAccount.getUid()!=mUid ? mThirdToken : loginAccount.mThirdToken;
	}
	
	public void setThirdToken(String thirdToken) {
		mThirdToken = thirdToken;
		Account loginAccount = AccountManager.getInstance().getLoginAccountNoCache();
		if (!loginAccount.isVistor() && loginAccount.getUid()==mUid) {
			loginAccount.mThirdToken = thirdToken;;
			AccountManager.getInstance().saveLoginAccount(loginAccount);
		}
	}
	
	public long getThirdExpireTime() {
		Account loginAccount = AccountManager.getInstance().getLoginAccountNoCache();
		return loginAccount.isVistor() || loginAccount.getUid()!=mUid ? mThirdExpireTime : loginAccount.mThirdExpireTime;
	}
	
	public void setThirdExpireTime(long thirdExpireTime) {
		mThirdExpireTime = thirdExpireTime;
		Account loginAccount = AccountManager.getInstance().getLoginAccountNoCache();
		if (!loginAccount.isVistor() && loginAccount.getUid()==mUid) {
			loginAccount.mThirdExpireTime = thirdExpireTime;;
			AccountManager.getInstance().saveLoginAccount(loginAccount);
		}
	}
	
	public String getCountryCode() {
		Account loginAccount = AccountManager.getInstance().getLoginAccountNoCache();
		return loginAccount.isVistor() || loginAccount.getUid()!=mUid ? mCountryCode : loginAccount.mCountryCode;
	}
	
	public void setCountryCode(String countryCode) {
		mCountryCode = countryCode;
		Account loginAccount = AccountManager.getInstance().getLoginAccountNoCache();
		if (!loginAccount.isVistor() && loginAccount.getUid()==mUid) {
			loginAccount.mCountryCode = countryCode;
			AccountManager.getInstance().saveLoginAccount(loginAccount);
		}
	}
	
	public String getNickName() {
		Account loginAccount = AccountManager.getInstance().getLoginAccountNoCache();
		return loginAccount.isVistor() || loginAccount.getUid()!=mUid ? mNickName : loginAccount.mNickName;
	}

	public void setNickName(String nickName) {
		mNickName = nickName;
		Account loginAccount = AccountManager.getInstance().getLoginAccountNoCache();
		if (!loginAccount.isVistor() && loginAccount.getUid()==mUid) {
			loginAccount.mNickName = nickName;
			AccountManager.getInstance().saveLoginAccount(loginAccount);
		}
	}
	
	/**
	 * Falls back to the user name when the nickname is null or empty; the result can still be null
	 * if both are unset.
	 */
	public String getDisplayName() {
		String displayName = getNickName();
		if (TextUtils.isEmpty(displayName)) {
			displayName = getUserName();
		}
		return displayName;
	}
	
	public String getAvatar() {
		Account loginAccount = AccountManager.getInstance().getLoginAccountNoCache();
		return loginAccount.isVistor() || loginAccount.getUid()!=mUid ? mAvatar : loginAccount.mAvatar;
	}
	
	public void setAvatar(String avatar) {
		mAvatar = avatar;
		Account loginAccount = AccountManager.getInstance().getLoginAccountNoCache();
		if (!loginAccount.isVistor() && loginAccount.getUid()==mUid) {
			loginAccount.mAvatar = avatar;
			AccountManager.getInstance().saveLoginAccount(loginAccount);
		}
	}
	
	/**
	 * Refreshes mAvatar from the resolved avatar before building the URL. If parsing yields null,
	 * Uri.EMPTY is returned, so callers never get null from this or the two methods below.
	 */
	public Uri getSmallIconUri() {
		mAvatar = getAvatar();
		Uri iconUri = UriUtils.parseUri(ImageDisplayer.getS60PicUrl(mAvatar));
		if (iconUri == null) {
			iconUri = Uri.EMPTY;
		}
		return iconUri;
	}

	/**
	 * Same as getSmallIconUri but uses the WebP 160 URL variant.
	 */
	public Uri getBigIconUri() {
		mAvatar = getAvatar();
		Uri iconUri = UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(mAvatar));
		if (iconUri == null) {
			iconUri = Uri.EMPTY;
		}
		return iconUri;
	}

	/**
	 * Same as getSmallIconUri but uses the S150 URL variant.
	 */
	public Uri getWebIconUri() {
		mAvatar = getAvatar();
		Uri iconUri = UriUtils.parseUri(ImageDisplayer.getS150PicUrl(mAvatar));
		if (iconUri == null) {
			iconUri = Uri.EMPTY;
		}
		return iconUri;
	}
	
	/**
	 * For the matching login account a new list is returned each call, and an empty one instead of
	 * null, so changing it does not touch the stored data. Otherwise this object's own list is
	 * returned as is and may be null.
	 */
	public List<PetBean> getPets() {
		Account loginAccount = AccountManager.getInstance().getLoginAccountNoCache();
		return loginAccount.isVistor() || loginAccount.getUid()!=mUid ? mPets : 
				loginAccount.mPets == null ? new ArrayList<PetBean>() : new ArrayList<PetBean>(loginAccount.mPets);
	}

	/**
	 * The list reference is stored without copying, on this object and on the stored account.
	 */
	public void setPets(List<PetBean> pets) {
		mPets = pets;
		Account loginAccount = AccountManager.getInstance().getLoginAccountNoCache();
		if (!loginAccount.isVistor() && loginAccount.getUid()==mUid) {
			loginAccount.mPets = pets;
			AccountManager.getInstance().saveLoginAccount(loginAccount);
		}
	}
	
	/**
	 * Linear search that skips null entries and returns the first pet with a matching id, or null.
	 * mPets is replaced by the result of getPets first.
	 */
	public PetBean getPet(long petId) {
		mPets = getPets();
		if (mPets != null) {
			for (PetBean pet : mPets) {
				if (pet!=null && pet.id == petId) {
					return pet;
				}
			}
		}
		return null;
	}

	/**
	 * For the matching login account, getPets hands back a copy, so the removal is applied to that
	 * copy and then written back through the stored account. For any other account, the removal
	 * edits this object's own list directly.
	 */
	public void delPet(long petId) {
		mPets = getPets();
		if (mPets != null) {
			for (Iterator<PetBean> iterator = mPets.iterator();iterator.hasNext();) {
				PetBean pet = iterator.next();
				if (pet!=null && pet.id == petId) {
					iterator.remove();
					Account loginAccount = AccountManager.getInstance().getLoginAccountNoCache();
					if (!loginAccount.isVistor() && loginAccount.getUid()==mUid) {
						// setPets on the stored account runs its own uid check and save, and the
						// next line saves the same object again.
						loginAccount.setPets(mPets);
						AccountManager.getInstance().saveLoginAccount(loginAccount);
					}
					// Only the first pet with this id is removed; later duplicates stay.
					break;
				}
			}
		}
	}

	/**
	 * Same search as getPet, returning true on the first non-null match.
	 */
	public boolean isMyPet(long petId) {
		mPets = getPets();
		if (mPets != null) {
			for (PetBean pet : mPets) {
				if (pet!=null && pet.id == petId) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Also refreshes mPets, which getFirstPet and getLastPet then index without calling getPets
	 * again.
	 */
	public boolean hasPet() {
		mPets = getPets();
		return mPets != null && !mPets.isEmpty();
	}

	public boolean hasSinglePet() {
		mPets = getPets();
		return mPets != null && mPets.size() == 1;
	}

	/**
	 * Relies on hasPet having just refreshed mPets and found it non-empty, so index 0 exists.
	 */
	public PetBean getFirstPet() {
		return hasPet() ? mPets.get(0) : null;
	}

	public PetBean getLastPet() {
		return hasPet() ? mPets.get(mPets.size() - 1) : null;
	}
	
	public String getSessionKey() {
		Account loginAccount = AccountManager.getInstance().getLoginAccountNoCache();
		return loginAccount.isVistor() || loginAccount.getUid()!=mUid ? mSessionKey : loginAccount.mSessionKey;
	}

	public void setSessionKey(String sessionKey) {
		mSessionKey = sessionKey;
		Account loginAccount = AccountManager.getInstance().getLoginAccountNoCache();
		if (!loginAccount.isVistor() && loginAccount.getUid()==mUid) {
			loginAccount.mSessionKey = sessionKey;
			AccountManager.getInstance().saveLoginAccount(loginAccount);
		}
	}

	public long getBirthday() {
		Account loginAccount = AccountManager.getInstance().getLoginAccountNoCache();
		return loginAccount.isVistor() || loginAccount.getUid()!=mUid ? mBirthday : loginAccount.mBirthday;
	}

	public void setBirthday(long birthday) {
		mBirthday = birthday;
		Account loginAccount = AccountManager.getInstance().getLoginAccountNoCache();
		if (!loginAccount.isVistor() && loginAccount.getUid()==mUid) {
			loginAccount.mBirthday = birthday;
			AccountManager.getInstance().saveLoginAccount(loginAccount);
		}
	}

	public int getOpenAge() {
		Account loginAccount = AccountManager.getInstance().getLoginAccountNoCache();
		return loginAccount.isVistor() || loginAccount.getUid()!=mUid ? mOpenAge : loginAccount.mOpenAge;
	}

	public void setOpenAge(int openAge) {
		mOpenAge = openAge;
		Account loginAccount = AccountManager.getInstance().getLoginAccountNoCache();
		if (!loginAccount.isVistor() && loginAccount.getUid()==mUid) {
			loginAccount.mOpenAge = openAge;
			AccountManager.getInstance().saveLoginAccount(loginAccount);
		}
	}

	public String getAddress() {
		Account loginAccount = AccountManager.getInstance().getLoginAccountNoCache();
		return loginAccount.isVistor() || loginAccount.getUid()!=mUid ? mAddress : loginAccount.mAddress;
	}

	public void setAddress(String address) {
		mAddress = address;
		Account loginAccount = AccountManager.getInstance().getLoginAccountNoCache();
		if (!loginAccount.isVistor() && loginAccount.getUid()==mUid) {
			loginAccount.mAddress = address;
			AccountManager.getInstance().saveLoginAccount(loginAccount);
		}
	}
	
	public int getGender() {
		Account loginAccount = AccountManager.getInstance().getLoginAccountNoCache();
		return loginAccount.isVistor() || loginAccount.getUid()!=mUid ? mGender : loginAccount.mGender;
	}

	public void setGender(int gender) {
		mGender = gender;
		Account loginAccount = AccountManager.getInstance().getLoginAccountNoCache();
		if (!loginAccount.isVistor() && loginAccount.getUid()==mUid) {
			loginAccount.mGender = gender;
			AccountManager.getInstance().saveLoginAccount(loginAccount);
		}
	}

	/**
	 * True only for gender code 1.
	 */
	public boolean isBoy() {
		return getGender()==1;
	}
	
	public int getCityId() {
		Account loginAccount = AccountManager.getInstance().getLoginAccountNoCache();
		return loginAccount.isVistor() || loginAccount.getUid()!=mUid ? mCityId : loginAccount.mCityId;
	}

	public void setCityId(int cityId) {
		mCityId = cityId;
		Account loginAccount = AccountManager.getInstance().getLoginAccountNoCache();
		if (!loginAccount.isVistor() && loginAccount.getUid()==mUid) {
			loginAccount.mCityId = cityId;
			AccountManager.getInstance().saveLoginAccount(loginAccount);
		}
	}
	
	public String getCityName() {
		Account loginAccount = AccountManager.getInstance().getLoginAccountNoCache();
		return loginAccount.isVistor() || loginAccount.getUid()!=mUid ? mCityName : loginAccount.mCityName;
	}

	public void setCityName(String cityName) {
		mCityName = cityName;
		Account loginAccount = AccountManager.getInstance().getLoginAccountNoCache();
		if (!loginAccount.isVistor() && loginAccount.getUid()==mUid) {
			loginAccount.mCityName = cityName;
			AccountManager.getInstance().saveLoginAccount(loginAccount);
		}
	}
	
	public int getHardwareNoticeSetting() {
		Account loginAccount = AccountManager.getInstance().getLoginAccountNoCache();
		return loginAccount.isVistor() || loginAccount.getUid()!=mUid ? mHardwareNoticeSetting : loginAccount.mHardwareNoticeSetting;
	}

	public void setHardwareNoticeSetting(int hardwareNoticeSetting) {
		mHardwareNoticeSetting = hardwareNoticeSetting;
		Account loginAccount = AccountManager.getInstance().getLoginAccountNoCache();
		if (!loginAccount.isVistor() && loginAccount.getUid()==mUid) {
			loginAccount.mHardwareNoticeSetting = hardwareNoticeSetting;
			AccountManager.getInstance().saveLoginAccount(loginAccount);
		}
	}
	
	/**
	 * Takes element 3 of the array Helper.int2Bytes returns for the resolved setting and tests bit
	 * 0 with BitUtils; the next two methods test bits 1 and 2 of the same byte.
	 */
	public boolean isShowHardwareOverFenceNotice() {
		mHardwareNoticeSetting = getHardwareNoticeSetting();
		byte data = Helper.int2Bytes(mHardwareNoticeSetting)[3];
		return BitUtils.checkBitValue(data, 0);
	}
	
	public boolean isShowHardwareBluetoothDisConnectNotice() {
		mHardwareNoticeSetting = getHardwareNoticeSetting();
		byte data = Helper.int2Bytes(mHardwareNoticeSetting)[3];
		return BitUtils.checkBitValue(data, 1);
	}
	
	public boolean isShowHardwarePowerLowNotice() {
		mHardwareNoticeSetting = getHardwareNoticeSetting();
		byte data = Helper.int2Bytes(mHardwareNoticeSetting)[3];
		return BitUtils.checkBitValue(data, 2);
	}

	/**
	 * The boolean is stored as 1 for true and 0 for false, both locally and on the matching stored
	 * account.
	 */
	public void setIsBindPhone(boolean isBindPhone) {
		this.isBindPhone = isBindPhone?1:0;
		Account loginAccount = AccountManager.getInstance().getLoginAccountNoCache();
		if (!loginAccount.isVistor() && loginAccount.getUid()==mUid) {
			loginAccount.isBindPhone = isBindPhone?1:0;
			AccountManager.getInstance().saveLoginAccount(loginAccount);
		}
	}
	
	public boolean isBindPhone() {
		Account loginAccount = AccountManager.getInstance().getLoginAccountNoCache();
		return loginAccount.isVistor() || loginAccount.getUid()!=mUid ? isBindPhone == 1 : loginAccount.isBindPhone == 1;
	}
	
	/**
	 * uid comes straight from mUid, while every other field goes through the resolving getters and
	 * so may come from the stored login account.
	 */
	public UserBean makeUserBean() {
		UserBean user = new UserBean();
		user.uid = mUid;
		user.setIcon(getAvatar());
		user.nickName = getNickName();
		user.pets = getPets();
		user.birthday = getBirthday();
		user.cityId = getCityId();
		user.cityName = getCityName();
		user.address = getAddress();
		user.gender = getGender();
		return user;
	}

	/**
	 * getPets is called a second time here, so for the matching login account user.pets and
	 * userInfo.pets are separate copies.
	 */
	public UserInfoBean makeUserInfoBean() {
		UserInfoBean userInfo = new UserInfoBean();
		userInfo.user = makeUserBean();
		userInfo.pets = getPets();
		return userInfo;
	}
	
	/**
	 * Visitors are skipped; otherwise AccountManager flushes the staged preferences and reloads
	 * its cached login account.
	 */
	public void updateToLoginAccount() {
		if (!isVistor()) {
			AccountManager.getInstance().commmitToDisk();
		}
	}
}
