// Replacement for Realm (io.realm): the migration's view of the stored rows by class name.
package io.realm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DynamicRealm {

    private final RealmStore store;

    DynamicRealm(RealmStore store) {
        this.store = store;
    }

    public RealmSchema getSchema() {
        return new RealmSchema(store);
    }

    /**
     * Rows are collected now, unlike Realm, so rows created later are not matched.
     */
    public RealmQuery<DynamicRealmObject> where(String className) {
        RealmObjectSchema schema = store.schema.get(className);
        List<DynamicRealmObject> objects = new ArrayList<>();
        for (Map<String, Object> row : store.rows(className)) {
            objects.add(new DynamicRealmObject(row, schema));
        }
        return new RealmQuery<>(objects);
    }

    public DynamicRealmObject createObject(String className) {
        RealmObjectSchema schema = store.schema.get(className);
        Map<String, Object> row = new HashMap<>();
        for (String fieldName : schema.fields.keySet()) {
            row.put(fieldName, schema.defaultValue(fieldName));
        }
        store.rows(className).add(row);
        return new DynamicRealmObject(row, schema);
    }

    /**
     * Unlike Realm, a primary key value that another row already holds is not rejected.
     */
    public DynamicRealmObject createObject(String className, Object primaryKeyValue) {
        DynamicRealmObject object = createObject(className);
        object.row.put(store.schema.get(className).primaryKey, primaryKeyValue);
        return object;
    }
}
