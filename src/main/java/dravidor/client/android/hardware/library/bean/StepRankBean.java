/*
 * Pairs a PetBean with its step count and rank position.
 */
package dravidor.client.android.hardware.library.bean;

/**
 * 步数的排名数据
 */

public class StepRankBean {
    public PetBean pet;
    public int step;
    public int rank;
}
