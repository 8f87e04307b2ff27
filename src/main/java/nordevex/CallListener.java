/*
 * Relays Twilio Voice call lifecycle events to a managed peer in the Mono runtime: ringing,
 * connected, connect failure, reconnecting, reconnected and disconnected. Class loading registers
 * the native methods and the constructor activates the peer. Each callback then passes its Call,
 * and any CallException, straight to a private native method. refList lets the runtime keep Java
 * objects reachable through this listener.
 */
package nordevex;

public class CallListener
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.twilio.voice.Call.Listener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Entries must match the native declarations below in name and JNI signature, or the
		// affected callback has no managed body to reach.
		__md_methods = 
			"n_onConnectFailure:(Lcom/twilio/voice/Call;Lcom/twilio/voice/CallException;)V:GetOnConnectFailure_Lcom_twilio_voice_Call_Lcom_twilio_voice_CallException_Handler:Com.Twilio.Voice.Call/IListenerInvoker, Twilio.Voice.Android\n" +
			"n_onConnected:(Lcom/twilio/voice/Call;)V:GetOnConnected_Lcom_twilio_voice_Call_Handler:Com.Twilio.Voice.Call/IListenerInvoker, Twilio.Voice.Android\n" +
			"n_onDisconnected:(Lcom/twilio/voice/Call;Lcom/twilio/voice/CallException;)V:GetOnDisconnected_Lcom_twilio_voice_Call_Lcom_twilio_voice_CallException_Handler:Com.Twilio.Voice.Call/IListenerInvoker, Twilio.Voice.Android\n" +
			"n_onReconnected:(Lcom/twilio/voice/Call;)V:GetOnReconnected_Lcom_twilio_voice_Call_Handler:Com.Twilio.Voice.Call/IListenerInvoker, Twilio.Voice.Android\n" +
			"n_onReconnecting:(Lcom/twilio/voice/Call;Lcom/twilio/voice/CallException;)V:GetOnReconnecting_Lcom_twilio_voice_Call_Lcom_twilio_voice_CallException_Handler:Com.Twilio.Voice.Call/IListenerInvoker, Twilio.Voice.Android\n" +
			"n_onRinging:(Lcom/twilio/voice/Call;)V:GetOnRinging_Lcom_twilio_voice_Call_Handler:Com.Twilio.Voice.Call/IListenerInvoker, Twilio.Voice.Android\n" +
			"";
		mono.android.Runtime.register ("Mazure.Droid.CallListener, Mazure.Android", CallListener.class, __md_methods);
	}


	public CallListener ()
	{
		super ();
		// A subclass skips this activation and activates its own managed type in its own
		// constructor, so only one peer is created.
		if (getClass () == CallListener.class)
			mono.android.TypeManager.Activate ("Mazure.Droid.CallListener, Mazure.Android", "", this, new java.lang.Object[] {  });
	}


	public void onConnectFailure (com.twilio.voice.Call call, com.twilio.voice.CallException exception)
	{
		n_onConnectFailure (call, exception);
	}

	private native void n_onConnectFailure (com.twilio.voice.Call call, com.twilio.voice.CallException exception);


	public void onConnected (com.twilio.voice.Call call)
	{
		n_onConnected (call);
	}

	private native void n_onConnected (com.twilio.voice.Call call);


	/**
	 * The exception is forwarded as given, with no inspection in Java.
	 */
	public void onDisconnected (com.twilio.voice.Call call, com.twilio.voice.CallException exception)
	{
		n_onDisconnected (call, exception);
	}

	private native void n_onDisconnected (com.twilio.voice.Call call, com.twilio.voice.CallException exception);


	public void onReconnected (com.twilio.voice.Call call)
	{
		n_onReconnected (call);
	}

	private native void n_onReconnected (com.twilio.voice.Call call);


	public void onReconnecting (com.twilio.voice.Call call, com.twilio.voice.CallException exception)
	{
		n_onReconnecting (call, exception);
	}

	private native void n_onReconnecting (com.twilio.voice.Call call, com.twilio.voice.CallException exception);


	public void onRinging (com.twilio.voice.Call call)
	{
		n_onRinging (call);
	}

	private native void n_onRinging (com.twilio.voice.Call call);

	private java.util.ArrayList refList;
	/**
	 * Creates refList on first use, then appends obj so it stays reachable with this listener
	 * until the list is cleared.
	 */
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Does nothing before the first add; after that it empties the list and keeps it for reuse.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
