package mono.android;

/**
 * Stand-in for Mono.Android's IGCUserPeer (part of the Mono host, which is not here). Every Java peer
 * implements it so the runtime's garbage collector bridge can hold and drop the Java objects that a
 * managed object refers to.
 */
public interface IGCUserPeer {
	void monodroidAddReference (Object obj);

	void monodroidClearReferences ();
}
