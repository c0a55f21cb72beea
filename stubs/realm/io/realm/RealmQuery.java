package io.realm;

import java.util.Objects;

/** Realm stand-in: filters the stored objects of one class by their fields' values. */
public class RealmQuery<E extends RealmObject> {

    private final RealmResults<E> matches = new RealmResults<>();

    @SuppressWarnings("unchecked")
    RealmQuery(Class<E> clazz) {
        for (RealmObject object : Realm.table(clazz).values()) {
            matches.add((E) object);
        }
    }

    public RealmQuery<E> equalTo(String field, Object value) {
        matches.removeIf(object -> !Objects.equals(Realm.field(object, field), value));
        return this;
    }

    public RealmQuery<E> notEqualTo(String field, Object value) {
        matches.removeIf(object -> Objects.equals(Realm.field(object, field), value));
        return this;
    }

    public RealmResults<E> findAll() {
        return matches;
    }

    public E findFirst() {
        return matches.isEmpty() ? null : matches.get(0);
    }

    /** The largest value of a numeric field among the matches, or null when there are none. */
    public Number max(String field) {
        Number max = null;
        for (E object : matches) {
            Number value = (Number) Realm.field(object, field);
            if (max == null || value.doubleValue() > max.doubleValue()) max = value;
        }
        return max;
    }
}
