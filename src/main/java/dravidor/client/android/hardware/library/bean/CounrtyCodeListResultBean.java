package dravidor.client.android.hardware.library.bean;

import java.util.List;

/**
 * Holds the country code list under the CounrtyCodeBeans key.
 */
public class CounrtyCodeListResultBean {

	public List<CounrtyCodeInfoBean> CounrtyCodeBeans;
}
