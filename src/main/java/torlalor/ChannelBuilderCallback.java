/*
 * Bridges a Twilio chat CallbackListener to a managed .NET peer. The static block registers the
 * class and its two native methods, and the constructor activates the managed object. onError and
 * onSuccess pass each result straight to native code. The reference list keeps Java-side objects
 * reachable on behalf of that peer.
 */
package torlalor;

public class ChannelBuilderCallback
	extends com.twilio.chat.CallbackListener
	implements
		mono.android.IGCUserPeer
{

/** @hide */
	public static final String __md_methods;
	static {
		// Each newline-ended entry pairs a native method name and its JNI signature with the
		// handler name the runtime binds it to.
		__md_methods = 
			"n_onError:(Lcom/twilio/chat/ErrorInfo;)V:GetOnError_Lcom_twilio_chat_ErrorInfo_Handler\n" +
			"n_onSuccess:(Ljava/lang/Object;)V:GetOnSuccess_Ljava_lang_Object_Handler\n" +
			"";
		mono.android.Runtime.register ("ChannelBuilderCallback, Mazure.Android", ChannelBuilderCallback.class, __md_methods);
	}


	public ChannelBuilderCallback ()
	{
		super ();
		// Activation runs only for this exact class, so an instance of a subclass skips it here.
		if (getClass () == ChannelBuilderCallback.class)
			mono.android.TypeManager.Activate ("ChannelBuilderCallback, Mazure.Android", "", this, new java.lang.Object[] {  });
	}

	@Override
	public void onError (com.twilio.chat.ErrorInfo errorInfo)
	{
		n_onError (errorInfo);
	}

	private native void n_onError (com.twilio.chat.ErrorInfo errorInfo);


	@Override
	public void onSuccess (java.lang.Object result)
	{
		n_onSuccess (result);
	}

	private native void n_onSuccess (java.lang.Object result);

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
