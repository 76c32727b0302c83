/*
 * QueryFactory wraps it so the take id given to a call comes back beside the reply.
 */
package dratebex.app.api;

import org.json.JSONObject;

/**
 * Like Callback, for calls about one take: takeId is the id that the call was made with.
 */
public interface ChangeTakeCallback {
	void afterApi(long takeId, JSONObject output);
}
