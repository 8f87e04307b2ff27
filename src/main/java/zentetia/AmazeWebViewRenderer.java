/*
 * Extends a web view renderer so that a managed .NET peer can be created for it. The method table
 * is empty, so no calls are forwarded. Each of the three view constructors activates the peer with
 * matching argument types.
 */
package zentetia;

public class AmazeWebViewRenderer
	extends crc643f46942d9dd1fff9.WebViewRenderer
	implements
		mono.android.IGCUserPeer
{

/** @hide */
	public static final String __md_methods;
	static {
		// No native methods are registered, so the Java side behaves as the parent renderer does.
		__md_methods = 
			"";
		mono.android.Runtime.register ("Mazure.Droid.Renderers.AmazeWebViewRenderer, Mazure.Android", AmazeWebViewRenderer.class, __md_methods);
	}


	public AmazeWebViewRenderer (android.content.Context context)
	{
		super (context);
		if (getClass () == AmazeWebViewRenderer.class)
			mono.android.TypeManager.Activate ("Mazure.Droid.Renderers.AmazeWebViewRenderer, Mazure.Android", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
	}


	public AmazeWebViewRenderer (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		// The second argument lists the .NET type of each constructor argument, joined by colons,
		// in the same order as the object array.
		if (getClass () == AmazeWebViewRenderer.class)
			mono.android.TypeManager.Activate ("Mazure.Droid.Renderers.AmazeWebViewRenderer, Mazure.Android", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
	}


	public AmazeWebViewRenderer (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
		// defStyleAttr is boxed to an Integer to fit the object array and is described to the
		// runtime as System.Int32.
		if (getClass () == AmazeWebViewRenderer.class)
			mono.android.TypeManager.Activate ("Mazure.Droid.Renderers.AmazeWebViewRenderer, Mazure.Android", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyleAttr });
	}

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
