package com.twilio.chat;

/**
 * Stand-in for Twilio Programmable Chat's CallbackListener (com.twilio:chat-android is not served by a registry):
 * only what the app's peers use.
 */
public abstract class CallbackListener<T> {

	public abstract void onSuccess (T result);

	/** Errors are ignored unless a subclass overrides this. */
	public void onError (ErrorInfo errorInfo)
	{
	}
}
