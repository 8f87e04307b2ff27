/*
 * Subclasses a picker renderer so that a managed .NET peer can back it. The static block registers
 * the type with an empty method table. The three constructors mirror the standard Android view
 * constructors, and each activates the peer with its own arguments.
 */
package zentetia;

public class BorderlessPickerRenderer
	extends crc643f46942d9dd1fff9.PickerRenderer
	implements
		mono.android.IGCUserPeer
{

/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("Mazure.Droid.Renderers.BorderlessPickerRenderer, Mazure.Android", BorderlessPickerRenderer.class, __md_methods);
	}


	public BorderlessPickerRenderer (android.content.Context context)
	{
		super (context);
		// Activation runs after super returns, so the parent view is fully constructed first. For
		// a subclass instance the check fails and nothing is activated here.
		if (getClass () == BorderlessPickerRenderer.class)
			mono.android.TypeManager.Activate ("Mazure.Droid.Renderers.BorderlessPickerRenderer, Mazure.Android", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
	}


	public BorderlessPickerRenderer (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		if (getClass () == BorderlessPickerRenderer.class)
			mono.android.TypeManager.Activate ("Mazure.Droid.Renderers.BorderlessPickerRenderer, Mazure.Android", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
	}


	public BorderlessPickerRenderer (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
		if (getClass () == BorderlessPickerRenderer.class)
			mono.android.TypeManager.Activate ("Mazure.Droid.Renderers.BorderlessPickerRenderer, Mazure.Android", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyleAttr });
	}

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The first reference creates the list, and later ones are appended, duplicates included.
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		// If the list was never created it stays null, and clearing then does nothing.
		if (refList != null)
			refList.clear ();
	}
}
