/*
 * Holds upload credentials: a target URL, a token and a file id.
 */
package dravidor.client.android.hardware.library.bean;

public class GetUploadTokenBean {

	public String url;
	public String token;
	public String fileId;

}
