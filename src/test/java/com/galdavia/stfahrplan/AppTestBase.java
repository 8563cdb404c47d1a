package com.galdavia.stfahrplan;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.galdavia.stfahrplan.database.DBManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import standin.AppHost;
import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/** Each test gets a fresh database and the app pointed at the running stand-in server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static StandInServer server;

    @Before
    public void pointAppAtStandIn() throws Exception {
        Field instance = DBManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        if (server == null) {
            server = StandInServer.start(new File("stubs/server/data"));
        }
        server.pointApp();
    }

    /** Stops the stand-in; the next test starts it again. */
    protected static void stopServer() {
        server.stop();
        server = null;
    }

    protected static boolean idleUntil(BooleanSupplier condition) {
        return AppHost.idleUntil(condition, 15000);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The text of the TextView with the given id below the given view. */
    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** The screen the given one started last, as an intent. */
    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
