package crc643f46942d9dd1fff9;

/**
 * Stand-in for the Xamarin.Forms Java peer DatePickerRenderer, which exists only inside a built Xamarin app:
 * a renderer with the constructors its subclasses call.
 */
public class DatePickerRenderer extends VisualElementRenderer_1 {

	public DatePickerRenderer (android.content.Context context)
	{
		super (context);
	}

	public DatePickerRenderer (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
	}

	public DatePickerRenderer (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
	}
}
