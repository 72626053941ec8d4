package dravidor.client.android.hardware.library.bean;

import java.util.List;

/**
 * Ad list plus a redirect URL.
 */
public class ConfigureBean {

	public List<String> ads;
	public String redirectUrl;

}
