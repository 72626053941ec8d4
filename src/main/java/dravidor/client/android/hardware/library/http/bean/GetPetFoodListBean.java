/*
 * Wraps a list of PetFoodBean entries under the field foods.
 */
package dravidor.client.android.hardware.library.http.bean;

import java.util.List;

import dravidor.client.android.hardware.library.bean.PetFoodBean;

public class GetPetFoodListBean {
    public List<PetFoodBean> foods;
}
