package mono.android;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;

/**
 * Stand-in for the Mono host's part in a managed override that calls its base method (C#
 * base.OnCreate(..), which the runtime performs through JNI CallNonvirtual*Method): runs the Java
 * superclass's method on the peer, passing over the peer's own override. Nothing else of the managed
 * handler is played. Used where Android demands the super call, e.g. nordevex.MainActivity's
 * onCreate, onStop and onDestroy (see its class comment).
 */
public final class ManagedBase {

	private ManagedBase () {}

	public static Object call (Object peer, String name, Class<?>[] types, Object... args)
	{
		Class<?> peerClass = peer.getClass ();
		Method base = null;
		for (Class<?> c = peerClass.getSuperclass (); c != null && base == null; c = c.getSuperclass ()) {
			try {
				base = c.getDeclaredMethod (name, types);
			} catch (NoSuchMethodException e) {
				// look further up
			}
		}
		if (base == null)
			throw new NoSuchMethodError (name + " in a superclass of " + peerClass.getName ());
		try {
			return MethodHandles.privateLookupIn (peerClass, MethodHandles.lookup ())
				.findSpecial (base.getDeclaringClass (), name, MethodType.methodType (base.getReturnType (), types), peerClass)
				.bindTo (peer).invokeWithArguments (args);
		} catch (RuntimeException | Error e) {
			throw e;
		} catch (Throwable t) {
			throw new RuntimeException (t);
		}
	}
}
