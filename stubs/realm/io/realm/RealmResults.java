package io.realm;

import java.util.ArrayList;

/** Realm stand-in: the objects a query found, which can be deleted from the store at once. */
public class RealmResults<E extends RealmObject> extends ArrayList<E> {

    public void deleteAllFromRealm() {
        for (E object : this) {
            Realm.table(object.getClass()).values().remove(object);
        }
        clear();
    }
}
