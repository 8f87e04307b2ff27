/*
 * Relays the outcome of a Twilio chat status operation to a managed .NET peer. The class registers
 * its two native methods when it loads and activates the peer when constructed. onSuccess and
 * onError pass straight through to native code.
 */
package torlalor;

public class ChannelLeaveListener
	extends com.twilio.chat.StatusListener
	implements
		mono.android.IGCUserPeer
{

/** @hide */
	public static final String __md_methods;
	static {
		// The entries map n_onSuccess, which takes no arguments, and n_onError, which takes an
		// ErrorInfo, to their runtime handlers.
		__md_methods = 
			"n_onSuccess:()V:GetOnSuccessHandler\n" +
			"n_onError:(Lcom/twilio/chat/ErrorInfo;)V:GetOnError_Lcom_twilio_chat_ErrorInfo_Handler\n" +
			"";
		mono.android.Runtime.register ("ChannelLeaveListener, Mazure.Android", ChannelLeaveListener.class, __md_methods);
	}


	public ChannelLeaveListener ()
	{
		super ();
		if (getClass () == ChannelLeaveListener.class)
			mono.android.TypeManager.Activate ("ChannelLeaveListener, Mazure.Android", "", this, new java.lang.Object[] {  });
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
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		// Clearing drops the held references but keeps the list for reuse.
		if (refList != null)
			refList.clear ();
	}
}
