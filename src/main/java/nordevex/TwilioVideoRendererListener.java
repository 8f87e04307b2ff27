/*
 * Forwards video renderer events to native methods bound to a registered managed type when the
 * class loads. The events are the first rendered frame and changes of frame width, height and
 * rotation. One constructor activates the managed peer with no arguments, and the other passes a
 * video helper into the managed constructor.
 */
package nordevex;

public class TwilioVideoRendererListener
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		tvi.webrtc.RendererCommon.RendererEvents
{
	public static final String __md_methods;
	static {
		__md_methods = 
		"n_onFirstFrameRendered:()V:GetOnFirstFrameRenderedHandler:Tvi.Webrtc.RendererCommon/IRendererEventsInvoker, Twilio.Video.Android\n" +
		"n_onFrameResolutionChanged:(III)V:GetOnFrameResolutionChanged_IIIHandler:Tvi.Webrtc.RendererCommon/IRendererEventsInvoker, Twilio.Video.Android\n" +
		"";
		mono.android.Runtime.register ("Mazure.Droid.TwilioVideoRendererListener, Mazure.Android", TwilioVideoRendererListener.class, __md_methods);
	}


	public TwilioVideoRendererListener ()
	{
		super ();
		if (getClass () == TwilioVideoRendererListener.class)
			mono.android.TypeManager.Activate ("Mazure.Droid.TwilioVideoRendererListener, Mazure.Android", "", this, new java.lang.Object[] {  });
	}


	public TwilioVideoRendererListener (nordevex.TwilioVideoHelper helper)
	{
		super ();
		// The signature string names the helper's managed type, so activation picks the managed
		// constructor taking that type and hands it the helper as its single argument.
		if (getClass () == TwilioVideoRendererListener.class)
			mono.android.TypeManager.Activate ("Mazure.Droid.TwilioVideoRendererListener, Mazure.Android", "Mazure.Droid.TwilioVideoHelper, Mazure.Android", this, new java.lang.Object[] { helper });
	}


	public void onFirstFrameRendered ()
	{
		n_onFirstFrameRendered ();
	}

	private native void n_onFirstFrameRendered ();


	public void onFrameResolutionChanged (int width, int height, int rotation)
	{
		// The three integers arrive unchanged; no size or rotation check is made before the native
		// call.
		n_onFrameResolutionChanged (width, height, rotation);
	}

	private native void n_onFrameResolutionChanged (int width, int height, int rotation);

	private java.util.ArrayList refList;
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
