package com.twilio.chat;

/**
 * Stand-in for Twilio Programmable Chat's ChannelListener (com.twilio:chat-android is not served by a registry):
 * only what the app's peers use.
 */
public interface ChannelListener {
	void onMessageAdded (Message message);

	void onMessageUpdated (Message message, Message.UpdateReason reason);

	void onMessageDeleted (Message message);

	void onMemberAdded (Member member);

	void onMemberUpdated (Member member, Member.UpdateReason reason);

	void onMemberDeleted (Member member);

	void onTypingStarted (Channel channel, Member member);

	void onTypingEnded (Channel channel, Member member);

	void onSynchronizationChanged (Channel channel);
}
