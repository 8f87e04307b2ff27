package com.twilio.chat.internal;

/**
 * Stand-in for Twilio Programmable Chat's InternalProgressListener (com.twilio:chat-android is not served by a registry):
 * only what the app's peers use.
 */
public interface InternalProgressListener {
	void onStarted ();

	void onProgress (long bytes);

	void onCompleted (String mediaSid);
}
