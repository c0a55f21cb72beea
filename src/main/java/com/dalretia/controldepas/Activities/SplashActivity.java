/*
 * Shows the app version while loading the server base URL from a remote config, then opens
 * OrganizationActivity. The timer and one of the config or sync outcomes each raise timerCount,
 * and the screen ends when it reaches 2. A good config starts a sync whose end arrives through
 * syncEnded; a config error or network failure falls back to the stored endpoint.
 */
package com.dalretia.controldepas.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.dalretia.controldepas.BaseSyncActivity;
import com.dalretia.controldepas.BuildConfig;
import com.dalretia.controldepas.Managers.DataManager;
import com.dalretia.controldepas.Managers.NetworkManager;
import com.dalretia.controldepas.R;
import com.dalretia.controldepas.Utils.Utils;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SplashActivity extends BaseSyncActivity {


    /**
     * Counts completed events; the screen needs two of them: the timer and one config or sync
     * outcome.
     */
    int timerCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);
        ((TextView)findViewById(R.id.version)).setText("v" + BuildConfig.VERSION_NAME);

        Call<ResponseBody> call = NetworkManager.getService().getUrl("https://config.example/api/config/endpoint.php");
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String string = response.body().string();
                    JSONObject json = new JSONObject(string);
                    // optString gives an empty string when "url" is missing; the value is also
                    // stored so later failures can fall back to it.
                    DataManager.BASE_URL = json.optString("url");
                    Utils.saveEndpoint(json.optString("url"));
                    // The counter is not raised here; syncEnded does it when the sync finishes.
                    syncronize(false, true, false, false, false);
                } catch (Exception e) {
                    DataManager.BASE_URL = Utils.loadEndpoint();
                    timerCount++;
                    checkEndSplash();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                DataManager.BASE_URL = Utils.loadEndpoint();
                timerCount++;
                checkEndSplash();
            }
        });

        // Keeps the splash visible for at least 1.5 seconds, even when config and sync finish
        // sooner.
        new Handler().postDelayed(() -> {
            timerCount++;
            checkEndSplash();
        }, 1500);
    }

    @Override
    public void syncEnded(int code){
        super.syncEnded(code);
        timerCount++;
        checkEndSplash();
    }

    private void checkEndSplash(){
        // Exact equality means the transition runs once; a third event does not start
        // OrganizationActivity again.
        if(timerCount == 2){
            startActivity(new Intent(this, OrganizationActivity.class));
            finish();
        }
    }
}
