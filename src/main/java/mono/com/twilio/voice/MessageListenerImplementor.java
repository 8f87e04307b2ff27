/*
 * Relays incoming call invites and their cancellations from the Twilio Voice SDK to a managed
 * peer. A static block registers the two native handlers, the constructor creates the peer, and
 * each listener method forwards straight to its native counterpart. The reference list works as in
 * the other listener bridges.
 */
package mono.com.twilio.voice;

public class MessageListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.twilio.voice.MessageListener
{
/** @hide */
	public static final String __md_methods;
	// Registers the native callback bindings with the Mono runtime
	static {
		// Two entries are listed, one per MessageListener callback, each with the native name, JNI
		// signature, handler getter and invoker type.
		__md_methods = 
			"n_onCallInvite:(Lcom/twilio/voice/CallInvite;)V:GetOnCallInvite_Lcom_twilio_voice_CallInvite_Handler:Com.Twilio.Voice.IMessageListenerInvoker, Twilio.Voice.Android\n" +
			"n_onCancelledCallInvite:(Lcom/twilio/voice/CancelledCallInvite;Lcom/twilio/voice/CallException;)V:GetOnCancelledCallInvite_Lcom_twilio_voice_CancelledCallInvite_Lcom_twilio_voice_CallException_Handler:Com.Twilio.Voice.IMessageListenerInvoker, Twilio.Voice.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Twilio.Voice.IMessageListenerImplementor, Twilio.Voice.Android", MessageListenerImplementor.class, __md_methods);
	}


	public MessageListenerImplementor ()
	{
		// Activation uses an empty signature and no arguments, matching this constructor.
		super ();
		// Subclasses activate their own managed peer
		if (getClass () == MessageListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Twilio.Voice.IMessageListenerImplementor, Twilio.Voice.Android", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onCallInvite (com.twilio.voice.CallInvite invite)
	{
		n_onCallInvite (invite);
	}

	private native void n_onCallInvite (com.twilio.voice.CallInvite invite);


	@Override
	public void onCancelledCallInvite (com.twilio.voice.CancelledCallInvite invite, com.twilio.voice.CallException exception)
	{
		// The cancelled invite and its exception are passed through unchanged, and nothing here
		// checks either for null.
		n_onCancelledCallInvite (invite, exception);
	}

	private native void n_onCancelledCallInvite (com.twilio.voice.CancelledCallInvite invite, com.twilio.voice.CallException exception);

	/**
	 * The list stays null until the first reference is added.
	 */
	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		// Clearing leaves an empty list in place rather than dropping it.
		if (refList != null)
			refList.clear ();
	}
}
