/*
 * Carries no data; its type alone is the signal.
 */
package dravidor.client.android.hardware.library.event.pay;

public class PaySuccessEvent {

    public PaySuccessEvent() {
    }
}
