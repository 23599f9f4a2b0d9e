// The start command: runs the app under Robolectric, its host here, with the server stand-in.
// mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
package standin;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        try {
            Activity main = host.launch().get();
            System.out.println("Screen texts: " + Host.visibleTexts(main.getWindow().getDecorView()));
            File png = new File("target/screen.png");
            Host.screenshot(main, png);
            System.out.println("Screen picture: " + png.getAbsolutePath());
        } finally {
            host.stop();
        }
    }
}
