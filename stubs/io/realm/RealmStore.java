// Replacement for Realm (io.realm): the objects of one configuration, saved as JSON with the schema
// version on every commit. Rows loaded from the file stay maps (what the migration works on) until the
// typed side first asks for a model class; then every stored class that has a model class in the same
// package becomes model instances, which are the managed objects from then on.
package io.realm;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

final class RealmStore {

    private static final Gson GSON = new Gson();

    final Map<String, RealmObjectSchema> schema = new LinkedHashMap<>();
    private final Map<String, List<Map<String, Object>>> raw = new HashMap<>();
    private final Map<String, List<RealmObject>> typed = new HashMap<>();
    private final ReentrantLock writeLock = new ReentrantLock();
    private final File file;
    private long version;

    RealmStore(RealmConfiguration configuration) {
        file = configuration.file;
        boolean isNew = !file.exists();
        load();
        // A file with a newer version than the configured one opens without error, while Realm
        // throws IllegalArgumentException.
        if (isNew || version < configuration.schemaVersion) {
            begin();
            try {
                if (isNew && configuration.initialData != null) {
                    configuration.initialData.execute(new Realm(this));
                } else if (!isNew && configuration.migration != null) {
                    configuration.migration.migrate(new DynamicRealm(this), version, configuration.schemaVersion);
                }
                version = configuration.schemaVersion;
            } catch (RuntimeException | Error e) {
                cancel();
                throw e;
            }
            commit();
        }
    }

    void begin() {
        if (writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        writeLock.lock();
    }

    void commit() {
        checkInTransaction();
        try {
            save();
        } finally {
            writeLock.unlock();
        }
    }

    void cancel() {
        checkInTransaction();
        try {
            load();
        } finally {
            writeLock.unlock();
        }
    }

    boolean inTransaction() {
        return writeLock.isHeldByCurrentThread();
    }

    private void checkInTransaction() {
        if (!inTransaction()) {
            throw new IllegalStateException("Not in a write transaction");
        }
    }

    synchronized List<Map<String, Object>> rows(String className) {
        return raw.computeIfAbsent(className, name -> new ArrayList<>());
    }

    /**
     * Every thread gets the same instances, including changes not yet committed, while Realm shows
     * other threads only committed data.
     */
    @SuppressWarnings("unchecked")
    synchronized <E> List<E> snapshot(Class<E> type) {
        return new ArrayList<>((List<E>) objects(type));
    }

    synchronized <E extends RealmObject> E create(Class<E> type, Object primaryKeyValue) {
        checkInTransaction();
        List<RealmObject> objects = objects(type);
        E object = newInstance(type);
        // Unlike Realm, a primary key value that another object already holds is not rejected.
        if (primaryKeyValue != null) {
            set(field(type, schema.get(type.getSimpleName()).primaryKey), object, primaryKeyValue);
        }
        object.store = this;
        objects.add(object);
        return object;
    }

    // A managed object stays as it is; another one updates the object with its primary key, or is added.
    synchronized RealmObject upsert(RealmObject object) {
        checkInTransaction();
        if (object.store == this) {
            return object;
        }
        List<RealmObject> objects = objects(object.getClass());
        String key = schema.get(object.getClass().getSimpleName()).primaryKey;
        RealmObject target = null;
        if (key != null) {
            for (RealmObject candidate : objects) {
                if (Objects.equals(read(candidate, key), read(object, key))) {
                    target = candidate;
                    break;
                }
            }
        }
        if (target == null) {
            target = newInstance(object.getClass());
            target.store = this;
            objects.add(target);
        }
        for (Field field : fields(object.getClass())) {
            Object value = get(field, object);
            set(field, target, value instanceof RealmObject ? upsert((RealmObject) value) : value);
        }
        return target;
    }

    /**
     * Only single links are cleared here, so a list that holds the deleted object keeps it, while
     * Realm removes it from every list.
     */
    synchronized void delete(RealmObject object) {
        checkInTransaction();
        objects(object.getClass()).removeIf(candidate -> candidate == object);
        object.store = null;
        for (List<RealmObject> objects : typed.values()) {
            for (RealmObject holder : objects) {
                for (Field field : fields(holder.getClass())) {
                    if (get(field, holder) == object) {
                        set(field, holder, null);
                    }
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    static <E> E detach(E object, Map<Object, Object> copies) {
        if (!(object instanceof RealmObject)) {
            return object;
        }
        Object copy = copies.get(object);
        if (copy == null) {
            copy = newInstance(object.getClass());
            copies.put(object, copy);
            for (Field field : fields(object.getClass())) {
                set(field, copy, detach(get(field, object), copies));
            }
        }
        return (E) copy;
    }

    private List<RealmObject> objects(Class<?> type) {
        String name = type.getSimpleName();
        if (raw.containsKey(name)) {
            materialise(type);
        }
        return typed.computeIfAbsent(name, key -> {
            schema.put(key, RealmObjectSchema.of(type, this));
            return new ArrayList<>();
        });
    }

    private void materialise(Class<?> requested) {
        String prefix = requested.getName().substring(0, requested.getName().length() - requested.getSimpleName().length());
        Map<Map<String, Object>, RealmObject> twins = new IdentityHashMap<>();
        for (String name : new ArrayList<>(raw.keySet())) {
            Class<?> type;
            try {
                type = Class.forName(prefix + name, false, requested.getClassLoader());
            } catch (ClassNotFoundException e) {
                continue;
            }
            if (!RealmObject.class.isAssignableFrom(type)) {
                continue;
            }
            List<RealmObject> objects = new ArrayList<>();
            for (Map<String, Object> row : raw.remove(name)) {
                RealmObject object = newInstance(type);
                object.store = this;
                objects.add(object);
                twins.put(row, object);
            }
            typed.put(name, objects);
            schema.put(name, RealmObjectSchema.of(type, this));
        }
        for (Map.Entry<Map<String, Object>, RealmObject> twin : twins.entrySet()) {
            for (Field field : fields(twin.getValue().getClass())) {
                Object value = twin.getKey().get(field.getName());
                set(field, twin.getValue(), value instanceof Map ? twins.get(value) : value);
            }
        }
    }

    private List<?> stored(String className) {
        List<?> objects = typed.get(className);
        return objects != null ? objects : raw.getOrDefault(className, Collections.emptyList());
    }

    private synchronized void save() {
        JsonObject classes = new JsonObject();
        for (Map.Entry<String, RealmObjectSchema> entry : schema.entrySet()) {
            JsonArray objects = new JsonArray();
            for (Object row : stored(entry.getKey())) {
                JsonObject json = new JsonObject();
                for (Map.Entry<String, String> field : entry.getValue().fields.entrySet()) {
                    json.add(field.getKey(), encode(read(row, field.getKey()), field.getValue()));
                }
                objects.add(json);
            }
            JsonObject json = entry.getValue().toJson();
            json.add("objects", objects);
            classes.add(entry.getKey(), json);
        }
        JsonObject root = new JsonObject();
        root.addProperty("schemaVersion", version);
        root.add("classes", classes);
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), root.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // Also drops what an unfinished transaction changed.
    private synchronized void load() {
        // Every object handed out before becomes unmanaged and keeps its uncommitted changes,
        // while in Realm objects that existed before a cancelled transaction stay managed and
        // revert.
        typed.values().forEach(objects -> objects.forEach(object -> object.store = null));
        typed.clear();
        raw.clear();
        schema.clear();
        if (!file.exists()) {
            return;
        }
        JsonObject root;
        try {
            root = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        version = root.get("schemaVersion").getAsLong();
        JsonObject classes = root.getAsJsonObject("classes");
        for (String name : classes.keySet()) {
            schema.put(name, RealmObjectSchema.fromJson(name, classes.getAsJsonObject(name), this));
        }
        for (String name : classes.keySet()) {
            RealmObjectSchema classSchema = schema.get(name);
            for (JsonElement element : classes.getAsJsonObject(name).getAsJsonArray("objects")) {
                JsonObject json = element.getAsJsonObject();
                Map<String, Object> row = new HashMap<>();
                for (Map.Entry<String, String> field : classSchema.fields.entrySet()) {
                    String fieldName = field.getKey();
                    row.put(fieldName, json.has(fieldName) ? decode(json.get(fieldName), field.getValue()) : classSchema.defaultValue(fieldName));
                }
                rows(name).add(row);
            }
        }
        // Links are stored as the linked row's index in its class.
        for (String name : classes.keySet()) {
            for (Map<String, Object> row : rows(name)) {
                for (Map.Entry<String, String> field : schema.get(name).fields.entrySet()) {
                    Object index = row.get(field.getKey());
                    if (raw.containsKey(field.getValue()) && index instanceof Integer) {
                        row.put(field.getKey(), raw.get(field.getValue()).get((Integer) index));
                    }
                }
            }
        }
    }

    private JsonElement encode(Object value, String type) {
        if (value instanceof RealmObject || value instanceof Map) {
            List<?> objects = stored(type);
            for (int i = 0; i < objects.size(); i++) {
                if (objects.get(i) == value) {
                    return GSON.toJsonTree(i);
                }
            }
            return JsonNull.INSTANCE;
        }
        return GSON.toJsonTree(value instanceof Date ? ((Date) value).getTime() : value);
    }

    private static Object decode(JsonElement json, String type) {
        if (json.isJsonNull()) {
            return null;
        }
        switch (type) {
            case "String":
                return json.getAsString();
            case "long":
            case "Long":
                return json.getAsLong();
            case "boolean":
            case "Boolean":
                return json.getAsBoolean();
            case "double":
            case "Double":
                return json.getAsDouble();
            case "Date":
                return new Date(json.getAsLong());
            default:
                // int fields, and the index of a linked row
                return json.getAsInt();
        }
    }

    static Object read(Object row, String path) {
        Object value = row;
        for (String name : path.split("\\.")) {
            if (value instanceof DynamicRealmObject) {
                value = ((DynamicRealmObject) value).row;
            }
            if (value == null) {
                return null;
            }
            value = value instanceof Map ? ((Map<?, ?>) value).get(name) : get(field(value.getClass(), name), value);
        }
        return value;
    }

    static List<Field> fields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static Field field(Class<?> type, String name) {
        for (Field field : fields(type)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new IllegalArgumentException("Invalid field name: '" + name + "' in " + type.getSimpleName());
    }

    private static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field field, Object object, Object value) {
        Class<?> type = field.getType();
        if (value == null && type.isPrimitive()) {
            return;
        }
        if (value instanceof Number) {
            Number number = (Number) value;
            if (type == int.class || type == Integer.class) {
                value = number.intValue();
            } else if (type == long.class || type == Long.class) {
                value = number.longValue();
            } else if (type == double.class || type == Double.class) {
                value = number.doubleValue();
            }
        }
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <E> E newInstance(Class<?> type) {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return (E) constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
