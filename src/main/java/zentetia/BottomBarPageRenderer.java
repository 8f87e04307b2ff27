/*
 * Wraps a visual element renderer so that its window attach, detach and layout callbacks are
 * handled by a managed .NET peer. The static block registers those three native methods, and the
 * constructors activate the peer. Each override calls only its native counterpart, so the parent's
 * Java version of these callbacks is not invoked here.
 */
package zentetia;

public class BottomBarPageRenderer
	extends crc643f46942d9dd1fff9.VisualElementRenderer_1
	implements
		mono.android.IGCUserPeer
{

/** @hide */
	public static final String __md_methods;
	static {
		// In onLayout's signature, ZIIII means one boolean followed by four ints, matching
		// changed, left, top, right and bottom.
		__md_methods = 
			"n_onAttachedToWindow:()V:GetOnAttachedToWindowHandler\n" +
			"n_onDetachedFromWindow:()V:GetOnDetachedFromWindowHandler\n" +
			"n_onLayout:(ZIIII)V:GetOnLayout_ZIIIIHandler\n" +
			"";
		mono.android.Runtime.register ("Mazure.Droid.Renderers.BottomBarPageRenderer, Mazure.Android", BottomBarPageRenderer.class, __md_methods);
	}


	public BottomBarPageRenderer (android.content.Context context)
	{
		super (context);
		// Only an exact BottomBarPageRenderer is activated here; a subclass instance skips this
		// block.
		if (getClass () == BottomBarPageRenderer.class)
			mono.android.TypeManager.Activate ("Mazure.Droid.Renderers.BottomBarPageRenderer, Mazure.Android", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
	}


	public BottomBarPageRenderer (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		if (getClass () == BottomBarPageRenderer.class)
			mono.android.TypeManager.Activate ("Mazure.Droid.Renderers.BottomBarPageRenderer, Mazure.Android", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
	}


	public BottomBarPageRenderer (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
		if (getClass () == BottomBarPageRenderer.class)
			mono.android.TypeManager.Activate ("Mazure.Droid.Renderers.BottomBarPageRenderer, Mazure.Android", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyleAttr });
	}


	@Override
	public void onAttachedToWindow ()
	{
		n_onAttachedToWindow ();
	}

	private native void n_onAttachedToWindow ();


	@Override
	public void onDetachedFromWindow ()
	{
		n_onDetachedFromWindow ();
	}

	private native void n_onDetachedFromWindow ();


	@Override
	public void onLayout (boolean changed, int left, int top, int right, int bottom)
	{
		// The bounds are in parent coordinates. With left 0 and right 1080, the native side sees a
		// width of 1080 pixels.
		n_onLayout (changed, left, top, right, bottom);
	}

	private native void n_onLayout (boolean changed, int left, int top, int right, int bottom);

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created on the first add and holds each object strongly until it is cleared.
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
