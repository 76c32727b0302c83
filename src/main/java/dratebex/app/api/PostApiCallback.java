/*
 * Optional follow-up hook; QueryFactory skips it when it is null.
 */
package dratebex.app.api;

/**
 * Runs on the main thread after the reply has been handed to the call's callback.
 */
public interface PostApiCallback {
	void afterAfterApi();
}
