/*
 * Pairs a url string with the File it belongs to.
 */
package dravidor.client.android.hardware.library.bean;

import java.io.File;

public class UploadFileResultBean {
    public String url;
    public File uploadFile;
}
