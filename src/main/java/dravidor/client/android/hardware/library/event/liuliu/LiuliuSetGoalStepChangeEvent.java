/*
 * Holds one int goal, stored unchanged with no range check.
 */
package dravidor.client.android.hardware.library.event.liuliu;

public class LiuliuSetGoalStepChangeEvent {

    public int goal;

    public LiuliuSetGoalStepChangeEvent(int goal){
        this.goal = goal;
    }
}
