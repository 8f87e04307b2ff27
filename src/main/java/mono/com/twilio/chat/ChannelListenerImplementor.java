/*
 * Forwards every ChannelListener event to a managed implementation through the Mono runtime. Class
 * initialization registers the table of nine native callbacks, and constructing an exact instance
 * activates its managed peer. Each public listener method hands its arguments unchanged to the
 * matching n_ native method and returns nothing. No state is kept between calls except refList.
 */
package mono.com.twilio.chat;


public class ChannelListenerImplementor
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.twilio.chat.ChannelListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each line names a native method with its JNI signature, then the handler accessor and
		// the managed invoker type, all separated by colons; the trailing empty string only ends
		// the concatenation.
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
		// Runs once at class initialization, binding the entries above to this class before any
		// instance exists.
		mono.android.Runtime.register ("Com.Twilio.Chat.IChannelListenerImplementor, Twilio.Chat.Android", ChannelListenerImplementor.class, __md_methods);
	}


	/** @hide */
	public ChannelListenerImplementor ()
	{
		super ();
		// False for subclasses, so only an exact ChannelListenerImplementor activates this managed
		// type here.
		if (getClass () == ChannelListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Twilio.Chat.IChannelListenerImplementor, Twilio.Chat.Android", "", this, new java.lang.Object[] {  });
	}

	/**
	 * Has no Java body; its implementation comes from the registration in the static block.
	 */
	private native void n_onMemberAdded (com.twilio.chat.Member p0);


	public void onMemberAdded (com.twilio.chat.Member p0)
	{
		n_onMemberAdded (p0);
	}

	private native void n_onMemberDeleted (com.twilio.chat.Member p0);


	public void onMemberDeleted (com.twilio.chat.Member p0)
	{
		n_onMemberDeleted (p0);
	}

	private native void n_onMemberUpdated (com.twilio.chat.Member p0, com.twilio.chat.Member.UpdateReason p1);


	/**
	 * Forwards the member together with its update reason; neither argument is checked for null
	 * here.
	 */
	public void onMemberUpdated (com.twilio.chat.Member p0, com.twilio.chat.Member.UpdateReason p1)
	{
		n_onMemberUpdated (p0, p1);
	}

	private native void n_onMessageAdded (com.twilio.chat.Message p0);


	public void onMessageAdded (com.twilio.chat.Message p0)
	{
		n_onMessageAdded (p0);
	}

	private native void n_onMessageDeleted (com.twilio.chat.Message p0);


	public void onMessageDeleted (com.twilio.chat.Message p0)
	{
		n_onMessageDeleted (p0);
	}

	private native void n_onMessageUpdated (com.twilio.chat.Message p0, com.twilio.chat.Message.UpdateReason p1);


	public void onMessageUpdated (com.twilio.chat.Message p0, com.twilio.chat.Message.UpdateReason p1)
	{
		n_onMessageUpdated (p0, p1);
	}

	private native void n_onSynchronizationChanged (com.twilio.chat.Channel p0);


	public void onSynchronizationChanged (com.twilio.chat.Channel p0)
	{
		n_onSynchronizationChanged (p0);
	}

	private native void n_onTypingEnded (com.twilio.chat.Channel p0, com.twilio.chat.Member p1);


	/**
	 * Channel and member are passed in that order, matching the JNI signature registered for
	 * n_onTypingEnded.
	 */
	public void onTypingEnded (com.twilio.chat.Channel p0, com.twilio.chat.Member p1)
	{
		n_onTypingEnded (p0, p1);
	}

	private native void n_onTypingStarted (com.twilio.chat.Channel p0, com.twilio.chat.Member p1);


	public void onTypingStarted (com.twilio.chat.Channel p0, com.twilio.chat.Member p1)
	{
		n_onTypingStarted (p0, p1);
	}

	/**
	 * Created lazily on the first monodroidAddReference call and never reset to null afterwards;
	 * it keeps added objects reachable from Java until cleared.
	 */
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Empties the list but keeps it allocated; does nothing when no reference was ever added.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
