/*
 * Holds one int adsType, stored as given with no check on its value.
 */
package dravidor.client.android.hardware.library.event.message;

public class ReceiveAdEvent {

    public int adsType;

    public ReceiveAdEvent(int adsType) {
        this.adsType = adsType;
    }
}
