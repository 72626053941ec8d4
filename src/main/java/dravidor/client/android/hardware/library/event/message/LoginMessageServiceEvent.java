/*
 * Carries a single boolean outcome, isSuccess, set at construction and publicly readable.
 */
package dravidor.client.android.hardware.library.event.message;

public class LoginMessageServiceEvent {

    public boolean isSuccess;

    public LoginMessageServiceEvent(boolean isSuccess) {
        this.isSuccess = isSuccess;
    }
}
