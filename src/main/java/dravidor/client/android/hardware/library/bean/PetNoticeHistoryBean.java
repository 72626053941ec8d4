/*
 * Records a past pet reminder: its type, last and next times, a notice-day count, immune brand and
 * stage codes, and two finish times.
 */
package dravidor.client.android.hardware.library.bean;

import java.io.Serializable;

public class PetNoticeHistoryBean implements Serializable {

	private static final long serialVersionUID = -1708190263549367871L;

	public long petId;
	public int type;
	public long lastTime;
	public long nextTime;
	public int noticeDay;

	public int immuneBrand;
	public int immuneStage;
	public long lastFinishTime;
	public long agoFinishTime;

}
