/*
 * Starts a RaceServer from the data file, saves its URL as the app's endpoint, opens the launcher
 * screen and then the organisation screen, and prints the spinner's entries before and after
 * reload, stopping the server at the end.
 */
package host;

import android.app.Activity;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalretia.controldepas.R;
import com.dalretia.controldepas.Utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Paths;

import raceserver.RaceServer;

/**
 * The start: runs the app as a user would, with the race-server stand-in behind the saved
 * endpoint, and prints what its screens show. Run: mvn -q test -Dtest=LaunchExample
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {

    @Test
    public void start() throws Exception {
        RaceServer server = new RaceServer(Paths.get("stubs/server/race-data.json"), 0);
        try {
            Utils.saveEndpoint(server.baseUrl());
            System.out.println("Race server stand-in: " + server.baseUrl());

            ActivityController<? extends Activity> splash = Host.launch();
            System.out.println(name(splash) + " shows " + ((TextView) splash.get().findViewById(R.id.version)).getText());

            ActivityController<? extends Activity> organization = Host.next(splash);
            Spinner organizations = organization.get().findViewById(R.id.organizationSpinner);
            System.out.println(name(organization) + " lists " + list(organizations));

            System.out.println("reload pressed");
            organization.get().findViewById(R.id.reload).performClick();
            Host.waitFor(() -> organizations.getCount() > 1);
            System.out.println(name(organization) + " lists " + list(organizations));
        } finally {
            server.stop();
        }
    }

    private static String name(ActivityController<? extends Activity> screen) {
        return screen.get().getClass().getSimpleName();
    }

    /** The spinner's organisations, after its hint. */
    private static String list(Spinner spinner) {
        StringBuilder names = new StringBuilder("[");
        for (int i = 1; i < spinner.getCount(); i++) {
            names.append(i > 1 ? ", " : "").append(spinner.getItemAtPosition(i));
        }
        return names.append("]").toString();
    }
}
