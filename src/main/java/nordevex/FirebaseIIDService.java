/*
 * A Firebase messaging service that forwards only new registration tokens. onNewToken hands the
 * token string to a managed handler; the native method is registered at class load and the peer is
 * activated in the constructor.
 */
package nordevex;

public class FirebaseIIDService
	extends com.google.firebase.messaging.FirebaseMessagingService
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onNewToken:(Ljava/lang/String;)V:GetOnNewToken_Ljava_lang_String_Handler\n" +
			"";
		mono.android.Runtime.register ("Mazure.Droid.FirebaseIIDService, Mazure.Android", FirebaseIIDService.class, __md_methods);
	}


	public FirebaseIIDService ()
	{
		super ();
		if (getClass () == FirebaseIIDService.class)
			mono.android.TypeManager.Activate ("Mazure.Droid.FirebaseIIDService, Mazure.Android", "", this, new java.lang.Object[] {  });
	}


	/**
	 * Nothing is stored in Java; keeping or sending the token is up to the managed handler.
	 */
	public void onNewToken (java.lang.String token)
	{
		n_onNewToken (token);
	}

	private native void n_onNewToken (java.lang.String token);

	private java.util.ArrayList refList;
	/**
	 * The list is created on the first add and keeps each added object reachable until it is
	 * cleared.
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
