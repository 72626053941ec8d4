/*
 * Crash record holding the user id, the time, and the exception's title, description and stack
 * trace text.
 */
package dravidor.client.android.hardware.library.statistics;

public class CrashStatistics extends BaseStatistics {

    public long uid;

    public long time;
    /**
     * 异常的标题
     */
    public String title;

    /**
     * 异常的内容描述
     */
    public String describ;

    /**
     * 堆栈跟踪信息
     */
    public String trace;
}
