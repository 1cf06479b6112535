package com.vellenex.visonicalerts.data.model.v6;

/**
 * A panel user as the v6 server API lists it: its id on the panel, its name and its email.
 */
public class User {

    private int id;
    private String name;
    private String email;

    /**
     * No setters are declared, so callers can only read these values.
     */
    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }
}
