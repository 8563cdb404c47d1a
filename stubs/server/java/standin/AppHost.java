package standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.galdavia.stfahrplan.Main;
import com.galdavia.stfahrplan.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, the host's part only: runs the app as Android would, with Robolectric as its host.
 * The application named in the manifest starts, then the launcher screen Main through its
 * lifecycle, with the stand-in server running and the app pointed at it. It prints what the
 * screen holds and writes target/main-screen.png. Not a test: run by `mvn -q test-compile exec:java`
 * (JUnit is only the way into Robolectric's sandbox); the test run does not run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppHost.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Runs the main looper until the condition holds or the time is up; background work goes on meanwhile. */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        } while (System.currentTimeMillis() < deadline);
        return false;
    }

    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start(new File("stubs/server/data"));
        server.pointApp();
        try {
            Main main = Robolectric.buildActivity(Main.class).setup().get();
            AutoCompleteTextView start = main.findViewById(R.id.main_autocompleteStart);
            View card = main.findViewById(R.id.importantMessage_card);
            idleUntil(() -> start.getAdapter() != null && card.getVisibility() == View.VISIBLE, 20000);

            ListAdapter stations = start.getAdapter();
            System.out.println("Screen: " + main.getClass().getSimpleName() + " (" + main.getTitle() + ")");
            System.out.println("Stations in the suggestions: " + (stations == null ? 0 : stations.getCount()));
            System.out.println("Message card: " + (card.getVisibility() == View.VISIBLE
                    ? ((TextView) main.findViewById(R.id.importantMessage_title)).getText() : "(none)"));

            View root = main.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/main-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getPath());
        } finally {
            server.stop();
        }
    }
}
