package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Realm stand-in. Realm's native library is built for Android devices only and can't load on
 * this JVM, so this keeps the app's objects in memory instead, with just the members the app
 * calls. Every instance of the process shares one store, each class a table keyed by its
 * {@link PrimaryKey} field; queries hand back the stored objects themselves, so changing one
 * changes what is stored, as with Realm's managed objects. Writes take effect at once.
 */
public class Realm {

    private static final Map<Class<?>, Map<Object, RealmObject>> store = new HashMap<>();
    private static RealmConfiguration defaultConfiguration;
    private boolean closed = false;

    public interface Transaction {
        void execute(Realm realm);
    }

    /** The process starts: its store starts empty. */
    public static synchronized void init(Context context) {
        store.clear();
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        if (defaultConfiguration == null) {
            throw new IllegalStateException("Call Realm.init and setDefaultConfiguration first");
        }
        return new Realm();
    }

    static synchronized Map<Object, RealmObject> table(Class<?> clazz) {
        return store.computeIfAbsent(clazz, c -> new LinkedHashMap<>());
    }

    static Object field(Object object, String name) {
        try {
            Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No field " + name + " in " + object.getClass(), e);
        }
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field field : clazz.getDeclaredFields()) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                field.setAccessible(true);
                return field;
            }
        }
        throw new IllegalArgumentException(clazz + " has no @PrimaryKey");
    }

    public void beginTransaction() {
        checkOpen();
    }

    public void commitTransaction() {
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        transaction.execute(this);
        commitTransaction();
    }

    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        Map<Object, RealmObject> table = table(clazz);
        if (table.containsKey(primaryKeyValue)) {
            throw new IllegalArgumentException("Primary key " + primaryKeyValue + " is already stored in " + clazz);
        }
        try {
            E object = clazz.getDeclaredConstructor().newInstance();
            primaryKey(clazz).set(object, primaryKeyValue);
            table.put(primaryKeyValue, object);
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Stores the object; one already stored under the same primary key is replaced. */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        try {
            table(object.getClass()).put(primaryKey(object.getClass()).get(object), object);
            return object;
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public <E extends RealmObject> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        List<E> stored = new ArrayList<>();
        for (E object : objects) {
            stored.add(copyToRealmOrUpdate(object));
        }
        return stored;
    }

    public void delete(Class<? extends RealmObject> clazz) {
        table(clazz).clear();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(clazz);
    }

    public void close() {
        closed = true;
    }

    /** A closed instance refuses further use. */
    private void checkOpen() {
        if (closed) throw new IllegalStateException("This Realm instance has already been closed");
    }
}
