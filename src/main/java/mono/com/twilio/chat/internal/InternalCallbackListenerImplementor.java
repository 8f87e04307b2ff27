/*
 * Connects the callback listener interface to managed code. Each interface method hands its
 * argument to a native method. The static block registers those natives with the Mono runtime when
 * the class loads, before any instance exists. The constructor then binds each new object to its
 * managed peer.
 */
package mono.com.twilio.chat.internal;

public class InternalCallbackListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.twilio.chat.internal.InternalCallbackListener
{
	/**
	 * Holds one newline-terminated entry per native method, giving its name, JVM signature,
	 * handler getter and managed type. Registration reads this table.
	 */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onError:(Lcom/twilio/chat/ErrorInfo;)V:GetOnError_Lcom_twilio_chat_ErrorInfo_Handler:Com.Twilio.Chat.Internal.IInternalCallbackListenerInvoker, Twilio.Chat.Android\n" +
			"n_onSuccess:(Ljava/lang/Object;)V:GetOnSuccess_Ljava_lang_Object_Handler:Com.Twilio.Chat.Internal.IInternalCallbackListenerInvoker, Twilio.Chat.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Twilio.Chat.Internal.IInternalCallbackListenerImplementor, Twilio.Chat.Android", InternalCallbackListenerImplementor.class, __md_methods);
	}


	public InternalCallbackListenerImplementor ()
	{
		super ();
		// Subclasses skip this activation, so only a direct instance of this class is bound to the
		// managed type here, with no constructor arguments.
		if (getClass () == InternalCallbackListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Twilio.Chat.Internal.IInternalCallbackListenerImplementor, Twilio.Chat.Android", "", this, new java.lang.Object[] {  });
	}


	public void onError (com.twilio.chat.ErrorInfo p0)
	{
		n_onError (p0);
	}

	private native void n_onError (com.twilio.chat.ErrorInfo p0);


	public void onSuccess (java.lang.Object p0)
	{
		n_onSuccess (p0);
	}

	private native void n_onSuccess (java.lang.Object p0);

	/**
	 * Created on the first added reference. It keeps added objects reachable from this peer until
	 * the clear method empties it.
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
