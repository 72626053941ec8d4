/*
 * Wraps a list of WalkPetBean records in one public field.
 */
package dravidor.client.android.hardware.library.bean;

import java.util.List;

/**
 * 列表
 */

public class WalkPetListBean {
    public List<WalkPetBean> walkPetBeanList;
}
