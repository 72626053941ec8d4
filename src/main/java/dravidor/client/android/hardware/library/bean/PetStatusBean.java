/*
 * Holds a pet status with an id, name, icon and a type code.
 */
package dravidor.client.android.hardware.library.bean;

public class PetStatusBean {

	public int id; // 1-高兴，2-烦躁
	public String name;
	public String icon;
	public int type; // 0--原有宠物状态，1--用户心愿人生事件影响的宠物状态
}
