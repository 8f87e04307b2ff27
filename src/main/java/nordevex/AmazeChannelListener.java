/*
 * Receives Twilio Chat channel events and hands each one to a managed peer object in the Mono
 * runtime: members added, deleted or updated, messages added, deleted or updated, synchronization
 * changes, and typing start and end. The static block binds the native methods to the managed type
 * when the class loads, before any instance exists. The constructor then creates the matching
 * managed peer. Each public callback passes its arguments unchanged to a private native method
 * whose body runs on the managed side, and refList lets the runtime keep other Java objects
 * reachable through this one.
 */
package nordevex;

public class AmazeChannelListener
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.twilio.chat.ChannelListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each newline-terminated entry names a native method, its JNI signature, the managed
		// handler getter and the invoker type that implements it. The trailing empty string only
		// closes the concatenation. An entry that does not match a native declaration below by
		// name and signature leaves that method unbound.
		__md_methods = 
			"n_onMemberAdded:(Lcom/twilio/chat/Member;)V:GetOnMemberAdded_Lcom_twilio_chat_Member_Handler:Com.Twilio.Chat.IChannelListenerInvoker, Twilio.Chat.Android\n" +
			"n_onMemberDeleted:(Lcom/twilio/chat/Member;)V:GetOnMemberDeleted_Lcom_twilio_chat_Member_Handler:Com.Twilio.Chat.IChannelListenerInvoker, Twilio.Chat.Android\n" +
			"n_onMemberUpdated:(Lcom/twilio/chat/Member;Lcom/twilio/chat/Member$UpdateReason;)V:GetOnMemberUpdated_Lcom_twilio_chat_Member_Lcom_twilio_chat_Member_UpdateReason_Handler:Com.Twilio.Chat.IChannelListenerInvoker, Twilio.Chat.Android\n" +
			"n_onMessageAdded:(Lcom/twilio/chat/Message;)V:GetOnMessageAdded_Lcom_twilio_chat_Message_Handler:Com.Twilio.Chat.IChannelListenerInvoker, Twilio.Chat.Android\n" +
			"n_onMessageDeleted:(Lcom/twilio/chat/Message;)V:GetOnMessageDeleted_Lcom_twilio_chat_Message_Handler:Com.Twilio.Chat.IChannelListenerInvoker, Twilio.Chat.Android\n" +
			"n_onMessageUpdated:(Lcom/twilio/chat/Message;Lcom/twilio/chat/Message$UpdateReason;)V:GetOnMessageUpdated_Lcom_twilio_chat_Message_Lcom_twilio_chat_Message_UpdateReason_Handler:Com.Twilio.Chat.IChannelListenerInvoker, Twilio.Chat.Android\n" +
			"n_onSynchronizationChanged:(Lcom/twilio/chat/Channel;)V:GetOnSynchronizationChanged_Lcom_twilio_chat_Channel_Handler:Com.Twilio.Chat.IChannelListenerInvoker, Twilio.Chat.Android\n" +
			"n_onTypingEnded:(Lcom/twilio/chat/Channel;Lcom/twilio/chat/Member;)V:GetOnTypingEnded_Lcom_twilio_chat_Channel_Lcom_twilio_chat_Member_Handler:Com.Twilio.Chat.IChannelListenerInvoker, Twilio.Chat.Android\n" +
			"n_onTypingStarted:(Lcom/twilio/chat/Channel;Lcom/twilio/chat/Member;)V:GetOnTypingStarted_Lcom_twilio_chat_Channel_Lcom_twilio_chat_Member_Handler:Com.Twilio.Chat.IChannelListenerInvoker, Twilio.Chat.Android\n" +
			"";
		// Runs once at class load, so every native method below is bound before the first channel
		// callback can arrive.
		mono.android.Runtime.register ("Mazure.Droid.AmazeChannelListener, Mazure.Android", AmazeChannelListener.class, __md_methods);
	}


	public AmazeChannelListener ()
	{
		super ();
		// Only the exact class activates its managed peer here, because a Java subclass's own
		// constructor activates its own type and a second activation would create a second peer.
		// The empty second argument selects a managed constructor with no parameters.
		if (getClass () == AmazeChannelListener.class)
			mono.android.TypeManager.Activate ("Mazure.Droid.AmazeChannelListener, Mazure.Android", "", this, new java.lang.Object[] {  });
	}


	/**
	 * No work happens in Java, so the managed handler receives the same Member reference the
	 * channel passed in.
	 */
	public void onMemberAdded (com.twilio.chat.Member member)
	{
		n_onMemberAdded (member);
	}

	private native void n_onMemberAdded (com.twilio.chat.Member member);


	public void onMemberDeleted (com.twilio.chat.Member member)
	{
		n_onMemberDeleted (member);
	}

	private native void n_onMemberDeleted (com.twilio.chat.Member member);


	/**
	 * The reason is passed through so the managed side can tell what kind of update this is.
	 */
	public void onMemberUpdated (com.twilio.chat.Member member, com.twilio.chat.Member.UpdateReason reason)
	{
		n_onMemberUpdated (member, reason);
	}

	private native void n_onMemberUpdated (com.twilio.chat.Member member, com.twilio.chat.Member.UpdateReason reason);


	public void onMessageAdded (com.twilio.chat.Message message)
	{
		n_onMessageAdded (message);
	}

	private native void n_onMessageAdded (com.twilio.chat.Message message);


	public void onMessageDeleted (com.twilio.chat.Message message)
	{
		n_onMessageDeleted (message);
	}

	private native void n_onMessageDeleted (com.twilio.chat.Message message);


	public void onMessageUpdated (com.twilio.chat.Message message, com.twilio.chat.Message.UpdateReason reason)
	{
		n_onMessageUpdated (message, reason);
	}

	private native void n_onMessageUpdated (com.twilio.chat.Message message, com.twilio.chat.Message.UpdateReason reason);


	public void onSynchronizationChanged (com.twilio.chat.Channel channel)
	{
		n_onSynchronizationChanged (channel);
	}

	private native void n_onSynchronizationChanged (com.twilio.chat.Channel channel);


	public void onTypingEnded (com.twilio.chat.Channel channel, com.twilio.chat.Member member)
	{
		n_onTypingEnded (channel, member);
	}

	private native void n_onTypingEnded (com.twilio.chat.Channel channel, com.twilio.chat.Member member);


	public void onTypingStarted (com.twilio.chat.Channel channel, com.twilio.chat.Member member)
	{
		n_onTypingStarted (channel, member);
	}

	private native void n_onTypingStarted (com.twilio.chat.Channel channel, com.twilio.chat.Member member);

	/**
	 * Stays null until the first reference is added, so a peer that never needs one allocates no
	 * list.
	 */
	private java.util.ArrayList refList;
	/**
	 * Holds a strong Java reference to obj, keeping it reachable as long as this object is, until
	 * monodroidClearReferences runs. Adding the same object twice stores two entries.
	 */
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Empties the list but keeps it allocated for later adds; before the first add it does
	 * nothing.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
