/*
 * Bridges a Java TilingListener callback to a managed implementation through the Mono runtime. The
 * static block registers the native method table, and the constructor activates the managed peer.
 * tilingCallback passes its two ints to native code and returns whatever WPSContinuation that code
 * produces.
 */
package mono.com.fenbetia.wps;


public class TilingListenerImplementor
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.fenbetia.wps.TilingListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_tilingCallback:(II)Lcom/fenbetia/wps/WPSContinuation;:GetTilingCallback_IIHandler:Com.Fenbetia.Wps.ITilingListenerInvoker, Dravizo.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Fenbetia.Wps.ITilingListenerImplementor, Dravizo.Android", TilingListenerImplementor.class, __md_methods);
	}


	/** @hide */
	public TilingListenerImplementor ()
	{
		super ();
		// This check is false while a subclass is being built, so this constructor activates the
		// managed type only for exact instances.
		if (getClass () == TilingListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Fenbetia.Wps.ITilingListenerImplementor, Dravizo.Android", "", this, new java.lang.Object[] {  });
	}

	private native com.fenbetia.wps.WPSContinuation n_tilingCallback (int p0, int p1);


	public com.fenbetia.wps.WPSContinuation tilingCallback (int p0, int p1)
	{
		return n_tilingCallback (p0, p1);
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
		if (refList != null)
			refList.clear ();
	}
}
