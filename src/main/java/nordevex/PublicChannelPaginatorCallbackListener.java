/*
 * Replaces the base class's error callback with one that forwards the error info to a native
 * method. That method is bound to a registered managed type when the class loads, and construction
 * activates the managed peer.
 */
package nordevex;

import callbacks.CallbackListener_1;

public class PublicChannelPaginatorCallbackListener
	extends CallbackListener_1
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		// The single entry pairs the native onError with its JNI signature, which takes an
		// ErrorInfo and returns void, and with its binding handler.
		__md_methods = 
		"n_onError:(Lcom/twilio/chat/ErrorInfo;)V:GetOnError_Lcom_twilio_chat_ErrorInfo_Handler\n" +
		"";
		mono.android.Runtime.register ("Mazure.Droid.PublicChannelPaginatorCallbackListener, Mazure.Android", PublicChannelPaginatorCallbackListener.class, __md_methods);
	}


	public PublicChannelPaginatorCallbackListener ()
	{
		super ();
		if (getClass () == PublicChannelPaginatorCallbackListener.class)
			mono.android.TypeManager.Activate ("Mazure.Droid.PublicChannelPaginatorCallbackListener, Mazure.Android", "", this, new java.lang.Object[] {  });
	}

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
