package io.realm;

/**
 * Realm stand-in: the base of the stored models. It holds no fields, so Gson reads and writes
 * the models exactly as their own fields say.
 */
public abstract class RealmObject {
}
