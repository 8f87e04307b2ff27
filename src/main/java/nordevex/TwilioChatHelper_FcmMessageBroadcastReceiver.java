/*
 * Serves as an Android broadcast receiver whose onReceive passes the context and intent straight
 * to a native method. The managed type it binds to is registered under a nested-type name when the
 * class loads.
 */
package nordevex;

public class TwilioChatHelper_FcmMessageBroadcastReceiver
	extends android.content.BroadcastReceiver
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
		"n_onReceive:(Landroid/content/Context;Landroid/content/Intent;)V:GetOnReceive_Landroid_content_Context_Landroid_content_Intent_Handler\n" +
		"";
		// The plus sign in the managed name denotes a nested type, which the Java class name
		// renders with an underscore.
		mono.android.Runtime.register ("Mazure.Droid.TwilioChatHelper+FcmMessageBroadcastReceiver, Mazure.Android", TwilioChatHelper_FcmMessageBroadcastReceiver.class, __md_methods);
	}


	public TwilioChatHelper_FcmMessageBroadcastReceiver ()
	{
		super ();
		if (getClass () == TwilioChatHelper_FcmMessageBroadcastReceiver.class)
			mono.android.TypeManager.Activate ("Mazure.Droid.TwilioChatHelper+FcmMessageBroadcastReceiver, Mazure.Android", "", this, new java.lang.Object[] {  });
	}

	public void onReceive (android.content.Context context, android.content.Intent intent)
	{
		// Any handling of the intent happens on the native side; this method adds none.
		n_onReceive (context, intent);
	}

	private native void n_onReceive (android.content.Context context, android.content.Intent intent);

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
