/*
 * Relays the results of registration with the Twilio Voice service to a managed peer. The static
 * block binds the success and error handlers, and the constructor creates the peer for this exact
 * class. Both callbacks pass the access token and FCM token through unchanged, and the error path
 * also carries the exception.
 */
package mono.com.twilio.voice;

public class RegistrationListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.twilio.voice.RegistrationListener
{
/** @hide */
	public static final String __md_methods;
	// Registers the native callback bindings with the Mono runtime
	static {
		// Two entries are listed: n_onError with a RegistrationException and two strings, and
		// n_onRegistered with the two strings alone.
		__md_methods = 
			"n_onError:(Lcom/twilio/voice/RegistrationException;Ljava/lang/String;Ljava/lang/String;)V:GetRegistrationListenerOnError_Lcom_twilio_voice_RegistrationException_Ljava_lang_String_Ljava_lang_String_Handler:Com.Twilio.Voice.IRegistrationListenerInvoker, Twilio.Voice.Android\n" +
			"n_onRegistered:(Ljava/lang/String;Ljava/lang/String;)V:GetOnRegistered_Ljava_lang_String_Ljava_lang_String_Handler:Com.Twilio.Voice.IRegistrationListenerInvoker, Twilio.Voice.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Twilio.Voice.IRegistrationListenerImplementor, Twilio.Voice.Android", RegistrationListenerImplementor.class, __md_methods);
	}


	public RegistrationListenerImplementor ()
	{
		// Activation passes an empty signature and an empty argument array.
		super ();
		// Subclasses activate their own managed peer
		if (getClass () == RegistrationListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Twilio.Voice.IRegistrationListenerImplementor, Twilio.Voice.Android", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onError (com.twilio.voice.RegistrationException exception, java.lang.String accessToken, java.lang.String fcmToken)
	{
		// The exception and both tokens go to the native side in the same order as received, and
		// nothing here checks them for null.
		n_onError (exception, accessToken, fcmToken);
	}

	private native void n_onError (com.twilio.voice.RegistrationException exception, java.lang.String accessToken, java.lang.String fcmToken);


	@Override
	public void onRegistered (java.lang.String accessToken, java.lang.String fcmToken)
	{
		// This passes the same token pair as the error path, which lets the managed side match a
		// success to its request.
		n_onRegistered (accessToken, fcmToken);
	}

	private native void n_onRegistered (java.lang.String accessToken, java.lang.String fcmToken);

	/**
	 * The reference list is created lazily on the first add.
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
		// Clearing keeps the list for later adds.
		if (refList != null)
			refList.clear ();
	}
}
