/*
 * Holds one device's assignment to a race, an organizer and a zone, plus a UUID string. The
 * constructor sets all five values at once, and plain setters can change them later.
 */
package com.dalretia.controldepas.Models;

import io.realm.annotations.PrimaryKey;

public class Dispositiu {

    /**
     * Annotated as the primary key, but nothing in this class itself checks for uniqueness.
     */
    @PrimaryKey
    private int IdDispositiu;
    private int IdCursa;
    private int IdOrganitzador;
    private int Zona;
    private String UUID;

    /**
     * There is no no-argument constructor, so every instance needs all five values, in the order
     * device, race, organizer, zone, UUID. The three middle ints are easy to swap by mistake.
     */
    public Dispositiu(int IdDispositiu, int IdCursa, int IdOrganitzador, int Zona, String UUID) {
        this.IdDispositiu = IdDispositiu;
        this.IdCursa = IdCursa;
        this.IdOrganitzador = IdOrganitzador;
        this.Zona = Zona;
        this.UUID = UUID;
    }

    public int getIdDispositiu() {
        return IdDispositiu;
    }

    public void setIdDispositiu(int idDispositiu) {
        IdDispositiu = idDispositiu;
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

    public int getZona() {
        return Zona;
    }

    public void setZona(int zona) {
        Zona = zona;
    }

    public String getUUID() {
        return UUID;
    }

    public void setUUID(String UUID) {
        this.UUID = UUID;
    }

}
