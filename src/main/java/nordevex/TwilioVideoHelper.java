/*
 * Gives a managed type a Java peer but binds no native methods and adds no behaviour. Its
 * instances can be passed to the renderer listener's helper constructor.
 */
package nordevex;

public class TwilioVideoHelper
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
		"";
		mono.android.Runtime.register ("Mazure.Droid.TwilioVideoHelper, Mazure.Android", TwilioVideoHelper.class, __md_methods);
	}


	public TwilioVideoHelper ()
	{
		super ();
		if (getClass () == TwilioVideoHelper.class)
			mono.android.TypeManager.Activate ("Mazure.Droid.TwilioVideoHelper, Mazure.Android", "", this, new java.lang.Object[] {  });
	}

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created lazily, so a helper that never receives a reference holds no list.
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
