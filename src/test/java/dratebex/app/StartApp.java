/*
 * Builds MainActivity through its whole start-up against the stub server, runs the main looper
 * until the splash view is gone, then draws the decor view into a bitmap and saves it as a PNG.
 */
package dratebex.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import dratebex.app.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android would, against stubs/ApiServer.java, and writes the window as drawn to
 * target/screen.png. Not one of the tests: run it with mvn test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        iTalk24App app = (iTalk24App) RuntimeEnvironment.getApplication();
        StubServer.pointAppAt(app);
        // setup runs create, start, post-create, resume and visible, as a real launch would.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final View splash = controller.get().findViewById(R.id.rlSplash);
        // idleUntil keeps running the main looper, where replies from the stub server are
        // delivered, until the splash is hidden.
        StubServer.idleUntil(() -> splash.getVisibility() == View.GONE);

        View window = controller.get().getWindow().getDecorView();
        // NATIVE graphics mode makes draw paint real pixels, so the bitmap shows the window at its
        // laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File screen = new File("target/screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(screen)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The app's screen, past the splash: " + screen);
    }
}
