package crc643f46942d9dd1fff9;

/**
 * Stand-in for the Xamarin.Forms Java peer EditorRenderer, which exists only inside a built Xamarin app:
 * a renderer with the constructors its subclasses call.
 */
public class EditorRenderer extends VisualElementRenderer_1 {

	public EditorRenderer (android.content.Context context)
	{
		super (context);
	}

	public EditorRenderer (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
	}

	public EditorRenderer (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
	}
}
