/*
 * Public-field record for one statistics event, carrying identifiers, timing, platform, event data
 * and a keyValues string.
 */
package dravidor.client.android.hardware.library.bean;

public class StatisticsBean {
    /**
     * Preset to 10002 on every new instance unless overwritten.
     */
    public long code = 10002;

    public long time;

    public int plat;

    public long uid;

    public String trace;

    public String openUuid;

    public int appVersion;

    public int packetId;

    public int eventId;

    public String title;

    public String describ;

    public long ycid;

    public int eventNum;

    public String keyValues;
}
