/*
 * Event carrying a pet id and a user range string for a feed setting.
 */
package dravidor.client.android.hardware.library.event.bowl;

public class FeedSettingEvent {

    public long petId;

    public String userRange;

    public FeedSettingEvent(long petId, String userRange) {
        this.petId = petId;
        this.userRange = userRange;
    }
}
