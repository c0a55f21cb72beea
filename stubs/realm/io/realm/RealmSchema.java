package io.realm;

/** Realm stand-in: the schema a migration reads; the models' classes are the whole schema. */
public class RealmSchema {
}
