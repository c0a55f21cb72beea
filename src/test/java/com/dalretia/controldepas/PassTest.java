/*
 * Robolectric tests of the pass flow. A chip payload is read on the reading screen, the pilot
 * screen shows and saves the pass, and the pass is then sent to the race server. read() delivers a
 * tag to the reading screen and opens the screen it starts. save() also taps desar and returns
 * with Host.back, which hands the result back and resumes the reading screen. Results are checked
 * in three places: the pending list in Realm through DataManager, the server's received passes,
 * and the screen's texts and toasts.
 */
package com.dalretia.controldepas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.PopupMenu;

import androidx.appcompat.app.AppCompatActivity;

import com.dalretia.controldepas.Activities.PilotActivity;
import com.dalretia.controldepas.Managers.DataManager;
import com.dalretia.controldepas.Models.CursaACursa;
import com.dalretia.controldepas.Utils.Utils;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import host.Host;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;

import raceserver.RaceServer;

public class PassTest extends AppTestBase {

    private static final String MARC = "12345678Z-Marc Puig-04A1B2C3";
    private static final String LAIA = "87654321X-Laia Soler-04D4E5F6";

    /**
     * Saving stores a pass that is still pending. Coming back to the reading screen lets it be
     * sent, shows the server's totals and texts, and empties the pending list.
     */
    @Test
    public void savedPassIsSyncedAndServersCountsShow() throws Exception {
        ActivityController<? extends Activity> lectura = readingScreen(1, 2);
        ActivityController<? extends Activity> pilot = read(lectura, MARC);
        assertEquals("Marc Puig", text(pilot, R.id.pilot));
        assertEquals("Volta 1", text(pilot, R.id.volta));
        // Kept so the pass's stored timestamp can be checked against exactly what the screen
        // showed.
        String hora = text(pilot, R.id.hora);
        pilot.get().findViewById(R.id.desar).performClick();

        assertEquals("Dades desades: Marc Puig", ShadowToast.getTextOfLatestToast());
        // Read before the looper has run again, so the pass is still in the pending list here.
        CursaACursa pass = DataManager.getCursesToSync(realm).get(0);
        assertEquals("12345678Z", pass.getDNI());
        // Race 10 and zone 2 do not appear in the chip payload; they come from the screen opened
        // by readingScreen(1, 2).
        assertEquals(10, pass.getIdCursa());
        assertEquals(2, pass.getControlpas());
        assertEquals(1, pass.getVolta());
        assertEquals(hora, pass.getTimeStamp());
        assertEquals(Utils.getUUID(pilot.get()), pass.getUUID());

        Host.back(pilot, lectura);
        // The looper and its clock run until the counts view is visible, so the texts below are
        // read only after that.
        Host.waitFor(() -> lectura.get().findViewById(R.id.numPilots).getVisibility() == View.VISIBLE);
        // Worked numbers: three pilots are registered and Marc has passed, so 3 − 1 = 2 remain.
        assertEquals("Inscrits: 3 / Restants: 2", text(lectura, R.id.numPilots));
        assertEquals("Últim pas: Enduro del Pallars", text(lectura, R.id.totalUltim));
        assertEquals("Avituallament a la zona 2", text(lectura, R.id.textaux));
        assertDialog("Tanqueu la zona a les 14:00");
        assertEquals("12345678Z", server.passes().get(0).getAsJsonObject().get("dni").getAsString());
        // Marc's pass reached the server and nothing is pending any more.
        assertTrue(DataManager.getCursesToSync(realm).isEmpty());
    }

    /**
     * Reading the same pilot again at the same zone edits that pass rather than adding one. Once
     * another pilot has passed, the same pilot reads as the next lap.
     */
    @Test
    public void samePilotAgainEditsTheLastAndAnotherPassIsNextLap() throws Exception {
        ActivityController<? extends Activity> lectura = readingScreen(1, 2);
        save(lectura, MARC);
        // The first save's timestamp, kept to find it later in the edited pass's copy.
        String first = DataManager.getLastCursa(realm, "12345678Z", "", 10, 2).getTimeStamp();

        ActivityController<? extends Activity> pilot = read(lectura, MARC);
        assertEquals("Volta 1", text(pilot, R.id.volta));
        pilot.get().findViewById(R.id.hora).performClick();
        settle();
        // The hora tap has opened the time picker fragment after settle(). Calling onTimeSet
        // directly stands for the user choosing 09:05:03.
        TimePickerDialog picker = (TimePickerDialog) ((AppCompatActivity) pilot.get()).getSupportFragmentManager().findFragmentByTag("Timepickerdialog");
        assertNotNull(picker);
        ((PilotActivity) pilot.get()).onTimeSet(picker, 9, 5, 3);
        pilot.get().findViewById(R.id.desar).performClick();
        Host.back(pilot, lectura);

        // Still one stored pass, so the second save replaced the first instead of adding one.
        assertEquals(1, DataManager.getAllCurses(realm).size());
        CursaACursa edited = DataManager.getLastCursa(realm, "12345678Z", "", 10, 2);
        assertEquals("09:05:03", edited.getTimeStamp());
        // The edited pass keeps the previous record as JSON in its copy, with the first timestamp.
        assertTrue(edited.getCopia().contains("\"TimeStamp\":\"" + first + "\""));

        save(lectura, LAIA);
        // After Laia's pass, reading Marc again gives a new lap: Volta 2.
        assertEquals("Volta 2", text(read(lectura, MARC), R.id.volta));
    }

    /**
     * On readingScreen(2, 1), the edit button toasts sense_volta while Laia has no pass. Once she
     * has passed, reading her again opens lap 1 for editing.
     */
    @Test
    public void everyLapDoneOpensEditModeAndEditWithoutPassToasts() throws Exception {
        ActivityController<? extends Activity> lectura = readingScreen(2, 1);
        ActivityController<? extends Activity> pilot = read(lectura, LAIA);
        pilot.get().findViewById(R.id.edit_button).performClick();
        assertEquals(pilot.get().getString(R.string.sense_volta), ShadowToast.getTextOfLatestToast());
        pilot.get().findViewById(R.id.desar).performClick();
        Host.back(pilot, lectura);
        save(lectura, MARC);

        pilot = read(lectura, LAIA);
        assertEquals("Volta 1", text(pilot, R.id.volta));
        // Worked numbers: Laia's save plus Marc's gives two passes. This third save edits Laia's
        // lap 1, so the count stays 2.
        pilot.get().findViewById(R.id.desar).performClick();
        assertEquals(2, DataManager.getAllCurses(realm).size());
    }

    /**
     * A payload without dash separators cannot be split, so the pilot screen toasts the format
     * error and finishes.
     */
    @Test
    public void malformedPayloadToastsAndCloses() throws Exception {
        ActivityController<? extends Activity> pilot = read(readingScreen(1, 2), "sense separadors");
        assertEquals(pilot.get().getString(R.string.nfc_error_format), ShadowToast.getTextOfLatestToast());
        assertTrue(pilot.get().isFinishing());
    }

    /**
     * The reload button asks for a password. A wrong one gets the incorrect-password dialog. The
     * right one opens a menu where sync sends only pending passes and sync_all sends every stored
     * pass.
     */
    @Test
    public void syncMenuBehindPasswordSendsPendingOrAll() throws Exception {
        ActivityController<? extends Activity> lectura = readingScreen(1, 2);
        save(lectura, MARC);
        // Waits for the automatic send, so nothing is pending when the menu is used.
        Host.waitFor(() -> DataManager.getCursesToSync(realm).isEmpty());

        lectura.get().findViewById(R.id.reload_button).performClick();
        answer("wrong");
        assertDialog(lectura.get().getString(R.string.contrasenya_incorrecta));

        // A second server on any free port, with no passes yet. Pointing BASE_URL at it shows what
        // each menu item actually sends.
        RaceServer other = new RaceServer(Paths.get("stubs/server/race-data.json"), 0);
        try {
            DataManager.BASE_URL = other.baseUrl();
            syncMenu(lectura, R.id.sync);
            // Nothing is pending, so sync only reports that the data is already synced.
            Host.waitFor(() -> lectura.get().getString(R.string.dades_ja_sincronitzades).equals(ShadowToast.getTextOfLatestToast()));
            syncMenu(lectura, R.id.sync_all);
            Host.waitFor(() -> lectura.get().getString(R.string.dades_enviades).equals(ShadowToast.getTextOfLatestToast()));
            // sync_all resent the one stored pass to the new server.
            assertEquals(1, other.passes().size());
        } finally {
            other.stop();
        }
    }

    @Test
    public void failedSendLeavesPassPending() throws Exception {
        ActivityController<? extends Activity> lectura = readingScreen(1, 2);
        // Paths under missing/ match none the server serves, so each request gets a 404.
        DataManager.BASE_URL = server.baseUrl() + "missing/";
        save(lectura, MARC);
        syncMenu(lectura, R.id.sync);
        Host.waitFor(() -> lectura.get().getString(R.string.error_enviament_dades).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, DataManager.getCursesToSync(realm).size());

        // Cleared so the wait below sees a new error toast, not the earlier one with the same
        // text.
        ShadowToast.reset();
        server.stop();
        syncMenu(lectura, R.id.sync);
        Host.waitFor(() -> lectura.get().getString(R.string.error_enviament_dades).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, DataManager.getCursesToSync(realm).size());
    }

    /**
     * The chip arrives as a new intent to the reading screen. Host.next waits for the pilot screen
     * it starts and opens it.
     */
    private static ActivityController<? extends Activity> read(ActivityController<? extends Activity> lectura, String chip) throws Exception {
        lectura.newIntent(tag(chip));
        return Host.next(lectura);
    }

    /**
     * A full read-and-save, ending back on the reading screen with the pilot screen's result
     * delivered.
     */
    private static void save(ActivityController<? extends Activity> lectura, String chip) throws Exception {
        ActivityController<? extends Activity> pilot = read(lectura, chip);
        pilot.get().findViewById(R.id.desar).performClick();
        Host.back(pilot, lectura);
    }

    private static void syncMenu(ActivityController<? extends Activity> lectura, int item) {
        lectura.get().findViewById(R.id.reload_button).performClick();
        // This password opens the popup, unlike "wrong". The latest popup is the one just shown,
        // and its item is run as if tapped.
        answer("pallars");
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        menu.getMenu().performIdentifierAction(item, 0);
    }
}
