package com.twilio.chat;

/**
 * Stand-in for Twilio Programmable Chat's Channel (com.twilio:chat-android is not served by a registry):
 * only what the app's peers use.
 */
public class Channel {

	/** The SDK's reason for an update; the peers only pass it on. */
	public enum UpdateReason {
	}
}
