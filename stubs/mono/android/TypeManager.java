package mono.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Mono host's mono.android.TypeManager (the runtime is not here). A peer's
 * constructor calls Activate so that the runtime creates the managed object behind it. With no managed
 * side, this records each activation (type name and instance) after the check the runtime makes
 * first: one managed parameter type per argument.
 */
public final class TypeManager {

	/** One recorded activation. */
	public static final class Activation {
		public final String typeName;
		public final Object instance;

		Activation (String typeName, Object instance)
		{
			this.typeName = typeName;
			this.instance = instance;
		}
	}

	private static final List<Activation> activations = Collections.synchronizedList (new ArrayList<Activation> ());

	private TypeManager () {}

	/**
	 * @param signature the managed constructor's parameter types, colon-separated, "" for none
	 */
	public static void Activate (String typeName, String signature, Object instance, Object[] args)
	{
		int count = signature.isEmpty () ? 0 : signature.split (":").length;
		if (count != args.length)
			throw new IllegalArgumentException ("signature \"" + signature + "\" names " + count + " types for " + args.length + " arguments");
		activations.add (new Activation (typeName, instance));
	}

	/** The activations so far, oldest first. */
	public static List<Activation> activations ()
	{
		synchronized (activations) {
			return new ArrayList<Activation> (activations);
		}
	}
}
