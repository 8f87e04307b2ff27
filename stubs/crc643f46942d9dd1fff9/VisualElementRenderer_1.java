package crc643f46942d9dd1fff9;

/**
 * Stand-in for the Xamarin.Forms Java peer VisualElementRenderer_1 (the real one is a FormsViewGroup
 * whose layout is done by managed code, not here). As a plain ViewGroup it lays each child over its
 * whole area.
 */
public abstract class VisualElementRenderer_1 extends android.view.ViewGroup {

	public VisualElementRenderer_1 (android.content.Context context)
	{
		super (context);
	}

	public VisualElementRenderer_1 (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
	}

	public VisualElementRenderer_1 (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
	}

	@Override
	protected void onLayout (boolean changed, int l, int t, int r, int b)
	{
		for (int i = 0; i < getChildCount (); i++)
			getChildAt (i).layout (0, 0, r - l, b - t);
	}
}
