// Replacement for Realm (io.realm): the proxy marker the app's models check for; the replacement keeps
// plain model instances, so nothing implements it.
package io.realm.internal;

public interface RealmObjectProxy {

    void realm$injectObjectContext();
}
