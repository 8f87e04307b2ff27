/*
 * Routes errors from a generic callback listener to a managed .NET peer. Loading the class
 * registers n_onError, construction activates the peer, and onError forwards the ErrorInfo
 * unchanged. Any success handling stays with the parent class.
 */
package torlalor;

public class MessageCallback
	extends callbacks.CallbackListener_1
	implements
		mono.android.IGCUserPeer
{

/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onError:(Lcom/twilio/chat/ErrorInfo;)V:GetOnError_Lcom_twilio_chat_ErrorInfo_Handler\n" +
			"";
		mono.android.Runtime.register ("MessageCallback, Mazure.Android", MessageCallback.class, __md_methods);
	}


	public MessageCallback ()
	{
		super ();
		if (getClass () == MessageCallback.class)
			mono.android.TypeManager.Activate ("MessageCallback, Mazure.Android", "", this, new java.lang.Object[] {  });
	}

	@Override
	public void onError (com.twilio.chat.ErrorInfo errorInfo)
	{
		n_onError (errorInfo);
	}

	private native void n_onError (com.twilio.chat.ErrorInfo errorInfo);

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is allocated when the first reference is added, so a peer that never adds one
		// keeps refList null.
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
