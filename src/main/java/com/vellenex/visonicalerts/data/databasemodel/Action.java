/*
 * Realm-persisted record of one panel command: its type and source strings, a linked process, an
 * integer status, timing and polling values, a background flag and the owning panel id. String
 * constants give the field names for Realm queries and the grouped category and type identifiers.
 * As with any Realm model, setters on a managed instance must run inside a write transaction.
 */
package com.vellenex.visonicalerts.data.databasemodel;

import io.realm.RealmObject;

public class Action extends RealmObject {

    /**
     * Each FIELD_ value must equal the Java field name it refers to, since Realm queries address
     * fields by these strings; renaming a field without updating its constant makes such queries
     * fail at runtime.
     */
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_SOURCE = "source";
    public static final String FIELD_PROCESS = "process";
    /**
     * Dotted path through the process link, letting a query on actions filter by a field of the
     * linked object.
     */
    public static final String FIELD_PROCESS_TOKEN = "process.processToken";
    public static final String FIELD_STATUS = "status";
    public static final String FIELD_LAST_EXECUTION_TIME = "lastExecutionTime";
    public static final String FIELD_EXECUTE_IN_BACKGROUND = "executeInBackground";
    public static final String FIELD_PANEL_ID = "panelId";
    public static final String FIELD_POLLING_RATE = "pollingRate";

    /**
     * Each CATEGORY_ constant is followed by the TYPE_ identifiers grouped under it.
     */
    public static final String CATEGORY_PANEL_STATE = "panel_state_actions";
    public static final String TYPE_ARM_STAY = "arm_stay";
    public static final String TYPE_ARM_AWAY = "arm_away";
    public static final String TYPE_ARM_NIGHT = "arm_night";
    public static final String TYPE_ARM_HOME = "arm_home";
    public static final String TYPE_DISARM = "disarm";
    public static final String TYPE_SET_BYPASS = "set_bypass";


    public static final String CATEGORY_PANEL_SETUP = "panel_setup";
    public static final String TYPE_SET_LABEL = "set_label";
    public static final String TYPE_ENABLE_SIREN = "enable_siren";
    public static final String TYPE_DISABLE_SIREN = "disable_siren";
    public static final String TYPE_SET_PARTITION_NAME = "set_partition_name";
    public static final String TYPE_SET_ZONE_NAME = "set_zone_name";
    public static final String TYPE_SET_DATE_TIME = "set_date_time";


    public static final String CATEGORY_HOME_AUTOMATION_DEVICE = "home_automation_device_category";
    public static final String TYPE_SEND_HOME_AUTOMATION_COMMAND = "send_home_automation_command";

    public static final String CATEGORY_SET_BYPASS_OR_DELETE_DEVICE = "set_bypass_or_delete_device";
    public static final String TYPE_START_DELETE_MODE = "start_delete_mode";
    public static final String TYPE_START_ENROLL_MODE = "start_enroll_mode";
    public static final String TYPE_ENROLL_DEVICE = "enroll_device";
    public static final String TYPE_ENROLL_KEYFOB = "enroll_keyfob";
    public static final String TYPE_DELETE_KEYFOB = "delete_keyfob";
    public static final String TYPE_UPDATE_KEYFOB = "update_keyfob";

    public static final String CATEGORY_ZWAVE = "zwave_category";
    public static final String TYPE_SET_NODE_VALUE = "set_node_value";

    /**
     * The Wi-Fi and user types below have no category constant of their own.
     */
    public static final String TYPE_ENABLE_WIFI = "enable_wifi";
    public static final String TYPE_CONNECT_WIFI = "connect_wifi";
    public static final String TYPE_START_GET_WIFI_STATUS = "start_get_wifi_status";

    public static final String TYPE_SET_USER_CODE = "set_user_code";
    public static final String TYPE_SET_USER_NAME = "set_user_name";
    public static final String TYPE_SET_USER_PARTITIONS = "set_user_partitions";

    private String type;
    private String source;
    /**
     * Realm link to another stored object; null until setProcess is called.
     */
    private Process process;
    /**
     * An int field defaults to 0, which equals ActionStatus.FINISHED, so an action whose status is
     * never set reads as finished rather than scheduled.
     */
    private int status;//ActionStatus.SCHEDULED etc.
    /**
     * Defaults to 0 until setLastExecutionTime is called.
     */
    private long lastExecutionTime;
    private boolean executeInBackground;
    private String panelId;
    /**
     * Defaults to 0 until setPollingRate is called.
     */
    private int pollingRate;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public Process getProcess() {
        return process;
    }

    public void setProcess(Process process) {
        this.process = process;
    }

    public void setPanelId(String panelId) {
        this.panelId = panelId;
    }

    public String getPanelId() {
        return panelId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getLastExecutionTime() {
        return lastExecutionTime;
    }

    public void setLastExecutionTime(long lastExecutionTime) {
        this.lastExecutionTime = lastExecutionTime;
    }

    public int getPollingRate() {
        return pollingRate;
    }

    public void setPollingRate(int pollingRate) {
        this.pollingRate = pollingRate;
    }

    public boolean isExecuteInBackground() {
        return executeInBackground;
    }

    public void setExecuteInBackground(boolean executeInBackground) {
        this.executeInBackground = executeInBackground;
    }
}
