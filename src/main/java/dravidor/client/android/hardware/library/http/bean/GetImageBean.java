/*
 * Paged result, with count and time from BasePageBean, holding a list of Media entries.
 */
package dravidor.client.android.hardware.library.http.bean;

import java.util.List;

import dravidor.client.android.hardware.library.entity.Media;

public class GetImageBean extends BasePageBean {
    public List<Media> medias;
}
