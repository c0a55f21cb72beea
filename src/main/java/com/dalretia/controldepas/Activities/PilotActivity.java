/*
 * Records one lap passage for a participant read from an NFC tag, or edits their latest passage,
 * and saves it to Realm. onCreate parses the "nfc" extra, asks DataManager for the next lap, and
 * switches to edit mode when the laps are used up or the same participant was the last one saved.
 * The shown time starts at now and can be changed with a time picker; saveData reads that text
 * back as the timestamp. saveData either creates a new CursaACursa or updates the last one in
 * place, then closes with RESULT_OK. The last GPS fix is stored in DataManager statics that
 * saveData copies into new records.
 */
package com.dalretia.controldepas.Activities;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.dalretia.controldepas.BaseSyncActivity;
import com.dalretia.controldepas.Managers.DataManager;
import com.dalretia.controldepas.Models.Calendari;
import com.dalretia.controldepas.Models.CursaACursa;
import com.dalretia.controldepas.Models.Organitzador;
import com.dalretia.controldepas.R;
import com.dalretia.controldepas.Utils.Utils;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class PilotActivity extends BaseSyncActivity implements TimePickerDialog.OnTimeSetListener {

    private String name = "";
    private String DNI  = "";
    private String NFC_UUID = "";

    /**
     * Lap to record; getNextLap replaces it, and setEditMode sets it from the existing record.
     */
    private int volta = 1;
    /**
     * Chooses between creating a record and updating lastCursa in saveData; only setEditMode sets
     * it, and only when a last record exists.
     */
    private boolean editing = false;

    private Date horaActual;
    private TextView horaTv;

    private CursaACursa lastCursa;

    private Organitzador organitzador;

    private Calendari calendari;

    private FusedLocationProviderClient fusedLocationClient;

    /**
     * On an emulator the NFC adapter lookup is skipped, so mNfcAdapter stays null and the NFC
     * dispatch calls are skipped.
     */
    private Boolean isEmulator = Utils.isEmulator();

    // NFC
    private Boolean isXip = true;
    private NfcAdapter mNfcAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pilot);

        //Get calendari info
        calendari = DataManager.getCalendari(realm, Utils.loadIdValue("cursa"));


        //Set data from NFC
        if (getIntent().hasExtra("nfc")){
            String nfc_data = getIntent().getStringExtra("nfc");
            // The payload is "DNI-name" with an optional third part used as the tag UUID, so 2 or
            // 3 parts are accepted.
            String[] array = nfc_data.split("-");

            if (array.length != 2 && array.length != 3) {
                Toast.makeText(PilotActivity.this, getString(R.string.nfc_error_format), Toast.LENGTH_LONG).show();
                finish();
            }
            else {
                DNI  = array[0];
                name = array[1];
                // trim and cleanup DNI
                DNI = DNI.trim();
                DNI = DNI.replace("-", "");
                DNI = DNI.replace(" ", "");
                // Example: " n123456789Z " trims to "n123456789Z", loses the leading 'n' to give
                // "123456789Z" (10 chars), and the last 9 are kept: "23456789Z".
                if(!DNI.isEmpty() && DNI.charAt(0) == 'n'){ DNI = DNI.substring(1); }
                if(DNI.length() > 9) DNI = DNI.substring(DNI.length() - 9);
                // trim name
                name = name.trim();
                // if UUID supplied, set NFC_UUID
                if(array.length == 3) NFC_UUID = array[2];

                ((TextView)findViewById(R.id.pilot)).setText(name);
                // The next lap is looked up per DNI, tag UUID, race and control zone, so the same
                // participant gets separate lap counts in each zone.
                volta = DataManager.getNextLap(realm, DNI, NFC_UUID, Utils.loadIdValue("cursa"), Utils.loadIdValue("zona"));
                // A lap number above the race's lap count cannot be recorded, so the screen
                // switches to editing the last passage.
                if (volta > calendari.getNVoltes()) setEditMode();
                else ((TextView)findViewById(R.id.volta)).setText(String.format("%s %s", getString(R.string.volta), volta));

                // lastPilot is set by saveData, so scanning the same participant twice in a row
                // edits the passage just saved instead of adding a lap.
                if (DataManager.lastPilot.equals(DNI)) setEditMode();
            }
        }
        else{
            Toast.makeText(PilotActivity.this, getString(R.string.nfc_error_format), Toast.LENGTH_LONG).show();
            finish();
        }

        //Check isXip
        if (getIntent().hasExtra("isXip")) isXip = getIntent().getBooleanExtra("isXip", true);

        //Get organitzador info
        organitzador = DataManager.getOrganization(realm,Utils.loadIdValue("organitzacio"));

        horaTv = findViewById(R.id.hora);

        findViewById(R.id.back_button).setOnClickListener(view -> {
            finish();
        });

        findViewById(R.id.edit_button).setOnClickListener(view -> {
            setEditMode();
        });

        findViewById(R.id.desar).setOnClickListener(view -> {
            saveData();
        });

        // The time is kept as "HH:mm:ss" text; the picker parses it back and saveData stores the
        // string as it stands.
        horaActual = Calendar.getInstance().getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        horaTv.setText(sdf.format(horaActual));
        horaTv.setOnClickListener(view -> {
            try {
                Calendar ca = Calendar.getInstance();
                ca.setTime(sdf.parse(horaTv.getText().toString()));
                TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(PilotActivity.this,
                        ca.get(Calendar.HOUR_OF_DAY),
                        ca.get(Calendar.MINUTE),
                        ca.get(Calendar.SECOND),
                        true);
                // Seconds are enabled to match the HH:mm:ss format that the listener parses.
                timePickerDialog.enableSeconds(true);
                timePickerDialog.setAccentColor(Color.parseColor("#D4000A"));
                timePickerDialog.vibrate(false);
                timePickerDialog.show(getSupportFragmentManager(), "Timepickerdialog");
            } catch (ParseException e) {
                e.printStackTrace();
            }
        });

        // mNfcAdapter
        if(!isEmulator){
            mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
            if (mNfcAdapter == null) {
                Toast.makeText(this, R.string.nfc_not_supported, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        }

        //GPS
        try{
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
            // Both location permissions must be granted. The fix arrives asynchronously, so a save
            // made before it lands uses whatever coordinates DataManager already held.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                fusedLocationClient.getLastLocation().addOnSuccessListener(this, location -> {
                    if (location != null) {
                        DataManager.lastLongitude = location.getLongitude();
                        DataManager.lastLatitude = location.getLatitude();
                    }
                });
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Loads the participant's latest passage in this race and zone. With none, only a toast is
     * shown and a save still creates a new record. Otherwise the lap label shows that record's lap
     * in bold and the primary colour.
     */
    private void setEditMode(){
        lastCursa = DataManager.getLastCursa(realm, DNI, NFC_UUID, Utils.loadIdValue("cursa"), Utils.loadIdValue("zona"));

        if (lastCursa == null) {
            Toast.makeText(this, R.string.sense_volta, Toast.LENGTH_LONG).show();
        }
        else {
            editing = true;
            volta = lastCursa.getVolta();

            ((TextView)findViewById(R.id.volta)).setText(String.format("%s %s", getString(R.string.volta), volta));
            ((TextView)findViewById(R.id.volta)).setTextColor(getResources().getColor(R.color.colorPrimary));
            ((TextView)findViewById(R.id.volta)).setTypeface(null, Typeface.BOLD);
            ((TextView)findViewById(R.id.volta)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 27);
        }
    }


    private void saveData() {
        Log.i("logging_trial","SAVING DATA" );
        if (!editing){
            realm.beginTransaction();
            // The primary key comes from DataManager.getLastIndex; the fields are set inside the
            // same transaction before the commit.
            CursaACursa cursa = realm.createObject(CursaACursa.class, DataManager.getLastIndex(realm));
            cursa.setDNI(DNI);
            cursa.setNFCuuid(NFC_UUID);
            cursa.setIdCursa(Utils.loadIdValue("cursa"));
            cursa.setIdOrganitzador(Utils.loadIdValue("organitzacio"));
            cursa.setControlpas(Utils.loadIdValue("zona"));
            cursa.setVolta(volta);
            cursa.setTimeStamp(horaTv.getText().toString());
            cursa.setCopia("");
            // Unsynched marks the record for upload by the sync process.
            cursa.setSynched(false);
            cursa.setXipLlegit(isXip);
            cursa.setUUID(Utils.getUUID(this));
            cursa.setLatitud(DataManager.lastLatitude);
            cursa.setLongitud(DataManager.lastLongitude);
            realm.commitTransaction();
        }
        else {
            realm.beginTransaction();
            // The toJson output is appended to the existing copia string before the timestamp is
            // overwritten, so repeated edits keep adding to the history.
            lastCursa.setCopia(lastCursa.getCopia() + lastCursa.toJson(horaTv.getText().toString()));
            lastCursa.setTimeStamp(horaTv.getText().toString());
            lastCursa.setUUID(Utils.getUUID(this));
            lastCursa.setXipLlegit(isXip);
            lastCursa.setSynched(false);
            realm.commitTransaction();
        }
        // Remembered so that the next scan of this DNI opens in edit mode, and mustUpdate is
        // raised for other screens to refresh.
        DataManager.lastPilot = DNI;
        DataManager.mustUpdate = true;
        Toast.makeText(this,String.format(getString(R.string.dades_desades), name),Toast.LENGTH_LONG).show();
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter techDetected = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
        IntentFilter ndefDetected = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        IntentFilter tagDetected = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
        IntentFilter[] nfcIntentFilterArray = {techDetected, tagDetected, ndefDetected};

        // From Android 12 (S), a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is
        // set there.
        final int flag = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? PendingIntent.FLAG_IMMUTABLE : 0;
        // Foreground dispatch sends tag intents back to this activity through SINGLE_TOP, so they
        // arrive in onNewIntent instead of starting another screen.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), flag);
        if (mNfcAdapter != null) mNfcAdapter.enableForegroundDispatch(this, pendingIntent, nfcIntentFilterArray, null);
    }


    @Override
    protected void onPause() {
        super.onPause();
        //disabling foreground dispatch
        if (mNfcAdapter != null) mNfcAdapter.disableForegroundDispatch(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only calls super, so a tag scanned while this screen is open is received but not
        // processed.
        super.onNewIntent(intent);
    }


    @Override
    public void onTimeSet(TimePickerDialog timePickerDialog, int hours, int minutes, int seconds) {
        // Zero-padded so the text matches the HH:mm:ss pattern parsed on the next click, e.g. 9,
        // 5, 3 gives "09:05:03".
        String hourString = String.format("%02d:%02d:%02d", hours, minutes, seconds);

        ((TextView)findViewById(R.id.hora)).setText(hourString);
    }
}
