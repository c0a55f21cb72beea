package io.realm;

/** Realm stand-in: a schema migration, kept in the configuration. */
public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
