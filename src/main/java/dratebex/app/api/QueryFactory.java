/*
 * Sends every server call as one HTTP POST to the configured server URL plus the action name, on a
 * fresh thread per call. Each public method packs its form fields through fields, and post reads
 * the URL, starts the thread, runs request there and posts the result back through a Handler on
 * the main looper. Take calls go through forTake, which binds the take id into a plain Callback.
 * Calls run independently of each other, so replies can arrive in any order.
 */
package dratebex.app.api;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The server's calls. Each sends one POST off the main thread and, back on the main thread, hands
 * the JSON reply (null when none came) to its callback, then calls postApiCallback if one is given.
 */
public class QueryFactory {
	private static final String TAG = "QueryFactory";
	/**
	 * The production server; the "server_url" setting points the calls at another one.
	 */
	public static final String DEFAULT_SERVER_URL = "https://messages.example/api/";

	public static void register(Callback callback, PostApiCallback postApiCallback, String udid) {
		post("register", fields("udid", udid), null, null, callback, postApiCallback);
	}

	public static void getTemplates(Callback callback, PostApiCallback postApiCallback, String udid) {
		post("getTemplates", fields("udid", udid), null, null, callback, postApiCallback);
	}

	public static void savePaidUserData(Callback callback, PostApiCallback postApiCallback, String udid,
			String username, String password) {
		post("savePaidUserData", fields("udid", udid, "username", username, "password", password), null, null,
				callback, postApiCallback);
	}

	public static void saveLiteUserData(Callback callback, PostApiCallback postApiCallback, String udid,
			String email, String name) {
		// Same call with no avatar, so the request goes url-encoded instead of multipart.
		saveLiteUserData(callback, postApiCallback, udid, email, name, null);
	}

	public static void saveLiteUserData(Callback callback, PostApiCallback postApiCallback, String udid,
			String email, String name, File avatar) {
		post("saveLiteUserData", fields("udid", udid, "email", email, "name", name), "avatar", avatar, callback,
				postApiCallback);
	}

	public static void uploadMessage(ChangeTakeCallback callback, PostApiCallback postApiCallback, long takeId,
			String udid, boolean sendConfirmation, boolean hideDate, File take) {
		// Booleans travel as "1" or "0"; the take's file makes this a multipart request.
		post("uploadMessage", fields("udid", udid, "sendConfirmation", sendConfirmation ? "1" : "0", "hideDate",
				hideDate ? "1" : "0"), "take", take, forTake(callback, takeId), postApiCallback);
	}

	public static void getLink(ChangeTakeCallback callback, PostApiCallback postApiCallback, long takeId,
			String udid, long recId, long templateId, String notes) {
		// recId and templateId go as decimal strings; a null notes value is sent as an empty
		// field.
		post("getLink", fields("udid", udid, "recid", String.valueOf(recId), "templateId", String.valueOf(templateId),
				"notes", notes), null, null, forTake(callback, takeId), postApiCallback);
	}

	/**
	 * sendDate is in seconds.
	 */
	public static void sendMessage(ChangeTakeCallback callback, PostApiCallback postApiCallback, long takeId,
			String udid, long recId, long sendDate, String email, String name, long templateId, String notes) {
		post("sendMessage", fields("udid", udid, "recid", String.valueOf(recId), "sendDate", String.valueOf(sendDate),
				"email", email, "name", name, "templateId", String.valueOf(templateId), "notes", notes), null, null,
				forTake(callback, takeId), postApiCallback);
	}

	/**
	 * Captures takeId so the reply reaches the ChangeTakeCallback with the id of the take this
	 * call was made for, even when several calls are in flight.
	 */
	private static Callback forTake(final ChangeTakeCallback callback, final long takeId) {
		return new Callback() {
			@Override
			public void afterApi(JSONObject output) {
				callback.afterApi(takeId, output);
			}
		};
	}

	/**
	 * Takes alternating names and values, so the count must be even; an odd count throws
	 * ArrayIndexOutOfBoundsException at the last name. LinkedHashMap keeps the given order in the
	 * body, and null values become empty strings, e.g. fields("udid", "u1", "notes", null) gives
	 * udid=u1&notes= once url-encoded.
	 */
	private static Map<String, String> fields(String... namesAndValues) {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		for (int i = 0; i < namesAndValues.length; i += 2)
			fields.put(namesAndValues[i], namesAndValues[i + 1] == null ? "" : namesAndValues[i + 1]);
		return fields;
	}

	private static void post(String action, final Map<String, String> fields, final String fileField, final File file,
			final Callback callback, final PostApiCallback postApiCallback) {
		// The setting is read on every call, so a changed server_url applies to the next request;
		// the action is appended directly, so the URL must end with a slash.
		final String url = Utils.app.getPrefs().getString("server_url", DEFAULT_SERVER_URL) + action;
		// Bound to the main looper whatever thread calls post, so callbacks always run on the main
		// thread.
		final Handler mainThread = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final JSONObject output = request(url, fields, fileField, file);
				mainThread.post(new Runnable() {
					@Override
					public void run() {
						// The callback runs before postApiCallback in the same posted task, so the
						// follow-up sees whatever the callback changed.
						callback.afterApi(output);
						if (postApiCallback != null)
							postApiCallback.afterAfterApi();
					}
				});
			}
		}).start();
	}

	/**
	 * Form fields go url-encoded, or as multipart/form-data when a file goes along.
	 */
	private static JSONObject request(String url, Map<String, String> fields, String fileField, File file) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// 15 seconds to connect and 60 to read; a timeout throws and ends as a null reply.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(60000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			// The whole body, file included, is built in memory first so its exact length is known
			// for fixed-length streaming.
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (file == null) {
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				StringBuilder form = new StringBuilder();
				for (Map.Entry<String, String> field : fields.entrySet()) {
					if (form.length() > 0)
						form.append('&');
					// URLEncoder applies form rules, so a space becomes + and & becomes %26 in
					// names and values.
					form.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
							.append(URLEncoder.encode(field.getValue(), "UTF-8"));
				}
				body.write(form.toString().getBytes("UTF-8"));
			} else {
				// Built from the current time in milliseconds; the same string opens each part
				// and, with two trailing dashes, closes the body.
				String boundary = "----dratebex" + System.currentTimeMillis();
				connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
				StringBuilder head = new StringBuilder();
				for (Map.Entry<String, String> field : fields.entrySet()) {
					head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
							.append(field.getKey()).append("\"\r\n\r\n").append(field.getValue()).append("\r\n");
				}
				// The file part follows all text fields, named by fileField and carrying the
				// file's own name.
				head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
						.append(fileField).append("\"; filename=\"").append(file.getName())
						.append("\"\r\nContent-Type: application/octet-stream\r\n\r\n");
				body.write(head.toString().getBytes("UTF-8"));
				copy(new FileInputStream(file), body);
				body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
			}
			connection.setFixedLengthStreamingMode(body.size());
			OutputStream out = connection.getOutputStream();
			body.writeTo(out);
			out.close();
			// Status 400 and above read the error stream, so a JSON error reply still reaches the
			// callback; any failure, including a body that isn't a JSON object, is logged and
			// returns null.
			InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream()
					: connection.getErrorStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			copy(in, reply);
			return new JSONObject(reply.toString("UTF-8"));
		} catch (Exception e) {
			Log.e(TAG, "request to " + url + " failed", e);
			return null;
		}
	}

	/**
	 * Copies until read returns -1 and closes the input even on failure; the output stays open for
	 * the caller.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			for (int len = in.read(buffer); len != -1; len = in.read(buffer))
				out.write(buffer, 0, len);
		} finally {
			in.close();
		}
	}
}
