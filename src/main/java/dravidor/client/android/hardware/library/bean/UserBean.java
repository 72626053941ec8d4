/*
 * Serializable user profile with pets, birthday and location fields, plus helpers for display.
 * isMe compares uid with the logged-in account from AccountManager, and getDisplayName prefers the
 * note over the nickname. The three icon getters pass the same icon string through different
 * ImageDisplayer size helpers and never return null. Equality rests on uid alone.
 */
package dravidor.client.android.hardware.library.bean;

import android.net.Uri;
import android.text.TextUtils;

import callara.client.android.support.GsonUtils;
import callara.client.android.support.ImageDisplayer;
import callara.client.android.utils.java.UriUtils;

import java.io.Serializable;
import java.util.List;

import dravidor.client.android.hardware.library.account.AccountManager;

public class UserBean implements Serializable {
    public long uid;
    public int gender;
    public String nickName;
    public String icon;
    public List<PetBean> pets;
    public String note;
    public long birthday;
    public int cityId;
    public String cityName;
    public String address;

    public boolean isBoy(){
        // Only gender value 1 gives true; every other value, including the default 0, gives false.
        return gender == 1;
    }

    public boolean isMe() {
        if(AccountManager.getInstance().getLoginAccount().getUid() == uid){
            return true;
        }else {
            return false;
        }
    }

    public String getDisplayName() {
        // A null or empty note falls back to nickName, which may itself be null.
        return TextUtils.isEmpty(note) ? nickName : note;
    }

    public String toJsonString() {
        return GsonUtils.getInstance().parseIfNull(this);
    }


    @Override
    public boolean equals(Object obj) {
        // Only uid is compared, so two beans with different names but the same uid are equal.
        if (obj instanceof UserBean) {
            UserBean u = (UserBean) obj;
            if (u.uid == uid) {
                return true;
            }
        }
        return false;
    }

    public Uri getSmallIconUri() {
        Uri uri = UriUtils.parseUri(ImageDisplayer.getS60PicUrl(icon));
        // A null parse result is replaced by Uri.EMPTY, so callers can use the result without a
        // null check; the same holds for the other two icon getters.
        if (uri == null) {
            uri = Uri.EMPTY;
        }
        return uri;
    }

    public Uri getBigIconUri() {
        Uri uri = UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(icon));
        if (uri == null) {
            uri = Uri.EMPTY;
        }
        return uri;
    }

    public Uri getWebIconUri() {
        Uri uri = UriUtils.parseUri(ImageDisplayer.getS150PicUrl(icon));
        if (uri == null) {
            uri = Uri.EMPTY;
        }
        return uri;
    }

    public String  getIcon() {
        return icon;
    }

    public void setIcon(String icon){
        this.icon=icon;
    }
}
