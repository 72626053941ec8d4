/*
 * Holds one chart point: its height fraction and display text.
 */
package dravidor.client.android.hardware.ui.bowl.view;

public class SimpleChartBean {
    //百分比
    public float percent;
    //显示文本
    public String value;
}
