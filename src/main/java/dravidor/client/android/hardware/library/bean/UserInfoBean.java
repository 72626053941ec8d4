/*
 * Bundles a UserBean with a pet list, serializes itself to JSON through GsonUtils, and delegates
 * isMe to the user, which must be non-null.
 */
package dravidor.client.android.hardware.library.bean;

import callara.client.android.support.GsonUtils;

import java.io.Serializable;
import java.util.List;

/**
 * 用户的所有信息
 */

public class UserInfoBean implements Serializable{
    private static final long serialVersionUID = -5612958383128209843L;

    public UserBean user;
    public List<PetBean> pets;

    public String toJsonString() {
        return GsonUtils.getInstance().parseIfNull(this);
    }


    public boolean isMe(){
        return user.isMe();
    }

}
