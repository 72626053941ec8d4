/*
 * Carries an int error code and its message text, both stored as given and publicly readable.
 */
package dravidor.client.android.hardware.library.event.pay;

public class PayFailEvent {

    public int errorCode;
    public String errorMsg;

    public PayFailEvent(int errorCode,String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }
}
