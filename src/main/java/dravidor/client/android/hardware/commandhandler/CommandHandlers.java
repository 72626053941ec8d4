/*
 * Contract for objects that run URL-style commands and may consume back presses.
 */
package dravidor.client.android.hardware.commandhandler;

public interface CommandHandlers {

    boolean executeCommand(String url);

    boolean onBackPressed();
}
