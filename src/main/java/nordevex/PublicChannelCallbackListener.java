/*
 * Extends the callback base class without overriding any method, so its Java behaviour is
 * inherited whole. Loading the class registers the managed counterpart with an empty native method
 * list.
 */
package nordevex;

import callbacks.CallbackListener_1;

public class PublicChannelCallbackListener
	extends CallbackListener_1
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
		"";
		mono.android.Runtime.register ("Mazure.Droid.PublicChannelCallbackListener, Mazure.Android", PublicChannelCallbackListener.class, __md_methods);
	}


	public PublicChannelCallbackListener ()
	{
		super ();
		if (getClass () == PublicChannelCallbackListener.class)
			mono.android.TypeManager.Activate ("Mazure.Droid.PublicChannelCallbackListener, Mazure.Android", "", this, new java.lang.Object[] {  });
	}

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// A list that was never used is still null, and this check keeps clear from failing on it.
		if (refList != null)
			refList.clear ();
	}
}
