package com.twilio.chat.internal;

/**
 * Stand-in for Twilio Programmable Chat's InternalCallbackListener (com.twilio:chat-android is not served by a registry):
 * only what the app's peers use.
 */
public interface InternalCallbackListener {
	void onSuccess (Object result);

	void onError (com.twilio.chat.ErrorInfo errorInfo);
}
