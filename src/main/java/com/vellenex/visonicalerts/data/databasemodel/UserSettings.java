package com.vellenex.visonicalerts.data.databasemodel;

import io.realm.RealmObject;
import io.realm.annotations.Required;
import io.realm.com_vellenex_visonicalerts_data_databasemodel_UserSettingsRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

/**
 * Per-panel user settings kept in Realm. The schema for this class is added by the 7-to-8 and
 * 8-to-9 migrations.
 */
public class UserSettings extends RealmObject implements com_vellenex_visonicalerts_data_databasemodel_UserSettingsRealmProxyInterface {

    /**
     * Query field names; they must match the Java field names below and the names used in the
     * migration.
     */
    public static final String FIELD_PANEL_ID = "panelId";
    public static final String FIELD_USER_EMAIL = "email";
    public static final String FIELD_ALIAS = "alias";
    public static final String FIELD_ID = "id";

    /**
     * Realm rejects null for panelId; the 7-to-8 migration creates it with FieldAttribute.REQUIRED
     * to match.
     */
    @Required
    private String panelId;

    private String alias;
    /**
     * Added in schema version 9, where existing rows get an empty string.
     */
    private String email;
    private int id;

    public UserSettings() {
        // The context is injected only when Realm builds this as a managed proxy.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public int getId() {
        return realmGet$id();
    }

    public String getAlias() {
        return realmGet$alias();
    }

    public String getPanelId() {
        return realmGet$panelId();
    }

    public void setId(int id) {
        realmSet$id(id);
    }

    public void setAlias(String alias) {
        realmSet$alias(alias);
    }

    public void setPanelId(String panelId) {
        realmSet$panelId(panelId);
    }

    public String getEmail() {
        return realmGet$email();
    }

    public void setEmail(String email) {
        realmSet$email(email);
    }

    @Override
    public String realmGet$alias() {
        return alias;
    }

    @Override
    public String realmGet$email() {
        return email;
    }

    @Override
    public int realmGet$id() {
        return id;
    }

    @Override
    public String realmGet$panelId() {
        return panelId;
    }

    @Override
    public void realmSet$alias(String value) {
        alias = value;
    }

    @Override
    public void realmSet$email(String value) {
        email = value;
    }

    @Override
    public void realmSet$id(int value) {
        id = value;
    }

    @Override
    public void realmSet$panelId(String value) {
        panelId = value;
    }
}
