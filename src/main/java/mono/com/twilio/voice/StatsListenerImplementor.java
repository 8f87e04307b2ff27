/*
 * Passes call statistics from the Twilio Voice SDK to a managed peer. The static block registers
 * one native handler, the constructor creates the peer, and onStats forwards the report list
 * directly to it.
 */
package mono.com.twilio.voice;

public class StatsListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.twilio.voice.StatsListener
{
/** @hide */
	public static final String __md_methods;
	// Registers the native callback bindings with the Mono runtime
	static {
		// There is a single entry, taking a raw java.util.List.
		__md_methods = 
			"n_onStats:(Ljava/util/List;)V:GetOnStats_Ljava_util_List_Handler:Com.Twilio.Voice.IStatsListenerInvoker, Twilio.Voice.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Twilio.Voice.IStatsListenerImplementor, Twilio.Voice.Android", StatsListenerImplementor.class, __md_methods);
	}


	public StatsListenerImplementor ()
	{
		super ();
		// Subclasses activate their own managed peer
		if (getClass () == StatsListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Twilio.Voice.IStatsListenerImplementor, Twilio.Voice.Android", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onStats (java.util.List reports)
	{
		// The report list is handed over as the same reference, untyped and unchecked for null.
		n_onStats (reports);
	}

	private native void n_onStats (java.util.List reports);

	/**
	 * The list is allocated only when the first reference is added.
	 */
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
		// With no list yet, clearing does nothing.
		if (refList != null)
			refList.clear ();
	}
}
