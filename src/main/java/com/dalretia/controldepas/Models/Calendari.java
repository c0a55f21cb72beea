package com.dalretia.controldepas.Models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm-stored race of an organiser, keyed by IdCursa. NVoltes is its number of laps and
 * NControlPas its number of control zones.
 */
public class Calendari extends RealmObject {

    @PrimaryKey
    private int IdCursa;
    private int IdOrganitzador;
    private String Descripcio;
    private int NVoltes;
    private int NControlPas;

    public int getIdCursa() {
        return IdCursa;
    }

    public String getDescripcio() {
        return Descripcio;
    }

    public int getNVoltes() {
        return NVoltes;
    }

    public int getNControlPas() {
        return NControlPas;
    }
}
