// Replacement for Realm (io.realm): the stored classes as the migration creates and changes them.
package io.realm;

public class RealmSchema {

    private final RealmStore store;

    RealmSchema(RealmStore store) {
        this.store = store;
    }

    public RealmObjectSchema create(String className) {
        store.rows(className);
        // An existing class is returned here; Realm throws.
        return store.schema.computeIfAbsent(className, name -> new RealmObjectSchema(name, store));
    }

    public RealmObjectSchema get(String className) {
        return store.schema.get(className);
    }
}
