// Replacement for Realm (io.realm): the typed side over the shared store of the default configuration.
package io.realm;

import android.content.Context;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

public class Realm {

    public interface Transaction {
        void execute(Realm realm);
    }

    private static Context applicationContext;
    private static RealmConfiguration defaultConfiguration;

    private final RealmStore store;

    Realm(RealmStore store) {
        this.store = store;
    }

    public static synchronized void init(Context context) {
        applicationContext = context.getApplicationContext();
        defaultConfiguration = new RealmConfiguration.Builder().build();
    }

    static synchronized Context applicationContext() {
        if (applicationContext == null) {
            throw new IllegalStateException("Call Realm.init(Context) first");
        }
        return applicationContext;
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration;
        synchronized (Realm.class) {
            configuration = defaultConfiguration;
        }
        if (configuration == null) {
            throw new IllegalStateException("Call Realm.init(Context) first");
        }
        return new Realm(configuration.store());
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(store.snapshot(clazz));
    }

    /**
     * Unlike Realm, which throws for a class with a primary key, this creates the object and
     * leaves that field at its default.
     */
    public <E extends RealmObject> E createObject(Class<E> clazz) {
        return store.create(clazz, null);
    }

    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        return store.create(clazz, primaryKeyValue);
    }

    /**
     * A class without a primary key is simply added here, while Realm throws
     * IllegalArgumentException.
     */
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        return (E) store.upsert(object);
    }

    public void insertOrUpdate(RealmObject object) {
        store.upsert(object);
    }

    /**
     * Any object is copied here, while Realm rejects an unmanaged object.
     */
    public <E extends RealmObject> E copyFromRealm(E realmObject) {
        return RealmStore.detach(realmObject, new IdentityHashMap<>());
    }

    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> realmObjects) {
        IdentityHashMap<Object, Object> copies = new IdentityHashMap<>();
        List<E> copied = new ArrayList<>();
        for (E realmObject : realmObjects) {
            copied.add(RealmStore.detach(realmObject, copies));
        }
        return copied;
    }

    public void beginTransaction() {
        store.begin();
    }

    public void commitTransaction() {
        store.commit();
    }

    public boolean isInTransaction() {
        return store.inTransaction();
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (RuntimeException | Error e) {
            store.cancel();
            throw e;
        }
        commitTransaction();
    }

    // Instances share their store; closing one drops a write transaction it left open.
    public void close() {
        if (store.inTransaction()) {
            store.cancel();
        }
    }
}
