/*
 * One pilot's pass at a control zone, stored by Realm. It is either filled through its setters for
 * a pass taken on this device, or copied from a server record by setUpWithCursaAPI, which marks it
 * as already sent. toJson writes the replaced timestamp, device and chip flag next to the new
 * time.
 */
package com.dalretia.controldepas.Models;

import com.google.gson.JsonObject;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm-stored pass of a pilot at a control zone, keyed by Id (DataManager.getLastIndex).
 * Synched is false until the server has accepted it.
 */
public class CursaACursa extends RealmObject {

    /**
     * Realm rejects a second object with the same key, so callers create passes with
     * DataManager.getLastIndex, which stays above every stored key.
     */
    @PrimaryKey
    private int Id;
    private int IdCursa;
    private int IdOrganitzador;
    /**
     * DataManager counts laps and finds the last pass by this value together with race and zone,
     * not by the chip id.
     */
    private String DNI;
    private String NFCuuid;
    /**
     * Starts at 1: getNextLap returns 1 when the pilot has no pass yet in that race and zone,
     * otherwise the highest lap plus 1.
     */
    private int Volta;
    private int Controlpas;
    private String TimeStamp;
    /**
     * Boxed, so it can hold null as well as true or false.
     */
    private Boolean XipLlegit;
    private String UUID;
    private String Copia;
    /**
     * Left null when no position was known, since DataManager.lastLatitude and lastLongitude start
     * as null.
     */
    private Double Latitud;
    private Double Longitud;
    /**
     * DataManager.getCursesToSync lists only the rows where this is false.
     */
    private boolean Synched;

    /**
     * Copies a pass recorded by another device, which the server already holds.
     */
    public void setUpWithCursaAPI(CursaAPI cursaAPI) {
        // Id is not touched here, so the object must already have been created with its key.
        IdCursa = cursaAPI.getIdcursa();
        IdOrganitzador = cursaAPI.getIdorganitzador();
        DNI = cursaAPI.getDni();
        NFCuuid = cursaAPI.getNfc_uid();
        Volta = cursaAPI.getVolta();
        Controlpas = cursaAPI.getControlpas();
        TimeStamp = cursaAPI.getTimestamp();
        XipLlegit = cursaAPI.getXipllegit();
        UUID = cursaAPI.getUuid();
        Copia = cursaAPI.getCopia();
        Latitud = cursaAPI.getLatitud();
        Longitud = cursaAPI.getLongitud();
        // Set to true so the sync never sends a pass that the server already holds back to it.
        Synched = true;
    }

    /**
     * The entry appended to Copia before an edit: the values being replaced, and the new time.
     */
    public String toJson(String newTimeStamp) {
        JsonObject json = new JsonObject();
        json.addProperty("TimeStamp", TimeStamp);
        json.addProperty("UUID", UUID);
        // Gson's addProperty writes a null flag or timestamp as JSON null rather than skipping the
        // key.
        json.addProperty("XipLlegit", XipLlegit);
        json.addProperty("NouTimeStamp", newTimeStamp);
        // Keys keep insertion order, e.g.
        // {"TimeStamp":"10:00:00","UUID":"other-device","XipLlegit":true,"NouTimeStamp":"10:05:00"}.
        return json.toString();
    }

    public int getIdCursa() {
        return IdCursa;
    }

    public void setIdCursa(int idCursa) {
        IdCursa = idCursa;
    }

    public int getIdOrganitzador() {
        return IdOrganitzador;
    }

    public void setIdOrganitzador(int idOrganitzador) {
        IdOrganitzador = idOrganitzador;
    }

    public String getDNI() {
        return DNI;
    }

    public void setDNI(String DNI) {
        this.DNI = DNI;
    }

    public String getNFCuuid() {
        return NFCuuid;
    }

    public void setNFCuuid(String NFCuuid) {
        this.NFCuuid = NFCuuid;
    }

    public int getVolta() {
        return Volta;
    }

    public void setVolta(int volta) {
        Volta = volta;
    }

    public int getControlpas() {
        return Controlpas;
    }

    public void setControlpas(int controlpas) {
        Controlpas = controlpas;
    }

    public String getTimeStamp() {
        return TimeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        TimeStamp = timeStamp;
    }

    public Boolean getXipLlegit() {
        return XipLlegit;
    }

    public void setXipLlegit(Boolean xipLlegit) {
        XipLlegit = xipLlegit;
    }

    public String getUUID() {
        return UUID;
    }

    public void setUUID(String UUID) {
        this.UUID = UUID;
    }

    public String getCopia() {
        return Copia;
    }

    public void setCopia(String copia) {
        Copia = copia;
    }

    public Double getLatitud() {
        return Latitud;
    }

    public void setLatitud(Double latitud) {
        Latitud = latitud;
    }

    public Double getLongitud() {
        return Longitud;
    }

    public void setLongitud(Double longitud) {
        Longitud = longitud;
    }

    /**
     * The only setter for the flag; the tests use it to make both pending and sent passes.
     */
    public void setSynched(boolean synched) {
        Synched = synched;
    }
}
