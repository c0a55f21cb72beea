/*
 * Base activity that syncs local race data with a server and keeps it in a Realm database opened
 * in onCreate and closed in onDestroy. syncronize optionally uploads recorded races, then
 * optionally chains into getAllData, which replaces calendars and organisers with fresh server
 * copies. syncPilots replaces the stored pilot list on its own. Each path reports to the empty
 * hooks syncEnded (1 for success, -1 for failure) and syncPilotsEnded, which subclasses override
 * to react once the work finishes.
 */
package com.dalretia.controldepas;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dalretia.controldepas.Managers.DataManager;
import com.dalretia.controldepas.Managers.NetworkManager;
import com.dalretia.controldepas.Models.Calendari;
import com.dalretia.controldepas.Models.CursaACursa;
import com.dalretia.controldepas.Models.CursaAPI;
import com.dalretia.controldepas.Models.Organitzador;
import com.dalretia.controldepas.Models.Pilot;
import com.dalretia.controldepas.Models.ResponseAPI;
import com.dalretia.controldepas.Models.SyncAPI;
import com.dalretia.controldepas.Utils.Constants;
import com.dalretia.controldepas.Utils.Utils;
import com.jakewharton.retrofit2.adapter.rxjava2.HttpException;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Subclasses share the public realm field, which is valid from onCreate until onDestroy closes it.
 */
public class BaseSyncActivity extends AppCompatActivity {

    public Realm realm;
    /**
     * Kept so the chained getAllData callbacks and onDestroy know whether a loading indicator from
     * syncronize is showing.
     */
    private boolean showLoading = false;
    // Requests still in flight, cancelled in onDestroy before the Realm closes.
    private Call<ResponseBody> sendCall;
    private Call<ArrayList<Pilot>> pilotsCall;
    private Disposable dataSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        realm = Realm.getDefaultInstance();
    }

    /**
     * Either branch ends in exactly one syncEnded call. When getData is true, that call comes from
     * getAllData, so its value reflects the download and not whether the upload succeeded.
     */
    public void syncronize(boolean sendCurses, boolean getData, boolean showLoading, boolean show_toast, final boolean allCurses){
        this.showLoading = showLoading;

        if(sendCurses){
            if(showLoading)
                Utils.showLoading(this,"");

            ArrayList<CursaAPI> cursesAPI = new ArrayList<>();

            // allCurses resends every stored race; otherwise only races not yet marked synched are
            // sent.
            final List<CursaACursa> cursesToSync = allCurses ? DataManager.getAllCurses(realm) : DataManager.getCursesToSync(realm);

            if(cursesToSync.size() > 0){
                for (CursaACursa c:cursesToSync){
                    cursesAPI.add(new CursaAPI(c));
                }

                // The device battery level travels with the batch of races.
                SyncAPI sync = new SyncAPI(cursesAPI,Utils.getBatteryPercentage(this));

                sendCall = NetworkManager.getService().sendCurses(Utils.buildUrl(Constants.SEND_CURSES),sync);
                sendCall.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {


                        // Only a 200 reply marks races as synched; any other code leaves them
                        // unsynched so a later call sends them again.
                        if(response.code() == 200){
                            try {
                                String body = response.body().string();

                                JSONArray ja = new JSONArray(body);


                                // The server's summary is read from the last element of the
                                // returned array, and optInt yields -1 when a key is absent. An
                                // empty array makes getJSONObject(-1) throw, which is caught, so
                                // no summary values are updated.
                                DataManager.tinscrits = ja.getJSONObject(ja.length() - 1).optInt("tinscrits", -1);
                                DataManager.trestan = ja.getJSONObject(ja.length() - 1).optInt("trestan", -1);
                                DataManager.totalUltim = ja.getJSONObject(ja.length() - 1).optString("total");
                                DataManager.textaux = ja.getJSONObject(ja.length() - 1).optString("textaux");
                                String msgpush = ja.getJSONObject(ja.length() - 1).optString("msgpush");

                                if(msgpush != null && !msgpush.equals(""))
                                    showMissatge(msgpush);


                            } catch (JSONException | IOException e) { }

                            // Sits outside the try, so races are still marked synched after a 200
                            // reply even if the body could not be read or parsed.
                            realm.beginTransaction();
                            for(CursaACursa c: cursesToSync){
                                c.setSynched(true);
                            }
                            realm.commitTransaction();
                        }



                        // The download runs whether or not the upload succeeded.
                        if(getData) {
                            getAllData();
                        }else{
                            if(showLoading)
                                Utils.dismissLoading();

                            if(show_toast){
                                Toast.makeText(BaseSyncActivity.this,response.code() == 200 ? R.string.dades_enviades : R.string.error_enviament_dades,Toast.LENGTH_LONG).show();
                            }

                            syncEnded(response.code() == 200 ? 1 : -1);
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // A call cancelled in onDestroy returns here, so nothing touches the
                        // closed Realm or the finished activity.
                        if(call.isCanceled()) return;

                        if(getData) {
                            getAllData();
                        }else {
                            if(showLoading)
                                Utils.dismissLoading();

                            if(show_toast){
                                Toast.makeText(BaseSyncActivity.this,R.string.error_enviament_dades,Toast.LENGTH_LONG).show();
                            }

                            syncEnded(-1);
                        }
                    }
                });



            }else{


                // Nothing pending counts as a successful sync, reported as 1.
                if(getData) {
                    getAllData();
                }else{
                    if(showLoading)
                        Utils.dismissLoading();
                    if(show_toast){
                        Toast.makeText(BaseSyncActivity.this,R.string.dades_ja_sincronitzades,Toast.LENGTH_LONG).show();
                    }

                    syncEnded(1);
                }
            }


        }else{

            // getAllData never shows the indicator itself, so this path shows it before fetching.
            if(getData) {
                if(showLoading)
                    Utils.showLoading(this,"");

                getAllData();
            }else{
                syncEnded(1);

            }


        }
    }

    public void clearRealm(){
        // Deletes the two classes that getAllData reloads, so records no longer returned by the
        // server do not linger. It runs and commits its own transaction before the caller opens
        // the next one.
        realm.executeTransaction(realm -> {
            realm.delete(Organitzador.class);
            realm.delete(Calendari.class);
        });
    }

    public void getAllData(){
        Log.i("REQUESTS","SYNC ORG CURS");
        List<Observable<?>> requests = new ArrayList<>();

        requests.add(NetworkManager.getService().getCalendars(Utils.buildUrl(Constants.GET_CALENDARS)));
        requests.add(NetworkManager.getService().getOrganizators(Utils.buildUrl(Constants.GET_ORGANITZADORS)));

        // zip waits until both requests have emitted, then passes their results together. Each
        // result is cast to ResponseAPI, and its getData() payload is written.
        dataSubscription = Observable.zip(requests, responses -> {

            // The zip function runs off the main thread, while the realm field belongs to the
            // thread that opened it in onCreate. The writes are therefore posted to the UI thread.
            runOnUiThread(() -> {
                clearRealm();
                realm.beginTransaction();

                for(Object o : responses){
                    ResponseAPI responseAPI = (ResponseAPI) o;
                    realm.copyToRealmOrUpdate(responseAPI.getData());
                }

                realm.commitTransaction();
            });

            // The emitted value is unused; it only signals the subscriber that both responses
            // arrived.
            return new Object();
        })
        .subscribeOn(Schedulers.newThread())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(o -> {
            if(showLoading)
                Utils.dismissLoading();
            syncEnded(1);
        }, e -> {
            if(showLoading)
                Utils.dismissLoading();
            try{
                // Only HTTP errors produce a dialog. Any other error fails this cast, which the
                // empty catch absorbs, so those failures report -1 silently.
                HttpException bodyErr = (HttpException)e;
                Utils.showErrorDialog(BaseSyncActivity.this,
                        getString(R.string.error_title),
                        bodyErr.message(),"",null);
            }catch (Exception x){

            }

            syncEnded(-1);


        });
    }

    public void syncPilots(boolean showLoading){
        if(showLoading)
            Utils.showLoading(this,"");

        // The pilot request is scoped to the organisation id stored under "organitzacio".
        pilotsCall = NetworkManager.getService().getPilots(Utils.buildUrl(Constants.GET_PILOTS),Utils.loadIdValue("organitzacio"));
        pilotsCall.enqueue(new Callback<ArrayList<Pilot>>() {
            @Override
            public void onResponse(Call<ArrayList<Pilot>> call, Response<ArrayList<Pilot>> response) {
                if(showLoading)
                    Utils.dismissLoading();

                runOnUiThread(() -> {
                    // The pilot list is replaced wholesale: old rows are deleted, then the
                    // response body is copied in.
                    realm.beginTransaction();
                    realm.delete(Pilot.class);
                    realm.copyToRealmOrUpdate(response.body());
                    realm.commitTransaction();
                    syncPilotsEnded();
                });
            }

            @Override
            public void onFailure(Call<ArrayList<Pilot>> call, Throwable t) {
                if(call.isCanceled()) return;
                if(showLoading)
                    Utils.dismissLoading();

                // A failed request also empties the pilot table, so after a failure no pilots are
                // stored.
                realm.beginTransaction();
                realm.delete(Pilot.class);
                realm.commitTransaction();
                syncPilotsEnded();

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Requests are cancelled and the subscription is disposed before realm.close, so no late
        // callback writes to a closed Realm.
        if(sendCall != null) sendCall.cancel();
        if(pilotsCall != null) pilotsCall.cancel();
        if(dataSubscription != null) dataSubscription.dispose();
        // A cancelled request never reaches its dismiss, so the loading shown for it goes here.
        if(showLoading) Utils.dismissLoading();
        realm.close();
    }


    public void showMissatge(String text){
        Utils.showImportantDialog(this,getString(R.string.atencion),text,getString(R.string.accept),null);
    }

    /**
     * Hook for subclasses; v is 1 on success and -1 on failure.
     */
    public void syncEnded(int v){

    }

    /**
     * Hook for subclasses, called after the pilot table is replaced or cleared.
     */
    public void syncPilotsEnded(){

    }
}
