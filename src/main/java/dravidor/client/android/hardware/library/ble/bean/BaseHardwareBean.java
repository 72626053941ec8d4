/*
 * Serializable base for a hardware device identified by a name and an optional MAC address, with
 * mutable synced and timeout flags that start false. Subclasses add their own Bluetooth UUID
 * constants.
 */
package dravidor.client.android.hardware.library.ble.bean;

import java.io.Serializable;

public class BaseHardwareBean implements Serializable{
    private String name;
    private String mac;
    private boolean isSynced;
    private boolean isTimeout;


    /**
     * Leaves mac null until setMac is called.
     */
    public BaseHardwareBean(String name){
        this.name=name;
    }
    public BaseHardwareBean(String name,String mac){
        this.name=name;
        this.mac=mac;
    }

    public String getFormatMac(){
        // Strips colons, so "AA:BB" becomes "AABB"; mac must be set first, otherwise the call
        // throws NullPointerException.
        String formatMac = mac.replaceAll(":", "");
        return formatMac;
    }

    public String getName(){
        return name;
    }
    public void setMac(String mac){
        this.mac=mac;
    }
    public String getMac(){
        return mac;
    }
    public boolean isSynced(){
        return isSynced;
    }
    public void setSynced(boolean b){
        isSynced=b;
    }
    public boolean isTimeout(){
        return isTimeout;
    }
    public void setTimeout(boolean b){
        isTimeout=b;
    }
}
