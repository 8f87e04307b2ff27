package callbacks;

/**
 * Java peer of the managed generic CallbackListener<T> over the chat SDK's CallbackListener. Both
 * callbacks go to managed code; subclasses that override onError send it to their own handler.
 */
public class CallbackListener_1
	extends com.twilio.chat.CallbackListener
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onSuccess:(Ljava/lang/Object;)V:GetOnSuccess_Ljava_lang_Object_Handler\n" +
			"n_onError:(Lcom/twilio/chat/ErrorInfo;)V:GetOnError_Lcom_twilio_chat_ErrorInfo_Handler\n" +
			"";
		mono.android.Runtime.register ("Callbacks.CallbackListener`1, Mazure.Android", CallbackListener_1.class, __md_methods);
	}


	public CallbackListener_1 ()
	{
		super ();
		if (getClass () == CallbackListener_1.class)
			mono.android.TypeManager.Activate ("Callbacks.CallbackListener`1, Mazure.Android", "", this, new java.lang.Object[] {  });
	}

	@Override
	public void onSuccess (java.lang.Object result)
	{
		n_onSuccess (result);
	}

	private native void n_onSuccess (java.lang.Object result);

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
