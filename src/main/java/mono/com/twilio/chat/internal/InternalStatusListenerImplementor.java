/*
 * Connects the status listener interface to managed code through native methods registered with
 * the Mono runtime at class load. Its success callback carries no value and its error callback
 * carries an ErrorInfo.
 */
package mono.com.twilio.chat.internal;

public class InternalStatusListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.twilio.chat.internal.InternalStatusListener
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onError:(Lcom/twilio/chat/ErrorInfo;)V:GetOnError_Lcom_twilio_chat_ErrorInfo_Handler:Com.Twilio.Chat.Internal.IInternalStatusListenerInvoker, Twilio.Chat.Android\n" +
			"n_onSuccess:()V:GetOnSuccessHandler:Com.Twilio.Chat.Internal.IInternalStatusListenerInvoker, Twilio.Chat.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Twilio.Chat.Internal.IInternalStatusListenerImplementor, Twilio.Chat.Android", InternalStatusListenerImplementor.class, __md_methods);
	}


	public InternalStatusListenerImplementor ()
	{
		super ();
		// Only a direct instance is bound to the managed peer here, with no constructor arguments.
		if (getClass () == InternalStatusListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Twilio.Chat.Internal.IInternalStatusListenerImplementor, Twilio.Chat.Android", "", this, new java.lang.Object[] {  });
	}


	public void onError (com.twilio.chat.ErrorInfo p0)
	{
		n_onError (p0);
	}

	private native void n_onError (com.twilio.chat.ErrorInfo p0);


	/**
	 * Unlike the callback listener's success, this takes no result, matching the ()V entry in the
	 * method table.
	 */
	public void onSuccess ()
	{
		n_onSuccess ();
	}

	private native void n_onSuccess ();

	/**
	 * Stays null until the first reference is added, so clearing before then does nothing.
	 */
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
