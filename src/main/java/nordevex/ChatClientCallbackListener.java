/*
 * Extends a chat callback base class and reports its errors to a managed peer. onError hands each
 * ErrorInfo to a native method that is bound at class load, and the constructor creates the peer
 * only for this exact class.
 */
package nordevex;

public class ChatClientCallbackListener
	extends callbacks.CallbackListener_1
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// This entry carries no invoker type after the handler name, unlike the interface
		// listeners in this package.
		__md_methods = 
			"n_onError:(Lcom/twilio/chat/ErrorInfo;)V:GetOnError_Lcom_twilio_chat_ErrorInfo_Handler\n" +
			"";
		mono.android.Runtime.register ("Mazure.Droid.ChatClientCallbackListener, Mazure.Android", ChatClientCallbackListener.class, __md_methods);
	}


	public ChatClientCallbackListener ()
	{
		super ();
		if (getClass () == ChatClientCallbackListener.class)
			mono.android.TypeManager.Activate ("Mazure.Droid.ChatClientCallbackListener, Mazure.Android", "", this, new java.lang.Object[] {  });
	}


	/**
	 * Overrides the base-class error callback; nothing is handled in Java.
	 */
	public void onError (com.twilio.chat.ErrorInfo errorInfo)
	{
		n_onError (errorInfo);
	}

	private native void n_onError (com.twilio.chat.ErrorInfo errorInfo);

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
