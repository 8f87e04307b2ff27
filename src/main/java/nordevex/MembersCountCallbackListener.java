/*
 * Extends the callback base class so that its error callback reaches a native method bound, when
 * the class loads, to a registered managed type. Any other base behaviour stays as the superclass
 * defines it.
 */
package nordevex;

import callbacks.CallbackListener_1;

public class MembersCountCallbackListener
	extends CallbackListener_1
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		// Only onError is listed, so it is the only method this class binds natively.
		__md_methods = 
		"n_onError:(Lcom/twilio/chat/ErrorInfo;)V:GetOnError_Lcom_twilio_chat_ErrorInfo_Handler\n" +
		"";
		mono.android.Runtime.register ("Mazure.Droid.MembersCountCallbackListener, Mazure.Android", MembersCountCallbackListener.class, __md_methods);
	}


	public MembersCountCallbackListener ()
	{
		super ();
		if (getClass () == MembersCountCallbackListener.class)
			mono.android.TypeManager.Activate ("Mazure.Droid.MembersCountCallbackListener, Mazure.Android", "", this, new java.lang.Object[] {  });
	}

	public void onError (com.twilio.chat.ErrorInfo errorInfo)
	{
		// Passes the error info on exactly as given, null included.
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
