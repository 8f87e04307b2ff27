package start;

import java.io.File;
import nordevex.ShadowMainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** h15e's temporary scratch run (deleted after use). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMainActivity.class)
public class H15eScratch {
  @Test
  public void run() throws Exception {
    com.fenbetia.config.Config.getAll().put("LogEnabled", "true");
    org.robolectric.shadows.ShadowLog.stream = System.out;
    Example.run(new File(System.getProperty("start.input", "example/input.txt")), System.out);
  }
}
