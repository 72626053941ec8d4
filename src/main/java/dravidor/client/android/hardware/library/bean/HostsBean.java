/*
 * Holds one base host string for each service area, from web and device through to shop and
 * staticmap.
 */
package dravidor.client.android.hardware.library.bean;

public class HostsBean {

	public String web;
	public String device;
	public String upload;
	public String store;
	public String news;
	public String circle;
	public String business;
	public String session;
	public String shop;
	public String staticmap;
}
