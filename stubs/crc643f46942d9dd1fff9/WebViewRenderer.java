package crc643f46942d9dd1fff9;

/**
 * Stand-in for the Xamarin.Forms Java peer WebViewRenderer, which exists only inside a built Xamarin app:
 * a renderer with the constructors its subclasses call.
 */
public class WebViewRenderer extends VisualElementRenderer_1 {

	public WebViewRenderer (android.content.Context context)
	{
		super (context);
	}

	public WebViewRenderer (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
	}

	public WebViewRenderer (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
	}
}
