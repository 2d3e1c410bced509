package host;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTunBuilder.class)
public class AppStartTest {
    @Test
    public void startAnswersStatusAndUnknownMethod() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new AppStart().session(new BufferedReader(new StringReader("vupen/tunnel status\nvupen/tunnel noSuchMethod {}\n")),
                new PrintStream(bytes, true, "UTF-8"));
        String out = bytes.toString("UTF-8");
        assertTrue(out, out.contains("vupen/tunnel"));
        assertTrue(out, out.contains(">> success false\n>> notImplemented"));
    }
}
