/*
 * Record of one program; its id joins channelId and start as text, e.g. "7" and 1000 give "71000",
 * and is cached.
 */
package com.solmevo.crystaltv;

public class GuideItem implements java.io.Serializable {
	String title;
	String subtitle;
	
	public String channelId;
	long start;
	long finish;	
	private String id;

	@Override
	public String toString() {
		return title != null ? title : super.toString();
	}
	
	String getId() {
		if (id == null) {
			id = channelId + start;
		}
			
		return id;
	}
}
