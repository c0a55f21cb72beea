/*
 * Covers the organisation screen against the local RaceServer. It checks reloading and its errors,
 * replies that arrive after the screen is gone, the spinner adapter, the loading dialog, password
 * checks, and the race and zone lists. It also checks that saving takes over passes already on the
 * server, registers this device and opens the reading screen, plus the server-checked delete-all.
 * Other devices and their passes are put on the server through ApiService before the screen
 * starts.
 */
package com.dalretia.controldepas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalretia.controldepas.Activities.LecturaActivity;
import com.dalretia.controldepas.Adapter.GenericSpinnerAdapter;
import com.dalretia.controldepas.Managers.DataManager;
import com.dalretia.controldepas.Managers.NetworkManager;
import com.dalretia.controldepas.Models.CursaACursa;
import com.dalretia.controldepas.Models.CursaAPI;
import com.dalretia.controldepas.Models.Dispositiu;
import com.dalretia.controldepas.Models.SyncAPI;
import com.dalretia.controldepas.Utils.Constants;
import com.dalretia.controldepas.Utils.Utils;

import host.Host;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;

public class OrganizationTest extends AppTestBase {

    @Test
    public void reloadFillsOrganisationsAndHttpErrorShowsDialog() throws Exception {
        ActivityController<? extends Activity> org = organizationScreen();
        // Position 0 is the spinner's hint, so real organisations start at 1.
        assertEquals("Moto Club Pallars", spinner(org, R.id.organizationSpinner).getItemAtPosition(1));

        // The server does not serve this path, so the reload fails with an HTTP error.
        DataManager.BASE_URL = server.baseUrl() + "missing/";
        org.get().findViewById(R.id.reload).performClick();
        assertEquals("Error", awaitDialog().<TextView>findViewById(R.id.title).getText().toString());
        // The failed reload leaves the earlier list in place: the hint plus two organisations.
        assertEquals(3, spinner(org, R.id.organizationSpinner).getCount());
    }

    @Test
    public void leavingDuringReloadDropsTheLateReply() throws Exception {
        ActivityController<? extends Activity> org = organizationScreen();
        // the server answers only once the screen is gone
        synchronized (server) {
            org.get().findViewById(R.id.reload).performClick();
            org.pause().stop().destroy();
        }
        // Runs the looper for about a second so that the late reply arrives. The test passes as
        // long as nothing throws once the screen is gone.
        for (int i = 0; i < 20; i++) {
            settle();
            Thread.sleep(50);
        }
    }

    @Test
    public void refilledSpinnerListKeepsHintAndEveryItem() throws Exception {
        Spinner spinner = new Spinner(organizationScreen().get());
        ArrayList<String> values = new ArrayList<>(List.of("1", "2"));
        // The adapter gets the same list object that is refilled below, and uses "zona" as its
        // hint.
        GenericSpinnerAdapter<String> adapter = new GenericSpinnerAdapter<>(spinner.getContext(), spinner, R.layout.spinner_item, values, "zona");
        spinner.setAdapter(adapter);
        values.clear();
        values.addAll(List.of("1", "2", "3"));
        adapter.notifyDataSetChanged();
        // Four entries: the hint plus the three refilled values, with the last one at position 3.
        assertEquals(4, spinner.getCount());
        assertEquals("3", spinner.getItemAtPosition(3));
    }

    @Test
    public void secondLoadingStillCloses() throws Exception {
        Activity org = organizationScreen().get();
        Utils.showLoading(org, "");
        Dialog first = ShadowDialog.getLatestDialog();
        // Shows a second loading dialog while the first is still open; a single dismiss must close
        // both.
        Utils.showLoading(org, "");
        Utils.dismissLoading();
        assertFalse(first.isShowing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void otherOrganisationAsksItsPassword() throws Exception {
        ActivityController<? extends Activity> org = organizationScreen();
        select(org, R.id.organizationSpinner, 1);
        // A wrong password shows an error, puts the selection back on the hint and keeps the race
        // spinner disabled.
        answer("wrong");
        assertDialog(org.get().getString(R.string.contrasenya_incorrecta));
        assertEquals(0, spinner(org, R.id.organizationSpinner).getSelectedItemPosition());
        assertFalse(spinner(org, R.id.cursaSpinner).isEnabled());

        select(org, R.id.organizationSpinner, 2);
        // action1 cancels the password dialog, which also puts the selection back on the hint.
        awaitDialog().findViewById(R.id.action1).performClick();
        settle();
        assertEquals(0, spinner(org, R.id.organizationSpinner).getSelectedItemPosition());

        select(org, R.id.organizationSpinner, 1);
        answer("pallars");
        // The hint plus two races. Race position 1 then lists the hint plus three zones.
        assertEquals(3, spinner(org, R.id.cursaSpinner).getCount());
        assertEquals("Trial de Sort", spinner(org, R.id.cursaSpinner).getItemAtPosition(2));
        select(org, R.id.cursaSpinner, 1);
        assertEquals(4, spinner(org, R.id.zonaSpinner).getCount());
        assertEquals("3", spinner(org, R.id.zonaSpinner).getItemAtPosition(3));
    }

    @Test
    public void singleRaceIsPreselected() throws Exception {
        ActivityController<? extends Activity> org = organizationScreen();
        select(org, R.id.organizationSpinner, 2);
        answer("segre");
        // The organisation's only race is selected on its own, and its zone list holds the hint
        // plus two zones.
        assertEquals(1, spinner(org, R.id.cursaSpinner).getSelectedItemPosition());
        assertEquals(3, spinner(org, R.id.zonaSpinner).getCount());
    }

    @Test
    public void missingChoiceShowsError() throws Exception {
        ActivityController<? extends Activity> org = organizationScreen();
        // Saving with nothing chosen shows an error instead of moving on.
        org.get().findViewById(R.id.desar).performClick();
        assertDialog(org.get().getString(R.string.error_falten_dades));
    }

    @Test
    public void savingTakesOtherDevicesPassesRegistersAndOpensReading() throws Exception {
        // another device already works in zone 2 of race 10
        NetworkManager.getService().sendDispositiu(server.baseUrl() + Constants.SEND_DISPOSITIU, list(new Dispositiu(-1, 10, 1, 2, "other-device"))).execute();
        // A pass from the other device in the same race and zone, which saving has to copy to this
        // phone.
        CursaACursa other = new CursaACursa();
        other.setIdCursa(10);
        other.setIdOrganitzador(1);
        other.setControlpas(2);
        other.setDNI("87654321X");
        other.setVolta(1);
        other.setTimeStamp("10:00:00");
        other.setUUID("other-device");
        NetworkManager.getService().sendCurses(server.baseUrl() + Constants.SEND_CURSES, new SyncAPI(list(new CursaAPI(other)), 90)).execute();
        // a pass of another race, stored earlier on this phone
        realm.executeTransaction(r -> r.createObject(CursaACursa.class, 0).setIdCursa(11));

        ActivityController<? extends Activity> org = organizationScreen();
        choose(org, 1, "pallars", 1, 2);
        // Accepts the dialog that saving shows before it goes on.
        awaitDialog().findViewById(R.id.action2).performClick();
        ActivityController<? extends Activity> lectura = Host.next(org);

        assertEquals(LecturaActivity.class, lectura.get().getClass());
        List<CursaACursa> passes = DataManager.getAllCurses(realm);
        // Only the copied pass is left: the race-11 row was deleted.
        assertEquals(1, passes.size());
        assertEquals("87654321X", passes.get(0).getDNI());
        // The copied pass counts as sent, so nothing is waiting to sync.
        assertTrue(DataManager.getCursesToSync(realm).isEmpty());
        // Index 0 is the other device, so index 1 must be this phone, registered with its own
        // UUID.
        assertEquals(Utils.getUUID(org.get()), server.devices().get(1).getAsJsonObject().get("UUID").getAsString());
        assertEquals("Laia Soler", DataManager.getPilot(realm, 12).getNomComplert());

        // Back on the organisation screen after a save, the zone is locked until edit is pressed
        // and confirmed.
        Host.back(lectura, org);
        View edit = org.get().findViewById(R.id.edit);
        assertEquals(View.VISIBLE, edit.getVisibility());
        assertFalse(spinner(org, R.id.zonaSpinner).isEnabled());
        edit.performClick();
        awaitDialog().findViewById(R.id.action2).performClick();
        assertTrue(spinner(org, R.id.zonaSpinner).isEnabled());
    }

    @Test
    public void serverLostWhileSavingClosesLoadingAndOpensReading() throws Exception {
        NetworkManager.getService().sendDispositiu(server.baseUrl() + Constants.SEND_DISPOSITIU, list(new Dispositiu(-1, 11, 1, 1, "other-device"))).execute();
        ActivityController<? extends Activity> org = organizationScreen();
        choose(org, 1, "pallars", 2, 1);
        awaitDialog();
        // The server stops while the dialog is open, so the calls made after accepting fail. The
        // reading screen must open anyway, with no progress dialog left showing.
        server.stop();
        dialog().findViewById(R.id.action2).performClick();

        assertEquals(LecturaActivity.class, Host.next(org).get().getClass());
        for (Dialog shown : ShadowDialog.getShownDialogs()) if (shown instanceof ProgressDialog) assertFalse(shown.isShowing());
    }

    @Test
    public void deleteAllAsksServersPassword() throws Exception {
        ActivityController<? extends Activity> org = organizationScreen();
        ActivityManager am = (ActivityManager) org.get().getSystemService(Context.ACTIVITY_SERVICE);

        // A wrong password shows an error and keeps the data. The accepted one clears the app's
        // user data through ActivityManager.
        deleteAll(org, "wrong");
        assertDialog(org.get().getString(R.string.contrasenya_incorrecta));
        assertFalse(shadowOf(am).isApplicationUserDataCleared());

        deleteAll(org, "esborra2026");
        assertTrue(shadowOf(am).isApplicationUserDataCleared());
    }

    /**
     * Opens the settings popup, runs its delete-all item and answers the password dialog.
     */
    private void deleteAll(ActivityController<? extends Activity> org, String password) {
        org.get().findViewById(R.id.settings).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        menu.getMenu().performIdentifierAction(R.id.delete_all, 0);
        answer(password);
    }

    /**
     * ApiService takes ArrayList parameters, so a single item is wrapped in one.
     */
    private static <T> ArrayList<T> list(T item) {
        ArrayList<T> list = new ArrayList<>();
        list.add(item);
        return list;
    }
}
