/*
 * Realm-persisted status of one panel, keyed by a string id, holding the panel id and alias, host
 * name, last login time and siren and partition flags. FIELD_ constants name the stored fields for
 * queries; the flags are stored as isSirenEnabled and isPartitionsEnabled, prefix included, though
 * their setters drop it.
 */
package com.vellenex.visonicalerts.data.databasemodel;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

import java.util.Date;

public class PanelStatus extends RealmObject
{
    @PrimaryKey
    @Required
    private String id;
    @Required
    private String panelId;
    @Required
    private String panelAlias;
    private String hostName;
    private Date lastLogin;
    private boolean isPartitionsEnabled;
    private boolean isSirenEnabled;

    public static final String FIELD_PANEL_ID = "panelId";
    public static final String FIELD_ID = "id";
    public static final String FIELD_IS_SIREN_ENABLED = "isSirenEnabled";
    public static final String FIELD_IS_PARTITIONS_ENABLED = "isPartitionsEnabled";
    public static final String FIELD_LAST_LOGIN = "lastLogin";
    public static final String FIELD_HOST_NAME = "hostName";
    public static final String FIELD_PANEL_ALIAS = "panelAlias";

    public String getPanelId()
    {
        return panelId;
    }

    public void setPanelId(String panelId)
    {
        this.panelId = panelId;
    }

    public boolean isSirenEnabled()
    {
        return isSirenEnabled;
    }

    public void setSirenEnabled(boolean sirenEnabled)
    {
        this.isSirenEnabled = sirenEnabled;
    }

    /**
     * Returns the lowercase form, so setId("AB12") reads back as "ab12", while the stored key and
     * any query on FIELD_ID still see "AB12"; null passes through, as on an unmanaged instance
     * before setId.
     */
    public String getId()
    {
        return id != null ? id.toLowerCase() : id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getPanelAlias() {
        return panelAlias;
    }

    public void setPanelAlias(String panelAlias) {
        this.panelAlias = panelAlias;
    }

    public String getHostName()
    {
        return hostName;
    }

    public void setHostName(String hostName)
    {
        this.hostName = hostName;
    }

    public Date getLastLogin()
    {
        return lastLogin;
    }

    public void setLastLogin(Date lastLogin)
    {
        this.lastLogin = lastLogin;
    }

    public boolean isPartitionsEnabled()
    {
        return isPartitionsEnabled;
    }

    public void setPartitionsEnabled(boolean partitionsEnabled)
    {
        isPartitionsEnabled = partitionsEnabled;
    }
}
