/*
 * Serializable detail of one pet: the PetBean, its PetFoodBean and a share count. The fixed
 * serialVersionUID keeps the stream identifier from changing when the class is edited.
 */
package dravidor.client.android.hardware.library.http.bean;

import java.io.Serializable;

import dravidor.client.android.hardware.library.bean.PetBean;
import dravidor.client.android.hardware.library.bean.PetFoodBean;

public class GetPetDetailBean implements Serializable {
    private static final long serialVersionUID = 2960386143103551892L;
    public PetBean pet;
    public PetFoodBean food;
    public int shareCount;
}
