package io.realm;

/** Realm stand-in: what a migration is handed. The in-memory store never holds an older schema. */
public class DynamicRealm {

    private final RealmSchema schema = new RealmSchema();

    public RealmSchema getSchema() {
        return schema;
    }
}
