package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Android plays on a device and Robolectric leaves to its caller: starting
 * the launcher activity from the manifest, opening each activity that one starts, handing a
 * result back, and letting the main looper and its clock run while the app waits.
 */
public class Host {

    /** Starts the manifest's launcher activity, as the home screen does. */
    public static ActivityController<? extends Activity> launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    private static ActivityController<? extends Activity> start(Intent intent) throws Exception {
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, intent).setup();
    }

    /** Waits until the activity starts another, then opens that one over it. */
    public static ActivityController<? extends Activity> next(ActivityController<? extends Activity> from) throws Exception {
        Intent[] started = new Intent[1];
        waitFor(() -> {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // a system screen, such as the permission request, is the user's to answer
            if (intent != null && intent.getComponent() != null) started[0] = intent;
            return started[0] != null;
        });
        from.pause();
        ActivityController<? extends Activity> opened = start(started[0]);
        from.stop();
        return opened;
    }

    /** The top activity has finished: hands its result back and brings the one below forward. */
    public static void back(ActivityController<? extends Activity> top, ActivityController<? extends Activity> below) {
        top.pause();
        shadowOf(below.get()).receiveResult(top.getIntent(), shadowOf(top.get()).getResultCode(), shadowOf(top.get()).getResultIntent());
        below.restart().resume();
        top.stop().destroy();
    }

    /** Lets the main looper run, its clock going on, until the condition holds (at most 20 s). */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 1000) throw new AssertionError("Timed out waiting for the app");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
