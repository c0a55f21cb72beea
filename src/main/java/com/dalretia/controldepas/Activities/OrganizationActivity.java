/*
 * Lets the user choose an organization, a race and a control zone through three chained spinners,
 * restoring earlier choices from saved ids, then moves on to LecturaActivity. Choosing an
 * organization runs loadCalendarSpinner, and choosing a race runs loadZonesSpinner. When autoNext
 * is still set, the zone step locks the spinners and starts the base class's pilot sync without
 * waiting for the save button. Saving runs desarDades, then goToNext, then syncPilots. When the
 * sync ends, syncPilotsEnded deletes other races and opens the next screen. The editing and
 * autoNext flags, shared across callbacks and onResume, decide whether the spinners are locked and
 * whether this device's selection is sent to the server.
 */
package com.dalretia.controldepas.Activities;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Spinner;

import androidx.core.app.ActivityCompat;

import com.dalretia.controldepas.Adapter.GenericSpinnerAdapter;
import com.dalretia.controldepas.BaseSyncActivity;
import com.dalretia.controldepas.Managers.DataManager;
import com.dalretia.controldepas.Managers.NetworkManager;
import com.dalretia.controldepas.Models.Calendari;
import com.dalretia.controldepas.Models.CursaACursa;
import com.dalretia.controldepas.Models.CursaAPI;
import com.dalretia.controldepas.Models.Dispositiu;
import com.dalretia.controldepas.Models.Organitzador;
import com.dalretia.controldepas.Models.ResponseAPI;
import com.dalretia.controldepas.R;
import com.dalretia.controldepas.Utils.Constants;
import com.dalretia.controldepas.Utils.Utils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;

import pub.devrel.easypermissions.EasyPermissions;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * In all three spinners, position 0 is the placeholder hint, so a position p maps to list index
 * p-1 throughout this class.
 */
public class OrganizationActivity extends BaseSyncActivity {

    private Spinner spOrganitzacio;
    Spinner spZona, spCursa;
    private List<Organitzador> organitzadors;
    List<Calendari> calendaris;
    private ImageView edit_btn;
    /**
     * True while the selectors can be changed. goToNext sends the device record only in this
     * state, and nextActivity clears it so onResume locks the screen on return.
     */
    private boolean editing = true;
    /**
     * When set, loadZonesSpinner locks the spinners and syncs straight away. Reload, the edit
     * action, single-race auto-selection, placeholder selections and onResume in locked mode all
     * clear it.
     */
    private boolean autoNext = true;
    /**
     * Request code handed to EasyPermissions when asking for location access.
     */
    int REQUEST_LOCATION_PERMISSION = 1;

    /**
     * Kept as a field so that button lambdas can dismiss the dialog they belong to. Each new
     * action or error dialog overwrites it.
     */
    Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_organization);

        try{
            // Permission is requested only when neither fine nor coarse location is granted. Any
            // exception from the check is swallowed so the screen still loads.
            if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                requestLocationPermission();
            }
        }catch (Exception ignored){

        }

        spOrganitzacio=findViewById(R.id.organizationSpinner);
        spCursa=findViewById(R.id.cursaSpinner);
        spZona=findViewById(R.id.zonaSpinner);

        // Must run after the three findViewById calls, because its listener chain touches all
        // three spinners.
        loadOrgSpinner();

        Button desar=findViewById(R.id.desar);
        desar.setOnClickListener(v -> {
            desarDades();
        });

        findViewById(R.id.reload).setOnClickListener(v -> {
            // Clearing autoNext here stops the rebuilt spinners from auto-advancing once the
            // resync reloads them through syncEnded.
            autoNext=false;
            syncronize(false,true,true,false,false);
        });

        findViewById(R.id.settings).setOnClickListener(v -> {
            PopupMenu popup = new PopupMenu(this, v);
            popup.setOnMenuItemClickListener(menuItem -> {
                switch (menuItem.getItemId()) {
                    case R.id.delete_all:
                        Utils.showLoading(this, "");
                        // The server returns a JSON array. The "Valor" of its first element is the
                        // password the user must type before local data is wiped.
                        NetworkManager.getService().deleteAll(Utils.buildUrl(Constants.DELETE_DB), "USER_ESBORRAT").enqueue(new Callback<ResponseBody>() {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                Utils.dismissLoading();
                                try {
                                    // A missing body or unparsable JSON ends in the empty catch
                                    // below, so no dialog appears.
                                    JSONArray array = new JSONArray(response.body().string());
                                    String pass = array.getJSONObject(0).optString("Valor", "");
                                    Utils.showInputDialog(OrganizationActivity.this, new Utils.InputDialogListener() {
                                        @Override
                                        public void onInputDialogAccepted(String text) {
                                            if (text.equals(pass)) {
                                                clearAppData();
                                            } else {
                                                Utils.showErrorDialog(OrganizationActivity.this, getString(R.string.atencion), getString(R.string.contrasenya_incorrecta), "", null);
                                            }
                                        }

                                        @Override
                                        public void onInputDialogCanceled() {

                                        }
                                    });
                                } catch (Exception ignored) {

                                }
                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                Utils.dismissLoading();
                            }
                        });

                        // Returning true marks the delete item as handled. Any other menu item
                        // falls through to false.
                        return true;
                    default:
                        break;
                }

                return false;
            });
            popup.inflate(R.menu.menu_delete);
            popup.show();
        });

        edit_btn = findViewById(R.id.edit);
        // Hidden until disableSP locks the spinners.
        edit_btn.setVisibility(View.GONE);
        edit_btn.setOnClickListener(v -> {
            dialog = Utils.showActionDialog(this, getString(R.string.atencion), getString(R.string.seguro_editar), view -> {
                // autoNext is cleared before unlocking so that reselecting a zone does not
                // immediately lock the screen and sync again.
                autoNext=false;
                enableSP();
                dialog.dismiss();
            });

        });
    }

    public void requestLocationPermission() {
        String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // hasPermissions is false if either permission is missing, so the request covers both.
        if (!EasyPermissions.hasPermissions(this, perms)) {
            EasyPermissions.requestPermissions(this, "Please grant the location permission", REQUEST_LOCATION_PERMISSION, perms);
        }
    }

    private void loadOrgSpinner(){
        // Reloads organizations from Realm each time, which is how syncEnded refreshes the list.
        organitzadors =DataManager.getOrganizations(realm);
        GenericSpinnerAdapter<String> adapter = new GenericSpinnerAdapter<>(this, spOrganitzacio, R.layout.spinner_item, prepareOrganizationsForSpinner(), getString(R.string.seleccionar_organitzacio), true, Gravity.LEFT, true);
        spOrganitzacio.setAdapter(adapter);

        // The saved id's index is shifted past the placeholder. Example: an organization found at
        // index 2 selects position 3, and an unknown id gives -1+1 = 0, the placeholder.
        spOrganitzacio.setSelection(getPositionArrayOrganization(Utils.loadIdValue("organitzacio"))+1);

        spOrganitzacio.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, final View view, final int position, long id) {
                // No password is asked for the placeholder or for the organization already saved,
                // so a selection restored from the saved id passes straight through.
                if (Utils.loadIdValue("organitzacio")==getIdOrganitzacioFromSpinner() || position<=0) {
                    loadCalendarSpinner();

                    // The zone spinner is emptied and disabled here. It is filled again only once
                    // a race is chosen in loadCalendarSpinner's listener.
                    spZona.setAdapter(null);
                    spZona.setEnabled(false);

                }else {
                    Utils.showInputDialog(OrganizationActivity.this, new Utils.InputDialogListener() {
                        @Override
                        public void onInputDialogAccepted(String text) {
                            if(text.equals(getPasswordOrg())) {
                                loadCalendarSpinner();

                                spZona.setAdapter(null);
                                spZona.setEnabled(false);
                            }else{
                                Utils.showErrorDialog(OrganizationActivity.this, getString(R.string.atencion), getString(R.string.contrasenya_incorrecta), "", null);
                                // Resetting to the placeholder fires this listener again with
                                // position 0, which disables the race spinner through
                                // loadCalendarSpinner.
                                spOrganitzacio.setSelection(0);
                            }
                        }

                        @Override
                        public void onInputDialogCanceled() {
                            spOrganitzacio.setSelection(0);
                        }
                    });
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Fills the race spinner with the calendars of the selected organization and selects the saved
     * race if it is in that list.
     */
    private void loadCalendarSpinner(){
        if(spOrganitzacio.getSelectedItemPosition()>0){
            spCursa.setEnabled(true);
            calendaris=DataManager.getCalendaris(realm, getIdOrganitzacioFromSpinner());

            GenericSpinnerAdapter<String> adapter = new GenericSpinnerAdapter<>(this, spCursa, R.layout.spinner_item, prepareCalendarsForSpinner(), getString(R.string.seleccionar_cursa), true, Gravity.LEFT, true);
            spCursa.setAdapter(adapter);

            int position= getPositionArrayCursa(Utils.loadIdValue("cursa"));
            // The saved race is not among this organization's races. If exactly one race exists,
            // it is picked at position 1, and autoNext is cleared so the user still confirms with
            // the save button.
            if (position==-1){
                if(calendaris.size()==1){
                    spCursa.setSelection(1);
                    autoNext = false;
                }
            }else{
                // Example: a saved race at index 0 selects position 1.
                spCursa.setSelection(position+1);
            }

            // The listener is attached after the preselection. Every race change rebuilds the zone
            // spinner.
            spCursa.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    loadZonesSpinner();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });


        }else{
            // With the placeholder organization, the race spinner is only disabled, and its old
            // adapter stays in place.
            autoNext = false;
            spCursa.setEnabled(false);
        }
    }

    private void loadZonesSpinner(){
        if(spCursa.getSelectedItemPosition()>0){
            spZona.setEnabled(true);

            // The zone count comes from the race's getNControlPas. Example: 3 gives the labels
            // "1", "2", "3" at positions 1 to 3.
            int max=getMaxZonesFromSpinner();
            ArrayList<String> zonas= new ArrayList<>();
            for(int i=0; i<max; i++){
                zonas.add(String.valueOf(i+1));
            }

            GenericSpinnerAdapter<String> adapter = new GenericSpinnerAdapter<>(this, spZona, R.layout.spinner_item, zonas, getString(R.string.seleccionar_zona), true, Gravity.LEFT, true);
            spZona.setAdapter(adapter);

            // The saved zone number is used directly as a position, because zone z sits at index
            // z-1 plus one placeholder. Example: saved zone 2 with three zones selects the
            // position showing "2". An unset value (-1) maps to 0.
            int selection=Utils.loadIdValue("zona")==-1?0:Utils.loadIdValue("zona");
            // Values not below the list size fall back to the placeholder.
            if(selection>=zonas.size()){
                selection=0;
            }
            spZona.setSelection(selection);

            if(autoNext) {
                // Locking first sets editing to false, so goToNext is never reached on this path
                // and no device record is sent.
                disableSP();
                syncPilots(false);
            }
        }else{
            autoNext = false;
            spZona.setEnabled(false);

            // With no race chosen, the saved race and zone are forgotten so later loads do not
            // restore them.
            Utils.clearId("cursa");
            Utils.clearId("zona");
        }
    }

    /**
     * Dims and disables all three spinners, shows the edit button, and marks the screen as not
     * editing.
     */
    private void disableSP(){

        edit_btn.setVisibility(View.VISIBLE);

        spOrganitzacio.setEnabled(false);
        spCursa.setEnabled(false);
        spZona.setEnabled(false);

        spOrganitzacio.setAlpha(0.4f);
        spCursa.setAlpha(0.4f);
        spZona.setAlpha(0.4f);

        editing = false;
    }

    /**
     * Reverses disableSP: full opacity, spinners enabled, edit button hidden, editing set again.
     */
    private void enableSP(){

        edit_btn.setVisibility(View.GONE);

        spOrganitzacio.setEnabled(true);
        spCursa.setEnabled(true);
        spZona.setEnabled(true);

        spOrganitzacio.setAlpha(1);
        spCursa.setAlpha(1);
        spZona.setAlpha(1);

        editing = true;
    }

    @Override
    public void syncEnded(int tipus) {
        super.syncEnded(tipus);
        // Only sync type 1 rebuilds the organization spinner, and through it the race and zone
        // spinners.
        if(tipus==1) loadOrgSpinner();
    }

    private ArrayList<String> prepareOrganizationsForSpinner(){
        ArrayList<String> orgs=new ArrayList<>();
        // Names keep the Realm list order, so spinner position minus one indexes back into
        // organitzadors.
        for(Organitzador organitzador : organitzadors){
            orgs.add(organitzador.getNom());
        }
        return orgs;
    }

    private ArrayList<String> prepareCalendarsForSpinner(){
        ArrayList<String> calendars=new ArrayList<>();
        // Same order as calendaris, so position minus one gives the Calendari.
        for(Calendari calendari : calendaris){
            calendars.add(calendari.getDescripcio());
        }
        return calendars;
    }

    private int getPositionArrayOrganization(int idOrganitzacio){
        // Linear search by id. Returns -1 when the id is absent, which callers turn into the
        // placeholder.
        for(int i=0; i<organitzadors.size(); i++){
            if(organitzadors.get(i).getIdOrganitzador()==idOrganitzacio) return i;
        }
        return -1;
    }

    private int getPositionArrayCursa(int idCursa){
        for(int i=0; i<calendaris.size(); i++){
            if(calendaris.get(i).getIdCursa()==idCursa) return i;
        }
        return -1;
    }

    private void desarDades(){
        // All three spinners must be past the placeholder. Otherwise the missing-data error is
        // shown.
        if(spCursa.getSelectedItemPosition()>0 && spOrganitzacio.getSelectedItemPosition()>0 && spZona.getSelectedItemPosition()>0) {
            Utils.showLoading(this, "");

            //guardar dades
            Utils.saveIdValue("cursa", calendaris.get(spCursa.getSelectedItemPosition() - 1).getIdCursa());
            // The ids are stored before the network call, so they persist even if the lookup
            // fails.
            Utils.saveIdValue("organitzacio", getIdOrganitzacioFromSpinner());
            // The zone number is read back by parsing the selected label text.
            Utils.saveIdValue("zona", Integer.parseInt(spZona.getSelectedItem().toString()));
            // Looks up devices for this organization, race and zone, passing this device's UUID.
            NetworkManager.getService().getDispositius(Utils.buildUrl(Constants.GET_DISPOSITIUS), getIdOrganitzacioFromSpinner(), calendaris.get(spCursa.getSelectedItemPosition() - 1).getIdCursa(), Integer.parseInt(spZona.getSelectedItem().toString()), Utils.getUUID(this)).enqueue(new Callback<ResponseAPI<Dispositiu>>() {
                @Override
                public void onResponse(Call<ResponseAPI<Dispositiu>> call, Response<ResponseAPI<Dispositiu>> response) {
                    Utils.dismissLoading();
                    // A non-empty result asks for confirmation before continuing. An empty result
                    // goes directly to goToNext.
                    if (response.body() != null && response.body().getData().size() > 0) {
                        dialog = Utils.showActionDialog(OrganizationActivity.this, getString(R.string.atencion), getString(R.string.ya_hay_dispositivo), view -> {
                            dialog.dismiss();
                            Utils.showLoading(OrganizationActivity.this, "");
                            // After confirmation, the race records for this organization, race and
                            // zone are fetched.
                            NetworkManager.getService().getCurses(Utils.buildUrl(Constants.GET_CURSES), getIdOrganitzacioFromSpinner(), calendaris.get(spCursa.getSelectedItemPosition() - 1).getIdCursa(), Integer.parseInt(spZona.getSelectedItem().toString())).enqueue(new Callback<ResponseAPI<CursaAPI>>() {
                                @Override
                                public void onResponse(Call<ResponseAPI<CursaAPI>> call, Response<ResponseAPI<CursaAPI>> response) {
                                    Utils.dismissLoading();
                                    if (response.body() != null && response.body().getData() != null) {
                                        List<CursaAPI> cursaAPIList = response.body().getData();
                                        // Each CursaAPI becomes a new CursaACursa keyed by
                                        // DataManager.getLastIndex, each in its own committed
                                        // transaction.
                                        for (CursaAPI cursaAPI : cursaAPIList) {
                                            realm.beginTransaction();
                                            CursaACursa cursaACursa = realm.createObject(CursaACursa.class, DataManager.getLastIndex(realm));
                                            cursaACursa.setUpWithCursaAPI(cursaAPI);
                                            realm.commitTransaction();
                                        }

                                        goToNext();
                                    } else {
                                        // No data returned: a single-lap race (getNVoltes 1)
                                        // continues silently, while others show a warning whose
                                        // accept button continues anyway.
                                        if(calendaris.get(spCursa.getSelectedItemPosition() - 1).getNVoltes()==1){
                                            goToNext();
                                        }else {
                                            dialog = Utils.showErrorDialog(OrganizationActivity.this, getString(R.string.atencion), getString(R.string.no_seguir), getString(R.string.acceptar1), view -> {
                                                dialog.dismiss();
                                                goToNext();
                                            });
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(Call<ResponseAPI<CursaAPI>> call, Throwable t) {
                                    Utils.dismissLoading();

                                    // On failure, a multi-lap race shows a warning that only
                                    // closes, so the user stays on this screen.
                                    if(calendaris.get(spCursa.getSelectedItemPosition() - 1).getNVoltes()==1){
                                        goToNext();
                                    }else {
                                        dialog = Utils.showErrorDialog(OrganizationActivity.this, getString(R.string.atencion), getString(R.string.no_seguir), getString(R.string.acceptar1), view -> {
                                            dialog.dismiss();
                                        });
                                    }
                                }
                            });
                        });

                    } else {
                        goToNext();
                    }
                }

                @Override
                public void onFailure(Call<ResponseAPI<Dispositiu>> call, Throwable t) {
                    Utils.dismissLoading();
                    // Lookup failure leaves the already-saved ids in place and shows a save error.
                    Utils.showErrorDialog(OrganizationActivity.this, getString(R.string.error_title), getString(R.string.error_al_guardar), getString(R.string.accept), null);
                }
            });
        }else{
            Utils.showErrorDialog(this, getString(R.string.error_title), getString(R.string.error_falten_dades), getString(R.string.accept), null);
        }
    }

    final void goToNext(){
        // While editing, one Dispositiu with id -1, the current selection and the device UUID is
        // sent. A locked screen skips the send and syncs directly.
        if(editing) {
            Dispositiu dispositiu = new Dispositiu(-1, calendaris.get(spCursa.getSelectedItemPosition() - 1).getIdCursa(), getIdOrganitzacioFromSpinner(), Integer.valueOf(spZona.getSelectedItem().toString()), Utils.getUUID(OrganizationActivity.this));
            ArrayList<Dispositiu> dispositiuArrayList = new ArrayList<>();
            dispositiuArrayList.add(dispositiu);

            Utils.showLoading(OrganizationActivity.this, "");
            NetworkManager.getService().sendDispositiu(Utils.buildUrl(Constants.SEND_DISPOSITIU), dispositiuArrayList).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // The pilot sync starts whether the send succeeds or fails, so a failed send
                    // never blocks navigation.
                    syncPilots(false);
                    Utils.dismissLoading();
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Utils.dismissLoading();
                    syncPilots(false);
                }
            });
        }else{
            syncPilots(false);
        }
    }

    @Override
    public void syncPilotsEnded() {
        // Called by the base class when the pilot sync finishes. It cleans up local races, then
        // navigates.
        cleanOtherCurses();
    }

    public void cleanOtherCurses(){
        // DataManager.deleteOtherCurses runs inside a Realm transaction before the next screen
        // opens.
        realm.executeTransaction(DataManager::deleteOtherCurses);
        nextActivity();
    }

    private void nextActivity() {
        Intent intent=new Intent(OrganizationActivity.this, LecturaActivity.class);
        startActivity(intent);
        // Marking not-editing means returning to this screen locks the spinners in onResume.
        editing=false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // In locked mode, autoNext is cleared as well, so spinner callbacks fired on return do not
        // start another sync.
        if(!editing) {
            autoNext = false;
            disableSP();
        }else{
            enableSP();
        }
    }

    final int getIdOrganitzacioFromSpinner(){
        // Returns -1 for the placeholder, which never equals a stored organization id in the
        // listener's comparison.
        if(spOrganitzacio.getSelectedItemPosition()==0){
            return -1;
        }
        return organitzadors.get(spOrganitzacio.getSelectedItemPosition()-1).getIdOrganitzador();
    }

    private String getPasswordOrg(){
        if(spOrganitzacio.getSelectedItemPosition()==0){
            // Returns the string "-1" for the placeholder. The password prompt is only reached for
            // positions above 0.
            return "-1";
        }
        return organitzadors.get(spOrganitzacio.getSelectedItemPosition()-1).getPassword();
    }

    private int getMaxZonesFromSpinner(){
        // Returns 0 for the placeholder, which produces an empty zone list.
        if(spCursa.getSelectedItemPosition()==0){
            return 0;
        }
        return calendaris.get(spCursa.getSelectedItemPosition()-1).getNControlPas();
    }

    final void clearAppData() {
        // clearing app data
        try {
            // From KitKat on, the system clears the app's data. Older versions run the package
            // manager's clear command for this package instead.
            if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {
                ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).clearApplicationUserData(); // note: it has a return value!
            } else {
                String packageName = getApplicationContext().getPackageName();
                Runtime runtime = Runtime.getRuntime();
                runtime.exec("pm clear "+packageName);
            }
        } catch (Exception e) {
            // Failures are only printed, so the user gets no feedback if clearing fails.
            e.printStackTrace();
        }
    }
}
