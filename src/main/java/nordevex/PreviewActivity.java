/*
 * Subclasses the Tag Manager preview activity and registers a managed counterpart. It binds no
 * native methods because its method list is empty, so all Java-side behaviour comes from the
 * superclass.
 */
package nordevex;

public class PreviewActivity
	extends com.google.android.gms.tagmanager.TagManagerPreviewActivity
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
		"";
		mono.android.Runtime.register ("Mazure.Droid.PreviewActivity, Mazure.Android", PreviewActivity.class, __md_methods);
	}


	public PreviewActivity ()
	{
		super ();
		if (getClass () == PreviewActivity.class)
			mono.android.TypeManager.Activate ("Mazure.Droid.PreviewActivity, Mazure.Android", "", this, new java.lang.Object[] {  });
	}

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list exists only after the first reference is added.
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
