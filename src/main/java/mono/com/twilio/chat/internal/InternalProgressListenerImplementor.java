/*
 * Connects the progress listener interface to managed code, passing the started, progress and
 * completed events straight to native methods. The static block registers the three natives with
 * the Mono runtime when the class loads, so each call reaches a managed handler. The constructor
 * binds each direct instance to its managed peer, and the reference list holds objects added
 * through monodroidAddReference.
 */
package mono.com.twilio.chat.internal;

public class InternalProgressListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.twilio.chat.internal.InternalProgressListener
{
	public static final String __md_methods;
	static {
		// One entry per event. In the signatures, J marks a long argument and V a void return.
		__md_methods = 
			"n_onCompleted:(Ljava/lang/String;)V:GetOnCompleted_Ljava_lang_String_Handler:Com.Twilio.Chat.Internal.IInternalProgressListenerInvoker, Twilio.Chat.Android\n" +
			"n_onProgress:(J)V:GetOnProgress_JHandler:Com.Twilio.Chat.Internal.IInternalProgressListenerInvoker, Twilio.Chat.Android\n" +
			"n_onStarted:()V:GetOnStartedHandler:Com.Twilio.Chat.Internal.IInternalProgressListenerInvoker, Twilio.Chat.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Twilio.Chat.Internal.IInternalProgressListenerImplementor, Twilio.Chat.Android", InternalProgressListenerImplementor.class, __md_methods);
	}


	public InternalProgressListenerImplementor ()
	{
		super ();
		if (getClass () == InternalProgressListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Twilio.Chat.Internal.IInternalProgressListenerImplementor, Twilio.Chat.Android", "", this, new java.lang.Object[] {  });
	}


	public void onCompleted (java.lang.String p0)
	{
		n_onCompleted (p0);
	}

	private native void n_onCompleted (java.lang.String p0);


	/**
	 * The long value is passed on unchanged, with no range check here.
	 */
	public void onProgress (long p0)
	{
		n_onProgress (p0);
	}

	private native void n_onProgress (long p0);


	public void onStarted ()
	{
		n_onStarted ();
	}

	private native void n_onStarted ();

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
