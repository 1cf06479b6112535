// Replacement for Realm (io.realm): the order RealmQuery.sort applies.
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
