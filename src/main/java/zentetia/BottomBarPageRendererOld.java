/*
 * Wraps a visual element renderer and hands its attach, detach and layout callbacks to a managed
 * .NET peer registered under its own type name. Loading the class registers three native methods,
 * and each constructor activates the peer with its arguments. The overrides only call native code,
 * so no super call reaches the parent for these callbacks.
 */
package zentetia;

public class BottomBarPageRendererOld
	extends crc643f46942d9dd1fff9.VisualElementRenderer_1
	implements
		mono.android.IGCUserPeer
{

/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onAttachedToWindow:()V:GetOnAttachedToWindowHandler\n" +
			"n_onDetachedFromWindow:()V:GetOnDetachedFromWindowHandler\n" +
			"n_onLayout:(ZIIII)V:GetOnLayout_ZIIIIHandler\n" +
			"";
		mono.android.Runtime.register ("Mazure.Droid.Renderers.BottomBarPageRendererOld, Mazure.Android", BottomBarPageRendererOld.class, __md_methods);
	}


	public BottomBarPageRendererOld (android.content.Context context)
	{
		super (context);
		if (getClass () == BottomBarPageRendererOld.class)
			mono.android.TypeManager.Activate ("Mazure.Droid.Renderers.BottomBarPageRendererOld, Mazure.Android", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
	}


	public BottomBarPageRendererOld (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		if (getClass () == BottomBarPageRendererOld.class)
			mono.android.TypeManager.Activate ("Mazure.Droid.Renderers.BottomBarPageRendererOld, Mazure.Android", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
	}


	public BottomBarPageRendererOld (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
		// The type string names Context, IAttributeSet and Int32 in argument order, so the peer
		// receives defStyleAttr as a boxed Integer.
		if (getClass () == BottomBarPageRendererOld.class)
			mono.android.TypeManager.Activate ("Mazure.Droid.Renderers.BottomBarPageRendererOld, Mazure.Android", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyleAttr });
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
		// Detach is forwarded directly, with no super call on the Java side.
		n_onDetachedFromWindow ();
	}

	private native void n_onDetachedFromWindow ();


	@Override
	public void onLayout (boolean changed, int left, int top, int right, int bottom)
	{
		// The changed flag and the four edges pass through unchanged. With top 0 and bottom 200,
		// the height is 200 pixels.
		n_onLayout (changed, left, top, right, bottom);
	}

	private native void n_onLayout (boolean changed, int left, int top, int right, int bottom);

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
		// Clearing keeps the list object, so later adds reuse it.
		if (refList != null)
			refList.clear ();
	}
}
