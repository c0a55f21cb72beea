/*
 * Bundles a list of CursaAPI records with a battery percentage and the build's version name, all
 * set once in the constructor. The class has no accessors.
 */
package com.dalretia.controldepas.Models;

import com.dalretia.controldepas.BuildConfig;

import java.util.ArrayList;

public class SyncAPI {


    private ArrayList<CursaAPI> data;
    private int battery;
    private String app_version;

    public SyncAPI(ArrayList<CursaAPI> dataList, int battery)
    {
        super();
        this.data = dataList;
        this.battery = battery;
        this.app_version = BuildConfig.VERSION_NAME;
    }



}
