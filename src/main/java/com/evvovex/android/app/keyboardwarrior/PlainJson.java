/*
 * Mutable holder for a single JSON string, accessed through its getter and setter.
 */
package com.evvovex.android.app.keyboardwarrior;

public class PlainJson {
	String json;

	public String getJson() {
		return json;
	}
	
	public void setJson(String json) {
		this.json = json;
	}

}
