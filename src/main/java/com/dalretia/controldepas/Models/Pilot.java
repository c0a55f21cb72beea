/*
 * Stores one pilot as a Realm object keyed by Id, with full name, DNI, an NFC tag UID and an
 * assigned number. The accessors only read or write fields.
 */
package com.dalretia.controldepas.Models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Pilot extends RealmObject {

    /**
     * Realm primary key, so two pilots with the same Id cannot both be stored.
     */
    @PrimaryKey
    private int Id;
    private String NomComplert;
    private String DNI;
    private String NFC_UID;
    /**
     * A primitive int, so an unset value reads as 0 rather than null.
     */
    private int Dorsal_Asig;

    public int getId() {
        return Id;
    }

    public void setId(int id) {
        Id = id;
    }

    public String getNomComplert() {
        return NomComplert;
    }

    public void setNomComplert(String nomComplert) {
        NomComplert = nomComplert;
    }

    public String getDNI() {
        return DNI;
    }

    public void setDNI(String DNI) {
        this.DNI = DNI;
    }

    public String getNFC_UID() {
        return NFC_UID;
    }

    public void setNFC_UID(String NFC_UID) {
        this.NFC_UID = NFC_UID;
    }

    public int getDorsal_Asig() {
        return Dorsal_Asig;
    }

    public void setDorsal_Asig(int dorsal_Asig) {
        Dorsal_Asig = dorsal_Asig;
    }
}
