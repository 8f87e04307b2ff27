/*
 * A Firebase messaging service whose only Java-side behaviour is to pass each received
 * RemoteMessage to a managed handler in the Mono runtime. The native method is registered at class
 * load. The managed peer is created by the no-argument constructor, which Android uses when it
 * starts the service.
 */
package nordevex;

public class FCMService
	extends com.google.firebase.messaging.FirebaseMessagingService
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onMessageReceived:(Lcom/google/firebase/messaging/RemoteMessage;)V:GetOnMessageReceived_Lcom_google_firebase_messaging_RemoteMessage_Handler\n" +
			"";
		mono.android.Runtime.register ("Mazure.Droid.FCMService, Mazure.Android", FCMService.class, __md_methods);
	}


	public FCMService ()
	{
		super ();
		// Subclasses skip this step so that each peer is created once, for the most derived type.
		if (getClass () == FCMService.class)
			mono.android.TypeManager.Activate ("Mazure.Droid.FCMService, Mazure.Android", "", this, new java.lang.Object[] {  });
	}


	/**
	 * Runs for each incoming message. The superclass version is not called here, so all handling
	 * is left to the managed side.
	 */
	public void onMessageReceived (com.google.firebase.messaging.RemoteMessage message)
	{
		n_onMessageReceived (message);
	}

	private native void n_onMessageReceived (com.google.firebase.messaging.RemoteMessage message);

	private java.util.ArrayList refList;
	/**
	 * Keeps obj reachable from this service until monodroidClearReferences empties the list.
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
