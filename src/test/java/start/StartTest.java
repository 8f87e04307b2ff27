package start;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import nordevex.ShadowMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The start command's run on the shipped example input reaches every part of the program. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMainActivity.class)
public class StartTest {
  @Test
  public void exampleInputRunsFromLaunchToClose() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    Example.run(new File("example/input.txt"), new PrintStream(bytes, true, "UTF-8"));
    String out = bytes.toString(StandardCharsets.UTF_8.name());
    for (String expected : new String[] {
        "launched nordevex.MainActivity", "setApiKey: key set", "\nposition 42.3", "tiling: ",
        "fence harbour WPS_GEOFENCE_ENTER", "location request finished", "setKey: status 0",
        "getMonitoredCampaigns: status 0, [coffee]", "ACCELERATOR_EVENT enter venue:1001",
        "ACCELERATOR_EVENT exit venue:1001", "getVenueInfo [1001, 1003, 9999]: status 0, [ident:1001",
        "requestIPLocation: status 0", "refreshPersona: status 0, age:", "closed nordevex.MainActivity"}) {
      assertTrue(expected + " missing from:\n" + out, out.contains(expected));
    }
  }
}
