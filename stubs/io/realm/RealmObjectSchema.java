// Replacement for Realm (io.realm): one stored class: its fields with their types (a link's type is the
// linked class name), the required fields and the primary key; changes apply to the stored rows.
package io.realm;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class RealmObjectSchema {

    public interface Function {
        void apply(DynamicRealmObject obj);
    }

    final String className;
    final Map<String, String> fields = new LinkedHashMap<>();
    final Set<String> required = new HashSet<>();
    String primaryKey;
    private final RealmStore store;

    RealmObjectSchema(String className, RealmStore store) {
        this.className = className;
        this.store = store;
    }

    /**
     * An existing field name keeps its old type without error, while Realm throws for a field that
     * already exists.
     */
    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        if (Arrays.asList(attributes).contains(FieldAttribute.REQUIRED)) {
            required.add(fieldName);
        }
        return add(fieldName, fieldType.getSimpleName());
    }

    public RealmObjectSchema addRealmObjectField(String fieldName, RealmObjectSchema objectSchema) {
        return add(fieldName, objectSchema.className);
    }

    // Indexes only speed up lookups, which this store does not need.
    public RealmObjectSchema addIndex(String fieldName) {
        checkField(fieldName);
        return this;
    }

    /**
     * Unlike Realm, an existing primary key is replaced without error, and the rows are not
     * checked for duplicate values.
     */
    public RealmObjectSchema addPrimaryKey(String fieldName) {
        primaryKey = checkField(fieldName);
        return this;
    }

    public RealmObjectSchema setRequired(String fieldName, boolean isRequired) {
        checkField(fieldName);
        if (isRequired) {
            required.add(fieldName);
            for (Map<String, Object> row : store.rows(className)) {
                if (row.get(fieldName) == null) {
                    row.put(fieldName, defaultValue(fieldName));
                }
            }
        } else {
            required.remove(fieldName);
        }
        return this;
    }

    public RealmObjectSchema transform(Function function) {
        for (Map<String, Object> row : store.rows(className)) {
            function.apply(new DynamicRealmObject(row, this));
        }
        return this;
    }

    private RealmObjectSchema add(String fieldName, String type) {
        fields.putIfAbsent(fieldName, type);
        for (Map<String, Object> row : store.rows(className)) {
            if (!row.containsKey(fieldName)) {
                row.put(fieldName, defaultValue(fieldName));
            }
        }
        return this;
    }

    String checkField(String fieldName) {
        if (!fields.containsKey(fieldName)) {
            throw new IllegalArgumentException("Field '" + fieldName + "' does not exist in " + className);
        }
        return fieldName;
    }

    /**
     * A required boxed field such as Integer gets null here, while Realm fills a new required
     * numeric column with zero.
     */
    Object defaultValue(String fieldName) {
        switch (fields.get(fieldName)) {
            case "int":
                return 0;
            case "long":
                return 0L;
            case "double":
                return 0d;
            case "boolean":
                return false;
            case "String":
                return required.contains(fieldName) ? "" : null;
            default:
                return null;
        }
    }

    static RealmObjectSchema of(Class<?> type, RealmStore store) {
        RealmObjectSchema schema = new RealmObjectSchema(type.getSimpleName(), store);
        for (Field field : RealmStore.fields(type)) {
            schema.fields.put(field.getName(), field.getType().getSimpleName());
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                schema.primaryKey = field.getName();
            }
            if (field.isAnnotationPresent(Required.class)) {
                schema.required.add(field.getName());
            }
        }
        return schema;
    }

    JsonObject toJson() {
        JsonObject json = new JsonObject();
        JsonObject types = new JsonObject();
        fields.forEach(types::addProperty);
        json.add("fields", types);
        JsonArray requiredFields = new JsonArray();
        required.forEach(requiredFields::add);
        json.add("required", requiredFields);
        if (primaryKey != null) {
            json.addProperty("primaryKey", primaryKey);
        }
        return json;
    }

    static RealmObjectSchema fromJson(String className, JsonObject json, RealmStore store) {
        RealmObjectSchema schema = new RealmObjectSchema(className, store);
        for (Map.Entry<String, JsonElement> field : json.getAsJsonObject("fields").entrySet()) {
            schema.fields.put(field.getKey(), field.getValue().getAsString());
        }
        if (json.has("required")) {
            json.getAsJsonArray("required").forEach(name -> schema.required.add(name.getAsString()));
        }
        if (json.has("primaryKey")) {
            schema.primaryKey = json.get("primaryKey").getAsString();
        }
        return schema;
    }
}
