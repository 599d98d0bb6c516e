/*
 * Offers a static handle method that accepts a JSONObject and returns without using it.
 */
package cn.fenbedex.talkmoment;

import org.json.JSONObject;

public abstract class JsonSink {
	public static void handle(JSONObject jsonObject) {

	}
}
