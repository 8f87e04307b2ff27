/*
 * Extends a date picker renderer without overriding any callback; its only work is creating a
 * managed .NET peer for the Java view. The static block registers an empty method table, and each
 * constructor activates the peer.
 */
package zentetia;

public class DatePickerBorderlessRenderer
	extends crc643f46942d9dd1fff9.DatePickerRenderer
	implements
		mono.android.IGCUserPeer
{

/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		// The first argument names the managed type and assembly that the runtime pairs with this
		// class.
		mono.android.Runtime.register ("Mazure.Droid.Renderers.DatePickerBorderlessRenderer, Mazure.Android", DatePickerBorderlessRenderer.class, __md_methods);
	}


	public DatePickerBorderlessRenderer (android.content.Context context)
	{
		super (context);
		if (getClass () == DatePickerBorderlessRenderer.class)
			mono.android.TypeManager.Activate ("Mazure.Droid.Renderers.DatePickerBorderlessRenderer, Mazure.Android", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
	}


	public DatePickerBorderlessRenderer (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		if (getClass () == DatePickerBorderlessRenderer.class)
			mono.android.TypeManager.Activate ("Mazure.Droid.Renderers.DatePickerBorderlessRenderer, Mazure.Android", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
	}


	public DatePickerBorderlessRenderer (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
		// Argument types and values must line up one to one. Here three types are listed, for
		// context, attrs and defStyleAttr.
		if (getClass () == DatePickerBorderlessRenderer.class)
			mono.android.TypeManager.Activate ("Mazure.Droid.Renderers.DatePickerBorderlessRenderer, Mazure.Android", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyleAttr });
	}

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is allocated when the first reference is added; until then refList stays null.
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
