// Replacement for Realm (io.realm): one stored row read and written by field name; the fields must be
// in its class's schema.
package io.realm;

import java.util.Map;

public class DynamicRealmObject {

    final Map<String, Object> row;
    private final RealmObjectSchema schema;

    DynamicRealmObject(Map<String, Object> row, RealmObjectSchema schema) {
        this.row = row;
        this.schema = schema;
    }

    public String getString(String fieldName) {
        return (String) row.get(schema.checkField(fieldName));
    }

    public int getInt(String fieldName) {
        return ((Number) row.get(schema.checkField(fieldName))).intValue();
    }

    /**
     * Null is stored even in a required field; Realm throws.
     */
    public void setString(String fieldName, String value) {
        row.put(schema.checkField(fieldName), value);
    }

    public void setInt(String fieldName, int value) {
        row.put(schema.checkField(fieldName), value);
    }

    public void setBoolean(String fieldName, boolean value) {
        row.put(schema.checkField(fieldName), value);
    }
}
