/*
 * Holds activity and sleep totals at normal and deep levels, plus a list of step samples.
 */
package dravidor.client.android.hardware.library.bean;

import java.util.List;

public class LiuliuHealthMonitor {

    public int normalActive;
    public int deepActive;
    public int normalSleep;
    public int deepSleep;
    public List<LiuliuStepBean> steps;

}
