/*
 * Extends a generic callback listener and routes only onError to a managed .NET peer. Success
 * delivery stays with the parent class, and the static block registers just the one native method.
 */
package torlalor;

public class ChannelSearchCallback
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
		mono.android.Runtime.register ("ChannelSearchCallback, Mazure.Android", ChannelSearchCallback.class, __md_methods);
	}


	public ChannelSearchCallback ()
	{
		super ();
		// For a subclass instance getClass differs, so no activation happens in this constructor.
		if (getClass () == ChannelSearchCallback.class)
			mono.android.TypeManager.Activate ("ChannelSearchCallback, Mazure.Android", "", this, new java.lang.Object[] {  });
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
