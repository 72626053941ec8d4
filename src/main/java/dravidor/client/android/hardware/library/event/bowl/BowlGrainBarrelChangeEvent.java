/*
 * Event wrapping the current BowlCurrentFoodBean, stored as given, when the feeder's grain barrel
 * changes.
 */
package dravidor.client.android.hardware.library.event.bowl;

import dravidor.client.android.hardware.library.bean.BowlCurrentFoodBean;

public class BowlGrainBarrelChangeEvent {

    public BowlCurrentFoodBean foodBean;

    public BowlGrainBarrelChangeEvent(BowlCurrentFoodBean bean) {
        foodBean = bean;
    }
}
