/*
 * Subclasses the callback base class and overrides only its error callback. The callback hands the
 * error info to a native method, which is bound to a registered managed type when the class loads.
 */
package nordevex;

import callbacks.CallbackListener_1;

public class MessagesCountCallbackListener
	extends CallbackListener_1
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
		"n_onError:(Lcom/twilio/chat/ErrorInfo;)V:GetOnError_Lcom_twilio_chat_ErrorInfo_Handler\n" +
		"";
		mono.android.Runtime.register ("Mazure.Droid.MessagesCountCallbackListener, Mazure.Android", MessagesCountCallbackListener.class, __md_methods);
	}


	public MessagesCountCallbackListener ()
	{
		super ();
		// Activation with an empty signature string and no arguments matches the managed
		// no-argument constructor.
		if (getClass () == MessagesCountCallbackListener.class)
			mono.android.TypeManager.Activate ("Mazure.Droid.MessagesCountCallbackListener, Mazure.Android", "", this, new java.lang.Object[] {  });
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
		// Clearing keeps the list allocated, so later adds reuse it.
		if (refList != null)
			refList.clear ();
	}
}
