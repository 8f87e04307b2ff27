package com.twilio.chat;

/**
 * Stand-in for Twilio Programmable Chat's StatusListener (com.twilio:chat-android is not served by a registry):
 * only what the app's peers use.
 */
public abstract class StatusListener {

	public abstract void onSuccess ();

	/** Errors are ignored unless a subclass overrides this. */
	public void onError (ErrorInfo errorInfo)
	{
	}
}
