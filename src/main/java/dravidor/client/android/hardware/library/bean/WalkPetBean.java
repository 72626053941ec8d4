/*
 * One pet's record: its id, day walk time, begin and end values, an integer list, time groups and
 * walk time.
 */
package dravidor.client.android.hardware.library.bean;

import java.util.List;

/**
 *
 * 遛遛一天的记录
 */

public class WalkPetBean {

    public long petId;
    public int dayWalkTime;
    public long begin;
    public long end;
    public List<Integer> poos;
    public List<PooTimeListBean> poosTimes;
    public int walkTime;
}
