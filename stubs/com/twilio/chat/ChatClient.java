package com.twilio.chat;

/**
 * Stand-in for Twilio Programmable Chat's ChatClient (com.twilio:chat-android is not served by a registry):
 * only what the app's peers use.
 */
public class ChatClient {

	/** The peers only pass it on. */
	public enum SynchronizationStatus {
	}

	/** The peers only pass it on. */
	public enum ConnectionState {
	}
}
