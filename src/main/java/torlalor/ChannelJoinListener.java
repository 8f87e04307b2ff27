/*
 * Adapts a Twilio chat StatusListener to a managed .NET peer. Registration in the static block
 * binds the native methods, and the constructor activates the peer. onSuccess and onError forward
 * to native code and do no work in Java.
 */
package torlalor;

public class ChannelJoinListener
	extends com.twilio.chat.StatusListener
	implements
		mono.android.IGCUserPeer
{

/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onSuccess:()V:GetOnSuccessHandler\n" +
			"n_onError:(Lcom/twilio/chat/ErrorInfo;)V:GetOnError_Lcom_twilio_chat_ErrorInfo_Handler\n" +
			"";
		mono.android.Runtime.register ("ChannelJoinListener, Mazure.Android", ChannelJoinListener.class, __md_methods);
	}


	public ChannelJoinListener ()
	{
		super ();
		// Activation is skipped when a subclass is being built, because getClass then returns the
		// subclass.
		if (getClass () == ChannelJoinListener.class)
			mono.android.TypeManager.Activate ("ChannelJoinListener, Mazure.Android", "", this, new java.lang.Object[] {  });
	}

	@Override
	public void onSuccess ()
	{
		n_onSuccess ();
	}

	private native void n_onSuccess ();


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
		// The list is created on first use, and its entries stay strongly reachable until it is
		// cleared.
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
