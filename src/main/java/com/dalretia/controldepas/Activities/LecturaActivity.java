/*
 * Shows the pass-control reading screen for a race zone. It reads pilot data from an NFC tag, from
 * a simulated payload on an emulator, or from a bib number typed by hand, and opens PilotActivity
 * with a hyphen-separated "nfc" string. Manual lookups first query the local Realm store through
 * DataManager, then fall back to a network request that saves the returned pilots and retries the
 * local lookup once. A zone countdown, built from the organisation's time strings, drives the
 * clock labels, the points label and a weighted progress bar, and each successful return from
 * PilotActivity (request code 1) resets it. NFC foreground dispatch is enabled in onResume and
 * disabled in onPause, and syncEnded refreshes the summary labels after each sync.
 */
package com.dalretia.controldepas.Activities;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.dalretia.controldepas.BaseSyncActivity;
import com.dalretia.controldepas.Managers.DataManager;
import com.dalretia.controldepas.Managers.NetworkManager;
import com.dalretia.controldepas.Models.Organitzador;
import com.dalretia.controldepas.Models.Pilot;
import com.dalretia.controldepas.R;
import com.dalretia.controldepas.Utils.CountDownTimerWithPause;
import com.dalretia.controldepas.Utils.Constants;
import com.dalretia.controldepas.Utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LecturaActivity extends BaseSyncActivity {

    private TextView batteryLevel;
    private NfcAdapter mNfcAdapter;
    /**
     * Evaluated once when the activity instance is created; when true the NFC adapter is never
     * looked up, so mNfcAdapter stays null and the null checks in onResume and onPause skip
     * foreground dispatch.
     */
    private Boolean isEmulator = Utils.isEmulator();
    private LinearLayout entrada_manual_container;
    private TextView numPilots;
    private TextView totalUltim;
    private TextView textaux;
    private TextView tvpunts;

    private EditText dorsal_edittext;
    /**
     * Kept in a field so the click handler passed in showErrorPilot can dismiss the same dialog it
     * belongs to.
     */
    private Dialog mDialog;

    // Chrono vars
    CountDownTimerWithPause countdown;
    private TextView tvTempsCrono;
    private TextView tvTempsExtra;
    /**
     * Zone duration in whole seconds, parsed by stringToSeconds; added to tempsZonaExtra it gives
     * the full countdown length.
     */
    private int tempsZona;
    private int tempsZonaExtra;
    /**
     * Value shown in the points label once the countdown enters the extra-time window.
     */
    private int puntsExtra;
    private Button startChrono;
    private Button resetChrono;
    private View progress_bar;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lectura);

        findViewById(R.id.back_button).setOnClickListener(view -> finish());

        // Comprovar bateria
        batteryLevel = findViewById(R.id.battery_message);

        // Comprovar NFC
        if (!isEmulator) {
            mNfcAdapter = NfcAdapter.getDefaultAdapter(this);

            // Devices without NFC hardware get no adapter; the activity closes and returns early
            // so none of the later setup runs.
            if (mNfcAdapter == null) {
                Toast.makeText(this, R.string.nfc_not_supported, Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            // Check if NFC is enabled on device
            if (!mNfcAdapter.isEnabled()) {
                // NFC is present but switched off: the dialog's action opens the system NFC
                // settings, and setup continues so manual entry still works.
                String header = getString(R.string.atencion);
                String content = getString(R.string.nfcDisabled);
                Utils.showActionDialog(this, header, content, view -> goToNFCSettings());
            }
        }
        else{
            // On an emulator a hidden button is revealed that feeds a fixed payload to
            // PilotActivity instead of a real tag read.
            Button simulate = findViewById(R.id.simulate);
            simulate.setVisibility(View.VISIBLE);

            simulate.setOnClickListener(v -> nextActivitySimulated());

        }

        // Sincronitzar
        View reload_button = findViewById(R.id.reload_button);
        reload_button.setOnClickListener(anchor -> {
            Utils.InputDialogListener listener = new Utils.InputDialogListener() {

                @Override
                public void onInputDialogAccepted(String valor) {
                    // The entered text must match the organisation password stored locally before
                    // the sync menu appears; a wrong value only shows an error dialog.
                    if(valor.equals(DataManager.getOrganizationPass(realm))){
                        PopupMenu popupMenu = new PopupMenu(LecturaActivity.this, anchor);
                        popupMenu.setOnMenuItemClickListener(item -> {
                            switch (item.getItemId()) {
                                case R.id.sync:
                                    // Both menu entries call syncronize with the same arguments
                                    // except the last flag, which separates a normal sync from a
                                    // full one.
                                    syncronize(true, false, true, true, false);
                                    return true;
                                case R.id.sync_all:
                                    syncronize(true, false, true, true, true);
                                    return true;
                                default:
                                    return false;
                            }
                        });
                        popupMenu.inflate(R.menu.menu_sync);
                        popupMenu.show();
                    }
                    else{
                        Utils.showErrorDialog(LecturaActivity.this, getString(R.string.atencion), getString(R.string.contrasenya_incorrecta), "", null);
                    }
                }

                @Override
                public void onInputDialogCanceled() {

                }
            };

            Utils.showInputDialog(LecturaActivity.this, listener);
        });

        // Entrada dorsal manual
        dorsal_edittext = findViewById(R.id.dorsal_edittext);
        entrada_manual_container = findViewById(R.id.entrada_manual_container);
        TextView cursaTV = findViewById(R.id.cursa);
        TextView zonaTV = findViewById(R.id.zona);
        numPilots = findViewById(R.id.numPilots);
        totalUltim = findViewById(R.id.totalUltim);
        textaux = findViewById(R.id.textaux);
        // Organisation, race and zone ids come from values saved earlier through Utils; the
        // organisation record decides below whether manual entry and the chronometer are shown.
        Organitzador org = DataManager.getOrganization(realm, Utils.loadIdValue("organitzacio"));
        cursaTV.setText(String.format("%s: %s", getResources().getString(R.string.cursa), DataManager.getCalendari(realm, Utils.loadIdValue("cursa")).getDescripcio()));
        zonaTV.setText(String.format("%s: %s", getResources().getString(R.string.controlpas), Utils.loadIdValue("zona")));

        // Only the value 1 enables manual bib entry.
        if (org.getOpcioManual() == 1) {
            // Entrada manual permesa
            entrada_manual_container.setVisibility(View.VISIBLE);

            // Seleccionar dorsal del pilot
            View buscar_pilot = findViewById(R.id.buscar_pilot);
            buscar_pilot.setOnClickListener(v -> {
                Utils.hideKeyboard(this);
                dorsal_edittext.clearFocus();
                // An empty field is ignored; non-numeric text is handled by the catch in
                // findPilot.
                if(!dorsal_edittext.getText().toString().isEmpty()) {
                    findPilot(false);
                }
            });
        } else {
            // Entrada manual desactivada
            entrada_manual_container.setVisibility(View.GONE);
        }

        // If there are no times for zone, don't display the timer.
        if (org.getTempsZona() != null){
            // Example: a zone time of "00:02:00" gives 120 seconds; if the extra time string is
            // null, stringToSeconds yields 0 and the extra and points containers are hidden just
            // below.
            tempsZona = stringToSeconds(org.getTempsZona());
            tempsZonaExtra = stringToSeconds(org.getTempsZonaExra());
            puntsExtra = org.getTempsPuntsExtra();


            tvTempsCrono = findViewById(R.id.tempsCrono);
            tvTempsExtra = findViewById(R.id.tempsExtra);
            tvpunts = findViewById(R.id.punts);

            progress_bar = findViewById(R.id.progress_bar);

            if (org.getTempsZonaExra() == null){
                findViewById(R.id.extraCont).setVisibility(View.GONE);
                findViewById(R.id.puntsCont).setVisibility(View.GONE);
            }

            tvTempsCrono.setText(secondsToString(tempsZona));
            tvTempsExtra.setText(secondsToString(tempsZonaExtra));
            tvpunts.setText("0");


            // Chronometer controls
            startChrono = findViewById(R.id.startChrono);
            resetChrono = findViewById(R.id.resetChrono);

            // Create countdown

            createCountDown();

            // The same button toggles between starting or resuming and pausing; reset is disabled
            // while running so the countdown cannot be recreated mid-run.
            startChrono.setOnClickListener(v -> {
                // Check if not started or paused
                if (countdown == null || !countdown.isRunning()){
                    startChrono.setText("Pause");
                    startChrono.setBackgroundResource(R.drawable.pause_button);

                    resetChrono.setBackgroundResource(R.drawable.reset_button_disabled);
                    resetChrono.setEnabled(false);

                    countdown.resume();
                }
                else{
                    countdown.pause();
                    startChrono.setText("Start");
                    startChrono.setBackgroundResource(R.drawable.start_button);

                    resetChrono.setBackgroundResource(R.drawable.reset_button);
                    resetChrono.setEnabled(true);
                }
            });

            resetChrono.setOnClickListener(v -> resetChrono());
        }
        else findViewById(R.id.containerChronometer).setVisibility(View.GONE);
    }

    /**
     * dontSearch is false for a user search and true for the retry after a download, so a pilot
     * still missing after the network call produces an error instead of another request.
     */
    private void findPilot(boolean dontSearch){
        try {
            int dorsal = Integer.parseInt(dorsal_edittext.getText().toString());

            Pilot pilot = DataManager.getPilot(realm, dorsal);

            if (pilot != null) {
                dorsal_edittext.setText("");

                // Go to pilot activity
                Intent intent = new Intent(LecturaActivity.this, PilotActivity.class);
                // The string uses the DNI, full name and tag UID joined by hyphens, the same
                // layout as the simulated tag payload; isXip is set to false only on this manual
                // path.
                intent.putExtra("nfc", String.format("%s-%s-%s", pilot.getDNI(), pilot.getNomComplert(), pilot.getNFC_UID()));
                intent.putExtra("isXip", false);
                // Request code 1 is what onActivityResult checks to reset the chronometer.
                startActivityForResult(intent, 1);
            } else if (!dontSearch) {
                Utils.showLoading(LecturaActivity.this, "");

                String url = Utils.buildUrl(Constants.GET_PILOT);
                Call<ArrayList<Pilot>> data = NetworkManager.getService().getPilot(url, Utils.loadIdValue("organitzacio"), dorsal);
                data.enqueue(new Callback<ArrayList<Pilot>>() {
                    @Override
                    public void onResponse(Call<ArrayList<Pilot>> call, Response<ArrayList<Pilot>> response) {
                        Utils.dismissLoading();
                        // A null body, as Retrofit returns for an unsuccessful status, goes
                        // straight to the error dialog; a non-null but empty list still reaches
                        // findPilot(true), which then reports the missing pilot.
                        if (response.body() != null){
                            // The Realm write runs on the UI thread with the activity's realm
                            // instance, then the local lookup is repeated against the freshly
                            // saved pilots.
                            runOnUiThread(() -> {
                                realm.beginTransaction();
                                realm.copyToRealmOrUpdate(response.body());
                                realm.commitTransaction();

                                findPilot(true);
                            });
                        } else {
                            showErrorPilot();
                        }
                    }

                    @Override
                    public void onFailure(Call<ArrayList<Pilot>> call, Throwable t) {
                        Utils.dismissLoading();
                        showErrorPilot();
                    }
                });
            } else {
                showErrorPilot();
            }
        } catch (Exception e) {
            // Reached on a NumberFormatException from a non-numeric or overflowing bib, or any
            // other failure in this method; the field is cleared and a toast is shown.
            dorsal_edittext.setText("");
            Toast.makeText(this, getString(R.string.dorsal_error), Toast.LENGTH_LONG).show();
        }
    }

    public void showErrorPilot() {
        mDialog = Utils.showErrorDialog(this,
                getString(R.string.atencion),
                getString(R.string.sense_pilot),
                getString(R.string.accept),
                v -> {
                    //Clean the input EditText.
                    dorsal_edittext.setText("");
                    mDialog.dismiss();
                });
    }

    /**
     * Returns the charge as a percentage. On Lollipop and later the BatteryManager property gives
     * it directly; on older versions the sticky ACTION_BATTERY_CHANGED intent is read by
     * registering a null receiver, which returns the last broadcast without keeping a
     * registration.
     */
    public static int getBatteryPercentage(Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            BatteryManager bm = (BatteryManager) context.getSystemService(BATTERY_SERVICE);

            return bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);

        } else {

            IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

            Intent batteryStatus = context.registerReceiver(null, iFilter);

            int level = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;

            int scale = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;

            // Example: level 45 and scale 100 give 0.45, returned as 45; the cast truncates rather
            // than rounds.
            double batteryPct = level / (double) scale;

            return (int) (batteryPct * 100);

        }

    }

    private void goToNFCSettings() {
        startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
    }

    // Chrono stuff

    private void resetChrono(){
        // Does nothing until createCountDown has run, which only happens when the organisation
        // defines a zone time.
        if (countdown != null) {
            // The old timer is cancelled and a fresh one built, since the timer is recreated
            // rather than rewound; the labels return to the full zone and extra times.
            countdown.cancel();

            startChrono.setText("Start");
            startChrono.setEnabled(true);
            startChrono.setBackgroundResource(R.drawable.start_button);

            resetChrono.setBackgroundResource(R.drawable.reset_button_disabled);
            resetChrono.setEnabled(false);


            tvTempsCrono.setText(secondsToString(tempsZona));
            tvTempsExtra.setText(secondsToString(tempsZonaExtra));

            tvpunts.setText(String.valueOf(puntsExtra));

            createCountDown();

            tvpunts.setText("0");


            // Weight 0 collapses the bar before it is recoloured to the normal colour.
            updateProgressBar(0f);
            progress_bar.setBackgroundColor(Color.parseColor("#36a14a"));

        }
    }

    /**
     * Width 0 with a layout weight sizes the bar by its weight relative to its siblings in the
     * parent LinearLayout; 0 leaves it empty.
     */
    private void updateProgressBar(float progress){
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, progress);
        progress_bar.setLayoutParams(params);
    }

    private void createCountDown(){
        (countdown = new CountDownTimerWithPause((tempsZona + tempsZonaExtra) * 1000, 50, false) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Time before extra time
                int before_extra = (int) Math.ceil((float) (millisUntilFinished - (tempsZonaExtra * 1000)) / 1000);

                if (before_extra <= 0){
                    tvTempsExtra.setText(secondsToString((int) Math.ceil((float) millisUntilFinished / 1000)));

                    tvTempsCrono.setText(secondsToString(0));

                    progress_bar.setBackgroundColor(Color.parseColor("#ea9902"));
                    tvpunts.setText(String.valueOf(puntsExtra));
                }
                else{
                    tvTempsCrono.setText(secondsToString(before_extra));

                    // With no extra time configured, the bar turns to the warning colour for the
                    // last ten seconds; otherwise the normal colour is kept until extra time
                    // begins.
                    if (tempsZonaExtra == 0 && (int) Math.ceil((float) millisUntilFinished / 1000) <= 10){
                        progress_bar.setBackgroundColor(Color.parseColor("#ea9902"));
                    }
                    else{
                        progress_bar.setBackgroundColor(Color.parseColor("#36a14a"));
                    }
                }

                // Elapsed fraction of the whole countdown; in the example above, 45000 ms left of
                // 150000 gives 1 - 0.3 = 0.7.
                float percentage = 1 - ((float) millisUntilFinished / ((tempsZona + tempsZonaExtra) * 1000));
                updateProgressBar(percentage);
            }

            @Override
            public void onFinish() {
                countFinished();
            }
        }).create();
    }

    /**
     * Runs when the timer expires: both clocks show 00:00, the start button is disabled so only
     * reset can continue, the bar is drawn full in the final colour, and the points label is set
     * to a fixed value.
     */
    private void countFinished(){
        tvTempsExtra.setText(secondsToString(0));
        tvTempsCrono.setText(secondsToString(0));

        startChrono.setText("Start");
        startChrono.setEnabled(false);

        progress_bar.setBackgroundColor(Color.parseColor("#db0a0a"));
        startChrono.setBackgroundResource(R.drawable.reset_button_disabled);
        tvpunts.setText(String.valueOf(5));

        resetChrono.setBackgroundResource(R.drawable.reset_button);
        resetChrono.setEnabled(true);

        updateProgressBar(1);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Sincronitzar les dades si cal.
        if (DataManager.mustUpdate) {
            syncronize(true, false, false, false, false);
            // The flag is cleared after starting the sync so the pending update runs only once
            // each time it is set.
            DataManager.mustUpdate = false;
        }

        IntentFilter techDetected = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
        IntentFilter tagDetected = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
        IntentFilter ndefDetected = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        IntentFilter[] nfcIntentFilterArray = new IntentFilter[]{techDetected, tagDetected, ndefDetected};

        int flags = 0;
        // From Android 12 (S) a PendingIntent must declare its mutability; it is mutable here so
        // the system can add the tag extras when dispatching.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_MUTABLE;
        }

        // SINGLE_TOP sends the tag intent back to this running instance through onNewIntent
        // instead of starting a new copy of the activity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), flags);

        if (mNfcAdapter != null)
            mNfcAdapter.enableForegroundDispatch(this, pendingIntent, nfcIntentFilterArray, null);

        // The low-battery warning is checked on every resume and shown at 20 percent or less.
        if (getBatteryPercentage(this) <= 20) {
            batteryLevel.setVisibility(View.VISIBLE);
        } else {
            batteryLevel.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Foreground dispatch has to be turned off before the activity leaves the foreground,
        // matching the enable in onResume.
        if (mNfcAdapter != null)
            mNfcAdapter.disableForegroundDispatch(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // get tag
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        // Intents without a tag extra are ignored.
        if (tag != null) {
            // Ndef.get returns null for tags that are not NDEF; the following connect then throws
            // and the catch shows the read error, as it does for a tag with no NDEF message.
            Ndef ndef = Ndef.get(tag);

            try {
                ndef.connect();
                NdefMessage message = ndef.getNdefMessage();
                // Only the first record is used; its raw payload bytes are decoded with the
                // platform default charset and passed unchanged as the "nfc" extra.
                NdefRecord record = message.getRecords()[0];
                byte[] payload = record.getPayload();
                String payload_string = new String(payload);


                // Start PilotActivity
                Intent pilotIntent = new Intent(LecturaActivity.this, PilotActivity.class);
                pilotIntent.putExtra("nfc", payload_string);
                startActivityForResult(pilotIntent, 1);
                ndef.close();
            } catch (Exception e) {
                // The tag is closed on failure when possible; an exception while closing is
                // ignored so the error dialog still appears.
                try {
                    if (ndef != null) ndef.close();
                } catch (IOException ignored) {
                }
                Utils.showErrorDialog(this,
                        "ERROR",
                        getString(R.string.lectura_error),
                        getString(R.string.accept),
                        null);
            }
        }
    }

    private void nextActivitySimulated() {
        // Start PilotActivity
        Intent pilotIntent = new Intent(LecturaActivity.this, PilotActivity.class);
        // Fixed payload in the same hyphen-separated layout that findPilot builds.
        pilotIntent.putExtra("nfc", "00000000T-Test Pilot-200301085618");
        startActivityForResult(pilotIntent, 1);
    }

    @Override
    public void syncEnded(int result) {
        super.syncEnded(result);
        // A value of -1 in either count means the totals are unknown, and the line is hidden.
        if (DataManager.tinscrits != -1 && DataManager.trestan != -1) {
            numPilots.setVisibility(View.VISIBLE);
            numPilots.setText(String.format(Locale.getDefault(), "%s: %d / %s: %d", getResources().getString(R.string.inscrits), DataManager.tinscrits, getResources().getString(R.string.restants), DataManager.trestan));
        } else {
            numPilots.setVisibility(View.GONE);
        }

        // Cartells amb text fixe
        if (DataManager.totalUltim != null && !DataManager.totalUltim.equalsIgnoreCase("")) {
            totalUltim.setVisibility(View.VISIBLE);
            totalUltim.setText(DataManager.totalUltim);
        } else {
            totalUltim.setVisibility(View.GONE);
        }

        if (DataManager.textaux != null && !DataManager.textaux.equalsIgnoreCase("")) {
            textaux.setVisibility(View.VISIBLE);
            textaux.setText(DataManager.textaux);
        } else {
            textaux.setVisibility(View.GONE);
        }
    }

    /**
     * Formats seconds as minutes and seconds with no hour field, so 150 becomes "02:30" and 3725
     * becomes "62:05".
     */
    private String secondsToString(int pTime) {
        return String.format(Locale.getDefault(),
                "%02d:%02d",
                pTime / 60, pTime % 60);
    }

    /**
     * Parses "hh:mm:ss" into seconds, e.g. "01:02:05" gives 3600 + 120 + 5 = 3725. Null, or a
     * string with fewer than three colon-separated parts, yields 0; parts beyond the third are
     * ignored, and non-numeric parts throw NumberFormatException.
     */
    private int stringToSeconds(String time){
        if (time == null) return 0;

        String[] parts = time.split(":");

        if (parts.length >= 3) {
            int hours = Integer.parseInt(parts[0]);
            int minutes = Integer.parseInt(parts[1]);
            int seconds = Integer.parseInt(parts[2]);

            return (hours * 3600) + (minutes * 60) + seconds;
        }

        return 0;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Every launch of PilotActivity here uses request code 1, so only a successful return from
        // it resets the chronometer for the next pilot.
        if(requestCode == 1 && resultCode == RESULT_OK){
            resetChrono();
        }
    }
}
