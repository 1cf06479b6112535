/*
 * Realm-persisted notification preferences for one panel name: an alarm-sound flag and an integer
 * mode. panelName is @Required, so Realm rejects null for it; there is no primary key, so nothing
 * here stops two rows sharing a panel name.
 */
package com.vellenex.visonicalerts.data.databasemodel;

import io.realm.RealmObject;
import io.realm.annotations.Required;

public class NotificationsSettings extends RealmObject
{
    @Required
    private String panelName;
    private boolean alarmSoundEnabled;
    private int mode;

    /**
     * These strings must match the field names for Realm queries.
     */
    public static final String FIELD_PANEL_NAME = "panelName";
    public static final String FIELD_ALARM_SOUND_ENABLED = "alarmSoundEnabled";
    public static final String FIELD_MODE = "mode";

    public String getPanelName()
    {
        return panelName;
    }

    public void setPanelName(String panelName)
    {
        this.panelName = panelName;
    }

    public int getMode()
    {
        return mode;
    }

    public void setMode(int mode)
    {
        this.mode = mode;
    }

    public void setAlarmSoundEnabled(boolean alarmSoundEnabled)
    {
        this.alarmSoundEnabled = alarmSoundEnabled;
    }

    public boolean isAlarmSoundEnabled()
    {
        return alarmSoundEnabled;
    }
}
