/*
 * Builds a flat record of one passage reading by copying each value out of a CursaACursa, and
 * marks it with a fixed origin string. SyncAPI gathers a list of these records together with the
 * battery level and the app version. The getters and setters only read and write the copied
 * fields, so assigning through them never changes the source object's own fields.
 */
package com.dalretia.controldepas.Models;

public class CursaAPI {

    /**
     * The constructor sets this only to "controldepas", but setApporigen can overwrite it
     * afterwards.
     */
    private String apporigen;
    private int idcursa;
    private int idorganitzador;
    private String dni;
    private String nfc_uid;
    private int volta;
    private int controlpas;
    private String timestamp;
    /**
     * Boxed like latitud and longitud, so it holds null whenever the source getter returns null,
     * and unboxing it into a primitive would then throw.
     */
    private Boolean xipllegit;
    private String uuid;
    private String copia;
    private Double latitud;
    private Double longitud;

    /**
     * Takes a snapshot at construction time, so later changes to cur are not seen here. A null cur
     * throws NullPointerException on the first getter call.
     */
    public CursaAPI(CursaACursa cur){
        super();
        this.apporigen = "controldepas";
        this.idcursa = cur.getIdCursa();
        this.idorganitzador = cur.getIdOrganitzador();
        this.dni = cur.getDNI();
        this.nfc_uid = cur.getNFCuuid();
        this.volta = cur.getVolta();
        this.controlpas = cur.getControlpas();
        this.timestamp = cur.getTimeStamp();
        this.xipllegit = cur.getXipLlegit();
        this.uuid = cur.getUUID();
        this.copia = cur.getCopia();
        this.latitud = cur.getLatitud();
        this.longitud = cur.getLongitud();
    }

    public int getIdcursa() {
        return idcursa;
    }

    public void setIdcursa(int idcursa) {
        this.idcursa = idcursa;
    }

    public int getIdorganitzador() {
        return idorganitzador;
    }

    public void setIdorganitzador(int idorganitzador) {
        this.idorganitzador = idorganitzador;
    }

    public String getDni() {
        return dni;
    }

    public void setDni(String dni) {
        this.dni = dni;
    }

    public int getVolta() {
        return volta;
    }

    public void setVolta(int volta) {
        this.volta = volta;
    }

    public int getControlpas() {
        return controlpas;
    }

    public void setControlpas(int controlpas) {
        this.controlpas = controlpas;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getCopia() {
        return copia;
    }

    public void setCopia(String copia) {
        this.copia = copia;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getNfc_uid() {
        return nfc_uid;
    }

    public void setNfc_uid(String nfc_uid) {
        this.nfc_uid = nfc_uid;
    }

    /**
     * This pair and getXipllegit/setXipllegit below differ only in capitalization and read and
     * write the same xipllegit field, so each pair sees the other's writes.
     */
    public Boolean getXipLlegit() {
        return xipllegit;
    }

    public void setXipLlegit(Boolean xipllegit) {
        this.xipllegit = xipllegit;
    }

    public Boolean getXipllegit() {
        return xipllegit;
    }

    public void setXipllegit(Boolean xipllegit) {
        this.xipllegit = xipllegit;
    }

    public Double getLongitud() {
        return longitud;
    }

    public void setLongitud(Double longitud) {
        this.longitud = longitud;
    }

    public Double getLatitud() {
        return latitud;
    }

    public void setLatitud(Double latitud) {
        this.latitud = latitud;
    }

    public String getApporigen() {
        return apporigen;
    }

    public void setApporigen(String apporigen) {
        this.apporigen = apporigen;
    }

}
