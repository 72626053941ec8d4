/*
 * Event with a long date and the int total consumption tied to deleted feeding info.
 */
package dravidor.client.android.hardware.library.event.bowl;

public class FeedInfoDeleteEvent {

    public long date;

    public int totalConsumption;



    public FeedInfoDeleteEvent(long date, int totalConsumption) {
        this.date = date;
        this.totalConsumption = totalConsumption;
    }
}
