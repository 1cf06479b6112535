// Replacement for Realm (io.realm): the migration run through a DynamicRealm when the stored schema
// version is older than the configured one.
package io.realm;

public interface RealmMigration {

    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
