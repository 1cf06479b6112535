/*
 * Integer codes for an action's status; the private constructor prevents instances.
 */
package com.vellenex.visonicalerts.data.databasemodel;

public final class ActionStatus {

    public static final int FINISHED = 0;
    public static final int SCHEDULED = 1;
    public static final int RUNNING = 2;

    private ActionStatus() {
    }
}
