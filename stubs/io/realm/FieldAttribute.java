// Replacement for Realm (io.realm): the field attribute RealmObjectSchema.addField takes.
package io.realm;

public enum FieldAttribute {
    REQUIRED
}
