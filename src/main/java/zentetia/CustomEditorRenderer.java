/*
 * Derives from an editor renderer so that each instance is paired with a managed .NET peer. No
 * methods are forwarded, and the type is registered when the class loads. The three constructors
 * follow the standard Android view forms and then activate the peer.
 */
package zentetia;

public class CustomEditorRenderer
	extends crc643f46942d9dd1fff9.EditorRenderer
	implements
		mono.android.IGCUserPeer
{

/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		// Registration happens once, when the class is first initialized.
		mono.android.Runtime.register ("Mazure.Droid.Renderers.CustomEditorRenderer, Mazure.Android", CustomEditorRenderer.class, __md_methods);
	}


	public CustomEditorRenderer (android.content.Context context)
	{
		super (context);
		// getClass equals this class only for a direct instance, so a subclass is not activated
		// under this type name.
		if (getClass () == CustomEditorRenderer.class)
			mono.android.TypeManager.Activate ("Mazure.Droid.Renderers.CustomEditorRenderer, Mazure.Android", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
	}


	public CustomEditorRenderer (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		if (getClass () == CustomEditorRenderer.class)
			mono.android.TypeManager.Activate ("Mazure.Droid.Renderers.CustomEditorRenderer, Mazure.Android", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
	}


	public CustomEditorRenderer (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
		if (getClass () == CustomEditorRenderer.class)
			mono.android.TypeManager.Activate ("Mazure.Droid.Renderers.CustomEditorRenderer, Mazure.Android", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyleAttr });
	}

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created lazily, and each added object stays strongly referenced from Java
		// until the list is cleared.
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
