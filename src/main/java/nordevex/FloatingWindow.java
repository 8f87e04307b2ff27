/*
 * A RelativeLayout whose behaviour lives in a managed type. The Java side overrides no methods, so
 * the method list is empty and registration only links the class to that type. Each of the four
 * constructors calls the matching RelativeLayout constructor first. It then activates the managed
 * peer with the same arguments and a matching managed signature string, so the view can be built
 * in code or inflated from XML with attributes and styles.
 */
package nordevex;

public class FloatingWindow
	extends android.widget.RelativeLayout
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// Empty because no Java methods are overridden. Registration still runs, so the managed
		// type is known before any constructor activates it.
		__md_methods = 
			"";
		mono.android.Runtime.register ("Mazure.Droid.FloatingWindow, Mazure.Android", FloatingWindow.class, __md_methods);
	}


	public FloatingWindow (android.content.Context context)
	{
		super (context);
		if (getClass () == FloatingWindow.class)
			mono.android.TypeManager.Activate ("Mazure.Droid.FloatingWindow, Mazure.Android", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
	}


	public FloatingWindow (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		// The signature string lists the managed parameter types in order, separated by colons. It
		// must match the Object array in count and order.
		if (getClass () == FloatingWindow.class)
			mono.android.TypeManager.Activate ("Mazure.Droid.FloatingWindow, Mazure.Android", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
	}


	public FloatingWindow (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
		// The int is autoboxed into the argument array, and the signature names it as a 32-bit
		// managed integer.
		if (getClass () == FloatingWindow.class)
			mono.android.TypeManager.Activate ("Mazure.Droid.FloatingWindow, Mazure.Android", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyleAttr });
	}


	public FloatingWindow (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super (context, attrs, defStyleAttr, defStyleRes);
		// The four-argument RelativeLayout constructor used here exists only from Android API
		// level 21.
		if (getClass () == FloatingWindow.class)
			mono.android.TypeManager.Activate ("Mazure.Droid.FloatingWindow, Mazure.Android", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyleAttr, defStyleRes });
	}

	private java.util.ArrayList refList;
	/**
	 * Creates the list on first use and keeps obj reachable from this view until it is cleared.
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
