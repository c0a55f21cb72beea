/*
 * Builds the single Retrofit implementation of ApiService on the first request and hands the same
 * one back afterwards. Gson parses bodies, and the RxJava 2 adapter lets the calls declared as
 * Observable work.
 */
package com.dalretia.controldepas.Managers;

import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class NetworkManager {

    private static ApiService service;

    /**
     * Synchronized, so two threads asking at once cannot build two services.
     */
    public static synchronized ApiService getService() {
        if (service == null) {
            service = new Retrofit.Builder()
                    // Every call passes its full URL, so this base is never used.
                    .baseUrl("http://localhost/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build()
                    .create(ApiService.class);
        }
        return service;
    }
}
