/*
 * Gson-mapped model holding two lists of version strings, read from the JSON keys "rest_versions"
 * and "installer_versions". It also defines string constants for versions 4.0 through 7.0 and a
 * four-state enum for classifying a REST version. Equality and hashing are value-based over both
 * lists.
 */
package com.vellenex.visonicalerts.data.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import java.util.Objects;

import java.util.ArrayList;
import java.util.List;

public class Versions {

    public static final String VERSION_4_0 = "4.0";
    public static final String VERSION_5_0 = "5.0";
    public static final String VERSION_6_0 = "6.0";
    public static final String VERSION_7_0 = "7.0";


    public enum RestVersionState {
        ERROR,
        LOWER,
        SUPPORTED,
        HIGHER
    }

    /**
     * Starts as an empty list, so a new instance or JSON without this key still returns a non-null
     * list.
     */
    @SerializedName( "rest_versions" )
    @Expose
    private List< String > restVersions = new ArrayList<>();
    @SerializedName( "installer_versions" )
    @Expose
    private List< String > installerVersions = new ArrayList<>();

    /**
     * Returns supported Rest API versions.
     *
     * @return {@code List<>} of Rest version strings.
     */
    public List< String > getRestVersions() {
        return restVersions;
    }

    /**
     * Stores the given list reference itself, so later changes made through the caller's list show
     * up here.
     */
    public void setRestVersions( List< String > restVersions ) {
        this.restVersions = restVersions;
    }

    /**
     * Returns supported Installer API versions.
     *
     * @return {@code List<>} of Installer versions strings.
     */
    public List< String > getInstallerVersions() {
        return installerVersions;
    }

    public void setInstallerVersions( List< String > installerVersions ) {
        this.installerVersions = installerVersions;
    }

    @Override
    public boolean equals( Object o ) {
        if( this == o ) return true;
        if( o == null || getClass() != o.getClass() ) return false;
        Versions versions = ( Versions ) o;
        // `Objects.equals` treats two null lists as equal, and `List` equality compares elements
        // in order.
        return Objects.equals( restVersions, versions.restVersions ) && Objects.equals( installerVersions, versions.installerVersions );
    }

    @Override
    public int hashCode() {
        return Objects.hash( restVersions, installerVersions );
    }

}
