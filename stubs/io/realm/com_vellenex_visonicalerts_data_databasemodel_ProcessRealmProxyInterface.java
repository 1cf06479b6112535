// Replacement for Realm (io.realm): the accessor interface the app's Process model implements.
package io.realm;

public interface com_vellenex_visonicalerts_data_databasemodel_ProcessRealmProxyInterface {

    String realmGet$processToken();

    void realmSet$processToken(String value);

    String realmGet$processStatus();

    void realmSet$processStatus(String value);

    String realmGet$panelId();

    void realmSet$panelId(String value);
}
