package mono.android;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Mono host's mono.android.Runtime (the runtime is not here). A peer's static
 * initializer registers its managed type name and its table of native methods. The real runtime binds
 * each table line to a managed handler with JNI RegisterNatives; this stand-in records the
 * registration and, as RegisterNatives would, rejects a line whose native method the class does not
 * declare. It runs no managed code.
 */
public final class Runtime {

	private static final Map<String, Class<?>> registered =
		Collections.synchronizedMap (new LinkedHashMap<String, Class<?>> ());

	private Runtime () {}

	/**
	 * @param methods lines of "n_name:JNI-descriptor:HandlerGetter[:Invoker, Assembly]", each ending
	 *                in a newline; may be empty
	 */
	public static void register (String managedTypeName, Class<?> javaClass, String methods)
	{
		for (String line : methods.split ("\n")) {
			if (line.isEmpty ())
				continue;
			String[] parts = line.split (":");
			if (parts.length < 3 || findNative (javaClass, parts [0], parts [1]) == null)
				throw new NoSuchMethodError ("no native " + parts [0] + (parts.length > 1 ? parts [1] : "") + " in " + javaClass.getName ());
		}
		registered.put (managedTypeName, javaClass);
	}

	/** The Java class registered under a managed type name, or null. */
	public static Class<?> registeredClass (String managedTypeName)
	{
		return registered.get (managedTypeName);
	}

	private static Method findNative (Class<?> javaClass, String name, String descriptor)
	{
		// The native flag is not checked: Robolectric's instrumentation turns native methods into plain ones.
		for (Method m : javaClass.getDeclaredMethods ())
			if (m.getName ().equals (name) && descriptor (m).equals (descriptor))
				return m;
		return null;
	}

	private static String descriptor (Method m)
	{
		StringBuilder sb = new StringBuilder ("(");
		for (Class<?> p : m.getParameterTypes ())
			sb.append (descriptor (p));
		return sb.append (')').append (descriptor (m.getReturnType ())).toString ();
	}

	private static String descriptor (Class<?> c)
	{
		if (c.isArray ())
			return c.getName ().replace ('.', '/');
		if (c == void.class) return "V";
		if (c == boolean.class) return "Z";
		if (c == byte.class) return "B";
		if (c == char.class) return "C";
		if (c == short.class) return "S";
		if (c == int.class) return "I";
		if (c == long.class) return "J";
		if (c == float.class) return "F";
		if (c == double.class) return "D";
		return "L" + c.getName ().replace ('.', '/') + ";";
	}
}
