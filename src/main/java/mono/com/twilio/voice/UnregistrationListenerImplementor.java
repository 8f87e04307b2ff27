/*
 * Relays the results of unregistering from the Twilio Voice service to a managed peer. It follows
 * the same sequence as the registration bridge: the static block registers the handlers, the
 * constructor creates the peer, and each callback forwards its tokens and any exception unchanged.
 * The reference list is held the same way.
 */
package mono.com.twilio.voice;

public class UnregistrationListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.twilio.voice.UnregistrationListener
{
/** @hide */
	public static final String __md_methods;
	// Registers the native callback bindings with the Mono runtime
	static {
		// n_onError has the same native name and signature as in the registration listener but a
		// different handler getter. Keeping the two getter names distinct keeps the two bindings
		// apart on the managed side.
		__md_methods = 
			"n_onError:(Lcom/twilio/voice/RegistrationException;Ljava/lang/String;Ljava/lang/String;)V:GetUnregistrationListenerOnError_Lcom_twilio_voice_RegistrationException_Ljava_lang_String_Ljava_lang_String_Handler:Com.Twilio.Voice.IUnregistrationListenerInvoker, Twilio.Voice.Android\n" +
			"n_onUnregistered:(Ljava/lang/String;Ljava/lang/String;)V:GetOnUnregistered_Ljava_lang_String_Ljava_lang_String_Handler:Com.Twilio.Voice.IUnregistrationListenerInvoker, Twilio.Voice.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Twilio.Voice.IUnregistrationListenerImplementor, Twilio.Voice.Android", UnregistrationListenerImplementor.class, __md_methods);
	}


	public UnregistrationListenerImplementor ()
	{
		// Activation uses an empty signature and no arguments.
		super ();
		// Subclasses activate their own managed peer
		if (getClass () == UnregistrationListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Twilio.Voice.IUnregistrationListenerImplementor, Twilio.Voice.Android", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onError (com.twilio.voice.RegistrationException exception, java.lang.String accessToken, java.lang.String fcmToken)
	{
		// The exception and both tokens are forwarded in order, with no null check.
		n_onError (exception, accessToken, fcmToken);
	}

	private native void n_onError (com.twilio.voice.RegistrationException exception, java.lang.String accessToken, java.lang.String fcmToken);


	@Override
	public void onUnregistered (java.lang.String accessToken, java.lang.String fcmToken)
	{
		// Success reports the same access token and FCM token pair that the error path carries.
		n_onUnregistered (accessToken, fcmToken);
	}

	private native void n_onUnregistered (java.lang.String accessToken, java.lang.String fcmToken);

	/**
	 * The list is created on the first added reference.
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
		// Clearing empties the list but keeps it allocated.
		if (refList != null)
			refList.clear ();
	}
}
