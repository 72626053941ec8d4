/*
 * Wraps a list of pet weight readings, matching the sample JSON on the class.
 */
package dravidor.client.android.hardware.library.bean;

import java.util.List;

// {"weights": [{"weight":25.53,"time": 1412841600000}...]}
public class BowlPetWeightListBean {
	public List<BowlPetWeightBean> weights;
}
