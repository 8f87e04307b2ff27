package start;

import static org.junit.Assert.assertTrue;

import com.dravizo.context.AcceleratorTest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import nordevex.ShadowMainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The start command's run on the shipped example input reaches every part of the program. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMainActivity.class)
public class StartTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** Each run is a new process of the app: the venue SDK keeps its manager and stores per process. */
  @Before
  public void newProcess() throws Exception {
    AcceleratorTest.resetSdk();
  }

  private static void assertRunShows(File input, String... expected) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    Example.run(input, new PrintStream(bytes, true, "UTF-8"));
    String out = bytes.toString(StandardCharsets.UTF_8.name());
    for (String line : expected) {
      assertTrue(line + " missing from:\n" + out, out.contains(line));
    }
  }

  @Test
  public void exampleInputRunsFromLaunchToClose() throws Exception {
    assertRunShows(new File("example/input.txt"),
        "launched nordevex.MainActivity", "setApiKey: key set", "\nposition 42.3", "tiling: ",
        "fence harbour WPS_GEOFENCE_ENTER", "location request finished", "setKey: status 0",
        "getMonitoredCampaigns: status 0, [coffee]", "ACCELERATOR_EVENT enter venue:1001",
        "ACCELERATOR_EVENT exit venue:1001", "getVenueInfo [1001, 1003, 9999]: status 0, [ident:1001",
        "requestIPLocation: status 0", "refreshPersona: status 0, age:", "closed nordevex.MainActivity");
  }

  /** An input whose key is empty: both SDKs refuse it, the venue SDK's calls answer 1007, the run ends. */
  @Test
  public void emptyKeyIsRefusedAndTheRunGoesOn() throws Exception {
    File input = tmp.newFile();
    Files.write(input.toPath(), Arrays.asList("key", "campaign coffee", "place bean-corner 2",
        "ap 00:11:22:33:44:01 -40"));
    assertRunShows(input, "setApiKey: refused", "location result WPS_ERROR_UNAUTHORIZED",
        "setKey: refused", "getCampaigns: status 1007", "closed nordevex.MainActivity");
  }
}
