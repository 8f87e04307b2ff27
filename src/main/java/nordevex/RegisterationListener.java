/*
 * Implements the voice registration listener by forwarding its two outcomes to native methods
 * bound to a registered managed type when the class loads. A successful registration carries the
 * access and FCM tokens, and an error carries the exception plus both tokens. The class extends
 * Object directly, so the interface methods are its only callbacks.
 */
package nordevex;

public class RegisterationListener
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.twilio.voice.RegistrationListener
{
	public static final String __md_methods;
	static {
		// Unlike the base-class overrides in the other listeners, each entry here also names the
		// interface invoker type that supplies its handler.
		__md_methods = 
		"n_onError:(Lcom/twilio/voice/RegistrationException;Ljava/lang/String;Ljava/lang/String;)V:GetRegistrationListenerOnError_Lcom_twilio_voice_RegistrationException_Ljava_lang_String_Ljava_lang_String_Handler:Com.Twilio.Voice.IRegistrationListenerInvoker, Twilio.Voice.Android\n" +
		"n_onRegistered:(Ljava/lang/String;Ljava/lang/String;)V:GetOnRegistered_Ljava_lang_String_Ljava_lang_String_Handler:Com.Twilio.Voice.IRegistrationListenerInvoker, Twilio.Voice.Android\n" +
		"";
		mono.android.Runtime.register ("Mazure.Droid.RegisterationListener, Mazure.Android", RegisterationListener.class, __md_methods);
	}


	public RegisterationListener ()
	{
		super ();
		if (getClass () == RegisterationListener.class)
			mono.android.TypeManager.Activate ("Mazure.Droid.RegisterationListener, Mazure.Android", "", this, new java.lang.Object[] {  });
	}

	public void onError (com.twilio.voice.RegistrationException exception, java.lang.String accessToken, java.lang.String fcmToken)
	{
		// The exception and both tokens are passed on in their original order, unchanged.
		n_onError (exception, accessToken, fcmToken);
	}

	private native void n_onError (com.twilio.voice.RegistrationException exception, java.lang.String accessToken, java.lang.String fcmToken);


	public void onRegistered (java.lang.String accessToken, java.lang.String fcmToken)
	{
		n_onRegistered (accessToken, fcmToken);
	}

	private native void n_onRegistered (java.lang.String accessToken, java.lang.String fcmToken);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
