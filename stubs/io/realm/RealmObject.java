// Replacement for Realm (io.realm): base of the app's models; an instance held by a store is the managed
// object itself, so its setters write straight into what the next commit stores.
package io.realm;

public abstract class RealmObject {

    /**
     * Fields of a managed object can change outside a transaction here; Realm throws.
     */
    transient RealmStore store;

    public final void deleteFromRealm() {
        if (store == null) {
            throw new IllegalStateException("Only managed objects can be deleted");
        }
        store.delete(this);
    }
}
