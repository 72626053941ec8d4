/*
 * One feed-status entry, identified only by its long day value.
 */
package dravidor.client.android.hardware.library.http.bean;

public class BowlPetFeedStatusBean {
    public long day;
}
