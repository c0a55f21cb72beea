/*
 * Exercises the reading screen that opens after choosing an organisation, a race and a zone. It
 * covers the header, the low-battery warning, NFC being missing or off, tag reads, manual bib
 * lookup and the chronometer. Each test starts from AppTestBase's fresh server and static state.
 * Time moves only when the test idles Robolectric's main looper, so the chronometer checks are
 * exact to the milliseconds given.
 */
package com.dalretia.controldepas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dalretia.controldepas.Activities.PilotActivity;
import com.dalretia.controldepas.Models.Pilot;

import host.Host;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class LecturaTest extends AppTestBase {

    @Test
    public void showsRaceZoneAndBatteryWarningAtTwentyPercent() throws Exception {
        // Race position 1 is race 10, as the zone-spinner count of four in OrganizationTest shows.
        ActivityController<? extends Activity> lectura = readingScreen(1, 2);
        assertEquals("Cursa: Enduro del Pallars", text(lectura, R.id.cursa));
        assertEquals("Control de pas: 2", text(lectura, R.id.zona));

        BatteryManager battery = (BatteryManager) lectura.get().getSystemService(Context.BATTERY_SERVICE);
        // At 21% the warning stays hidden and at 20% it shows, so 20 itself counts as low.
        // pause().resume() makes the screen read the level again.
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 21);
        lectura.pause().resume();
        assertEquals(View.GONE, lectura.get().findViewById(R.id.battery_message).getVisibility());
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 20);
        lectura.pause().resume();
        assertEquals(View.VISIBLE, lectura.get().findViewById(R.id.battery_message).getVisibility());
    }

    @Test
    public void nfcOffShowsDialogThatOpensSettings() throws Exception {
        // NFC is switched off before the screen opens, so the dialog appears on arrival.
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(false);
        ActivityController<? extends Activity> lectura = readingScreen(1, 2);
        assertDialog(lectura.get().getString(R.string.nfcDisabled));
        // action2 is the accept button, and it must start the system NFC settings screen.
        dialog().findViewById(R.id.action2).performClick();
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }

    @Test
    public void withoutNfcToastsAndCloses() throws Exception {
        // With no NFC hardware, the screen only toasts and finishes.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        ActivityController<? extends Activity> lectura = readingScreen(1, 2);
        assertEquals(lectura.get().getString(R.string.nfc_not_supported), ShadowToast.getTextOfLatestToast());
        assertTrue(lectura.get().isFinishing());
    }

    @Test
    public void tagOpensPilotScreenAndUnreadableTagShowsError() throws Exception {
        ActivityController<? extends Activity> lectura = readingScreen(1, 2);
        // The tag's first NDEF text record carries the pilot text. The pilot screen's extra must
        // end with it, so anything placed before it is allowed.
        lectura.newIntent(tag("12345678Z-Marc Puig-04A1B2C3"));
        ActivityController<? extends Activity> pilot = Host.next(lectura);
        assertEquals(PilotActivity.class, pilot.get().getClass());
        assertTrue(pilot.getIntent().getStringExtra("nfc").endsWith("12345678Z-Marc Puig-04A1B2C3"));
        Host.back(pilot, lectura);

        // Robolectric's mock tag has no NDEF message, which makes the read fail with the
        // lectura_error dialog.
        lectura.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, ShadowNfcAdapter.createMockTag()));
        assertDialog(lectura.get().getString(R.string.lectura_error));
    }

    @Test
    public void manualBibOpensStoredPilotOrOneFetchedFromServer() throws Exception {
        ActivityController<? extends Activity> lectura = readingScreen(1, 2);
        assertEquals(View.VISIBLE, lectura.get().findViewById(R.id.entrada_manual_container).getVisibility());
        // Bib 12 is already stored, because saving the choice loads the organisation's pilots.
        bib(lectura, "12");
        ActivityController<? extends Activity> pilot = Host.next(lectura);
        assertEquals("87654321X-Laia Soler-04D4E5F6", pilot.getIntent().getStringExtra("nfc"));
        // The default passed is true, so false proves the screen set the extra for a typed bib.
        assertFalse(pilot.getIntent().getBooleanExtra("isXip", true));
        Host.back(pilot, lectura);

        // With every stored pilot gone, bib 21 can only be found on the server.
        realm.executeTransaction(r -> r.delete(Pilot.class));
        bib(lectura, "21");
        assertEquals("11223344B-Pau Vidal-04A7B8C9", Host.next(lectura).getIntent().getStringExtra("nfc"));
        // The pilot fetched from the server is then stored locally.
        assertEquals("Pau Vidal", realm.where(Pilot.class).equalTo("Dorsal_Asig", 21).findFirst().getNomComplert());
    }

    @Test
    public void manualBibErrors() throws Exception {
        ActivityController<? extends Activity> lectura = readingScreen(1, 2);
        Dialog before = dialog();
        // An empty bib does nothing: the same latest dialog and no toast.
        bib(lectura, "");
        settle();
        assertSame(before, dialog());
        assertEquals(0, ShadowToast.shownToastCount());

        // This value is larger than Integer.MAX_VALUE and gives the dorsal_error toast.
        bib(lectura, "99999999999");
        assertEquals(lectura.get().getString(R.string.dorsal_error), ShadowToast.getTextOfLatestToast());

        // No pilot has bib 99 either locally or on the server. Closing that dialog with action1
        // clears the field.
        bib(lectura, "99");
        assertDialog(lectura.get().getString(R.string.sense_pilot));
        dialog().findViewById(R.id.action1).performClick();
        assertEquals("", text(lectura, R.id.dorsal_edittext));
    }

    @Test
    public void organisationWithoutOptionsHidesManualEntryAndChronometer() throws Exception {
        ActivityController<? extends Activity> org = organizationScreen();
        // Organisation 2 has neither manual entry nor the chronometer, unlike organisation 1.
        choose(org, 2, "segre", 1, 1);
        ActivityController<? extends Activity> lectura = Host.next(org);
        assertEquals(View.GONE, lectura.get().findViewById(R.id.entrada_manual_container).getVisibility());
        assertEquals(View.GONE, lectura.get().findViewById(R.id.containerChronometer).getVisibility());
    }

    @Test
    public void chronometerCountsZoneThenExtraTime() throws Exception {
        ActivityController<? extends Activity> lectura = readingScreen(1, 2);
        Button start = lectura.get().findViewById(R.id.startChrono);
        Button reset = lectura.get().findViewById(R.id.resetChrono);
        // Starting values: 05:00 of zone time, 01:00 of extra time and 0 points.
        assertChrono(lectura, "05:00", "01:00", "0");

        start.performClick();
        assertEquals("Pause", start.getText().toString());
        assertFalse(reset.isEnabled());
        // The 20 ms margin lets the tick due at 10 s run, leaving 04:50.
        run(10_020);
        assertChrono(lectura, "04:50", "01:00", "0");

        // Pausing enables reset, and ten more seconds change nothing.
        start.performClick();
        assertTrue(reset.isEnabled());
        run(10_000);
        assertChrono(lectura, "04:50", "01:00", "0");

        start.performClick();
        // 290 s use up the zone time and 30 s more pass in the 60 s extra, so 00:30 is left and
        // the points read 3.
        run(320_000);
        assertChrono(lectura, "00:00", "00:30", "3");

        run(31_000);
        // 31 s finish the extra time. Start is then disabled and only reset stays usable.
        assertChrono(lectura, "00:00", "00:00", "5");
        assertFalse(start.isEnabled());
        assertTrue(reset.isEnabled());

        // Reset brings back all the starting values and button states.
        reset.performClick();
        assertChrono(lectura, "05:00", "01:00", "0");
        assertTrue(start.isEnabled());
        assertFalse(reset.isEnabled());
    }

    /**
     * Types the bib and presses search, the same way a user would.
     */
    private static void bib(ActivityController<? extends Activity> lectura, String text) {
        ((EditText) lectura.get().findViewById(R.id.dorsal_edittext)).setText(text);
        lectura.get().findViewById(R.id.buscar_pilot).performClick();
    }

    /**
     * Advances the main looper's clock, running every callback that falls due in that time.
     */
    private static void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void assertChrono(ActivityController<? extends Activity> lectura, String zone, String extra, String points) {
        assertEquals(zone, text(lectura, R.id.tempsCrono));
        assertEquals(extra, text(lectura, R.id.tempsExtra));
        assertEquals(points, text(lectura, R.id.punts));
    }
}
