/*
 * Extends the chat status listener so that both its outcomes reach native methods bound to a
 * registered managed type when the class loads. Success carries no data, while an error carries
 * error info.
 */
package nordevex;

public class RegisterFCMTokenStatusListener
	extends com.twilio.chat.StatusListener
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		// The onSuccess entry's ()V signature marks a native method that takes no arguments and
		// returns nothing.
		__md_methods = 
		"n_onError:(Lcom/twilio/chat/ErrorInfo;)V:GetOnError_Lcom_twilio_chat_ErrorInfo_Handler\n" +
		"n_onSuccess:()V:GetOnSuccessHandler\n" +
		"";
		mono.android.Runtime.register ("Mazure.Droid.RegisterFCMTokenStatusListener, Mazure.Android", RegisterFCMTokenStatusListener.class, __md_methods);
	}


	public RegisterFCMTokenStatusListener ()
	{
		super ();
		if (getClass () == RegisterFCMTokenStatusListener.class)
			mono.android.TypeManager.Activate ("Mazure.Droid.RegisterFCMTokenStatusListener, Mazure.Android", "", this, new java.lang.Object[] {  });
	}

	public void onError (com.twilio.chat.ErrorInfo errorInfo)
	{
		n_onError (errorInfo);
	}

	private native void n_onError (com.twilio.chat.ErrorInfo errorInfo);


	public void onSuccess ()
	{
		// Success carries no data, so only the fact of completion crosses to the native side.
		n_onSuccess ();
	}

	private native void n_onSuccess ();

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
