/*
 * One walk status entry holding only a long time value.
 */
package dravidor.client.android.hardware.library.http.bean;

public class PetWalkStatusBean {
    public long time;
}
