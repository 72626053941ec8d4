/*
 * Base for paged results, carrying count and a long time; GetImageBean, PetLocationListBean and
 * StepRankListBean extend it.
 */
package dravidor.client.android.hardware.library.http.bean;

public class BasePageBean {
    public int count;
    public long time;
}
