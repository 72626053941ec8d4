package dravidor.client.android.hardware.library.bean;

import java.util.List;

/**
 * List of pet events.
 */
public class PetEventListBean {

	public List<PetEventBean> events;

}
