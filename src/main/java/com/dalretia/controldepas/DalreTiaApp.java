/*
 * Application that keeps a static handle to itself and sets up Realm once per process, with the
 * app's migrations, before any screen opens a store.
 */
package com.dalretia.controldepas;

import android.app.Application;

import com.dalretia.controldepas.Realm.RealmMigrations;

import io.realm.Realm;
import io.realm.RealmConfiguration;

public class DalreTiaApp extends Application {

    private static DalreTiaApp instance;

    public static DalreTiaApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        Realm.init(this);
        // Every Realm.getDefaultInstance call after this, the tests' included, uses this
        // configuration and its migration.
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder().migration(new RealmMigrations()).build());
    }
}
