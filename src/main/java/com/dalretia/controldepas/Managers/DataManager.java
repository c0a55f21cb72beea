package com.dalretia.controldepas.Managers;

import com.dalretia.controldepas.Models.Calendari;
import com.dalretia.controldepas.Models.CursaACursa;
import com.dalretia.controldepas.Models.Organitzador;
import com.dalretia.controldepas.Models.Pilot;
import com.dalretia.controldepas.Utils.Utils;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.util.List;

/**
 * State shared by the screens, and the queries on the local store.
 */
public class DataManager {

    /** Server base that Utils.buildUrl prefixes; SplashActivity sets it. */
    public static String BASE_URL = "";
    /** Totals of the last sync reply; -1 when unknown. */
    public static int tinscrits = -1;
    public static int trestan = -1;
    public static String totalUltim = "";
    public static String textaux = "";
    /** DNI of the last saved pilot, never null. */
    public static String lastPilot = "";
    /** Set when a pass was saved and the reading screen has to sync it. */
    public static boolean mustUpdate = false;
    /** Last known position, stamped on each saved pass; null until there is one. */
    public static Double lastLatitude;
    public static Double lastLongitude;

    public static List<Organitzador> getOrganizations(Realm realm) {
        return realm.where(Organitzador.class).findAll();
    }

    public static Organitzador getOrganization(Realm realm, int idOrganitzador) {
        return realm.where(Organitzador.class).equalTo("IdOrganitzador", idOrganitzador).findFirst();
    }

    /** Password of the saved organisation. */
    public static String getOrganizationPass(Realm realm) {
        return getOrganization(realm, Utils.loadIdValue("organitzacio")).getPassword();
    }

    public static List<Calendari> getCalendaris(Realm realm, int idOrganitzador) {
        return realm.where(Calendari.class).equalTo("IdOrganitzador", idOrganitzador).findAll();
    }

    public static Calendari getCalendari(Realm realm, int idCursa) {
        return realm.where(Calendari.class).equalTo("IdCursa", idCursa).findFirst();
    }

    public static Pilot getPilot(Realm realm, int dorsal) {
        return realm.where(Pilot.class).equalTo("Dorsal_Asig", dorsal).findFirst();
    }

    public static List<CursaACursa> getCursesToSync(Realm realm) {
        return realm.where(CursaACursa.class).equalTo("Synched", false).findAll();
    }

    public static List<CursaACursa> getAllCurses(Realm realm) {
        return realm.where(CursaACursa.class).findAll();
    }

    /** A key that no stored pass has, also after deletes. */
    public static int getLastIndex(Realm realm) {
        Number max = realm.where(CursaACursa.class).max("Id");
        return max == null ? 0 : max.intValue() + 1;
    }

    /**
     * A pilot is known by DNI, as the lastPilot check is: a bib typed by hand gives the chip id
     * that the stored pilot has, which need not be the one that its chip gave.
     */
    private static RealmQuery<CursaACursa> pilotPasses(Realm realm, String dni, int idCursa, int zona) {
        return realm.where(CursaACursa.class).equalTo("DNI", dni).equalTo("IdCursa", idCursa).equalTo("Controlpas", zona);
    }

    public static int getNextLap(Realm realm, String dni, String nfcUuid, int idCursa, int zona) {
        Number lastLap = pilotPasses(realm, dni, idCursa, zona).max("Volta");
        return lastLap == null ? 1 : lastLap.intValue() + 1;
    }

    /** The pilot's pass of the highest lap in that race and zone, or null when there is none. */
    public static CursaACursa getLastCursa(Realm realm, String dni, String nfcUuid, int idCursa, int zona) {
        Number lastLap = pilotPasses(realm, dni, idCursa, zona).max("Volta");
        return lastLap == null ? null : pilotPasses(realm, dni, idCursa, zona).equalTo("Volta", lastLap.intValue()).findFirst();
    }

    /** Deletes the passes of races other than the saved one. */
    public static void deleteOtherCurses(Realm realm) {
        realm.where(CursaACursa.class).notEqualTo("IdCursa", Utils.loadIdValue("cursa")).findAll().deleteAllFromRealm();
    }
}
