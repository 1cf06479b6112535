/*
 * Stores one process record in Realm as a token, a status string and a panel id, and turns a
 * status string into a Status object for callback dispatch. Status.fromString looks the string up
 * in a shared map that holds one instance of each of the seven subclasses. Callers then chain
 * onStart, onSucceeded, onFailure and the other onX methods, and each of them returns the same
 * object. Only the onX method that matches the subclass passes the raw string to its consumer,
 * while onFinalStatus passes the object itself for the five end states. A string outside the seven
 * constants yields null, so callers must check the result before chaining.
 */
package com.vellenex.visonicalerts.data.databasemodel;

import com.vellenex.visonicalerts.func.Consumer;
import java.util.Objects;

import io.realm.RealmObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Realm-backed record of one server-side process, keyed by token and tied to a panel.
 */
public class Process extends RealmObject {

    /**
     * These match the names of the three fields below, and the 1-to-2 migration creates the
     * Process schema with the same three field names, so queries built from these constants
     * address those columns.
     */
    public static final String FIELD_PROCESS_TOKEN = "processToken";
    public static final String FIELD_PROCESS_STATUS = "processStatus";
    public static final String FIELD_PANEL_ID = "panelId";

    private String processToken;
    private String processStatus;
    private String panelId;

    public String getProcessToken() { return processToken;}

    public void setProcessToken(String processToken) {this.processToken = processToken;}

    public String getProcessStatus() {return processStatus;}

    public void setProcessStatus(String processStatus) {this.processStatus = processStatus;}

    public void setPanelId(String panelId) {
        this.panelId = panelId;
    }

    public String getPanelId() {
        return panelId;
    }

    /**
     * Has exactly seven subclasses, one per constant below. Each subclass overrides every abstract
     * onX so that exactly one of the seven string callbacks runs its consumer. The other six
     * return this without touching their callback, so a null callback passed to them is never
     * dereferenced.
     */
    public static abstract class Status {
        /**
         * Only getStringToStatusMap reads or writes this map, and it does so under the Status
         * class lock.
         */
        private static Map<String, Status> stringToStatusMap;
        /**
         * The seven raw status strings. Each is both a map key and the value handed to the
         * matching subclass constructor.
         */
        public static final String START = "start";
        public static final String FAILED = "failed";
        public static final String SUCCEEDED = "succeeded";
        public static final String UNKNOWN = "unknown";
        public static final String SERVER_ERROR = "server_error";
        public static final String HANDLED = "handled";
        public static final String NETWORK_ERROR = "network_error";

        /**
         * The raw status string, which the onX methods pass to their consumer.
         */
        protected final String status;

        /**
         * Stores the string as given without checking it against the constants, and the onX
         * methods pass this exact value on. For example, a Failed built with "x" hands "x" to an
         * onFailure consumer.
         */
        public Status(String status) {
            this.status = status;
        }

        /**
         * Creates the map with capacity 7 only while it is still null, but puts all seven entries
         * on every call, replacing the previous instances with new ones. Two fromString results
         * for the same string therefore have the same type but are different objects. Because the
         * method is static synchronized, concurrent lookups fill the map one at a time.
         */
        private synchronized static Map<String, Status> getStringToStatusMap() {
            if (stringToStatusMap == null) {
                stringToStatusMap = new HashMap<>(7);
            }
            stringToStatusMap.put(FAILED, new Failed(FAILED));
            stringToStatusMap.put(SERVER_ERROR, new ServerError(SERVER_ERROR));
            stringToStatusMap.put(HANDLED, new Handled(HANDLED));
            stringToStatusMap.put(START, new Start(START));
            stringToStatusMap.put(SUCCEEDED, new Succeeded(SUCCEEDED));
            stringToStatusMap.put(UNKNOWN, new Unknown(UNKNOWN));
            stringToStatusMap.put(NETWORK_ERROR, new NetworkError(NETWORK_ERROR));
            return stringToStatusMap;
        }

        /**
         * Returns true for five of the seven strings, and false for START, HANDLED, null and
         * anything else. The same five are the subclasses whose onFinalStatus runs its consumer,
         * so for a known string, fromString(s).onFinalStatus(...) fires exactly when this returns
         * true.
         */
        @Deprecated
        public static boolean isFinalStatus(String status) {
            return FAILED.equals(status)
                    || SUCCEEDED.equals(status)
                    || UNKNOWN.equals(status)
                    || SERVER_ERROR.equals(status)
                    || NETWORK_ERROR.equals(status);
        }

        /**
         * Throws NullPointerException for a null status before any lookup. Matching is exact and
         * case-sensitive, so both "pending" and "Failed" are absent from the map and return null.
         */
        public static Status fromString(String status) {
            Objects.requireNonNull(status);
            return getStringToStatusMap().get(status);
        }

        /**
         * Each onX returns this, so calls can be chained in any order on one object. Whether a
         * consumer runs depends only on the subclass, never on earlier calls in the chain.
         */
        public abstract Status onStart(Consumer<String> callback);

        public abstract Status onSucceeded(Consumer<String> callback);

        public abstract Status onFailure(Consumer<String> callback);

        public abstract Status onHandled(Consumer<String> callback);

        public abstract Status onUnknown(Consumer<String> callback);

        public abstract Status onNetworkError(Consumer<String> callback);

        public abstract Status onServerError(Consumer<String> callback);

        /**
         * Passes the Status object rather than the string, so one consumer can handle every end
         * state. Start and Handled never run it.
         */
        public abstract Status onFinalStatus(Consumer<Status> callback);

        /**
         * Runs a consumer only from onFailure and onFinalStatus. For example, fromString("failed")
         * chained through onStart, onFailure and onFinalStatus skips the first, passes "failed" to
         * the second and passes this object to the third.
         */
        static class Failed extends Status {
            public Failed(String status) {
                super(status);
            }

            @Override
            public Status onFailure(Consumer<String> callback) {
                callback.accept(status);
                return this;
            }

            @Override
            public Status onFinalStatus(Consumer<Status> callback) {
                callback.accept(this);
                return this;
            }

            @Override
            public Status onHandled(Consumer<String> callback) {
                return this;
            }

            @Override
            public Status onNetworkError(Consumer<String> callback) {
                return this;
            }

            @Override
            public Status onServerError(Consumer<String> callback) {
                return this;
            }

            @Override
            public Status onStart(Consumer<String> callback) {
                return this;
            }

            @Override
            public Status onSucceeded(Consumer<String> callback) {
                return this;
            }

            @Override
            public Status onUnknown(Consumer<String> callback) {
                return this;
            }
        }

        /**
         * Kept apart from Failed: a consumer registered only with onFailure does not run for
         * "server_error". This subclass fires from onServerError and onFinalStatus.
         */
        static class ServerError extends Status {
            public ServerError(String status) {
                super(status);
            }

            @Override
            public Status onServerError(Consumer<String> callback) {
                callback.accept(status);
                return this;
            }

            @Override
            public Status onFinalStatus(Consumer<Status> callback) {
                callback.accept(this);
                return this;
            }

            @Override
            public Status onFailure(Consumer<String> callback) {
                return this;
            }

            @Override
            public Status onHandled(Consumer<String> callback) {
                return this;
            }

            @Override
            public Status onNetworkError(Consumer<String> callback) {
                return this;
            }

            @Override
            public Status onStart(Consumer<String> callback) {
                return this;
            }

            @Override
            public Status onSucceeded(Consumer<String> callback) {
                return this;
            }

            @Override
            public Status onUnknown(Consumer<String> callback) {
                return this;
            }
        }

        /**
         * Fires only from onHandled. Its onFinalStatus returns without calling the consumer, which
         * matches isFinalStatus returning false for "handled".
         */
        static class Handled extends Status {
            public Handled(String status) {
                super(status);
            }

            @Override
            public Status onHandled(Consumer<String> callback) {
                callback.accept(status);
                return this;
            }

            @Override
            public Status onFailure(Consumer<String> callback) {
                return this;
            }

            @Override
            public Status onFinalStatus(Consumer<Status> callback) {
                return this;
            }

            @Override
            public Status onNetworkError(Consumer<String> callback) {
                return this;
            }

            @Override
            public Status onServerError(Consumer<String> callback) {
                return this;
            }

            @Override
            public Status onStart(Consumer<String> callback) {
                return this;
            }

            @Override
            public Status onSucceeded(Consumer<String> callback) {
                return this;
            }

            @Override
            public Status onUnknown(Consumer<String> callback) {
                return this;
            }
        }

        /**
         * Fires only from onStart and is not an end state, so a chain on a started process runs at
         * most its onStart consumer.
         */
        static class Start extends Status {
            public Start(String status) {
                super(status);
            }

            @Override
            public Status onFailure(Consumer<String> callback) {
                return this;
            }

            @Override
            public Status onFinalStatus(Consumer<Status> callback) {
                return this;
            }

            @Override
            public Status onHandled(Consumer<String> callback) {
                return this;
            }

            @Override
            public Status onNetworkError(Consumer<String> callback) {
                return this;
            }

            @Override
            public Status onServerError(Consumer<String> callback) {
                return this;
            }

            @Override
            public Status onStart(Consumer<String> callback) {
                callback.accept(status);
                return this;
            }

            @Override
            public Status onSucceeded(Consumer<String> callback) {
                return this;
            }

            @Override
            public Status onUnknown(Consumer<String> callback) {
                return this;
            }
        }

        /**
         * Fires from onSucceeded with "succeeded" and from onFinalStatus with itself. Every other
         * onX call returns this without running its consumer.
         */
        static class Succeeded extends Status {
            public Succeeded(String status) {
                super(status);
            }

            @Override
            public Status onFailure(Consumer<String> callback) {
                return this;
            }

            @Override
            public Status onFinalStatus(Consumer<Status> callback) {
                callback.accept(this);
                return this;
            }

            @Override
            public Status onHandled(Consumer<String> callback) {
                return this;
            }

            @Override
            public Status onNetworkError(Consumer<String> callback) {
                return this;
            }

            @Override
            public Status onServerError(Consumer<String> callback) {
                return this;
            }

            @Override
            public Status onStart(Consumer<String> callback) {
                return this;
            }

            @Override
            public Status onSucceeded(Consumer<String> callback) {
                callback.accept(status);
                return this;
            }

            @Override
            public Status onUnknown(Consumer<String> callback) {
                return this;
            }
        }

        /**
         * Counted as an end state: onFinalStatus passes this object on, and onUnknown passes the
         * string "unknown". Only the literal "unknown" maps to this type; any other unrecognised
         * string gets null from fromString instead.
         */
        static class Unknown extends Status {
            public Unknown(String status) {
                super(status);
            }

            @Override
            public Status onFailure(Consumer<String> callback) {
                return this;
            }

            @Override
            public Status onFinalStatus(Consumer<Status> callback) {
                callback.accept(this);
                return this;
            }

            @Override
            public Status onHandled(Consumer<String> callback) {
                return this;
            }

            @Override
            public Status onNetworkError(Consumer<String> callback) {
                return this;
            }

            @Override
            public Status onServerError(Consumer<String> callback) {
                return this;
            }

            @Override
            public Status onStart(Consumer<String> callback) {
                return this;
            }

            @Override
            public Status onSucceeded(Consumer<String> callback) {
                return this;
            }

            @Override
            public Status onUnknown(Consumer<String> callback) {
                callback.accept(status);
                return this;
            }
        }

        /**
         * Fires from onNetworkError and onFinalStatus. Like ServerError, it does not trigger
         * onFailure consumers.
         */
        static class NetworkError extends Status {
            public NetworkError(String status) {
                super(status);
            }

            @Override
            public Status onFailure(Consumer<String> callback) {
                return this;
            }

            @Override
            public Status onFinalStatus(Consumer<Status> callback) {
                callback.accept(this);
                return this;
            }

            @Override
            public Status onHandled(Consumer<String> callback) {
                return this;
            }

            @Override
            public Status onNetworkError(Consumer<String> callback) {
                callback.accept(status);
                return this;
            }

            @Override
            public Status onServerError(Consumer<String> callback) {
                return this;
            }

            @Override
            public Status onStart(Consumer<String> callback) {
                return this;
            }

            @Override
            public Status onSucceeded(Consumer<String> callback) {
                return this;
            }

            @Override
            public Status onUnknown(Consumer<String> callback) {
                return this;
            }
        }
    }
}
