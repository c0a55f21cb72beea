/*
 * Stores one organizer's settings as a Realm object keyed by IdOrganitzador. It covers name,
 * password, active and selected flags, year, zone times, extra-point time, zone colours and a
 * manual-option number. Each getter and setter only reads or writes its own field, with no checks
 * or conversion.
 */
package com.dalretia.controldepas.Models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Extending RealmObject lets Realm persist instances, and Realm builds them through the implicit
 * no-argument constructor. If another constructor is added, an explicit empty one must be kept as
 * well.
 */
public class Organitzador extends RealmObject {

    /**
     * Primary key, so Realm rejects a plain insert of a second object with the same
     * IdOrganitzador.
     */
    @PrimaryKey
    private int IdOrganitzador;
    private String Nom;
    private String Password;
    /**
     * Actiu and Seleccionat are strings rather than booleans, so callers must compare their text,
     * and the accepted values are not fixed here.
     */
    private String Actiu;
    private String Seleccionat;
    private String Any;
    /**
     * Zone times are strings while TempsPuntsExtra is an int, so each needs its own handling by
     * callers.
     */
    private String TempsZona;
    private String TempsZonaExra;
    private int TempsPuntsExtra;
    private String ColorsPuntsZona;
    private int OpcioManual;

    public int getIdOrganitzador() {
        return IdOrganitzador;
    }

    public void setIdOrganitzador(int idOrganitzador) {
        IdOrganitzador = idOrganitzador;
    }

    public String getNom() {
        return Nom;
    }

    public void setNom(String nom) {
        Nom = nom;
    }

    public String getPassword() {
        return Password;
    }

    public void setPassword(String password) {
        Password = password;
    }

    public String getActiu() {
        return Actiu;
    }

    public void setActiu(String actiu) {
        Actiu = actiu;
    }

    public String getSeleccionat() {
        return Seleccionat;
    }

    public void setSeleccionat(String seleccionat) {
        Seleccionat = seleccionat;
    }

    public String getAny() {
        return Any;
    }

    public void setAny(String any) {
        Any = any;
    }

    public String getTempsZona() {
        return TempsZona;
    }

    public void setTempsZona(String tempsZona) {
        TempsZona = tempsZona;
    }

    public String getTempsZonaExra() {
        return TempsZonaExra;
    }

    public void setTempsZonaExra(String tempsZonaExra) {
        TempsZonaExra = tempsZonaExra;
    }

    public int getTempsPuntsExtra() {
        return TempsPuntsExtra;
    }

    public void setTempsPuntsExtra(int tempsPuntsExtra) {
        TempsPuntsExtra = tempsPuntsExtra;
    }

    public String getColorsPuntsZona() {
        return ColorsPuntsZona;
    }

    public void setColorsPuntsZona(String colorsPuntsZona) {
        ColorsPuntsZona = colorsPuntsZona;
    }

    public int getOpcioManual() {
        return OpcioManual;
    }

    public void setOpcioManual(int opcioManual) {
        OpcioManual = opcioManual;
    }
}
