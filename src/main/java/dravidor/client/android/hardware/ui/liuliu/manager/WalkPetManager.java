/*
 * Keeps the account's walks in progress in preferences, at most one per pet. Every method reloads
 * the list from LiuliuPreferencesStore, so no copy is held in memory. Each write reads, edits and
 * saves inside a synchronized method, so two writes on this instance cannot interleave. Expiry is
 * never stored: callers ask isWalkEnd, which compares the walk's start with server time.
 */
package dravidor.client.android.hardware.ui.liuliu.manager;

import java.util.ArrayList;
import java.util.Iterator;

import dravidor.client.android.hardware.library.BaseApplication;
import dravidor.client.android.hardware.library.account.Account;
import dravidor.client.android.hardware.library.account.AccountManager;
import dravidor.client.android.hardware.library.bean.WalkPetBean;
import dravidor.client.android.hardware.library.bean.WalkPetListBean;
import dravidor.client.android.hardware.library.store.local.sharepre.LiuliuPreferencesStore;

/**
 * The walks in progress of the logged-in account, one per pet, kept in LiuliuPreferencesStore so
 * they survive a restart. A walk ends by itself three hours after it began.
 */
public class WalkPetManager {
    /**
     * Three hours in milliseconds: 3 × 60 × 60 × 1000 = 10,800,000.
     */
    private static final long MAX_WALK_TIME = 3 * 60 * 60 * 1000L;
    private static final WalkPetManager INSTANCE = new WalkPetManager();

    public static WalkPetManager getInstance() {
        return INSTANCE;
    }

    /**
     * No walk counts as ended.
     */
    public static boolean isWalkEnd(WalkPetBean bean) {
        // Uses server time, so changing the device clock does not end a walk. A walk begun at t
        // ends once server time reaches t + 10,800,000.
        return bean == null || BaseApplication.getServerTime() - bean.begin >= MAX_WALK_TIME;
    }

    /**
     * Never returns null and never has a null list: a missing store entry or list is replaced with
     * an empty one.
     */
    private WalkPetListBean load(Account account) {
        WalkPetListBean list = LiuliuPreferencesStore.getWalkPetBeans(account);
        if (list == null) {
            list = new WalkPetListBean();
        }
        if (list.walkPetBeanList == null) {
            list.walkPetBeanList = new ArrayList<>();
        }
        return list;
    }

    /**
     * The first stored walk with a matching pet id wins; null entries are skipped.
     */
    public synchronized WalkPetBean getWalkPetBean(long petId) {
        for (WalkPetBean bean : load(AccountManager.getInstance().getLoginAccount()).walkPetBeanList) {
            if (bean != null && bean.petId == petId) {
                return bean;
            }
        }
        return null;
    }

    /**
     * Starting is the same as saving: any stored walk of the same pet is replaced.
     */
    public void startWalkPet(WalkPetBean bean) {
        saveWalkPet(bean);
    }

    /**
     * Replaces the stored walk of the same pet.
     */
    public synchronized void saveWalkPet(WalkPetBean bean) {
        Account account = AccountManager.getInstance().getLoginAccount();
        // Removing first is what keeps one walk per pet; it also drops any null entries.
        WalkPetListBean list = remove(load(account), bean.petId);
        list.walkPetBeanList.add(bean);
        LiuliuPreferencesStore.saveWalkPetBeans(account, list);
    }

    public synchronized void clearWalkPet(long petId) {
        Account account = AccountManager.getInstance().getLoginAccount();
        LiuliuPreferencesStore.saveWalkPetBeans(account, remove(load(account), petId));
    }

    public synchronized void clearAllWalkPet() {
        LiuliuPreferencesStore.clearWalkPetBeans(AccountManager.getInstance().getLoginAccount());
    }

    /**
     * Edits the given list in place and returns it, removing both null entries and the pet's
     * walks.
     */
    private static WalkPetListBean remove(WalkPetListBean list, long petId) {
        for (Iterator<WalkPetBean> it = list.walkPetBeanList.iterator(); it.hasNext(); ) {
            WalkPetBean bean = it.next();
            if (bean == null || bean.petId == petId) {
                it.remove();
            }
        }
        return list;
    }
}
