/*
 * Runs the app's pet operations for an account: adding, deleting and editing pets, and loading
 * races, breeds, foods and pet details. Data reads and the add and food-change commands go through
 * the inherited runDataController and runCommandController helpers. Most pet edits are written by
 * hand. They change the cached PetBean first, save the list, announce the change on the common
 * event bus, send the HTTP update, and put the old value back on any failure. Offline race and
 * breed lists are read from language-specific JSON assets and kept in HttpMemoryCacheManager under
 * keys built from the language and race id.
 */
package dravidor.client.android.hardware.library.controller;

import com.google.gson.reflect.TypeToken;

import de.greenrobot.common.io.IoUtils;

import callara.client.android.cache.http.memory.HttpMemoryCacheManager;
import callara.client.android.exception.ClientException;
import callara.client.android.support.EventBusUtil;
import callara.client.android.support.GsonUtils;

import java.text.SimpleDateFormat;
import java.util.List;

import dravidor.client.android.hardware.controller.R;
import dravidor.client.android.hardware.library.BaseApplication;
import dravidor.client.android.hardware.library.account.Account;
import dravidor.client.android.hardware.library.account.AccountManager;
import dravidor.client.android.hardware.library.bean.PetBean;
import dravidor.client.android.hardware.library.bean.PetBreedBean;
import dravidor.client.android.hardware.library.bean.PetFoodBean;
import dravidor.client.android.hardware.library.controller.core.BaseControllers;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.ControllerCacheParams;
import dravidor.client.android.hardware.library.controller.core.ControllerRunnable;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.event.AccountPetFoodChangeEvent;
import dravidor.client.android.hardware.library.event.AccountPetInfoChangeEvent;
import dravidor.client.android.hardware.library.event.AccountPetWeightChangeEvent;
import dravidor.client.android.hardware.library.event.PetNoticeDeleteEvent;
import dravidor.client.android.hardware.library.http.bean.AddPetBean;
import dravidor.client.android.hardware.library.http.bean.GetHotPetBreedsBean;
import dravidor.client.android.hardware.library.http.bean.GetPetBreedsBean;
import dravidor.client.android.hardware.library.http.bean.GetPetDetailBean;
import dravidor.client.android.hardware.library.http.bean.GetPetFoodListBean;
import dravidor.client.android.hardware.library.http.bean.GetPetRacesBean;
import dravidor.client.android.hardware.library.http.bean.PetListBean;
import dravidor.client.android.hardware.library.store.remote.HttpPetStore;
import dravidor.client.android.hardware.library.utils.LanguageUtil;
import dravidor.client.android.hardware.library.utils.PetStringUtil;

/**
 * Stateless singleton controller; every call works on the Account passed in, plus the logged-in
 * account from AccountManager, the shared memory cache and the common event bus.
 */
public class PetController extends BaseControllers {
    /**
     * Private so that the only instance is the one made by SingletonHolder.
     */
    private PetController() {
    }

    /**
     * Returns the shared instance; SingletonHolder is initialised by the JVM on the first call,
     * which makes creation lazy and thread-safe without locking.
     */
    public static PetController getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Creates a pet on the server and reports true through the listener; R.string.pet_text_2337 is
     * passed to runCommandController along with the body.
     */
    public Controller addPet(final Account account, final String name, final String iconUrl, final int gender, final long breed, final String birthday, Listener<Boolean> listener) {
        return runCommandController(account, listener, new ControllerRunnable<Boolean>() {
            @Override
            public Boolean run(Controller controller) {
                // The request goes through the store of the account passed in, but the returned
                // pet list is written into the logged-in account fetched on the next line.
                AddPetBean addPetBean = account.getHttpStoreManager().getStore(HttpPetStore.class).addPet(controller.getTag(), name, iconUrl, gender, breed, birthday);
                // This local shadows the account parameter, so the pet list and the save both
                // apply to the logged-in account.
                Account account = AccountManager.getInstance().getLoginAccount();
                account.setPets(addPetBean.pets);
                account.updateToLoginAccount();
                // Posted only after the new list is saved, so listeners that re-read the account's
                // pets see the added pet.
                EventBusUtil.getInstance().getCommonEventBus().post(new AccountPetInfoChangeEvent());
                return true;
            }
        }, R.string.pet_text_2337);
    }

    /**
     * Deletes a pet on the server first and only then removes it locally; unlike the edit methods,
     * nothing local changes before the server agrees, so a failure needs no rollback.
     */
    public Controller delPet(final Account account, final long petId, Listener<Boolean> listener) {
        final Controller delPetController = new Controller(account, listener);
        callStart(delPetController);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                try {
                    // The boolean returned by the store decides success; false is treated as a
                    // failure even when no exception is thrown.
                    boolean result = account.getHttpStoreManager().getStore(HttpPetStore.class).delPet(delPetController.getTag(), petId);
                    // The local delete, save and event run only on success, in that order, so the
                    // info-change event already sees a list without the pet.
                    if (result) {
                        Account account = AccountManager.getInstance().getLoginAccount();
                        account.delPet(petId);
                        account.updateToLoginAccount();
                        EventBusUtil.getInstance().getCommonEventBus().post(new AccountPetInfoChangeEvent());
                        callNext(delPetController, true);
                        callComplete(delPetController);
                    } else {
                        // A server-side refusal gives the same message as an unexpected exception,
                        // pet_text_2338.
                        callError(delPetController, new ClientException(PetStringUtil.getString(R.string.pet_text_2338)));
                    }
                } catch (ClientException exception) {
                    callError(delPetController, exception);
                } catch (Exception exception) {
                    // Any non-ClientException, for example a runtime error while parsing, is
                    // wrapped with the generic delete message, so the listener only ever receives
                    // a ClientException.
                    callError(delPetController, new ClientException(PetStringUtil.getString(R.string.pet_text_2338)));
                }
            }
        });
        return delPetController;
    }

    /**
     * Renames a pet optimistically: the new name shows up locally at once and is undone if the
     * HTTP call throws.
     */
    public Controller updatePetName(final Account account, final long petId, final String petName, Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                // The list from the account holds the PetBean objects themselves, so changing pet
                // below changes the list that is saved again with setPets.
                List<PetBean> pets = account.getPets();
                PetBean pet = null;
                // There is no break here, so if the list held two entries with the same id, the
                // last one would be edited.
                for (PetBean p : pets) {
                    if (p.id == petId) {
                        pet = p;
                    }
                }
                // An unknown id fails with pet_text_2339 before anything is changed or any request
                // is sent.
                if (pet == null) {
                    callError(controller, new ClientException(PetStringUtil.getString(R.string.pet_text_2339)));
                } else {
                    // Saved before the try so that both catch blocks can restore the exact
                    // previous name.
                    String oldName = pet.name;
                    try {
                        // Local state is changed, saved and announced before the request, so the
                        // screen updates at once; the request is the only step expected to fail.
                        pet.name = petName;
                        account.setPets(pets);
                        account.updateToLoginAccount();
                        EventBusUtil.getInstance().getCommonEventBus().post(new AccountPetInfoChangeEvent());
                        // If this call throws, callNext is never reached and control jumps to a
                        // catch block, which reverts the name.
                        account.getHttpStoreManager().getStore(HttpPetStore.class).updatePetName(controller.getTag(), petId, petName);
                        callNext(controller, true);
                        callComplete(controller);
                    } catch (ClientException exception) {
                        pet.name = oldName;
                        account.setPets(pets);
                        account.updateToLoginAccount();
                        EventBusUtil.getInstance().getCommonEventBus().post(new AccountPetInfoChangeEvent());
                        callError(controller, exception);
                    } catch (Exception exception) {
                        pet.name = oldName;
                        account.setPets(pets);
                        account.updateToLoginAccount();
                        EventBusUtil.getInstance().getCommonEventBus().post(new AccountPetInfoChangeEvent());
                        callError(controller, new ClientException(PetStringUtil.getString(R.string.pet_text_2340)));
                    }
                }
            }
        });
        return controller;
    }

    /**
     * Changes the gender with the same optimistic update and rollback as updatePetName; gender is
     * a plain int sent to the server unchanged.
     */
    public Controller updatePetGender(final Account account, final long petId, final int gender, Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                List<PetBean> pets = account.getPets();
                PetBean pet = null;
                for (PetBean p : pets) {
                    if (p.id == petId) {
                        pet = p;
                    }
                }
                if (pet == null) {
                    callError(controller, new ClientException(PetStringUtil.getString(R.string.pet_text_2339)));
                } else {
                    // The previous gender is kept for the rollback in both catch blocks.
                    int oldGender = pet.gender;
                    try {
                        pet.gender = gender;
                        account.setPets(pets);
                        account.updateToLoginAccount();
                        EventBusUtil.getInstance().getCommonEventBus().post(new AccountPetInfoChangeEvent());
                        // Gender is saved locally before this request, so a failure here makes the
                        // catch blocks restore oldGender.
                        account.getHttpStoreManager().getStore(HttpPetStore.class).updatePetGender(controller.getTag(), petId, gender);
                        callNext(controller, true);
                        callComplete(controller);
                    } catch (ClientException exception) {
                        pet.gender = oldGender;
                        account.setPets(pets);
                        account.updateToLoginAccount();
                        EventBusUtil.getInstance().getCommonEventBus().post(new AccountPetInfoChangeEvent());
                        callError(controller, exception);
                    } catch (Exception exception) {
                        pet.gender = oldGender;
                        account.setPets(pets);
                        account.updateToLoginAccount();
                        EventBusUtil.getInstance().getCommonEventBus().post(new AccountPetInfoChangeEvent());
                        callError(controller, new ClientException(PetStringUtil.getString(R.string.pet_text_2340)));
                    }
                }
            }
        });
        return controller;
    }

    /**
     * Changes the breed optimistically; petFoodBean is the pet's current food as the caller knows
     * it, and it is only used to restore the food if a race change fails.
     */
    public Controller updatePetBreed(final Account account, final long petId, final PetFoodBean petFoodBean, final PetBreedBean breed, Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                List<PetBean> pets = account.getPets();
                PetBean pet = null;
                for (PetBean p : pets) {
                    if (p.id == petId) {
                        pet = p;
                    }
                }
                if (pet == null) {
                    callError(controller, new ClientException(PetStringUtil.getString(R.string.pet_text_2339)));
                } else {
                    // oldBreed is read outside the try, so the rollback can always restore it; the
                    // race comparison below uses it too.
                    PetBreedBean oldBreed = pet.breed;
                    // A breed of another race clears the pet's food until the change is confirmed or reverted
                    boolean hasBreedRaceChange = oldBreed.raceId != breed.raceId;
                    try {
                        // Example: moving from a breed with raceId 1 to one with raceId 2 sets
                        // hasBreedRaceChange, so a null food is posted before the list is saved.
                        pet.breed = breed;
                        if (hasBreedRaceChange) {
                            EventBusUtil.getInstance().getCommonEventBus().post(new AccountPetFoodChangeEvent(petId, null));
                        }
                        account.setPets(pets);
                        account.updateToLoginAccount();
                        EventBusUtil.getInstance().getCommonEventBus().post(new AccountPetInfoChangeEvent());
                        // Only the breed id goes to the server; the full PetBreedBean is kept
                        // locally.
                        account.getHttpStoreManager().getStore(HttpPetStore.class).updatePetBreed(controller.getTag(), petId, breed.id);
                        callNext(controller, true);
                        callComplete(controller);
                        // Posted after callComplete and only when the race changed, so listeners
                        // tied to this pet's notices react only to a confirmed race change.
                        if (hasBreedRaceChange) {
                            EventBusUtil.getInstance().getCommonEventBus().post(new PetNoticeDeleteEvent(petId));
                        }
                    } catch (ClientException exception) {
                        pet.breed = oldBreed;
                        account.setPets(pets);
                        account.updateToLoginAccount();
                        EventBusUtil.getInstance().getCommonEventBus().post(new AccountPetInfoChangeEvent());
                        // Restores the food the caller passed in, undoing the null food posted
                        // before the request; skipped when the race did not change, since no null
                        // was posted then.
                        if (hasBreedRaceChange) {
                            EventBusUtil.getInstance().getCommonEventBus().post(new AccountPetFoodChangeEvent(petId, petFoodBean));
                        }
                        callError(controller, exception);
                    } catch (Exception exception) {
                        pet.breed = oldBreed;
                        account.setPets(pets);
                        account.updateToLoginAccount();
                        EventBusUtil.getInstance().getCommonEventBus().post(new AccountPetInfoChangeEvent());
                        if (hasBreedRaceChange) {
                            EventBusUtil.getInstance().getCommonEventBus().post(new AccountPetFoodChangeEvent(petId, petFoodBean));
                        }
                        callError(controller, new ClientException(PetStringUtil.getString(R.string.pet_text_2340)));
                    }
                }
            }
        });
        return controller;
    }

    /**
     * Changes the pet's icon URL with the same optimistic update and rollback as the other field
     * edits.
     */
    public Controller updatePetIcon(final Account account, final long petId, final String iconUrl, Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                List<PetBean> pets = account.getPets();
                PetBean pet = null;
                for (PetBean p : pets) {
                    if (p.id == petId) {
                        pet = p;
                    }
                }
                if (pet == null) {
                    callError(controller, new ClientException(PetStringUtil.getString(R.string.pet_text_2339)));
                } else {
                    // The old URL is kept so that a failed request restores the previous picture
                    // locally.
                    String oldAvatar = pet.icon;
                    try {
                        pet.icon = iconUrl;
                        account.setPets(pets);
                        account.updateToLoginAccount();
                        EventBusUtil.getInstance().getCommonEventBus().post(new AccountPetInfoChangeEvent());
                        account.getHttpStoreManager().getStore(HttpPetStore.class).updatePetIcon(controller.getTag(), petId, iconUrl);
                        callNext(controller, true);
                        callComplete(controller);
                    } catch (ClientException exception) {
                        pet.icon = oldAvatar;
                        account.setPets(pets);
                        account.updateToLoginAccount();
                        EventBusUtil.getInstance().getCommonEventBus().post(new AccountPetInfoChangeEvent());
                        callError(controller, exception);
                    } catch (Exception exception) {
                        pet.icon = oldAvatar;
                        account.setPets(pets);
                        account.updateToLoginAccount();
                        EventBusUtil.getInstance().getCommonEventBus().post(new AccountPetInfoChangeEvent());
                        callError(controller, new ClientException(PetStringUtil.getString(R.string.pet_text_2340)));
                    }
                }
            }
        });
        return controller;
    }

    /**
     * Changes the birthday; the caller passes a yyyy-MM-dd string, stored locally as epoch
     * milliseconds and sent to the server as the original string.
     */
    public Controller updatePetBirthday(final Account account, final long petId, final String birthday, Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                List<PetBean> pets = account.getPets();
                PetBean pet = null;
                // Unlike the name, gender, breed and icon edits, this search stops at the first
                // pet with the id.
                for (PetBean p : pets) {
                    if (p.id == petId) {
                        pet = p;
                        break;
                    }
                }
                if (pet == null) {
                    callError(controller, new ClientException(PetStringUtil.getString(R.string.pet_text_2339)));
                } else {
                    // Kept in milliseconds, the same form as pet.birthday, for the rollback.
                    long oldBirthday = pet.birthday;
                    try {
                        // A new SimpleDateFormat is built on each call and uses the device's
                        // default time zone, so the stored value is local midnight of that day; a
                        // string it cannot parse throws ParseException before anything is changed,
                        // and the generic catch reports pet_text_2340.
                        pet.birthday = new SimpleDateFormat("yyyy-MM-dd").parse(birthday).getTime();
                        account.setPets(pets);
                        account.updateToLoginAccount();
                        EventBusUtil.getInstance().getCommonEventBus().post(new AccountPetInfoChangeEvent());
                        account.getHttpStoreManager().getStore(HttpPetStore.class).updatePetBirthday(controller.getTag(), petId, birthday);
                        callNext(controller, true);
                        callComplete(controller);
                        // Posted only after a confirmed birthday change, after the listener has
                        // been told of success.
                        EventBusUtil.getInstance().getCommonEventBus().post(new PetNoticeDeleteEvent(petId));
                    } catch (ClientException exception) {
                        pet.birthday = oldBirthday;
                        account.setPets(pets);
                        account.updateToLoginAccount();
                        EventBusUtil.getInstance().getCommonEventBus().post(new AccountPetInfoChangeEvent());
                        callError(controller, exception);
                    } catch (Exception exception) {
                        pet.birthday = oldBirthday;
                        account.setPets(pets);
                        account.updateToLoginAccount();
                        EventBusUtil.getInstance().getCommonEventBus().post(new AccountPetInfoChangeEvent());
                        callError(controller, new ClientException(PetStringUtil.getString(R.string.pet_text_2340)));
                    }
                }
            }
        });
        return controller;
    }

    /**
     * Changes the pet's food through runCommandController; the food is not stored on the account
     * here, only announced through AccountPetFoodChangeEvent.
     */
    public Controller updatePetFood(final Account account, final long petId, final PetFoodBean oldFood, final PetFoodBean newFood, Listener<Boolean> listener) {
        return runCommandController(account, listener, new ControllerRunnable<Boolean>() {
            @Override
            public Boolean run(Controller controller) {
                // The server's boolean result becomes the listener's value, so false reaches the
                // listener as a result, not as an error.
                return account.getHttpStoreManager().getStore(HttpPetStore.class).updatePetFood(controller.getTag(), petId, newFood.id);
            }

            @Override
            public void onPreRun(Controller controller) {
                super.onPreRun(controller);
                // Announces newFood before the request runs, so the screen shows the change at
                // once.
                EventBusUtil.getInstance().getCommonEventBus().post(new AccountPetFoodChangeEvent(petId, newFood));
            }

            @Override
            public void onPreError(Controller controller, ClientException exception) {
                super.onPreError(controller, exception);
                // On error, oldFood from the caller is announced again to undo the early
                // announcement; the caller must pass the food that was showing before.
                EventBusUtil.getInstance().getCommonEventBus().post(new AccountPetFoodChangeEvent(petId, oldFood));
            }
        }, R.string.pet_text_2340);
    }

    /**
     * Changes the weight optimistically, announcing it with AccountPetWeightChangeEvent instead of
     * the general info-change event.
     */
    public Controller updatePetWeight(final Account account, final long petId, final float oldWeight, final float newWeight, Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncThreadWithHttp(new Runnable() {
            @Override
            public void run() {
                List<PetBean> pets = account.getPets();
                PetBean pet = null;
                for (PetBean p : pets) {
                    if (p.id == petId) {
                        pet = p;
                        break;
                    }
                }
                if (pet == null) {
                    callError(controller, new ClientException(PetStringUtil.getString(R.string.pet_text_2339)));
                } else {
                    // This local, read from pet.weightRecord, shadows the oldWeight parameter, so
                    // the rollback uses the value stored on the pet and not the argument.
                    float oldWeight = pet.weightRecord;
                    try {
                        pet.weightRecord = newWeight;
                        account.setPets(pets);
                        account.updateToLoginAccount();
                        // Listeners get the pet id and new weight directly, so they do not need to
                        // re-read the account.
                        EventBusUtil.getInstance().getCommonEventBus().post(new AccountPetWeightChangeEvent(petId, newWeight));
                        // On failure both catch blocks restore the weight, save again and post a
                        // second weight event with the old value.
                        account.getHttpStoreManager().getStore(HttpPetStore.class).updatePetWeight(controller.getTag(), petId, newWeight);
                        callNext(controller, true);
                        callComplete(controller);
                    } catch (ClientException exception) {
                        pet.weightRecord = oldWeight;
                        account.setPets(pets);
                        account.updateToLoginAccount();
                        EventBusUtil.getInstance().getCommonEventBus().post(new AccountPetWeightChangeEvent(petId, oldWeight));
                        callError(controller, exception);
                    } catch (Exception exception) {
                        pet.weightRecord = oldWeight;
                        account.setPets(pets);
                        account.updateToLoginAccount();
                        EventBusUtil.getInstance().getCommonEventBus().post(new AccountPetWeightChangeEvent(petId, oldWeight));
                        callError(controller, new ClientException(PetStringUtil.getString(R.string.pet_text_2340)));
                    }
                }
            }
        });
        return controller;
    }

    /**
     * Fetches the race list from the server through runDataController, with both cache flags set
     * to isNeedCache and the key "PetRaces".
     */
    public Controller getPetRaces(final Account account, boolean isNeedCache, Listener<GetPetRacesBean> listener) {
        // The key has no language part, so a cached race list is not split by language, unlike the
        // asset-based overload below.
        return runDataController(new ControllerCacheParams(isNeedCache, isNeedCache, "PetRaces"),
                account, listener, new ControllerRunnable<GetPetRacesBean>() {
                    @Override
                    public GetPetRacesBean run(Controller controller) {
                        return account.getHttpStoreManager().getStore(HttpPetStore.class).getPetRaces(controller.getTag());
                    }
                });
    }

    /**
     * Loads the race list for the account's language from bundled assets, using the memory cache
     * first.
     */
    public Controller getPetRaces(final Account account, Listener<GetPetRacesBean> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        // The body runs through runToAsyncCommandQueueWithIO, and the controller is returned once
        // the work is handed over, not after it finishes.
        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                // The language code picks both the cache key and the asset folder, so switching
                // language loads a separate list.
                String lan = LanguageUtil.getCurrentLanguage(account);
                GetPetRacesBean petRacesBean = getPetRacesFromMemory(lan);
                // Only a cache miss reads the asset file; getPetRacesSync also fills the cache for
                // the next call.
                if (petRacesBean == null) {
                    petRacesBean = getPetRacesSync(lan);
                }
                // getPetRacesSync returns an empty bean on exceptions, so this error branch only
                // handles a null result from the parser.
                if (petRacesBean != null) {
                    callNext(controller, petRacesBean);
                    callComplete(controller);
                } else {
                    callError(controller, new ClientException());
                }
            }
        });
        return controller;
    }

    /**
     * Reads petRaces.json from the language folder and parses it with Gson; on success the bean is
     * cached, and on any exception the stack trace is printed and an empty, uncached bean is
     * returned.
     */
    private GetPetRacesBean getPetRacesSync(String lan) {
        try {
            String file;
            // Only "en" and "zh-tw" have their own folders; any other code, including null, falls
            // back to "breeds/".
            if ("en".equals(lan)) {
                file = "breeds-en/";
            } else if ("zh-tw".equals(lan)) {
                file = "breeds-zh-rTW/";
            } else {
                file = "breeds/";
            }
            file = file + "petRaces.json";
            // readAllBytesAndClose closes the asset stream; new String uses the platform default
            // charset, which is UTF-8 on Android.
            String str = new String(IoUtils.readAllBytesAndClose(BaseApplication.app.getAssets().open(file)));
            TypeToken<GetPetRacesBean> typeToken = new TypeToken<GetPetRacesBean>() {
            };
            // The text is trimmed first, so leading or trailing whitespace in the asset does not
            // reach the parser.
            GetPetRacesBean bean = GsonUtils.getInstance().parse(typeToken.getType(), str.trim());
            // The cache is written only after a successful parse, so a failed read is tried again
            // on the next call instead of being cached.
            savePetRacesToMemory(bean, lan);
            return bean;
        } catch (Exception e) {
            e.printStackTrace();
            return new GetPetRacesBean();
        }
    }

    /**
     * Same as getPetRacesSync but for one race's breeds, read from a file named by the race id.
     */
    private GetPetBreedsBean getPetBreedsSync(int raceId, String lan) {
        try {
            String file;
            if ("en".equals(lan)) {
                file = "breeds-en/";
            } else if ("zh-tw".equals(lan)) {
                file = "breeds-zh-rTW/";
            } else {
                file = "breeds/";
            }
            // Example: language "en" and raceId 3 give "breeds-en/3.json"; an id without an asset
            // ends in the empty-bean fallback.
            file = file + raceId + ".json";
            String str = new String(IoUtils.readAllBytesAndClose(BaseApplication.app.getAssets().open(file)));
            TypeToken<GetPetBreedsBean> typeToken = new TypeToken<GetPetBreedsBean>() {
            };
            GetPetBreedsBean bean = GsonUtils.getInstance().parse(typeToken.getType(), str.trim());
            // Cached per language and race, so each race file is read at most once per cache
            // lifetime if parsing succeeds.
            savePetBreedsToMemory(raceId, lan, bean);
            return bean;
        } catch (Exception e) {
            e.printStackTrace();
            return new GetPetBreedsBean();
        }
    }

    /**
     * Key is the fixed prefix plus the language code, for example
     * "PetController.petRacesFromMemoryen"; a miss returns null, which the caller checks.
     */
    private GetPetRacesBean getPetRacesFromMemory(String lan) {
        return (GetPetRacesBean) HttpMemoryCacheManager.getInstance().get("PetController.petRacesFromMemory" + lan);
    }

    /**
     * Key joins the language and the race id with no separator, for example "en" and 3 give
     * "PetController.petBreedsFromMemoryen3".
     */
    private GetPetBreedsBean getPetBreedsFromMemory(int raceId, String lan) {
        return (GetPetBreedsBean) HttpMemoryCacheManager.getInstance().get("PetController.petBreedsFromMemory" + lan + raceId);
    }

    /**
     * Must build the same key as getPetRacesFromMemory, or saved beans would never be found.
     */
    private void savePetRacesToMemory(GetPetRacesBean getPetRacesBean, String lan) {
        HttpMemoryCacheManager.getInstance().save("PetController.petRacesFromMemory" + lan, getPetRacesBean);
    }

    /**
     * Must match the key format in getPetBreedsFromMemory: prefix, then language, then race id.
     */
    private void savePetBreedsToMemory(int raceId, String lan, GetPetBreedsBean getPetBreedsBean) {
        HttpMemoryCacheManager.getInstance().save("PetController.petBreedsFromMemory" + lan + raceId, getPetBreedsBean);
    }

    /**
     * Asset-backed breed list for one race in the account's language: memory cache first, then the
     * asset file, the same flow as the asset-based getPetRaces.
     */
    public Controller getPetBreeds(final Account account, final int raceId, Listener<GetPetBreedsBean> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                String lan = LanguageUtil.getCurrentLanguage(account);
                GetPetBreedsBean petBreedsBean = getPetBreedsFromMemory(raceId, lan);
                if (petBreedsBean == null) {
                    petBreedsBean = getPetBreedsSync(raceId, lan);
                }
                if (petBreedsBean != null) {
                    callNext(controller, petBreedsBean);
                    callComplete(controller);
                } else {
                    callError(controller, new ClientException());
                }
            }
        });
        return controller;
    }

    /**
     * Fetches breeds from the server; the cache key holds the race id and type, so each pair is
     * cached on its own.
     */
    public Controller getPetBreeds(final Account account, boolean isNeedCache, final int raceId, final int type, Listener<GetPetBreedsBean> listener) {
        // Both boolean cache flags get the same isNeedCache value in this and the other data
        // fetches below.
        return runDataController(new ControllerCacheParams(isNeedCache, isNeedCache, "PetBreeds", raceId, type),
                account, listener, new ControllerRunnable<GetPetBreedsBean>() {
                    @Override
                    public GetPetBreedsBean run(Controller controller) {
                        return account.getHttpStoreManager().getStore(HttpPetStore.class).getPetBreeds(controller.getTag(), raceId, type);
                    }
                });
    }

    /**
     * Fetches the hot breeds for one race from the server, cached by race id.
     */
    public Controller getHotPetBreeds(final Account account, boolean isNeedCache, final int raceId, Listener<GetHotPetBreedsBean> listener) {
        return runDataController(new ControllerCacheParams(isNeedCache, isNeedCache, "HotPetRaces", raceId),
                account, listener, new ControllerRunnable<GetHotPetBreedsBean>() {
                    @Override
                    public GetHotPetBreedsBean run(Controller controller) {
                        return account.getHttpStoreManager().getStore(HttpPetStore.class).getHotPetBreeds(controller.getTag(), raceId);
                    }
                });
    }

    /**
     * Fetches one pet's detail from the server, cached per pet id when isNeedCache is true.
     */
    public Controller getPetDetail(final Account account, boolean isNeedCache, final long petId, Listener<GetPetDetailBean> listener) {
        return runDataController(new ControllerCacheParams(isNeedCache, isNeedCache, "PetDetail", petId),
                account, listener, new ControllerRunnable<GetPetDetailBean>() {
                    @Override
                    public GetPetDetailBean run(Controller controller) {
                        return account.getHttpStoreManager().getStore(HttpPetStore.class).getPetDetail(controller.getTag(), petId);
                    }

                    // Only calls the parent, so the detail is not copied into the account's pet
                    // list.
                    @Override
                    public void onPostRun(Controller controller, GetPetDetailBean result) {
                        super.onPostRun(controller, result);
                    }
                });
    }

    /**
     * Fetches the food list for a race, with the race id in the cache key so lists for different
     * races stay apart.
     */
    public Controller getPetFoodList(final Account account, boolean isNeedCache, final int raceId, Listener<GetPetFoodListBean> listener) {
        return runDataController(new ControllerCacheParams(isNeedCache, isNeedCache, "PetFoodList", raceId),
                account, listener, new ControllerRunnable<GetPetFoodListBean>() {
                    @Override
                    public GetPetFoodListBean run(Controller controller) {
                        return account.getHttpStoreManager().getStore(HttpPetStore.class).getPetFoodList(controller.getTag(), raceId);
                    }
                });
    }

    /**
     * Fetches one food's detail; the null cache params mean no cache settings are passed, unlike
     * the other data fetches.
     */
    public Controller getPetFoodDetail(final Account account, final int petFoodId, Listener<PetFoodBean> listener) {
        // Cache params are null here, so no cache key is built for food details.
        return runDataController(null, account, listener, new ControllerRunnable<PetFoodBean>() {
            @Override
            public PetFoodBean run(Controller controller) {
                return account.getHttpStoreManager().getStore(HttpPetStore.class).getPetFoodDetail(controller.getTag(), petFoodId);
            }
        });
    }

    /**
     * Fetches the pet list for a user id, cached per uid.
     */
    public Controller getUserPets(final Account account, boolean isNeedCache, final long uid, Listener<PetListBean> listener) {
        return runDataController(new ControllerCacheParams(isNeedCache, isNeedCache, "UserPets", uid),
                account, listener, new ControllerRunnable<PetListBean>() {
                    @Override
                    public PetListBean run(Controller controller) {
                        return account.getHttpStoreManager().getStore(HttpPetStore.class).userPets(controller.getTag(), uid);
                    }

                    @Override
                    public void onPostRun(Controller controller, PetListBean result) {
                        super.onPostRun(controller, result);
                        // The fetched pets replace the pets of the account passed in, whatever uid
                        // was asked for, and are then saved into the logged-in account.
                        account.setPets(result.pets);
                        account.updateToLoginAccount();
                    }
                });
    }

    /**
     * Holder class for lazy initialisation; INSTANCE is built only when getInstance first touches
     * this class.
     */
    private static class SingletonHolder {
        public static final PetController INSTANCE = new PetController();
    }
}
