/*
 * Pairs an event type, such as like or comment, with its time text.
 */
package com.it7.toplikers;

public class TimelineEvent {

	private final String type;
	private final String time;

	public TimelineEvent(String type, String time) {
		this.type = type;
		this.time = time;
	}

	public String getType() {
		return type;
	}

	public String getTime() {
		return time;
	}
}
