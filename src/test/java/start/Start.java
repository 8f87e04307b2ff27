package start;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.PrintStream;

import nordevex.ShadowMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The program's start (README, "Starting the program"): under Robolectric, Android launches
 * nordevex.MainActivity from the launcher intent, then the example plays the host app's part on the
 * input file named by -Dstart.input (default example/input.txt):
 * {@code mvn -q -B test -Dtest=Start -Dstart.input=example/input.txt}. Not a test: the name keeps it
 * out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMainActivity.class)
public class Start {
  @Test
  public void run() throws Exception {
    // Robolectric 4.18.1 prints every broadcast it delivers on standard error: those lines are left out.
    PrintStream err = System.err;
    System.setErr(new PrintStream(new FilterOutputStream(err) {
      private final StringBuilder line = new StringBuilder();

      @Override public void write(int b) {
        line.append((char) b);
        if (b == '\n') {
          if (!line.toString().startsWith("Intent = ")) {
            err.print(line);
          }
          line.setLength(0);
        }
      }
    }, true));
    Example.run(new File(System.getProperty("start.input", "example/input.txt")), System.out);
  }
}
