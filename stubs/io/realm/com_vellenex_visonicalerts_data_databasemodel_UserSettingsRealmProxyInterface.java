// Replacement for Realm (io.realm): the accessor interface the app's UserSettings model implements.
package io.realm;

public interface com_vellenex_visonicalerts_data_databasemodel_UserSettingsRealmProxyInterface {

    int realmGet$id();

    void realmSet$id(int value);

    String realmGet$alias();

    void realmSet$alias(String value);

    String realmGet$email();

    void realmSet$email(String value);

    String realmGet$panelId();

    void realmSet$panelId(String value);
}
