/*
 * Bridges call-state events from the Twilio Voice Java SDK to a managed peer running under Mono.
 * The static initializer registers six native methods under a managed type name, and the
 * constructor creates the peer. Each Call.Listener callback then passes its arguments unchanged to
 * the matching native method. A lazily created list holds objects added through the IGCUserPeer
 * methods until they are cleared.
 */
package mono.com.twilio.voice;

public class Call_ListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.twilio.voice.Call.Listener
{
/** @hide */
	public static final String __md_methods;
	// Registers the native callback bindings with the Mono runtime
	static {
		// Each newline-terminated entry has four colon-separated fields: the native method name,
		// its JNI signature, the handler getter name, and the invoker type with its assembly. The
		// trailing empty string only closes the concatenation.
		__md_methods = 
			"n_onConnectFailure:(Lcom/twilio/voice/Call;Lcom/twilio/voice/CallException;)V:GetOnConnectFailure_Lcom_twilio_voice_Call_Lcom_twilio_voice_CallException_Handler:Com.Twilio.Voice.Call/IListenerInvoker, Twilio.Voice.Android\n" +
			"n_onConnected:(Lcom/twilio/voice/Call;)V:GetOnConnected_Lcom_twilio_voice_Call_Handler:Com.Twilio.Voice.Call/IListenerInvoker, Twilio.Voice.Android\n" +
			"n_onDisconnected:(Lcom/twilio/voice/Call;Lcom/twilio/voice/CallException;)V:GetOnDisconnected_Lcom_twilio_voice_Call_Lcom_twilio_voice_CallException_Handler:Com.Twilio.Voice.Call/IListenerInvoker, Twilio.Voice.Android\n" +
			"n_onReconnected:(Lcom/twilio/voice/Call;)V:GetOnReconnected_Lcom_twilio_voice_Call_Handler:Com.Twilio.Voice.Call/IListenerInvoker, Twilio.Voice.Android\n" +
			"n_onReconnecting:(Lcom/twilio/voice/Call;Lcom/twilio/voice/CallException;)V:GetOnReconnecting_Lcom_twilio_voice_Call_Lcom_twilio_voice_CallException_Handler:Com.Twilio.Voice.Call/IListenerInvoker, Twilio.Voice.Android\n" +
			"n_onRinging:(Lcom/twilio/voice/Call;)V:GetOnRinging_Lcom_twilio_voice_Call_Handler:Com.Twilio.Voice.Call/IListenerInvoker, Twilio.Voice.Android\n" +
			"";
		// This must run before any n_ method is called, because calling a Java native method with
		// no bound implementation throws UnsatisfiedLinkError.
		mono.android.Runtime.register ("Com.Twilio.Voice.Call+IListenerImplementor, Twilio.Voice.Android", Call_ListenerImplementor.class, __md_methods);
	}


	public Call_ListenerImplementor ()
	{
		// The activation below passes an empty signature and an empty argument array, which
		// matches this no-argument constructor.
		super ();
		// Subclasses activate their own managed peer
		if (getClass () == Call_ListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Twilio.Voice.Call+IListenerImplementor, Twilio.Voice.Android", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onConnectFailure (com.twilio.voice.Call call, com.twilio.voice.CallException exception)
	{
		// Both arguments go to the native side exactly as received, with no null check, and the
		// other five callbacks follow the same one-line pattern.
		n_onConnectFailure (call, exception);
	}

	private native void n_onConnectFailure (com.twilio.voice.Call call, com.twilio.voice.CallException exception);


	@Override
	public void onConnected (com.twilio.voice.Call call)
	{
		n_onConnected (call);
	}

	private native void n_onConnected (com.twilio.voice.Call call);


	@Override
	public void onDisconnected (com.twilio.voice.Call call, com.twilio.voice.CallException exception)
	{
		n_onDisconnected (call, exception);
	}

	private native void n_onDisconnected (com.twilio.voice.Call call, com.twilio.voice.CallException exception);


	@Override
	public void onReconnected (com.twilio.voice.Call call)
	{
		n_onReconnected (call);
	}

	private native void n_onReconnected (com.twilio.voice.Call call);


	@Override
	public void onReconnecting (com.twilio.voice.Call call, com.twilio.voice.CallException exception)
	{
		n_onReconnecting (call, exception);
	}

	private native void n_onReconnecting (com.twilio.voice.Call call, com.twilio.voice.CallException exception);


	@Override
	public void onRinging (com.twilio.voice.Call call)
	{
		n_onRinging (call);
	}

	private native void n_onRinging (com.twilio.voice.Call call);

	/**
	 * The list is created on the first added reference, so a peer that never receives one
	 * allocates nothing.
	 */
	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		// Duplicates are kept, and the list only grows until it is cleared.
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		// Clearing keeps the list object for reuse, and before any add it does nothing.
		if (refList != null)
			refList.clear ();
	}
}
