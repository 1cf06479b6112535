// Replacement for Realm (io.realm): where the objects are kept (files dir / default.realm.json), the
// schema version, the migration and the initial data; it opens one shared store on first use.
package io.realm;

import java.io.File;

public class RealmConfiguration {

    static final String FILE_NAME = "default.realm.json";

    final File file;
    final long schemaVersion;
    final RealmMigration migration;
    final Realm.Transaction initialData;
    private RealmStore store;

    private RealmConfiguration(Builder builder) {
        file = new File(builder.directory, FILE_NAME);
        schemaVersion = builder.schemaVersion;
        migration = builder.migration;
        initialData = builder.initialData;
    }

    synchronized RealmStore store() {
        if (store == null) {
            store = new RealmStore(this);
        }
        return store;
    }

    public static class Builder {

        private final File directory = Realm.applicationContext().getFilesDir();
        private long schemaVersion;
        private RealmMigration migration;
        private Realm.Transaction initialData;

        public Builder schemaVersion(long schemaVersion) {
            this.schemaVersion = schemaVersion;
            return this;
        }

        // Writes are always allowed on any thread here.
        public Builder allowWritesOnUiThread(boolean allowWritesOnUiThread) {
            return this;
        }

        public Builder migration(RealmMigration migration) {
            this.migration = migration;
            return this;
        }

        public Builder initialData(Realm.Transaction transaction) {
            this.initialData = transaction;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
