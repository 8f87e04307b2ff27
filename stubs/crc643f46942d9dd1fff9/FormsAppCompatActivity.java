package crc643f46942d9dd1fff9;

/**
 * Stand-in for the Xamarin.Forms Java peer FormsAppCompatActivity, which exists only inside a built
 * Xamarin app. The real one is an AppCompatActivity; with no appcompat here it is a plain Activity.
 * Like the activity constructor it takes, a non-zero content layout id is set as the content view
 * in onCreate.
 */
public class FormsAppCompatActivity extends android.app.Activity {

	private final int contentLayoutId;

	public FormsAppCompatActivity ()
	{
		this (0);
	}

	public FormsAppCompatActivity (int contentLayoutId)
	{
		this.contentLayoutId = contentLayoutId;
	}

	@Override
	protected void onCreate (android.os.Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		if (contentLayoutId != 0)
			setContentView (contentLayoutId);
	}
}
