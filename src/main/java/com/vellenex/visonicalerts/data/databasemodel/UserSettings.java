/*
 * Realm-stored user settings for one panel, holding an int id, an alias, an email and a required
 * panel id; the FIELD_ constants give the stored field names.
 */
package com.vellenex.visonicalerts.data.databasemodel;

import io.realm.RealmObject;
import io.realm.annotations.Required;

public class UserSettings extends RealmObject {

    public static final String FIELD_PANEL_ID = "panelId";
    public static final String FIELD_USER_EMAIL = "email";
    public static final String FIELD_ALIAS = "alias";
    public static final String FIELD_ID = "id";

    /**
     * Required both here and in the 7-to-8 migration schema, so Realm rejects a null panel id.
     */
    @Required
    private String panelId;

    private String alias;
    /**
     * Added by the 8-to-9 migration, which sets it to the empty string on existing rows.
     */
    private String email;
    private int id;

    public int getId() {
        return id;
    }

    public String getAlias() {
        return alias;
    }

    public String getPanelId() {
        return panelId;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setPanelId(String panelId) {
        this.panelId = panelId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
