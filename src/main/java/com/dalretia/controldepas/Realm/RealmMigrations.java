/*
 * Receives Realm schema upgrades along with the old and new version numbers. For version 0 it
 * fetches the schema but changes nothing.
 */
package com.dalretia.controldepas.Realm;

import io.realm.DynamicRealm;
import io.realm.RealmMigration;
import io.realm.RealmSchema;

public class RealmMigrations implements RealmMigration {

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {

        RealmSchema schema = realm.getSchema();
      if(oldVersion==0) {

        }
    }
}
