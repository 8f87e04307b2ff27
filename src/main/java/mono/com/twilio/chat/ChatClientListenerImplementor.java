/*
 * Receives chat client events through the com.twilio.chat.ChatClientListener interface and passes
 * each one on, unchanged, to a managed .NET object in the Mono runtime. Every public listener
 * method calls a private native method with the same arguments. Those native methods are linked to
 * managed handlers when the class is initialised: the static block passes the method table in
 * __md_methods to mono.android.Runtime.register. The constructor activates the paired managed
 * object only when this exact class is instantiated. As a mono.android.IGCUserPeer, the class
 * keeps strong references to objects given to monodroidAddReference until monodroidClearReferences
 * empties the list.
 */
package mono.com.twilio.chat;

public class ChatClientListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.twilio.chat.ChatClientListener
{
	
	public ChatClientListenerImplementor ()
	{
		super ();
		// The exact-class check means instances of a Java subclass do not trigger activation here.
		// For this class, TypeManager.Activate creates the managed instance named by the
		// assembly-qualified type string and ties it to this Java object.
		if (getClass () == ChatClientListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Twilio.Chat.IChatClientListenerImplementor, Twilio.Chat.Android", "", this, new java.lang.Object[] {  });
	}
	

	/**
	 * Empties the reference list but keeps the list object itself. A call before any reference was
	 * ever added does nothing, because refList is still null then.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
	
	/**
	 * Created lazily by the first monodroidAddReference call, so it stays null until then.
	 * ArrayList keeps duplicates, so adding the same object twice stores it twice. Access is not
	 * synchronized.
	 */
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}
	

	private native void n_onAddedToChannelNotification (java.lang.String p0);
	
	/**
	 * Every public callback in this class follows the same pattern. It hands its arguments to the
	 * native method with the n_ prefix, whose implementation is the managed handler bound in the
	 * static block. Nothing is checked or changed on the Java side, so null arguments reach the
	 * managed handler as they are.
	 */
	public void onAddedToChannelNotification (java.lang.String p0)
	{
		n_onAddedToChannelNotification (p0);
	}
	

	private native void n_onChannelAdded (com.twilio.chat.Channel p0);
	
	public void onChannelAdded (com.twilio.chat.Channel p0)
	{
		n_onChannelAdded (p0);
	}
	

	private native void n_onChannelDeleted (com.twilio.chat.Channel p0);
	
	public void onChannelDeleted (com.twilio.chat.Channel p0)
	{
		n_onChannelDeleted (p0);
	}
	

	private native void n_onChannelInvited (com.twilio.chat.Channel p0);
	
	public void onChannelInvited (com.twilio.chat.Channel p0)
	{
		n_onChannelInvited (p0);
	}
	

	private native void n_onChannelJoined (com.twilio.chat.Channel p0);
	
	public void onChannelJoined (com.twilio.chat.Channel p0)
	{
		n_onChannelJoined (p0);
	}
	

	private native void n_onChannelSynchronizationChange (com.twilio.chat.Channel p0);
	
	public void onChannelSynchronizationChange (com.twilio.chat.Channel p0)
	{
		n_onChannelSynchronizationChange (p0);
	}
	

	private native void n_onChannelUpdated (com.twilio.chat.Channel p0, com.twilio.chat.Channel.UpdateReason p1);
	
	/**
	 * The channel and its update reason are forwarded in the same order. The order and types must
	 * agree with the JNI signature listed for n_onChannelUpdated in __md_methods.
	 */
	public void onChannelUpdated (com.twilio.chat.Channel p0, com.twilio.chat.Channel.UpdateReason p1)
	{
		n_onChannelUpdated (p0, p1);
	}
	

	private native void n_onClientSynchronization (com.twilio.chat.ChatClient.SynchronizationStatus p0);
	
	public void onClientSynchronization (com.twilio.chat.ChatClient.SynchronizationStatus p0)
	{
		n_onClientSynchronization (p0);
	}
	

	private native void n_onConnectionStateChange (com.twilio.chat.ChatClient.ConnectionState p0);
	
	public void onConnectionStateChange (com.twilio.chat.ChatClient.ConnectionState p0)
	{
		n_onConnectionStateChange (p0);
	}
	

	private native void n_onError (com.twilio.chat.ErrorInfo p0);
	
	public void onError (com.twilio.chat.ErrorInfo p0)
	{
		n_onError (p0);
	}
	

	private native void n_onInvitedToChannelNotification (java.lang.String p0);
	
	public void onInvitedToChannelNotification (java.lang.String p0)
	{
		n_onInvitedToChannelNotification (p0);
	}
	

	private native void n_onNewMessageNotification (java.lang.String p0, java.lang.String p1, long p2);
	
	/**
	 * Passes both strings and the long in order. The entry's signature
	 * (Ljava/lang/String;Ljava/lang/String;J)V describes exactly this parameter list, where J is
	 * the JNI code for long.
	 */
	public void onNewMessageNotification (java.lang.String p0, java.lang.String p1, long p2)
	{
		n_onNewMessageNotification (p0, p1, p2);
	}
	

	private native void n_onNotificationFailed (com.twilio.chat.ErrorInfo p0);
	
	public void onNotificationFailed (com.twilio.chat.ErrorInfo p0)
	{
		n_onNotificationFailed (p0);
	}
	

	private native void n_onNotificationSubscribed ();
	
	/**
	 * Callbacks without arguments, such as this one and the two token callbacks below, only signal
	 * that an event happened; the managed side receives no data with them.
	 */
	public void onNotificationSubscribed ()
	{
		n_onNotificationSubscribed ();
	}
	

	private native void n_onRemovedFromChannelNotification (java.lang.String p0);
	
	public void onRemovedFromChannelNotification (java.lang.String p0)
	{
		n_onRemovedFromChannelNotification (p0);
	}
	

	private native void n_onTokenAboutToExpire ();
	
	public void onTokenAboutToExpire ()
	{
		n_onTokenAboutToExpire ();
	}
	

	private native void n_onTokenExpired ();
	
	public void onTokenExpired ()
	{
		n_onTokenExpired ();
	}
	

	private native void n_onUserSubscribed (com.twilio.chat.User p0);
	
	public void onUserSubscribed (com.twilio.chat.User p0)
	{
		n_onUserSubscribed (p0);
	}
	

	private native void n_onUserUnsubscribed (com.twilio.chat.User p0);
	
	public void onUserUnsubscribed (com.twilio.chat.User p0)
	{
		n_onUserUnsubscribed (p0);
	}
	

	private native void n_onUserUpdated (com.twilio.chat.User p0, com.twilio.chat.User.UpdateReason p1);
	
	/**
	 * User updates carry their reason as a second argument, forwarded together with the user in
	 * the same way as onChannelUpdated.
	 */
	public void onUserUpdated (com.twilio.chat.User p0, com.twilio.chat.User.UpdateReason p1)
	{
		n_onUserUpdated (p0, p1);
	}
	
	/**
	 * A newline-separated table with one entry per native method. Each entry gives four
	 * colon-separated parts: the native name, the JNI signature, the handler getter name and the
	 * managed invoker type. The trailing empty string only closes the concatenation.
	 */
	public static final String __md_methods;
	// Binds the native callbacks above to their managed handlers in the Mono runtime
	static {
		__md_methods = 
			"n_onAddedToChannelNotification:(Ljava/lang/String;)V:GetOnAddedToChannelNotification_Ljava_lang_String_Handler:Com.Twilio.Chat.IChatClientListenerInvoker, Twilio.Chat.Android\n" +
			"n_onChannelAdded:(Lcom/twilio/chat/Channel;)V:GetOnChannelAdded_Lcom_twilio_chat_Channel_Handler:Com.Twilio.Chat.IChatClientListenerInvoker, Twilio.Chat.Android\n" +
			"n_onChannelDeleted:(Lcom/twilio/chat/Channel;)V:GetOnChannelDeleted_Lcom_twilio_chat_Channel_Handler:Com.Twilio.Chat.IChatClientListenerInvoker, Twilio.Chat.Android\n" +
			"n_onChannelInvited:(Lcom/twilio/chat/Channel;)V:GetOnChannelInvited_Lcom_twilio_chat_Channel_Handler:Com.Twilio.Chat.IChatClientListenerInvoker, Twilio.Chat.Android\n" +
			"n_onChannelJoined:(Lcom/twilio/chat/Channel;)V:GetOnChannelJoined_Lcom_twilio_chat_Channel_Handler:Com.Twilio.Chat.IChatClientListenerInvoker, Twilio.Chat.Android\n" +
			"n_onChannelSynchronizationChange:(Lcom/twilio/chat/Channel;)V:GetOnChannelSynchronizationChange_Lcom_twilio_chat_Channel_Handler:Com.Twilio.Chat.IChatClientListenerInvoker, Twilio.Chat.Android\n" +
			"n_onChannelUpdated:(Lcom/twilio/chat/Channel;Lcom/twilio/chat/Channel$UpdateReason;)V:GetOnChannelUpdated_Lcom_twilio_chat_Channel_Lcom_twilio_chat_Channel_UpdateReason_Handler:Com.Twilio.Chat.IChatClientListenerInvoker, Twilio.Chat.Android\n" +
			"n_onClientSynchronization:(Lcom/twilio/chat/ChatClient$SynchronizationStatus;)V:GetOnClientSynchronization_Lcom_twilio_chat_ChatClient_SynchronizationStatus_Handler:Com.Twilio.Chat.IChatClientListenerInvoker, Twilio.Chat.Android\n" +
			"n_onConnectionStateChange:(Lcom/twilio/chat/ChatClient$ConnectionState;)V:GetOnConnectionStateChange_Lcom_twilio_chat_ChatClient_ConnectionState_Handler:Com.Twilio.Chat.IChatClientListenerInvoker, Twilio.Chat.Android\n" +
			"n_onError:(Lcom/twilio/chat/ErrorInfo;)V:GetOnError_Lcom_twilio_chat_ErrorInfo_Handler:Com.Twilio.Chat.IChatClientListenerInvoker, Twilio.Chat.Android\n" +
			"n_onInvitedToChannelNotification:(Ljava/lang/String;)V:GetOnInvitedToChannelNotification_Ljava_lang_String_Handler:Com.Twilio.Chat.IChatClientListenerInvoker, Twilio.Chat.Android\n" +
			"n_onNewMessageNotification:(Ljava/lang/String;Ljava/lang/String;J)V:GetOnNewMessageNotification_Ljava_lang_String_Ljava_lang_String_JHandler:Com.Twilio.Chat.IChatClientListenerInvoker, Twilio.Chat.Android\n" +
			"n_onNotificationFailed:(Lcom/twilio/chat/ErrorInfo;)V:GetOnNotificationFailed_Lcom_twilio_chat_ErrorInfo_Handler:Com.Twilio.Chat.IChatClientListenerInvoker, Twilio.Chat.Android\n" +
			"n_onNotificationSubscribed:()V:GetOnNotificationSubscribedHandler:Com.Twilio.Chat.IChatClientListenerInvoker, Twilio.Chat.Android\n" +
			"n_onRemovedFromChannelNotification:(Ljava/lang/String;)V:GetOnRemovedFromChannelNotification_Ljava_lang_String_Handler:Com.Twilio.Chat.IChatClientListenerInvoker, Twilio.Chat.Android\n" +
			"n_onTokenAboutToExpire:()V:GetOnTokenAboutToExpireHandler:Com.Twilio.Chat.IChatClientListenerInvoker, Twilio.Chat.Android\n" +
			"n_onTokenExpired:()V:GetOnTokenExpiredHandler:Com.Twilio.Chat.IChatClientListenerInvoker, Twilio.Chat.Android\n" +
			"n_onUserSubscribed:(Lcom/twilio/chat/User;)V:GetOnUserSubscribed_Lcom_twilio_chat_User_Handler:Com.Twilio.Chat.IChatClientListenerInvoker, Twilio.Chat.Android\n" +
			"n_onUserUnsubscribed:(Lcom/twilio/chat/User;)V:GetOnUserUnsubscribed_Lcom_twilio_chat_User_Handler:Com.Twilio.Chat.IChatClientListenerInvoker, Twilio.Chat.Android\n" +
			"n_onUserUpdated:(Lcom/twilio/chat/User;Lcom/twilio/chat/User$UpdateReason;)V:GetOnUserUpdated_Lcom_twilio_chat_User_Lcom_twilio_chat_User_UpdateReason_Handler:Com.Twilio.Chat.IChatClientListenerInvoker, Twilio.Chat.Android\n" +
			"";
		// Runs once, when the class is initialised, which happens before any instance exists. The
		// natives are therefore bound before any callback can call them. The type name passed here
		// is the same managed type that the constructor's Activate call uses.
		mono.android.Runtime.register ("Com.Twilio.Chat.IChatClientListenerImplementor, Twilio.Chat.Android", ChatClientListenerImplementor.class, __md_methods);
	}
}
