/*
 * Event carrying a single pet's PetLocationBean, stored by reference as passed to the constructor.
 */
package dravidor.client.android.hardware.library.event.hardware;

import dravidor.client.android.hardware.library.http.bean.PetLocationBean;

public class SocketLocationUpdateEvent {
    public PetLocationBean petLocationBean;

    public SocketLocationUpdateEvent(PetLocationBean petLocationBean) {
        this.petLocationBean  = petLocationBean;
    }
}
