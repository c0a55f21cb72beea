package com.dalretia.controldepas;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalretia.controldepas.Managers.DataManager;
import com.dalretia.controldepas.Utils.Utils;

import host.Host;

import io.realm.Realm;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.lang.reflect.Proxy;
import java.nio.file.Paths;
import java.time.Duration;

import raceserver.RaceServer;

/**
 * Runs the app from its start against the race-server stand-in, as a user would.
 * Organisation 1 of the stand-in's data (password "pallars") has the chronometer and manual
 * bib entry; its race 10 has two laps and three zones, race 11 one lap.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected RaceServer server;
    protected Realm realm;

    @Before
    public void startServer() throws Exception {
        server = new RaceServer(Paths.get("stubs/server/race-data.json"), 0);
        Utils.saveEndpoint(server.baseUrl());
        // a new process: the app's static state as it starts
        DataManager.lastPilot = "";
        DataManager.mustUpdate = false;
        DataManager.tinscrits = DataManager.trestan = -1;
        DataManager.totalUltim = DataManager.textaux = "";
        realm = Realm.getDefaultInstance();
        // a phone with NFC
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** From the start to the organisation screen, its data reloaded from the server. */
    protected ActivityController<? extends Activity> organizationScreen() throws Exception {
        ActivityController<? extends Activity> org = Host.next(Host.launch());
        org.get().findViewById(R.id.reload).performClick();
        Host.waitFor(() -> spinner(org, R.id.organizationSpinner).getCount() > 1);
        return org;
    }

    /** Picks organisation, race and zone (spinner positions) and saves them. */
    protected void choose(ActivityController<? extends Activity> org, int organization, String password, int cursa, int zona) {
        select(org, R.id.organizationSpinner, organization);
        if (password != null) answer(password);
        select(org, R.id.cursaSpinner, cursa);
        select(org, R.id.zonaSpinner, zona);
        org.get().findViewById(R.id.desar).performClick();
    }

    /** The reading screen of organisation 1, the given race (spinner position) and zone. */
    protected ActivityController<? extends Activity> readingScreen(int cursa, int zona) throws Exception {
        ActivityController<? extends Activity> org = organizationScreen();
        choose(org, 1, "pallars", cursa, zona);
        return Host.next(org);
    }

    protected static Spinner spinner(ActivityController<? extends Activity> screen, int id) {
        return screen.get().findViewById(id);
    }

    protected static void select(ActivityController<? extends Activity> screen, int id, int position) {
        spinner(screen, id).setSelection(position);
        settle();
    }

    protected static String text(ActivityController<? extends Activity> screen, int id) {
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }

    /** Lets the main looper run for a moment, as the screen lays itself out. */
    protected static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Waits for a dialog with buttons (error, confirmation or input) and returns it. */
    protected static Dialog awaitDialog() {
        Host.waitFor(() -> dialog() != null && dialog().isShowing() && dialog().findViewById(R.id.action1) != null);
        return dialog();
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Types into the open input dialog and accepts it. */
    protected static void answer(String text) {
        ((EditText) awaitDialog().findViewById(R.id.passwordInput)).setText(text);
        dialog().findViewById(R.id.action2).performClick();
        settle();
    }

    /** The intent Android delivers for a tag whose first NDEF record is this text. */
    protected static Intent tag(String text) {
        NdefMessage message = new NdefMessage(NdefRecord.createTextRecord("en", text));
        Bundle ndef = new Bundle();
        ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, message);
        // the NFC service that reads the tag
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[]{INfcTag.class},
                (proxy, method, args) -> method.getName().equals("ndefRead") ? message
                        : method.getReturnType() == boolean.class ? true : method.getReturnType() == int.class ? 0 : null);
        Tag tag = new Tag(new byte[]{4, 1, 2, 3}, new int[]{TagTechnology.NDEF}, new Bundle[]{ndef}, 1, 0, service);
        // Robolectric's Ndef.connect() does not record the connection that reading checks
        tag.setConnectedTechnology(TagTechnology.NDEF);
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    protected static void assertDialog(String text) {
        assertEquals(text, ((TextView) awaitDialog().findViewById(R.id.text)).getText().toString());
    }
}
