/*
 * Pairs a resource type with its last update time; the no-argument constructor leaves both at
 * zero.
 */
package dravidor.client.android.hardware.library.bean;

public class UpdateResourceBean {
    public int type;

    public long lastUpdateTime;

    public UpdateResourceBean(){
    }

    public UpdateResourceBean(int type, long lastUpdateTime) {
        this.type = type;
        this.lastUpdateTime = lastUpdateTime;
    }
}
