/*
 * Holds one int walkTime, copied as given with no range check.
 */
package dravidor.client.android.hardware.library.event.liuliu;

public class LiuliuUploadWalkEvent {

    public int walkTime;

    public LiuliuUploadWalkEvent(int walkTime){
        this.walkTime = walkTime;
    }
}
