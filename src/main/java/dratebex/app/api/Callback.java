/*
 * Single-method receiver that QueryFactory hands each finished call's result to.
 */
package dratebex.app.api;

import org.json.JSONObject;

/**
 * Receives the server's JSON reply on the main thread; output is null when no JSON object came.
 */
public interface Callback {
	void afterApi(JSONObject output);
}
