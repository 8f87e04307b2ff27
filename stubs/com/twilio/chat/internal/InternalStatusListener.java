package com.twilio.chat.internal;

/**
 * Stand-in for Twilio Programmable Chat's InternalStatusListener (com.twilio:chat-android is not served by a registry):
 * only what the app's peers use.
 */
public interface InternalStatusListener {
	void onSuccess ();

	void onError (com.twilio.chat.ErrorInfo errorInfo);
}
