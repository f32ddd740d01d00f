/*
 * Holds one ranked person: id, rank text, name, picture URL and the JSON timeline of their events,
 * all fixed at construction.
 */
package com.it7.toplikers;

import org.json.JSONArray;

public class Liker {

	private final String id;
	private final String position;
	private final String name;
	private final String imageUrl;
	private final JSONArray timeline;

	public Liker(String id, String position, String name, String imageUrl, JSONArray timeline) {
		this.id = id;
		// position is the rank as shown in the list, such as "2.".
		this.position = position;
		this.name = name;
		this.imageUrl = imageUrl;
		this.timeline = timeline;
	}

	public String getPosition() {
		return position;
	}

	public String getName() {
		return name;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public JSONArray getTimeline() {
		return timeline;
	}
}
