/*
 * Checks DataManager's queries directly on the default Realm, with no screen: lap numbering per
 * pilot, race and zone, the list of unsent passes, deleting other races' passes, and fresh keys
 * after deletes.
 */
package com.dalretia.controldepas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dalretia.controldepas.Managers.DataManager;
import com.dalretia.controldepas.Models.CursaACursa;
import com.dalretia.controldepas.Utils.Utils;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

    private final Realm realm = Realm.getDefaultInstance();

    /**
     * Takes the next key from getLastIndex, so keys run 0, 1, 2, and so on. It returns the managed
     * object so that later queries can be compared to it.
     */
    private CursaACursa pass(String dni, int cursa, int zona, int volta, boolean synched) {
        realm.beginTransaction();
        CursaACursa pass = realm.createObject(CursaACursa.class, DataManager.getLastIndex(realm));
        pass.setDNI(dni);
        pass.setIdCursa(cursa);
        pass.setControlpas(zona);
        pass.setVolta(volta);
        pass.setSynched(synched);
        realm.commitTransaction();
        return pass;
    }

    @Test
    public void lapsCountOnlyThatPilotsPassesInThatRaceAndZone() {
        // With nothing stored, the next lap is 1 and there is no last pass.
        assertEquals(1, DataManager.getNextLap(realm, "A", "", 10, 2));
        assertNull(DataManager.getLastCursa(realm, "A", "", 10, 2));

        pass("A", 10, 2, 1, true);
        CursaACursa second = pass("A", 10, 2, 2, true);
        // These rows differ in zone, race or pilot and carry higher laps, so any leak through the
        // filters would push the answer above 3.
        pass("A", 10, 3, 3, true);
        pass("A", 11, 2, 4, true);
        pass("B", 10, 2, 5, true);

        // The highest lap for A in race 10, zone 2 is 2, so the next lap is 3.
        assertEquals(3, DataManager.getNextLap(realm, "A", "", 10, 2));
        assertEquals(second, DataManager.getLastCursa(realm, "A", "", 10, 2));
    }

    @Test
    public void otherRacesAreDeletedAndKeysStayFresh() {
        Utils.saveIdValue("cursa", 10);
        CursaACursa pending = pass("A", 10, 2, 1, false);
        pass("B", 11, 2, 1, false);
        pass("C", 10, 2, 1, true);
        // Both false rows count, including the one from race 11.
        assertEquals(2, DataManager.getCursesToSync(realm).size());

        // deleteAllFromRealm needs an open transaction, which executeTransaction supplies.
        realm.executeTransaction(DataManager::deleteOtherCurses);
        assertEquals(2, DataManager.getAllCurses(realm).size());
        assertEquals(pending, DataManager.getCursesToSync(realm).get(0));
        // Keys 0 and 2 are left, so the next key is the maximum plus 1, which is 3, not the row
        // count of 2.
        assertEquals(3, DataManager.getLastIndex(realm));
    }
}
