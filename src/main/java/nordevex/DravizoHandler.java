/*
 * Forwards task completion (status plus result), success (result) and failure (error code)
 * callbacks to native methods that the static block binds to a registered managed type. Each
 * public callback passes its arguments through unchanged.
 */
package nordevex;

/**
 * One object serves as the completion, success and failure listener for com.dravizo.task.
 */
public class DravizoHandler
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.dravizo.task.OnCompleteListener,
		com.dravizo.task.OnSuccessListener,
		com.dravizo.task.OnFailureListener
{
	public static final String __md_methods;
	static {
		// Each newline-ended entry names a native method, its JNI signature, the handler that
		// binds it and the interface invoker type that supplies that handler.
		__md_methods = 
		"n_onComplete:(ILjava/lang/Object;)V:GetOnComplete_ILjava_lang_Object_Handler:Com.Dravizo.Task.IOnCompleteListenerInvoker, Dravizo.Android\n" +
		"n_onSuccess:(Ljava/lang/Object;)V:GetOnSuccess_Ljava_lang_Object_Handler:Com.Dravizo.Task.IOnSuccessListenerInvoker, Dravizo.Android\n" +
		"n_onFailure:(I)V:GetOnFailure_IHandler:Com.Dravizo.Task.IOnFailureListenerInvoker, Dravizo.Android\n" +
		"";
		mono.android.Runtime.register ("Mazure.Droid.DravizoHandler, Mazure.Android", DravizoHandler.class, __md_methods);
	}


	public DravizoHandler ()
	{
		super ();
		// Only an instance of exactly this class activates its managed peer here; instances of a
		// Java subclass skip this branch.
		if (getClass () == DravizoHandler.class)
			mono.android.TypeManager.Activate ("Mazure.Droid.DravizoHandler, Mazure.Android", "", this, new java.lang.Object[] {  });
	}

	public void onComplete (int status, java.lang.Object result)
	{
		n_onComplete (status, result);
	}

	private native void n_onComplete (int status, java.lang.Object result);


	public void onFailure (int errorCode)
	{
		n_onFailure (errorCode);
	}

	private native void n_onFailure (int errorCode);


	public void onSuccess (java.lang.Object result)
	{
		n_onSuccess (result);
	}

	private native void n_onSuccess (java.lang.Object result);

	private java.util.ArrayList refList;
	/**
	 * The list is created on the first add. Entries, duplicates included, stay reachable for as
	 * long as this object does.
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
