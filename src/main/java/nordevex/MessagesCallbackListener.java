/*
 * Routes the error callback of the callback base class to a native method. That method is tied to
 * a managed type, which the static block registers before any instance exists.
 */
package nordevex;

import callbacks.CallbackListener_1;

public class MessagesCallbackListener
	extends CallbackListener_1
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
		"n_onError:(Lcom/twilio/chat/ErrorInfo;)V:GetOnError_Lcom_twilio_chat_ErrorInfo_Handler\n" +
		"";
		mono.android.Runtime.register ("Mazure.Droid.MessagesCallbackListener, Mazure.Android", MessagesCallbackListener.class, __md_methods);
	}


	public MessagesCallbackListener ()
	{
		super ();
		// Subclasses skip activation here because the check compares against exactly this class.
		if (getClass () == MessagesCallbackListener.class)
			mono.android.TypeManager.Activate ("Mazure.Droid.MessagesCallbackListener, Mazure.Android", "", this, new java.lang.Object[] {  });
	}

	public void onError (com.twilio.chat.ErrorInfo errorInfo)
	{
		n_onError (errorInfo);
	}

	private native void n_onError (com.twilio.chat.ErrorInfo errorInfo);

	private java.util.ArrayList refList;
	/**
	 * Appends without checking for duplicates; the list grows until monodroidClearReferences
	 * empties it.
	 */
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
